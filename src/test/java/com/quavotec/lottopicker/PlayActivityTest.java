/*
 * Tests the play screen's controls: tapping a roller to spin and stop it, pulling the knob,
 * shaking the device, leaving the screen, the ad counter and number wrap-around. Time moves only
 * through AppHost.idle, mostly in 40 ms TICK steps. Rollers are read through their rows' text and
 * top margins. touch() delivers a synthetic MotionEvent at x = 10. moves() itself advances the
 * clock by one tick, so each call to it also moves the game forward.
 */
package com.quavotec.lottopicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavotec.lottopicker.activities.PlayActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {

    /**
     * The five main rollers come first and the extra roller is at index 5; the other test classes
     * index this array.
     */
    static final int[] ROLLERS = {R.id.play_roller_1, R.id.play_roller_2, R.id.play_roller_3, R.id.play_roller_4,
            R.id.play_roller_5, R.id.play_roller_extra};
    /**
     * moves() relies on a spinning roller changing within one tick of this length.
     */
    static final Duration TICK = Duration.ofMillis(40);

    @Before
    public void setUp() throws Exception {
        AppHost.setUpHost();
    }

    @Test
    public void tapSpinsARollerAndTapAgainStopsItOnTheGrid() throws Exception {
        PlayActivity play = AppHost.play(R.id.home_powerball_button).get();
        ViewGroup roller = play.findViewById(R.id.play_roller_1);
        int first = AppTest.number(roller, 0);

        touch(roller, MotionEvent.ACTION_DOWN, 10);
        AppHost.idle(TICK);

        // A spinning roller counts down, so after one tick the top row shows the previous number,
        // wrapping from 1 to 69.
        assertEquals(first == 1 ? 69 : first - 1, AppTest.number(roller, 0));
        assertTrue(AppHost.player(R.raw.click).isPlaying());
        // The click sound loops for as long as a roller spins, and the lucky button stays hidden
        // in the meantime.
        assertTrue(AppHost.player(R.raw.click).isLooping());
        assertEquals(View.INVISIBLE, play.findViewById(R.id.play_lucky_button).getVisibility());
        AppHost.idle(TICK.multipliedBy(3));

        touch(roller, MotionEvent.ACTION_DOWN, 10);

        // A second tap stops the roller at once, with no extra settling tick.
        assertFalse(moves(roller));
        // The stopped rows sit exactly on the grid: row i has a top margin of i × 50, so row 2
        // sits at 100.
        int rowHeight = 50;
        for (int row = 0; row < roller.getChildCount(); row++) {
            TextView tv = (TextView) roller.getChildAt(row);
            assertEquals(row * rowHeight, ((RelativeLayout.LayoutParams) tv.getLayoutParams()).topMargin);
            assertEquals(row == 2, AppTest.bold(tv));
        }
        // Stopping the roller plays number_selected, silences the click and shows the lucky button
        // again.
        assertTrue(AppHost.player(R.raw.number_selected).isPlaying());
        assertFalse(AppHost.player(R.raw.click).isPlaying());
        assertEquals(View.VISIBLE, play.findViewById(R.id.play_lucky_button).getVisibility());
    }

    @Test
    public void knobFollowsTheFingerAndItsPullSpinsEveryRollerEvenOnTheAdTurn() throws Exception {
        PlayActivity play = AppHost.play(R.id.home_megamillions_button).get();
        View panel = play.findViewById(R.id.play_knob_touch_panel);
        View knob = play.findViewById(R.id.play_pull_knob);
        // Any roller still spinning is stopped before each pull, so the pull itself has to start
        // all six.
        for (int pull = 1; pull <= 4; pull++) {
            for (int id : ROLLERS) {
                if (moves(play.findViewById(id))) {
                    touch(play.findViewById(id), MotionEvent.ACTION_DOWN, 10);
                }
            }
            touch(panel, MotionEvent.ACTION_DOWN, 5);
            // The knob follows the finger, so after moving to y = 100 it sits at y = 100.
            touch(panel, MotionEvent.ACTION_MOVE, 100);
            assertEquals(100f, knob.getY(), 0);
            // Releasing the knob snaps it back to 0 and spins the rollers.
            touch(panel, MotionEvent.ACTION_UP, 100);

            assertEquals(0f, knob.getY(), 0);
            assertEquals(View.INVISIBLE, play.findViewById(R.id.play_lucky_button).getVisibility());
            // The logs build up over the test, so pulls 1–3 must log no showInterstitial and pull
            // 4 must. The ad stub reports that no ad was found, and the rollers must still spin on
            // that turn.
            assertEquals(pull == 4, ShadowLog.getLogsForTag("Chartboost").stream().anyMatch(l -> l.msg.startsWith("showInterstitial")));
            for (int id : ROLLERS) {
                assertTrue(moves(play.findViewById(id)));
            }
        }
    }

    @Test
    public void twoStrongReadingsWithinHalfASecondSpinEveryRoller() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is registered before the play screen opens, so the screen can find it
        // and listen to it.
        shadowOf(sensors).addSensor(accelerometer);
        // Each reading has x = 20 and zero y and z.
        SensorEvent strongReading = SensorEventBuilder.newBuilder(accelerometer, new float[] {20, 0, 0}).build();
        ActivityController<PlayActivity> controller = AppHost.play(R.id.home_powerball_button);
        PlayActivity play = controller.get();

        shadowOf(sensors).sendSensorEventToListeners(strongReading);
        AppHost.idle(Duration.ofMillis(100));
        // A single reading spins nothing; here that is checked after 100 ms plus one tick.
        assertFalse(moves(play.findViewById(R.id.play_roller_1)));
        // This second reading comes about 140 ms after the first.
        shadowOf(sensors).sendSensorEventToListeners(strongReading);

        // There is no idle before this check, so the lucky button is hidden and the spin starts
        // within the sensor callback itself.
        assertEquals(View.INVISIBLE, play.findViewById(R.id.play_lucky_button).getVisibility());
        for (int id : ROLLERS) {
            assertTrue(moves(play.findViewById(id)));
        }

        // A paused screen hears no shake, and a resumed one hears it again.
        for (boolean resumed : new boolean[] {false, true}) {
            if (resumed) {
                controller.resume();
            } else {
                // Pausing also stops the rollers started above, so after it neither readings nor
                // time make anything move.
                controller.pause();
            }
            for (int reading = 0; reading < 2; reading++) {
                shadowOf(sensors).sendSensorEventToListeners(strongReading);
                AppHost.idle(Duration.ofMillis(100));
            }
            assertEquals(resumed, AppHost.player(R.raw.click).isPlaying());
            // After resume, two readings 100 ms apart spin the roller again and start the click.
            assertEquals(resumed, moves(play.findViewById(R.id.play_roller_1)));
        }
    }

    @Test
    public void backAndPauseStopEveryRollerAndTheClick() throws Exception {
        for (boolean back : new boolean[] {true, false}) {
            // Each pass opens a fresh play screen from a fresh home screen.
            ActivityController<PlayActivity> controller = AppHost.play(R.id.home_superlotto_button);
            PlayActivity play = controller.get();
            for (int id : ROLLERS) {
                touch(play.findViewById(id), MotionEvent.ACTION_DOWN, 10);
            }
            assertTrue(AppHost.player(R.raw.click).isPlaying());

            if (back) {
                play.onBackPressed();
            } else {
                controller.pause();
            }

            assertFalse(AppHost.player(R.raw.click).isPlaying());
            for (int id : ROLLERS) {
                assertFalse(moves(play.findViewById(id)));
            }
            // Only back finishes the screen. The next line takes the lifecycle down to destroy,
            // pausing first only when back was pressed, because the other pass has already paused.
            assertEquals(back, play.isFinishing());
            (back ? controller.pause() : controller).stop().destroy();
        }
        // No spin loop outlives its screen.
        AppHost.idle(Duration.ofSeconds(1));
        // Duration.ZERO here means the main looper has no task left queued after one more
        // simulated second.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void adIsDueOnEveryFourthAction() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The test assumes the action count starts at zero, so needsAd is true only after actions
        // 4 and 8.
        for (int action = 1; action <= 8; action++) {
            User.actionPerformed(ctx);
            assertEquals(action % 4 == 0, User.needsAd(ctx));
        }
    }

    @Test
    public void aSpinningRollerCountsDownAndWrapsFromOneToTheMaximum() throws Exception {
        PlayActivity play = AppHost.play(R.id.home_powerball_button).get();
        // Powerball's extra roller runs from 1 to 26.
        ViewGroup roller = play.findViewById(R.id.play_roller_extra);
        touch(roller, MotionEvent.ACTION_DOWN, 10);
        boolean wrapped = false;
        // Sixty ticks are 2.4 simulated seconds of spinning, checked after every tick.
        for (int tick = 0; tick < 60; tick++) {
            AppHost.idle(TICK);
            for (int row = 0; row + 1 < roller.getChildCount(); row++) {
                int above = AppTest.number(roller, row);
                // Each row is one more than the row above, wrapping from 26 to 1, since 26 % 26 +
                // 1 = 1.
                assertEquals(above % 26 + 1, AppTest.number(roller, row + 1));
                // The wrap only counts when 26 appears above another row, which proves that 1
                // followed it.
                wrapped |= above == 26;
            }
        }
        assertTrue(wrapped);
    }

    static void touch(View view, int action, float y) {
        // The arguments are downTime 0, eventTime 0, the action, x = 10, the given y and metaState
        // 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
    }

    /** Whether the roller's rows change over one spin tick. */
    static boolean moves(ViewGroup roller) {
        String before = rows(roller);
        AppHost.idle(TICK);
        // The snapshot covers both the text and the top margin, so a roller that only slides its
        // rows within a tick still counts as moving.
        return !before.equals(rows(roller));
    }

    private static String rows(ViewGroup roller) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < roller.getChildCount(); i++) {
            TextView tv = (TextView) roller.getChildAt(i);
            // The cast requires each row to be laid out with RelativeLayout parameters.
            rows.append(tv.getText()).append('@').append(((RelativeLayout.LayoutParams) tv.getLayoutParams()).topMargin).append(' ');
        }
        return rows.toString();
    }
}
