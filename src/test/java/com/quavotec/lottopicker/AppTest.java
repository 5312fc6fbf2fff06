/*
 * Tests the launch path and the starting state of each game's play screen. The launcher intent
 * must open HomeActivity, whose three game buttons all show text, and the ad SDK must have been
 * started first. Clicking each button then has to open PlayActivity with that game's index, logo
 * and CA-button state, and with six rollers of five consecutive numbers in which only the centre
 * row is bold. The bold() and number() helpers are shared with the other test classes.
 */
package com.quavotec.lottopicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavotec.lottopicker.activities.HomeActivity;
import com.quavotec.lottopicker.activities.PlayActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * The order matters: index 0, 1 and 2 is the lottoIndex each button must send, and it lines up
     * with the logos and ranges arrays in the test below.
     */
    static final int[] GAME_BUTTONS = {R.id.home_superlotto_button, R.id.home_megamillions_button, R.id.home_powerball_button};

    @Before
    public void setUp() throws Exception {
        AppHost.setUpHost();
    }

    @Test
    public void launcherOpensHomeWithThreeGamesAndStartsAds() throws Exception {
        Activity home = AppHost.launch();

        assertTrue(home instanceof HomeActivity);
        // get(0) requires startWithAppId to be the first Chartboost call logged, ahead of any
        // caching or showing.
        assertTrue(ShadowLog.getLogsForTag("Chartboost").get(0).msg.startsWith("startWithAppId"));
        for (int id : GAME_BUTTONS) {
            assertTrue(((Button) home.findViewById(id)).getText().length() > 0);
        }
    }

    @Test
    public void eachHomeButtonOpensItsGame() throws Exception {
        int[] logos = {R.drawable.superlottoplus_logo, R.drawable.megamillions_logo, R.drawable.powerball_logo};
        // Each pair is {largest main number, largest extra number}; for example, Powerball rolls
        // 1–69 with an extra of 1–26.
        int[][] ranges = {{47, 27}, {75, 15}, {69, 26}};
        Activity home = AppHost.launch();
        for (int game = 0; game < 3; game++) {
            home.findViewById(GAME_BUTTONS[game]).performClick();
            Activity play = AppHost.next(home).get();

            assertTrue(play instanceof PlayActivity);
            assertEquals(game, play.getIntent().getIntExtra("lottoIndex", -1));
            ImageView logo = play.findViewById(R.id.play_header_image);
            assertEquals(logos[game], shadowOf(logo.getDrawable()).getCreatedFromResId());
            ImageButton ca = play.findViewById(R.id.play_ca_button);
            // The first game hides its CA button with INVISIBLE, so the button still takes up
            // layout space; the other games show it with the off image, because no flag has been
            // set in a fresh test.
            assertEquals(game == 0 ? View.INVISIBLE : View.VISIBLE, ca.getVisibility());
            if (game > 0) {
                assertEquals(R.drawable.ca_lottery_button_off, shadowOf(ca.getDrawable()).getCreatedFromResId());
            }
            for (int r = 0; r < 6; r++) {
                // Rollers 0–4 use the main maximum, and roller 5, the extra, uses the second
                // value.
                int max = ranges[game][r == 5 ? 1 : 0];
                ViewGroup roller = play.findViewById(PlayActivityTest.ROLLERS[r]);
                assertEquals(5, roller.getChildCount());
                int first = number(roller, 0);
                for (int row = 0; row < 5; row++) {
                    // Rows count up from the top row and wrap from the maximum back to 1. For
                    // example, with max 26 and a first row of 25, row 2 is (24 + 2) % 26 + 1 = 1.
                    assertEquals((first - 1 + row) % max + 1, number(roller, row));
                    TextView tv = (TextView) roller.getChildAt(row);
                    // Only the centre row, index 2, is bold; it is the number the roller has
                    // picked.
                    assertEquals(row == 2, bold(tv));
                }
            }
        }
    }

    static boolean bold(TextView tv) {
        // A null typeface counts as not bold, and the style has to be exactly BOLD, so BOLD_ITALIC
        // does not count.
        return tv.getTypeface() != null && tv.getTypeface().getStyle() == Typeface.BOLD;
    }

    static int number(ViewGroup roller, int row) {
        // Throws NumberFormatException if the row shows anything other than a plain integer.
        return Integer.parseInt(((TextView) roller.getChildAt(row)).getText().toString());
    }
}
