/*
 * Builds MainActivity under Robolectric and prints its text view before and after one simulated
 * second, then prints whether the menu shows and, for each level-select button, whether it is
 * unlocked and its medal.
 */
package com.obrilio.buildings;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the game (the README's start command) and prints what its level select shows. */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
	@Test
	public void start() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		MainActivity activity = controller.get();
		System.out.println("Shown at start: \"" + activity.tv.getText() + "\"");
		controller.start().resume().visible();
		// Advancing the main Looper's clock one second runs the frames queued in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		System.out.println("Shown after the first frame: \"" + activity.tv.getText() + "\"");
		WobblyBuildings level = activity.game.MainMode;
		// Indexed by each button's myMedal, which must lie in 0 to 4.
		String[] medals = {"none", "passed", "bronze", "silver", "gold"};
		System.out.println("Level select (" + (activity.game.inMenu ? "showing" : "hidden") + "):");
		for (MainMenu.Button button : activity.game.mainMenu.buttons) {
			System.out.println("  " + button.text + " - " + (button.targetLevel <= level.levelWereOn ? "unlocked" : "locked")
					+ ", medal: " + medals[button.myMedal]);
		}
	}
}
