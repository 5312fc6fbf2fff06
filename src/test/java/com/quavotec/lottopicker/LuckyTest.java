/*
 * Tests the lucky button, the CA flag and the statistics behind them. lucky() records each
 * roller's centre number and taps the button. It then waits for the lucky_done sound and checks
 * that every roller landed on a number as likely as the likeliest of its old number and its two
 * wrap-around neighbours. It returns the product of the probability gains. The other tests check
 * the gain label on the main panel, the persistence of the CA flag, each game's own statistics
 * file, the direction Stats picks for a single number, and which games share a CA flag in User.
 */
package com.quavotec.lottopicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quavotec.lottopicker.activities.PlayActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LuckyTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.setUpHost();
    }

    @Test
    public void luckyMovesEachRollerToItsLikeliestNeighbourAndShowsTheGain() throws Exception {
        PlayActivity play = AppHost.play(R.id.home_powerball_button).get();
        List<String> label = new ArrayList<>();
        ((ViewGroup) play.findViewById(R.id.play_main_panel)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // The cast requires every view added to the panel during this test to be a
                // TextView.
                label.add(((TextView) child).getText().toString());
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                label.add("removed");
            }
        });

        double gain = lucky(play, LottoType.Powerball.getStats(ctx, false));
        // Three simulated seconds are enough for the gain label to be added and removed again.
        AppHost.idle(Duration.ofSeconds(3));

        // Gains below 3 show one decimal and larger ones are rounded; for example, 1.47 shows as
        // "x1.5" and 3.6 shows as "x4".
        String gainText = gain < 3 ? String.format("x%.1f", gain) : "x" + Math.round(gain);
        // A gain of exactly 1 means no label at all; any other gain means one label, added and
        // then removed.
        assertEquals(gain == 1 ? List.of() : List.of(gainText, "removed"), label);
    }

    @Test
    public void caButtonFlipsTheFlagImageAndStatsFile() throws Exception {
        PlayActivity play = AppHost.play(R.id.home_powerball_button).get();
        ImageButton ca = play.findViewById(R.id.play_ca_button);

        ca.performClick();

        // Powerball's flag lives under the key "powerballCA" in the default shared preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("powerballCA", false));
        assertEquals(R.drawable.ca_lottery_button_on, shadowOf(ca.getDrawable()).getCreatedFromResId());
        // Once the flag is on, the lucky tap must follow the CA statistics file.
        lucky(play, LottoType.Powerball.getStats(ctx, true));
        play.finish();
        // The reopened screen shows the on image, so the flag is read back from preferences when
        // the screen is created.
        ca = AppHost.play(R.id.home_powerball_button).get().findViewById(R.id.play_ca_button);
        assertEquals(R.drawable.ca_lottery_button_on, shadowOf(ca.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void eachGameAndCaFlagNudgeByTheirOwnStatsFile() throws Exception {
        // Between taps, the host's ten-second sounds play out, so each tap's sounds are its own.
        lucky(AppHost.play(R.id.home_superlotto_button).get(), new Stats(ctx, R.raw.superlottoplus_stats, LottoType.SuperLottoPlus));
        // If this wait were skipped, lucky_done would still be playing, and the poll in the next
        // lucky() call would pass at once and read the centres mid-spin.
        AppHost.idle(Duration.ofSeconds(10));
        PlayActivity mega = AppHost.play(R.id.home_megamillions_button).get();
        lucky(mega, new Stats(ctx, R.raw.megamillions_stats, LottoType.Megamillions));
        AppHost.idle(Duration.ofSeconds(10));
        // Turning the CA flag on for Megamillions switches the next tap to megamillions_ca_stats.
        mega.findViewById(R.id.play_ca_button).performClick();
        lucky(mega, new Stats(ctx, R.raw.megamillions_ca_stats, LottoType.Megamillions));
    }

    /** Taps lucky, waits for the chain, and checks every centre against the given stats; returns the gain. */
    private static double lucky(PlayActivity play, Stats stats) throws Exception {
        int[] before = new int[6];
        for (int r = 0; r < 6; r++) {
            // Row 2 is each roller's centre, the picked number.
            before[r] = AppTest.number(play.findViewById(PlayActivityTest.ROLLERS[r]), 2);
        }
        play.findViewById(R.id.play_lucky_button).performClick();
        // This polls in 100 ms steps, at most 40 times (four simulated seconds), until the
        // lucky_done sound plays. The player for lucky_done must already exist by the first check,
        // because AppHost.player gives null until then.
        for (int wait = 0; wait < 40 && !AppHost.player(R.raw.lucky_done).isPlaying(); wait++) {
            AppHost.idle(Duration.ofMillis(100));
        }
        assertTrue(AppHost.player(R.raw.lucky_done).isPlaying());

        double gain = 1;
        for (int r = 0; r < 6; r++) {
            boolean extra = r == 5;
            int max = extra ? stats.lotto.getMaxExtraValue() : stats.lotto.getMaxValue();
            int n = before[r];
            // Neighbours wrap around: below 1 comes the maximum, and above the maximum comes 1.
            // For example, Powerball's main number 1 is compared with 69 and 2.
            double down = chance(stats, extra, n == 1 ? max : n - 1);
            double up = chance(stats, extra, n == max ? 1 : n + 1);
            // Staying put counts as a candidate. The check compares probabilities rather than
            // numbers, so landing on any number with the top probability passes, even when two
            // neighbours tie.
            double likeliest = Math.max(chance(stats, extra, n), Math.max(down, up));
            int after = AppTest.number(play.findViewById(PlayActivityTest.ROLLERS[r]), 2);
            // A delta of 0 requires an exact double match.
            assertEquals(likeliest, chance(stats, extra, after), 0);
            // Each roller multiplies in its own ratio; for example, ratios of 1.2 and 1.5 give a
            // gain of 1.8. The gain stays 1 when no roller found a likelier number.
            gain *= likeliest / chance(stats, extra, n);
        }
        // lucky_stop is playing exactly when some roller improved.
        assertEquals(gain != 1, AppHost.player(R.raw.lucky_stop).isPlaying());
        return gain;
    }

    private static double chance(Stats stats, boolean extra, int number) {
        // The extra roller is judged by extra-number probabilities, and every other roller by
        // main-number ones.
        return extra ? stats.probabilityOfExtraNumber(number) : stats.probabilityOfNumber(number);
    }

    @Test
    public void statsPickTheLikeliestNeighbour() {
        Stats stats = LottoType.Powerball.getStats(ctx, false);
        // The sample file: 3 is likelier than 2 and 4; 69 likelier than 1; extras 5 and 7 tie above 6,
        // and extra 1 is likelier than 25 and 26.
        assertEquals(0, stats.improvementForNumber(3).direction);
        // A direction of 0 keeps the number, 1 moves it to n + 1 and -1 moves it to n - 1, so both
        // 2 and 4 head for 3.
        assertEquals(1, stats.improvementForNumber(2).direction);
        assertEquals(-1, stats.improvementForNumber(4).direction);
        Stats.NumberImprovement wrapAtOne = stats.improvementForNumber(1);
        // From 1, moving down wraps to 69, and newProbability then carries 69's probability.
        assertEquals(-1, wrapAtOne.direction);
        assertEquals(stats.probabilityOfNumber(69), wrapAtOne.newProbability, 0);
        // Extras 5 and 7 tie, and the tie resolves downward to 5; from 26, moving up wraps to
        // extra 1.
        assertEquals(-1, stats.improvementForExtraNumber(6).direction);
        assertEquals(1, stats.improvementForExtraNumber(26).direction);
    }

    @Test
    public void megaMillionsHasItsOwnCaFlagAndEveryOtherGameSharesPowerballs() {
        User.setCaFlagForLotto(LottoType.Megamillions, true, ctx);
        // Megamillions writes its own flag, so setting it does not turn on Powerball's.
        assertFalse(User.hasCaFlagForLotto(LottoType.Powerball, ctx));

        User.setCaFlagForLotto(LottoType.SuperLottoPlus, true, ctx);
        // SuperLottoPlus writes the same flag that Powerball reads.
        assertTrue(User.hasCaFlagForLotto(LottoType.Powerball, ctx));
        User.setCaFlagForLotto(LottoType.Megamillions, false, ctx);
        // Clearing Megamillions' flag leaves the shared flag untouched.
        assertTrue(User.hasCaFlagForLotto(LottoType.SuperLottoPlus, ctx));
    }
}
