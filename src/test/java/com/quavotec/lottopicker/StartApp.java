/*
 * Prints the app's first two screens as text instead of asserting anything. It sets up the host
 * and launches the home screen, then lists the home screen's buttons. It then taps Powerball and
 * prints the play screen's class, the CA button's visibility and the five rows of all six rollers
 * side by side.
 */
package com.quavotec.lottopicker;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in its host: `mvn test -Dtest=StartApp` prints the home screen, then the play screen of a game. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.setUpHost();
        Activity home = AppHost.launch();
        System.out.println("Home screen (" + home.getClass().getSimpleName() + "):");
        // Every child of the Powerball button's parent is cast to Button, so a sibling of any
        // other type stops the listing with ClassCastException.
        ViewGroup buttons = (ViewGroup) home.findViewById(R.id.home_powerball_button).getParent();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            System.out.println("  [" + ((Button) buttons.getChildAt(i)).getText() + "]");
        }

        home.findViewById(R.id.home_powerball_button).performClick();
        Activity play = AppHost.next(home).get();
        System.out.println("Tapped Powerball: " + play.getClass().getSimpleName() + ", CA button "
                + (play.findViewById(R.id.play_ca_button).getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + "; the rollers, centre row picked:");
        for (int row = 0; row < 5; row++) {
            // Row 2 is marked with ">" because it holds the picked numbers.
            StringBuilder line = new StringBuilder(row == 2 ? "> " : "  ");
            for (int id : PlayActivityTest.ROLLERS) {
                // %4s right-aligns each number in four characters, so 7 prints as "   7".
                line.append(String.format("%4s", ((TextView) ((ViewGroup) play.findViewById(id)).getChildAt(row)).getText()));
            }
            System.out.println(line);
        }
    }
}
