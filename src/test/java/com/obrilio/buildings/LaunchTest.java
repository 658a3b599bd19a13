/*
 * Follows the app from launch to exit: the loading label, progress read from the save files, which
 * levels the level select opens, how its list scrolls, the steps the Back key takes, and what is
 * saved for the next launch. Save files are written through GameDriver before each driver is
 * created, so the launch reads them. Time runs only when the driver advances the looper, so menus
 * and tests finish only after the seconds or frames each test asks for.
 */
package com.obrilio.buildings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.KeyEvent;
import android.widget.TextView;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void firstFrameClearsLoadingAndShowsSavedProgress() throws Exception {
		// Only created, never resumed, so no frame has run and the second child of the layout
		// still holds the loading text.
		MainActivity starting = Robolectric.buildActivity(MainActivity.class).create().get();
		assertEquals("Loading...", ((TextView) starting.layout.getChildAt(1)).getText().toString());

		GameDriver.unlock(3);
		GameDriver.save("WobblyBuildingsMedals.xml", "<medal level=\"1\" number=\"4\"/><medal level=\"2\" number=\"2\"/>");
		GameDriver d = new GameDriver();
		// After GameDriver's two setup frames the label is empty.
		assertEquals("", d.activity.tv.getText().toString());
		assertTrue(d.game().inMenu);
		assertEquals(3, d.level().levelWereOn);
		// Medals go to buttons by index; level 3 has no saved medal, so its button shows 0.
		assertEquals(4, d.game().mainMenu.buttons.get(0).myMedal);
		assertEquals(2, d.game().mainMenu.buttons.get(1).myMedal);
		assertEquals(0, d.game().mainMenu.buttons.get(2).myMedal);
	}

	@Test
	public void unlockedLevelsOpenAndTheListScrollsWithinTheMenu() throws Exception {
		GameDriver.unlock(2);
		GameDriver d = new GameDriver();
		MainMenu menu = d.game().mainMenu;
		float top = menu.camera.position.y;
		// Level 3 is locked while only 2 is unlocked, so the tap leaves the game in the menu.
		d.chooseLevel(3);
		assertTrue(d.game().inMenu);
		d.drag(360, 900, 360, 700);
		assertTrue(menu.camera.position.y < top - 20);
		// Dragging far past the end, then waiting, settles the camera centre at half the view
		// height in world units, so the list's bottom edge sits at world y 0.
		d.drag(360, 1200, 360, 100);
		d.seconds(2);
		assertEquals(d.view.getHeight() * menu.camera.zoom * 0.5f, menu.camera.position.y, 0.01f);
		d.drag(360, 100, 360, 1200);
		d.seconds(2);
		assertEquals(top, menu.camera.position.y, 0.01f);
		d.chooseLevel(2);
		assertFalse(d.game().inMenu);
		assertEquals(2, d.level().level);
		assertEquals(WobblyBuildings.Gamemode.EDIT, d.level().gamemode);
		assertEquals("Support the box", d.level().messageTitle);
	}

	@Test
	public void backClosesTheMenuLeavesTheLevelAndQuits() throws Exception {
		// The TOWER design wins gold on level 1, which the checks below rely on.
		GameDriver.design(1, SimulationTest.TOWER);
		GameDriver d = new GameDriver();
		d.openLevel(1);
		d.doubleTapStrip();
		d.seconds(25);
		// Back leaves the finished test; the Menu key and the Back after it leave the level
		// showing with no menu open, and only the next Back returns to the level select.
		d.key(KeyEvent.KEYCODE_BACK);
		d.key(KeyEvent.KEYCODE_MENU);
		d.key(KeyEvent.KEYCODE_BACK);
		assertFalse(d.game().inMenu);
		assertFalse(d.level().exitMenu);
		d.key(KeyEvent.KEYCODE_BACK);
		assertTrue(d.game().inMenu);
		assertEquals(4, d.game().mainMenu.buttons.get(0).myMedal);
		assertTrue(GameDriver.read("WobblyBuildingsMedals.xml").contains("<medal level=\"1\" number=\"4\"/>"));
		assertTrue(GameDriver.read("WobblyBuildingsSettings.xml").contains("levelWereOn=\"2\""));

		// Deleted so the check at the end can only pass if quitting writes the file again.
		GameDriver.saved("WobblyBuildingsSaves.xml").delete();
		SecurityManager before = System.getSecurityManager();
		// checkPermission allows everything else, while checkExit turns System.exit into an
		// exception, so the test JVM keeps running and can see the status.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// Back on the level select quits the app with status 0.
			d.key(KeyEvent.KEYCODE_BACK);
			fail("the game did not exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Put back even when the exit did not happen, so later tests run with the usual
			// security manager.
			System.setSecurityManager(before);
		}
		assertTrue(d.activity.isFinishing());
		assertTrue(GameDriver.read("WobblyBuildingsSaves.xml").contains("<design level=\"1\">"));
	}

	@Test
	public void progressComesBackOnTheNextLaunch() throws Exception {
		// Only level 2 has a saved design, and this run plays level 1.
		GameDriver.design(2, new int[][] {{128, 192, 192, 192}});
		GameDriver first = new GameDriver();
		first.openLevel(1);
		first.build(64, 448, 128, 448);
		// Opens the pause menu, turns sound off and continues, so the settings file gets sound
		// off.
		first.tap(640, 80);
		first.tap(180, 730);
		first.tapContinue();
		first.key(KeyEvent.KEYCODE_BACK);
		String saves = GameDriver.read("WobblyBuildingsSaves.xml");
		assertTrue(saves.contains("<design level=\"2\">"));
		// The first activity is torn down fully before the second launch reads the files.
		first.controller.pause().stop().destroy();

		GameDriver second = new GameDriver();
		assertFalse(second.level().soundEnabled);
		second.openLevel(1);
		// The rod built in the first run comes back on level 1.
		assertEquals(1, second.level().rodConstructs.size());
		assertEquals(448, second.level().rodConstructs.get(0).y1);
		// Launching and opening a level leave the saves file byte for byte as the first run left
		// it.
		assertEquals(saves, GameDriver.read("WobblyBuildingsSaves.xml"));
	}
}
