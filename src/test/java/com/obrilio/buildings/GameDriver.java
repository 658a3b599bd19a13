package com.obrilio.buildings;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Launches MainActivity and plays it as a player would: time, touches on the game view and keys. */
class GameDriver {
	final ActivityController<MainActivity> controller;
	final MainActivity activity;
	final View view;
	private int doubleTaps;

	/** Writes one of the game's save files, as an earlier run would have left it. */
	static void save(String name, String xml) throws Exception {
		File file = saved(name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), xml.getBytes());
	}

	/** A settings file in which levels up to the given one are unlocked. */
	static void unlock(int level) throws Exception {
		save("WobblyBuildingsSettings.xml", "<settings sound=\"true\" background=\"true\" levelWereOn=\"" + level
				+ "\" finalMessage=\"false\"/>");
	}

	/** A saved design for one level, each rod given as x1, y1, x2, y2. */
	static void design(int level, int[][] rods) throws Exception {
		StringBuilder xml = new StringBuilder("<design level=\"" + level + "\">");
		for (int[] r : rods) {
			xml.append("<rod x1=\"" + r[0] + "\" y1=\"" + r[1] + "\" x2=\"" + r[2] + "\" y2=\"" + r[3] + "\"/>");
		}
		save("WobblyBuildingsSaves.xml", xml + "</design>");
	}

	GameDriver() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		view = activity.layout.getChildAt(0);
		frames(2);
	}

	Game game() {
		return activity.game;
	}

	WobblyBuildings level() {
		return activity.game.MainMode;
	}

	void seconds(double seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
	}

	void frames(int count) {
		seconds(count / 60.0);
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private void touch(int action, float x0, float y0, float x1, float y1) {
		MotionEvent.PointerProperties[] pointers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		pointers[0].id = 0;
		pointers[1].id = 1;
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		coords[0].x = x0;
		coords[0].y = y0;
		coords[1].x = x1;
		coords[1].y = y1;
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 2, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** Two fingers on a level line through (x, y), moving from the given distance from it to another. */
	void pinch(float x, float y, float from, float to) {
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(MotionEvent.ACTION_DOWN, x - from, y);
		touch(MotionEvent.ACTION_POINTER_DOWN | second, x - from, y, x + from, y);
		for (int i = 1; i <= 4; i++) {
			float d = from + (to - from) * i / 4;
			touch(MotionEvent.ACTION_MOVE, x - d, y, x + d, y);
			frames(1);
		}
		touch(MotionEvent.ACTION_POINTER_UP | second, x - to, y, x + to, y);
		touch(MotionEvent.ACTION_UP, x - to, y);
		frames(1);
	}

	void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		frames(1);
	}

	void doubleTap(float x, float y) {
		tap(x, y);
		tap(x, y);
	}

	/** Drags in steps, with frames between, as a finger that moves over some frames. */
	void drag(float x1, float y1, float x2, float y2) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		for (int i = 1; i <= 4; i++) {
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
			frames(1);
		}
		touch(MotionEvent.ACTION_UP, x2, y2);
		frames(1);
	}

	/** The screen pixel at which a world point of the level shows. */
	float[] screen(float worldX, float worldY) {
		WobblyBuildings w = level();
		float zoom = w.camera.zoom;
		return new float[] {(worldX - w.camera.position.x) / zoom + view.getWidth() * 0.5f,
				(w.camera.position.y - worldY) / zoom + view.getHeight() * 0.5f};
	}

	/** Drags in the build area from one world grid point to another. */
	void build(int x1, int y1, int x2, int y2) {
		float[] a = screen(x1, y1), b = screen(x2, y2);
		drag(a[0], a[1], b[0], b[1]);
	}

	/** Taps a level's button on the level select. */
	void chooseLevel(int level) {
		MainMenu menu = game().mainMenu;
		float y = menu.roomHeight - 80 - 20 * (level - 1);
		tap(view.getWidth() * 0.5f, (menu.camera.position.y - y) / menu.camera.zoom + view.getHeight() * 0.5f);
	}

	/** Taps Continue, at the bottom right of a message box. */
	void tapContinue() {
		tap(view.getWidth() * 0.75f, view.getHeight() * 0.5f + view.getWidth() * 0.375f);
	}

	/** Opens a level from the level select and closes its intro message. */
	void openLevel(int level) {
		chooseLevel(level);
		tapContinue();
	}

	/**
	 * Double-taps in the bottom strip, which starts or ends a test. libGDX counts taps in real time,
	 * which runs much faster than the game's here, so each double-tap goes to a new place.
	 */
	void doubleTapStrip() {
		doubleTap(view.getWidth() * (0.2f + 0.15f * (doubleTaps++ % 5)), view.getHeight() * 0.9f);
		frames(1);
	}

	void key(int keyCode) {
		hold(keyCode, 0);
	}

	/** Presses a key and releases it after the given number of frames. */
	void hold(int keyCode, int frames) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		frames(frames);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		frames(1);
	}

	/** The level's design as "x1,y1-x2,y2" rods in their order. */
	static String rods(WobblyBuildings level) {
		StringBuilder s = new StringBuilder();
		for (RodConstruct r : level.rodConstructs) s.append(r.x1 + "," + r.y1 + "-" + r.x2 + "," + r.y2 + " ");
		return s.toString().trim();
	}

	static File saved(String name) {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.obrilio.buildings/files/" + name);
	}

	static String read(String name) throws Exception {
		return new String(Files.readAllBytes(saved(name).toPath()));
	}
}
