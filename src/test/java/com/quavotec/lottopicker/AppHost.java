/*
 * Launches the app's activities under Robolectric the way the launcher and the app itself would,
 * and gives tests the sound players the app has cached. launch() resolves the package's launcher
 * intent, next() takes the intent a given activity started most recently, and play() chains the
 * two by clicking a home-screen button. All three go through start(), which loads the class named
 * in the intent, runs the activity up to visible, and then lets the main looper run briefly.
 * setUpHost() must run before each test so that media playback works and no player is left over
 * from an earlier test.
 */
package com.quavotec.lottopicker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.quavotec.lottopicker.activities.PlayActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Starts the app as its host would: the manifest's launcher intent, then screens the app asks for. */
public class AppHost {

    /** The host's set-up: every raw sound has media info, and no player is cached from an earlier test. */
    public static void setUpHost() throws Exception {
        // ShadowMediaPlayer needs media info for a data source before it can play it. Every sound
        // reports a 10000 ms duration and a 0 ms preparation delay, so a sound that has started
        // stays playing for ten seconds of simulated looper time.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // The map is a static field, so without this a test could see players created by an
        // earlier one.
        soundPlayers().clear();
    }

    public static MediaPlayer player(int soundId) throws Exception {
        // Gives null for a sound that has not been played yet, so callers must only ask about
        // sounds that have already been started once.
        return soundPlayers().get(soundId);
    }

    @SuppressWarnings("unchecked")
    private static Map<Integer, MediaPlayer> soundPlayers() throws Exception {
        // Reflection on the private static field; renaming the field in SoundPlayer makes every
        // test fail here with NoSuchFieldException.
        Field field = SoundPlayer.class.getDeclaredField("soundPlayers");
        field.setAccessible(true);
        return (Map<Integer, MediaPlayer>) field.get(null);
    }

    public static Activity launch() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The launcher intent names the activity the manifest marks as MAIN/LAUNCHER, just as a
        // real launcher would pick it.
        return start(ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName())).get();
    }

    /** Starts the activity that the given one asked for last. */
    public static <T extends Activity> ActivityController<T> next(Activity from) throws Exception {
        // The shadow removes the intent it returns, so a second call with no new start in between
        // gives null, and start() then fails.
        return start(shadowOf(from).getNextStartedActivity());
    }

    /** Opens a game from the home screen by tapping its button. */
    public static ActivityController<PlayActivity> play(int homeButtonId) throws Exception {
        Activity home = launch();
        home.findViewById(homeButtonId).performClick();
        return next(home);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> start(Intent intent) throws Exception {
        // This needs an explicit component in the intent, which both launcher intents and the
        // app's own explicit intents carry.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, postCreate and resume, then makes the activity visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // This runs the tasks posted for the first 10 ms after start-up before the test looks at
        // the screen.
        idle(Duration.ofMillis(10));
        return controller;
    }

    public static void idle(Duration time) {
        // The main looper is paused under Robolectric, so spin ticks, sound completions and
        // delayed tasks only happen as this advances the clock.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }
}
