/*
 * Runs designs through the physics test mode and checks how each round ends, what it earns and
 * what it saves, along with the modes, the banner, pausing, movie frames and each level's setup.
 * Designs are built by drags or written to the saves file before launch, and a double tap in the
 * bottom strip starts or leaves a test. Time advances only when the driver idles the looper, so a
 * round is judged after the seconds each test waits. The tower and truss helpers make designs
 * whose results the tests depend on.
 */
package com.obrilio.buildings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.KeyEvent;

import com.mobfox.sdk.MobFoxView;

import java.io.File;
import java.nio.file.Files;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimulationTest {
	/** A level 1 tower of 7 rods, each from its upper end, that stands 15 s above the green line. */
	static final int[][] TOWER = {{256, 128, 192, 0}, {256, 128, 320, 0}, {256, 128, 192, 256}, {256, 128, 320, 256},
			{192, 256, 320, 256}, {256, 384, 192, 256}, {256, 384, 320, 256}};

	/** The TOWER with rods between the floor anchors added, up to the given number of rods. */
	static int[][] tower(int count) {
		// Eleven floor rods between anchors at y 0, six one step long and five two steps long.
		int[][] anchors = {{64, 0, 128, 0}, {128, 0, 192, 0}, {192, 0, 256, 0}, {256, 0, 320, 0}, {320, 0, 384, 0},
				{384, 0, 448, 0}, {64, 0, 192, 0}, {128, 0, 256, 0}, {256, 0, 384, 0}, {320, 0, 448, 0}, {192, 0, 320, 0}};
		// copyOf keeps the first count tower rods and pads with nulls above 7, which the loop
		// fills; tower(10) is the 7 tower rods plus the first three floor rods, and a count above
		// 18 runs past the floor list.
		int[][] design = Arrays.copyOf(TOWER, count);
		for (int j = TOWER.length; j < count; j++) design[j] = anchors[j - TOWER.length];
		return design;
	}

	/** A level 9 truss, rows of nodes 128 apart at 128-unit heights, that survives the earthquake. */
	static int[][] earthquakeTruss() {
		// Node counts per row; row 0 is the floor at y 0 and row k sits at y 128k.
		int[] counts = {5, 4, 3, 2, 3, 2, 3, 2};
		List<int[]> rods = new ArrayList<int[]>();
		for (int k = 1; k < counts.length; k++) {
			// Each row is centred on x 512, a row of n nodes starting at 512 - 64(n - 1); five
			// floor nodes start at 256, four nodes in row 1 at 320.
			int x0 = 512 - 64 * (counts[k] - 1), below = 512 - 64 * (counts[k - 1] - 1);
			for (int j = 0; j < counts[k]; j++) {
				int x = x0 + 128 * j;
				// Joins each node to the previous node in its row.
				if (j > 0) rods.add(new int[] {x - 128, 128 * k, x, 128 * k});
				for (int q = 0; q < counts[k - 1]; q++) {
					// Joins a node to every node of the row below that is exactly 64 to the side;
					// the row 1 node at 320 joins floor nodes 256 and 384. Summed over the rows
					// this gives 46 rods.
					if (Math.abs(x - below - 128 * q) == 64) rods.add(new int[] {x, 128 * k, below + 128 * q, 128 * k - 128});
				}
			}
		}
		return rods.toArray(new int[0][]);
	}

	@Test
	public void testEndsInAMedalOrAFailure() throws Exception {
		GameDriver d = new GameDriver();
		d.openLevel(1);
		WobblyBuildings level = d.level();
		// The 7 tower rods share 6 end points, so the test below makes 6 nodes.
		for (int[] r : TOWER) d.build(r[0], r[1], r[2], r[3]);
		d.doubleTapStrip();
		assertEquals(WobblyBuildings.Gamemode.TEST, level.gamemode);
		assertEquals(6, level.nodes.size());
		// Starting a test writes the current design to the saves file.
		assertTrue(GameDriver.read("WobblyBuildingsSaves.xml").contains("x1=\"256\" y1=\"384\" x2=\"320\" y2=\"256\""));
		// Level 1's time limit is 15 s: at 10 s the round is still running, by 25 s it has ended
		// in success.
		d.seconds(10);
		assertFalse(level.roundEnded);
		d.seconds(15);
		assertTrue(level.roundEnded && level.success);
		// 7 rods are within the gold limit of 9, so medal 4, and level 2 is unlocked and saved.
		assertEquals("Gold medal!", level.testMessage2);
		assertEquals(4, level.medals[0]);
		assertEquals(2, level.levelWereOn);
		assertTrue(GameDriver.read("WobblyBuildingsSettings.xml").contains("levelWereOn=\"2\""));

		// Back returns to the editor with the tower still there; the extra high rod makes the next
		// test fail, and the earlier gold medal is kept.
		d.key(KeyEvent.KEYCODE_BACK);
		d.build(64, 448, 128, 448);
		d.doubleTapStrip();
		d.seconds(10);
		assertTrue(level.roundEnded);
		assertFalse(level.success);
		assertEquals("Building collapsed!", level.testMessage2);
		assertEquals(4, level.medals[0]);
	}

	@Test
	public void doubleTapAfterASuccessOpensTheNextLevel() throws Exception {
		GameDriver.design(1, TOWER);
		GameDriver d = new GameDriver();
		d.openLevel(1);
		WobblyBuildings level = d.level();
		d.doubleTapStrip();
		d.seconds(25);
		assertTrue(level.success);
		// After a success the strip double tap opens the next level in the editor, with its intro
		// message showing.
		d.doubleTapStrip();
		assertEquals(2, level.level);
		assertEquals(WobblyBuildings.Gamemode.EDIT, level.gamemode);
		assertEquals("Support the box", level.messageTitle);
		assertTrue(level.exitMenu);
		assertTrue(GameDriver.read("WobblyBuildingsSaves.xml").contains("<design level=\"1\">"));
	}

	@Test
	public void backOrADoubleTapReturnsToTheEditorAndTheLastLevelCongratulates() throws Exception {
		GameDriver.unlock(9);
		GameDriver.design(9, earthquakeTruss());
		GameDriver d = new GameDriver();
		d.openLevel(9);
		WobblyBuildings level = d.level();
		// A double tap during a running test returns to the editor with the 46-rod design kept.
		d.doubleTapStrip();
		d.seconds(2);
		d.doubleTapStrip();
		assertEquals(WobblyBuildings.Gamemode.EDIT, level.gamemode);
		assertEquals(46, level.rodConstructs.size());
		d.doubleTapStrip();
		// Longer than level 9's 20 s limit, so the round has ended.
		d.seconds(30);
		assertTrue(level.roundEnded && level.success);
		// On the last level a double tap after success stays on level 9 in test mode; Back then
		// shows the closing message and sets finalMessage.
		d.doubleTapStrip();
		assertEquals(9, level.level);
		assertEquals(WobblyBuildings.Gamemode.TEST, level.gamemode);
		d.key(KeyEvent.KEYCODE_BACK);
		assertEquals(WobblyBuildings.Gamemode.EDIT, level.gamemode);
		assertEquals(46, level.rodConstructs.size());
		assertTrue(level.exitMenu);
		assertEquals("Congratulations!", level.messageTitle);
		assertTrue(level.finalMessage);
	}

	@Test
	public void bannerShowsDuringATest() throws Exception {
		GameDriver d = new GameDriver();
		d.openLevel(1);
		WobblyBuildings level = d.level();
		d.doubleTapStrip();
		// Starting a test adds the banner as the layout's third child, 100 pixels high along the
		// view's bottom edge.
		assertEquals(3, d.activity.layout.getChildCount());
		MobFoxView banner = (MobFoxView) d.activity.layout.getChildAt(2);
		assertEquals(100, banner.getHeight());
		assertEquals(d.view.getHeight(), banner.getBottom());
		assertTrue(level.adVisible);
		d.key(KeyEvent.KEYCODE_BACK);
		assertEquals(2, d.activity.layout.getChildCount());
		assertFalse(level.adVisible);
		d.doubleTapStrip();
		assertTrue(level.adVisible);
		// Pausing the activity removes the banner; after resume it is not added back.
		d.controller.pause();
		d.frames(1);
		assertEquals(2, d.activity.layout.getChildCount());
		assertFalse(level.adVisible);
		d.controller.resume();
		d.frames(2);
		assertEquals(2, d.activity.layout.getChildCount());
		d.doubleTapStrip();
		// Two Backs, from the test and then the editor, reach the level select with no banner.
		d.key(KeyEvent.KEYCODE_BACK);
		d.key(KeyEvent.KEYCODE_BACK);
		assertTrue(d.game().inMenu);
		assertEquals(2, d.activity.layout.getChildCount());
	}

	@Test
	public void pausingTheAppDuringATestReturnsToTheEditor() {
		GameDriver d = new GameDriver();
		d.openLevel(1);
		WobblyBuildings level = d.level();
		d.build(64, 448, 128, 448);
		d.doubleTapStrip();
		d.seconds(1);
		assertEquals(2, level.nodes.size());
		d.controller.pause();
		// Pausing during a test returns to the editor and removes the test's nodes; resuming keeps
		// the editor, where building still works.
		assertEquals(WobblyBuildings.Gamemode.EDIT, level.gamemode);
		assertEquals(0, level.nodes.size());
		d.controller.resume();
		d.frames(2);
		assertEquals(WobblyBuildings.Gamemode.EDIT, level.gamemode);
		d.build(320, 256, 384, 256);
		assertEquals(2, level.rodConstructs.size());
	}

	@Test
	public void editsAfterPausingAWonTestEarnNoMedal() throws Exception {
		GameDriver.design(1, tower(10));
		GameDriver d = new GameDriver();
		d.openLevel(1);
		WobblyBuildings level = d.level();
		d.doubleTapStrip();
		d.seconds(25);
		assertEquals(3, level.medals[0]);
		d.controller.pause();
		d.controller.resume();
		// The middle of the tower rod 256,384-192,256.
		float[] rod = d.screen(224, 320);
		d.tap(rod[0], rod[1]);
		// Nine rods are within the gold limit, yet the medal stays at 3 because no test has been
		// run since the edit.
		assertEquals(9, level.rodConstructs.size());
		assertEquals(3, level.medals[0]);
	}

	@Test
	public void keysStartAndStopAMovieOfTheTest() throws Exception {
		GameDriver d = new GameDriver();
		d.openLevel(1);
		d.doubleTapStrip();
		// S starts saving a frame per rendered frame and D stops it; the files are named
		// Screenshot1 to ScreenshotN in WobblyMovie.
		d.key(KeyEvent.KEYCODE_S);
		d.seconds(1);
		d.key(KeyEvent.KEYCODE_D);
		File movie = new File(Environment.getExternalStorageDirectory(), "WobblyMovie");
		int frames = movie.list().length;
		assertTrue(frames > 10);
		byte[] png = Files.readAllBytes(new File(movie, "Screenshot1.png").toPath());
		// Bytes 1 to 3 of the PNG file signature spell PNG.
		assertEquals("PNG", new String(png, 1, 3));
		assertTrue(new File(movie, "Screenshot" + frames + ".png").exists());
		// No frames are added after D.
		d.seconds(1);
		assertEquals(frames, movie.list().length);
	}

	private static String setup(WobblyBuildings level) {
		int[] types = new int[3];
		// Counts grid points by type, used as the index; a type outside 0 to 2 would throw.
		for (ConstructionNode node : level.constructionNodes) types[node.type]++;
		return level.roomWidth + "x" + level.roomHeight + " rods " + level.maxRods + "/" + level.bronzeRods + "/" + level.silverRods + "/"
				+ level.goldRods + " goal " + level.targetHeight + "," + level.targetWidth + " " + level.timeLimit + "s"
				+ (level.winds ? " wind" : "") + (level.EARTHQUAKE ? " quake" : "") + " fixed " + level.fixedRodConstructs.size()
				+ " grid " + types[0] + "/" + types[1] + "/" + types[2];
	}

	@Test
	public void eachLevelBuildsItsOwnSetup() throws Exception {
		// Levels are opened in order and their setups recorded, then reopened in reverse; equal
		// summaries show no level's setup depends on the level opened before it.
		GameDriver.unlock(9);
		GameDriver d = new GameDriver();
		String[] setups = new String[10];
		for (int n = 1; n <= 9; n++) {
			d.openLevel(n);
			setups[n] = setup(d.level());
			d.key(KeyEvent.KEYCODE_BACK);
		}
		assertEquals("512x512 rods 25/17/12/9 goal 352,0 15s fixed 0 grid 49/0/7", setups[1]);
		assertEquals("832x768 rods 40/26/18/15 goal 608,0 15s wind fixed 0 grid 132/6/6", setups[4]);
		assertEquals("1024x1024 rods 65/45/40/35 goal 864,0 20s quake fixed 0 grid 225/0/15", setups[9]);
		for (int n = 9; n >= 1; n--) {
			d.openLevel(n);
			assertEquals(setups[n], setup(d.level()));
			d.key(KeyEvent.KEYCODE_BACK);
		}
	}

	@Test
	public void windPushesNodesLeft() throws Exception {
		GameDriver.unlock(4);
		GameDriver d = new GameDriver();
		d.openLevel(4);
		WobblyBuildings level = d.level();
		// A single upright rod whose top node starts at x 384.
		d.build(384, 128, 384, 0);
		// Within one second of the test the wind moves this particle more than 100 units left, and
		// within two the rod's top node moves more than 40 units left.
		float particle = level.windyPoints.get(5).x;
		d.doubleTapStrip();
		d.seconds(1);
		assertTrue(level.windyPoints.get(5).x < particle - 100);
		d.seconds(1);
		assertTrue(level.nodes.get(0).position.x < 384 - 40);
	}

	@Test
	public void cablesHangHeavyWeights() throws Exception {
		GameDriver.unlock(5);
		GameDriver d = new GameDriver();
		d.openLevel(5);
		WobblyBuildings level = d.level();
		d.doubleTapStrip();
		// On level 5, with no built rods, node 1 hangs on a cable with radius 24 and 55 times node
		// 0's mass; within 8 s the building collapses.
		Node top = level.nodes.get(0), weight = level.nodes.get(1);
		assertTrue(weight.cable);
		assertEquals(24, weight.radius);
		assertEquals(55, weight.mass / top.mass, 0.01f);
		d.seconds(8);
		assertEquals("Building collapsed!", level.testMessage2);
	}

	@Test
	public void theRocketBreaksWithoutSupport() throws Exception {
		GameDriver.unlock(8);
		GameDriver d = new GameDriver();
		d.openLevel(8);
		WobblyBuildings level = d.level();
		// With nothing built, level 8's rocket rod breaks within 3 s and ends the round with
		// RODBROKE.
		d.doubleTapStrip();
		d.seconds(3);
		assertEquals(WobblyBuildings.FailReason.RODBROKE, level.failReason);
		assertEquals("The rocket broke!", level.testMessage2);
	}

	@Test
	public void theEarthquakeShakesTheAnchors() throws Exception {
		GameDriver.unlock(9);
		GameDriver d = new GameDriver();
		d.openLevel(9);
		WobblyBuildings level = d.level();
		// The rod's lower end is the anchor at 512,0, which is node 1 in the test.
		d.build(512, 64, 512, 0);
		d.doubleTapStrip();
		Node anchor = level.nodes.get(1);
		assertTrue(anchor.fixed);
		d.seconds(1);
		// After one second the fixed anchor sits at 512 plus offset times 64 times 0.2, and more
		// than 5 units from its rest position.
		assertEquals(512 + level.offset * 64 * 0.2f, anchor.position.x, 0.01f);
		assertTrue(Math.abs(anchor.position.x - 512) > 5);
	}
}
