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

/** Launches MainActivity and plays it as a player would: time, touches on the game view and keys. */
class GameDriver {
	final MainActivity activity;
	final View view;

	GameDriver() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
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

	void key(int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		frames(1);
	}

	static File saved(String name) {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.obrilio.buildings/files/" + name);
	}

	static String read(String name) throws Exception {
		return new String(Files.readAllBytes(saved(name).toPath()));
	}
}
