/*
 * Plays raw sound resources through one cached MediaPlayer per resource id, held in a static map
 * that prepare, playSound and stop all share. prepare builds a player slightly ahead of use, but
 * playSound builds one on demand, so calling prepare first is optional.
 */
package com.quavotec.lottopicker;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;

import java.util.HashMap;

public class SoundPlayer {

    private static HashMap<Integer, MediaPlayer> soundPlayers = new HashMap<Integer, MediaPlayer>();

    public static void prepare(final int soundId, final Context ctx)  {
        Handler handler = new Handler();
        // Creation runs after a 5 ms delay on the calling thread's looper, so the caller returns
        // at once.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MediaPlayer soundPlayer = soundPlayers.get(soundId);
                if (soundPlayer == null) {
                    soundPlayer = MediaPlayer.create(ctx, soundId);
                    soundPlayers.put(soundId, soundPlayer);

                    try {
                        soundPlayer.prepare();
                    } catch (Exception e) {
                    }
                }
            }
        }, 5);
    }

    public static void playSound(int soundId, Context ctx, boolean isLooping, boolean doNotResetIfPlaying)    {
        MediaPlayer soundPlayer = soundPlayers.get(soundId);
        if (soundPlayer == null) {
            soundPlayer = MediaPlayer.create(ctx, soundId);
            soundPlayers.put(soundId, soundPlayer);
        }

        if (soundPlayer.isPlaying())  {

            // With doNotResetIfPlaying set, a sound already running keeps playing and keeps its
            // looping setting.
            if (doNotResetIfPlaying) {
                return;
            }else    {
                soundPlayer.pause();
                soundPlayer.seekTo(0);

            }
        }

        soundPlayer.setLooping(isLooping);
        soundPlayer.start();
    }

    public static void stop(int soundId)   {
        MediaPlayer soundPlayer = soundPlayers.get(soundId);
        if (soundPlayer != null) {
            // The player stays in the map, rewound to the start and ready for the next playSound.
            soundPlayer.pause();
            soundPlayer.seekTo(0);
        }
    }
}
