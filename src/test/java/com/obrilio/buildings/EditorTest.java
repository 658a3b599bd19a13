/*
 * Plays the level editor through GameDriver's simulated taps, drags, pinches and keys, then checks
 * the level's public fields: its rod list, messages, camera and menu flags. Each test launches a
 * fresh activity, and a test that needs a later level writes the settings file first so that level
 * is unlocked at launch. Builds and rod taps name world grid points, which GameDriver.screen turns
 * into screen pixels through the current camera, so they still land after the camera pans or
 * zooms.
 */
package com.obrilio.buildings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
	@Test
	public void continueClosesTheIntroMessage() {
		GameDriver d = new GameDriver();
		d.chooseLevel(1);
		WobblyBuildings level = d.level();
		assertTrue(level.exitMenu);
		assertEquals("Build a tower", level.messageTitle);
		// Same row as Continue but at a quarter of the width instead of tapContinue's three
		// quarters, so this tap misses the button and the message has to stay open.
		d.tap(d.view.getWidth() * 0.25f, d.view.getHeight() * 0.5f + d.view.getWidth() * 0.375f);
		assertTrue(level.exitMenu);
		d.tapContinue();
		assertFalse(level.exitMenu);
	}

	@Test
	public void dragBuildsARodOncePerPlaceOutsideForbiddenZones() throws Exception {
		// Must run before the driver is created, because the launch reads the settings file.
		GameDriver.unlock(2);
		GameDriver d = new GameDriver();
		d.openLevel(2);
		WobblyBuildings level = d.level();
		d.build(128, 192, 192, 192);
		assertEquals("128,192-192,192", GameDriver.rods(level));
		// The same two grid points in reverse order count as the same place and add no second rod.
		d.build(192, 192, 128, 192);
		assertEquals(1, level.rodConstructs.size());
		// A rod reaching into a forbidden zone is refused with a message and leaves the list
		// unchanged.
		d.build(192, 192, 256, 128);
		assertEquals(1, level.rodConstructs.size());
		assertEquals("You can't build there!", level.centralMessage);
		d.build(512, 128, 448, 256);
		assertEquals("128,192-192,192 512,128-448,256", GameDriver.rods(level));
		assertEquals(35, level.maxRods);
	}

	@Test
	public void tapDeletesTheNearestRodWithinReach() {
		GameDriver d = new GameDriver();
		d.openLevel(1);
		WobblyBuildings level = d.level();
		d.build(64, 448, 128, 448);
		d.build(320, 256, 384, 256);
		// far is empty ground; near is 44 world units above the second rod's middle; strip is the
		// screen point under the first rod's floor position.
		float[] far = d.screen(448, 64), near = d.screen(352, 300), strip = d.screen(96, 0);
		d.tap(far[0], far[1]);
		assertEquals(2, level.rodConstructs.size());
		// 100 pixels below that point, in the bottom strip, a tap deletes nothing.
		d.tap(strip[0], strip[1] + 100);
		assertEquals(2, level.rodConstructs.size());
		d.tap(near[0], near[1]);
		assertEquals("64,448-128,448", GameDriver.rods(level));
	}

	@Test
	public void undoButtonBringsBackTheEarlierDesign() {
		GameDriver d = new GameDriver();
		d.openLevel(1);
		WobblyBuildings level = d.level();
		// (80, 80) is the undo button; with no history yet it only shows the message.
		d.tap(80, 80);
		assertEquals("Can't undo further", level.centralMessage);
		d.build(64, 448, 128, 448);
		d.build(320, 256, 384, 256);
		float[] rod = d.screen(96, 448);
		d.tap(rod[0], rod[1]);
		assertEquals("320,256-384,256", GameDriver.rods(level));
		// Cleared so that the message checked at the end is known to come from the last undo.
		level.centralMessage = "";
		d.tap(80, 80);
		assertEquals("64,448-128,448 320,256-384,256", GameDriver.rods(level));
		float[] other = d.screen(360, 256);
		// A 12-pixel drag that starts on a rod is shorter than a grid step and removes the rod
		// like a tap instead of building.
		d.drag(other[0], other[1], other[0] + 12, other[1]);
		assertEquals("64,448-128,448", GameDriver.rods(level));
		// Undo pops the step it restores: the history is empty design, first rod, both rods, so
		// these undos give both rods, the first rod, then nothing, and the last undo is refused.
		d.tap(80, 80);
		assertEquals("64,448-128,448 320,256-384,256", GameDriver.rods(level));
		d.tap(80, 80);
		assertEquals("64,448-128,448", GameDriver.rods(level));
		d.tap(80, 80);
		d.tap(80, 80);
		assertEquals("", GameDriver.rods(level));
		assertEquals("Can't undo further", level.centralMessage);
	}

	@Test
	public void stripPinchesDragsAndFlingsTheView() {
		GameDriver d = new GameDriver();
		d.openLevel(1);
		WobblyBuildings level = d.level();
		float outZoom = level.camera.zoom;
		// Fingers move from 50 to 200 pixels either side of the centre, four times farther apart,
		// so the zoom value becomes a quarter of the zoomed-out value.
		d.pinch(360, 1100, 50, 200);
		float zoom = level.camera.zoom;
		assertEquals(outZoom / 4, zoom, 1e-4f);
		float x = level.camera.position.x, y = level.camera.position.y;
		// A 100-pixel drag to the right moves the camera left by more than 90 pixels' worth of
		// world units, with y unchanged to within one unit.
		d.drag(300, 1000, 400, 1000);
		float panned = level.camera.position.x;
		assertTrue(panned < x - 90 * zoom);
		assertEquals(y, level.camera.position.y, 1f);
		// After release the camera keeps moving left for some frames, as a fling.
		d.frames(10);
		assertTrue(level.camera.position.x < panned);
		// Rounds the camera centre to the nearest 64-unit grid point, so a rod built there proves
		// touches still map correctly after pinch and pan.
		int x0 = Math.round(level.camera.position.x / 64) * 64, y0 = Math.round(level.camera.position.y / 64) * 64;
		d.build(x0, y0, x0, y0 + 64);
		assertEquals(x0 + "," + y0 + "-" + x0 + "," + (y0 + 64), GameDriver.rods(level));
	}

	@Test
	public void pauseMenuClearsTogglesAndContinues() throws Exception {
		GameDriver d = new GameDriver();
		d.openLevel(1);
		WobblyBuildings level = d.level();
		// Enter opens the pause menu and the Menu key closes it again.
		d.key(KeyEvent.KEYCODE_ENTER);
		assertTrue(level.exitMenu && level.pauseMenu);
		d.key(KeyEvent.KEYCODE_MENU);
		assertFalse(level.exitMenu);
		d.build(64, 448, 128, 448);
		// (640, 80) is the pause button at the top right.
		d.tap(640, 80);
		assertTrue(level.exitMenu && level.pauseMenu);
		// These two taps turn off sound and then the background.
		d.tap(180, 730);
		d.tap(540, 730);
		assertFalse(level.soundEnabled);
		assertFalse(level.background);
		// This button empties the design and closes the menu; the undo after it brings the rod
		// back.
		d.tap(180, 910);
		assertFalse(level.exitMenu);
		assertEquals(0, level.rodConstructs.size());
		d.tap(80, 80);
		assertEquals("64,448-128,448", GameDriver.rods(level));
		d.tap(640, 80);
		d.tapContinue();
		assertFalse(level.exitMenu);
		// Back from the editor writes the settings file, here with both toggles off.
		d.key(KeyEvent.KEYCODE_BACK);
		assertTrue(GameDriver.read("WobblyBuildingsSettings.xml").contains("sound=\"false\" background=\"false\""));
	}
}
