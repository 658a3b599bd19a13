/*
 * Checks the editor's building rules and the scoring rules: snapping, reach, forbidden zones, rod
 * splitting, the rod budget, undo depth, rod breaking, medals and camera limits. Most tests drive
 * the game through GameDriver and read the level's fields; the segment distance and rod breaking
 * tests call the code directly. Tests that need a saved design tear down their driver and launch a
 * new one so the save file is read again.
 */
package com.obrilio.buildings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.badlogic.gdx.math.Vector2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * Linear search of the level's grid points; returns null when no point has these coordinates.
	 */
	private static ConstructionNode gridPoint(WobblyBuildings level, int x, int y) {
		for (ConstructionNode node : level.constructionNodes) if (node.x == x && node.y == y) return node;
		return null;
	}

	@Test
	public void pointToSegmentDistance() {
		// The squared distance from the point to the segment: (5, 3) lies over the segment, 3
		// squared is 9; (-3, 4) and (13, 4) lie past the ends and measure to (0, 0) and (10, 0), 9
		// + 16 = 25; a segment of zero length measures to its single point, 1 + 1 = 2.
		assertEquals(9, WobblyBuildings.ptSegDistSq(0, 0, 10, 0, 5, 3), 1e-9);
		assertEquals(25, WobblyBuildings.ptSegDistSq(0, 0, 10, 0, -3, 4), 1e-9);
		assertEquals(25, WobblyBuildings.ptSegDistSq(0, 0, 10, 0, 13, 4), 1e-9);
		assertEquals(2, WobblyBuildings.ptSegDistSq(1, 1, 1, 1, 2, 2), 1e-9);
	}

	@Test
	public void dragsSnapToTheGridAndStayInTheRoomAndWithinReach() {
		GameDriver d = new GameDriver();
		d.openLevel(1);
		WobblyBuildings level = d.level();
		// Both ends are 10 to 25 units off grid points and snap to 128,256 and 192,320.
		float[] a = d.screen(128 + 20, 256 - 15), b = d.screen(192 - 10, 320 + 25);
		d.drag(a[0], a[1], b[0], b[1]);
		// A 320-unit drag is cut to two grid steps, ending at 256,128.
		d.build(128, 128, 448, 128);
		// A drag past the room's left wall ends one diagonal step away, at 64,448.
		d.build(128, 384, -20, 500);
		// A drag below the floor stops at y 0.
		d.build(128, 64, 128, -90);
		assertEquals("128,256-192,320 128,128-256,128 128,384-64,448 128,64-128,0", GameDriver.rods(level));
	}

	@Test
	public void forbiddenZonesRejectRodsWithAnEndOrTheMiddleInside() throws Exception {
		GameDriver.unlock(5);
		GameDriver d = new GameDriver();
		d.openLevel(2);
		WobblyBuildings level = d.level();
		// Types follow ConstructionNode: 1 forbidden, 2 anchor, 0 plain.
		assertEquals(1, gridPoint(level, 256, 64).type);
		assertEquals(2, gridPoint(level, 64, 0).type);
		assertEquals(0, gridPoint(level, 64, 64).type);
		d.build(256, 64, 192, 64);
		assertEquals(0, level.rodConstructs.size());
		assertEquals("You can't build there!", level.centralMessage);

		// Back returns to the level select so level 5 can be opened from it.
		d.key(KeyEvent.KEYCODE_BACK);
		d.openLevel(5);
		// On level 5 the rod at height 128 is refused while the same span at height 256 is kept.
		d.build(64, 128, 192, 128);
		d.build(64, 256, 192, 256);
		assertEquals("64,256-192,256", GameDriver.rods(level));
	}

	@Test
	public void rodsMeetingAMidpointAreSplitWithinTheBudget() throws Exception {
		GameDriver d = new GameDriver();
		d.openLevel(1);
		WobblyBuildings level = d.level();
		// The second rod starts at the first rod's middle, so the first is split there into two
		// halves, each listed from 192,256, followed by the new rod.
		d.build(128, 256, 256, 256);
		d.build(192, 256, 192, 320);
		assertEquals("192,256-128,256 192,256-256,256 192,256-192,320", GameDriver.rods(level));
		// Here the new rod's middle is the end 192,320 of an existing rod, so the new rod is split
		// instead, giving five rods.
		d.build(128, 320, 256, 320);
		assertEquals(5, level.rodConstructs.size());
		assertTrue(GameDriver.rods(level).endsWith("128,320-192,320 192,320-256,320"));
		// A rod ending on the middle of an existing one splits the existing rod; the new rod keeps
		// the direction it was drawn in.
		d.build(320, 128, 448, 128);
		d.build(384, 192, 384, 128);
		assertTrue(GameDriver.rods(level).endsWith("384,128-320,128 384,128-448,128 384,192-384,128"));
		// Torn down so the next launch reads the design written below.
		d.controller.pause().stop().destroy();

		int[][] full = new int[24][];
		// 24 one-step rods in four rows of six along y 0, 64, 128 and 192; for example i = 7 gives
		// 128,64-192,64.
		for (int i = 0; i < 24; i++) full[i] = new int[] {64 + 64 * (i % 6), 64 * (i / 6), 128 + 64 * (i % 6), 64 * (i / 6)};
		GameDriver.design(1, full);
		d = new GameDriver();
		d.openLevel(1);
		level = d.level();
		// Level 1 allows 25 rods, so the first build reaches the limit and the second is refused.
		d.build(64, 448, 128, 448);
		d.build(64, 384, 128, 384);
		assertEquals(25, level.rodConstructs.size());
		assertEquals("Out of rods", level.centralMessage);
		// Undo returns to 24 rods, one below the limit.
		d.tap(80, 80);
		// With one rod left, this two-step rod would be split into two halves at 128,192, so it is
		// refused as a whole with a different message.
		d.build(64, 192, 192, 192);
		assertEquals(24, level.rodConstructs.size());
		assertEquals("Not enough rods", level.centralMessage);
	}

	@Test
	public void rodsBreakOutsideTheirLengthLimitsAndOnlyVitalOnesEndTheRound() {
		GameDriver d = new GameDriver();
		// No level is opened; the rods and nodes below are made directly against this level
		// object.
		WobblyBuildings game = d.level();
		Rod[] rods = new Rod[2];
		for (int i = 0; i < 2; i++) {
			Node a = new Node(100, 100, new Vector2(), 512, 512, game.frametime, game, true, true, false);
			Node b = new Node(200, 100, new Vector2(), 512, 512, game.frametime, game, false, true, false);
			// Both rods are 100 units long; only the second passes true as the last argument,
			// which marks the rod whose loss ends the round.
			rods[i] = new Rod(a, b, 360, 0.1f, game.frametime, game, false, i == 1);
		}
		// Squeezed to 93 units the rod holds; at 92 it breaks, without ending the round.
		rods[0].n2.position.x = 193;
		rods[0].update();
		assertFalse(rods[0].dead);
		rods[0].n2.position.x = 192;
		rods[0].update();
		assertTrue(rods[0].dead);
		assertEquals(2, game.nodes.size());
		assertEquals(2, game.rods.size());
		assertFalse(game.roundEnded);

		// Stretched to 107 units the rod holds; at 108 it breaks, and because it is the marked rod
		// the round ends with RODBROKE.
		rods[1].n2.position.x = 207;
		rods[1].update();
		assertFalse(rods[1].dead);
		rods[1].n2.position.x = 208;
		rods[1].update();
		assertTrue(rods[1].dead);
		assertTrue(game.roundEnded);
		assertEquals(WobblyBuildings.FailReason.RODBROKE, game.failReason);
	}

	@Test
	public void roundsAreJudgedByTheGoalLineAndMedalsByRodCount() throws Exception {
		// Level 1's thresholds are gold 9, silver 12, bronze 17 rods: 10 rods earn silver (3), 13
		// bronze (2), 18 only pass (1), and the 2-rod design stays below the goal line and earns
		// 0.
		int[] counts = {10, 13, 18, 2};
		String[] messages = {"Silver medal!", "Bronze medal!", "Passed!", "Building must be taller\nthan the green line!"};
		int[] medals = {3, 2, 1, 0};
		for (int i = 0; i < counts.length; i++) {
			GameDriver.design(1, SimulationTest.tower(counts[i]));
			GameDriver d = new GameDriver();
			d.openLevel(1);
			d.doubleTapStrip();
			d.seconds(25);
			assertEquals(messages[i], d.level().testMessage2);
			assertEquals(medals[i], d.level().medals[0]);
			// Each design is written before a new launch, so the old activity is torn down first.
			d.controller.pause().stop().destroy();
		}
	}

	@Test
	public void undoKeepsAtMostFiftyStepsBack() {
		GameDriver d = new GameDriver();
		d.openLevel(1);
		WobblyBuildings level = d.level();
		d.build(64, 448, 128, 448);
		float[] empty = d.screen(448, 64);
		// Taps on empty ground each add a history step; 55 of them overfill the history, which
		// keeps maxUndos + 1 entries.
		for (int i = 0; i < 55; i++) d.tap(empty[0], empty[1]);
		assertEquals(level.maxUndos + 1, level.undoRodConstructs.size());
		// Fifty undos still show the built rod, and the next is refused, so the step back to the
		// empty design was dropped.
		for (int i = 0; i < 50; i++) d.tap(80, 80);
		assertEquals(1, level.rodConstructs.size());
		level.centralMessage = "";
		d.tap(80, 80);
		assertEquals("Can't undo further", level.centralMessage);
		assertEquals(1, level.rodConstructs.size());
	}

	@Test
	public void cameraStaysInsideTheRoom() {
		GameDriver d = new GameDriver();
		d.openLevel(1);
		WobblyBuildings level = d.level();
		float outZoom = level.camera.zoom;
		// Holding Q for a second zooms in to its limit, 0.3 of the room's 512 units shown across
		// 720 pixels.
		d.hold(KeyEvent.KEYCODE_Q, 60);
		float zoom = level.camera.zoom;
		assertEquals(0.3f * 512 / 720, zoom, 1e-5f);
		// Repeated drags push the camera to the left wall and top; it stops 360 zoomed pixels from
		// the left wall and 0.3 of 1280 zoomed pixels below the top of the 512-unit room.
		for (int i = 0; i < 3; i++) d.drag(100, 900, 700, 1270);
		d.frames(60);
		assertEquals(360 * zoom, level.camera.position.x, 0.01f);
		assertEquals(512 - 1280 * 0.3f * zoom, level.camera.position.y, 0.01f);
		// The opposite drags stop it 360 zoomed pixels from the right wall and 0.225 of 720 zoomed
		// pixels above the floor.
		for (int i = 0; i < 3; i++) d.drag(700, 900, 100, 10);
		d.frames(60);
		assertEquals(512 - 360 * zoom, level.camera.position.x, 0.01f);
		assertEquals(0.225f * 720 * zoom, level.camera.position.y, 0.01f);
		// Holding A zooms all the way out again, where the camera is centred on the room's middle,
		// x 256.
		d.hold(KeyEvent.KEYCODE_A, 60);
		assertEquals(outZoom, level.camera.zoom, 1e-5f);
		assertEquals(256, level.camera.position.x, 0.01f);
	}
}
