/*
 * Stand-in for libGDX's Android backend, which no registry serves for this libGDX. There is no
 * phone here: the game's listener runs on the Activity's main Looper, one frame per 1/60 s, against
 * a GL20 that draws nothing, headless mock audio, and files from the class path (internal) or under
 * external storage (external). Touches on the view and the Activity's keys reach the input
 * processor, and the Activity's pause, resume and destroy reach the listener.
 */
package com.badlogic.gdx.backends.android;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.ApplicationLogger;
import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Files.FileType;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.LifecycleListener;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.headless.mock.audio.MockAudio;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.backends.headless.mock.input.MockInput;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.Clipboard;
import com.badlogic.gdx.utils.GdxNativesLoader;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class AndroidApplication extends Activity implements Application {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ArrayList<Runnable> runnables = new ArrayList<Runnable>();
	private final Set<Integer> pressedKeys = new HashSet<Integer>();
	private ApplicationListener listener;
	private Graphics graphics;
	private Input input;
	private Files files;
	private Audio audio;
	private InputProcessor processor;
	private int width, height, glIds;
	private boolean created, catchBackKey;
	private long lastFrame, eventTime;
	private float deltaTime;

	/**
	 * Frames run on the main Looper every 1000/60 = 16 ms (integer division), not on a GL render
	 * thread as in libGDX; the first frame calls create and resize before render, and its delta
	 * time is 0.
	 */
	private final Runnable frame = new Runnable() {
		@Override
		public void run() {
			long now = SystemClock.uptimeMillis();
			deltaTime = created ? (now - lastFrame) / 1000f : 0;
			lastFrame = now;
			if (!created) {
				created = true;
				listener.create();
				listener.resize(width, height);
			}
			ArrayList<Runnable> queued;
			synchronized (runnables) {
				queued = new ArrayList<Runnable>(runnables);
				runnables.clear();
			}
			for (Runnable runnable : queued) runnable.run();
			listener.render();
			handler.postDelayed(this, 1000 / 60);
		}
	};

	public View initializeForView(ApplicationListener listener, AndroidApplicationConfiguration config) {
		GdxNativesLoader.load();
		this.listener = listener;
		graphics = new MockGraphics() {
			@Override
			public int getWidth() {
				return width;
			}

			@Override
			public int getHeight() {
				return height;
			}

			@Override
			public int getBackBufferWidth() {
				return width;
			}

			@Override
			public int getBackBufferHeight() {
				return height;
			}

			@Override
			public float getDeltaTime() {
				return deltaTime;
			}
		};
		input = new MockInput() {
			@Override
			public void setInputProcessor(InputProcessor inputProcessor) {
				processor = inputProcessor;
			}

			@Override
			public InputProcessor getInputProcessor() {
				return processor;
			}

			@Override
			public boolean isKeyPressed(int key) {
				return pressedKeys.contains(key);
			}

			@Override
			public long getCurrentEventTime() {
				return eventTime;
			}

			@Override
			public void setCatchBackKey(boolean catchBack) {
				catchBackKey = catchBack;
			}

			@Override
			public boolean isCatchBackKey() {
				return catchBackKey;
			}

			@Override
			public void vibrate(int milliseconds) {
				((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(milliseconds);
			}
		};
		// Internal paths are read from disk or the class path, not from the APK's assets as in
		// libGDX's Android backend.
		files = new Files() {
			@Override
			public FileHandle getFileHandle(String path, FileType type) {
				// Internal files not found on disk are read from the class path.
				return new FileHandle(path, type) {
				};
			}

			@Override
			public FileHandle classpath(String path) {
				return getFileHandle(path, FileType.Classpath);
			}

			@Override
			public FileHandle internal(String path) {
				return getFileHandle(path, FileType.Internal);
			}

			@Override
			public FileHandle external(String path) {
				return getFileHandle(path, FileType.External);
			}

			@Override
			public FileHandle absolute(String path) {
				return getFileHandle(path, FileType.Absolute);
			}

			@Override
			public FileHandle local(String path) {
				return getFileHandle(path, FileType.Local);
			}

			@Override
			public String getExternalStoragePath() {
				return Environment.getExternalStorageDirectory().getPath() + "/";
			}

			@Override
			public boolean isExternalStorageAvailable() {
				return true;
			}

			@Override
			public String getLocalStoragePath() {
				return getFilesDir().getPath() + "/";
			}

			@Override
			public boolean isLocalStorageAvailable() {
				return true;
			}
		};
		audio = new MockAudio();
		Gdx.app = this;
		Gdx.graphics = graphics;
		Gdx.input = input;
		Gdx.files = files;
		Gdx.audio = audio;
		// Every GL call goes to gl(), so nothing is drawn, unlike the real backend's OpenGL ES.
		Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] {GL20.class},
				(proxy, method, args) -> gl(method, args));

		View view = new View(this) {
			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				width = w;
				height = h;
				if (created) {
					AndroidApplication.this.listener.resize(w, h);
				} else {
					handler.removeCallbacks(frame);
					handler.post(frame);
				}
			}

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				touch(event);
				return true;
			}
		};
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return view;
	}

	/** A GL that draws nothing: new objects get fresh ids and every shader compiles and links. */
	private Object gl(Method method, Object[] args) {
		String name = method.getName();
		if (name.equals("glGetShaderiv") || name.equals("glGetProgramiv")) {
			int pname = (Integer) args[1];
			((IntBuffer) args[2]).put(0, pname == GL20.GL_COMPILE_STATUS || pname == GL20.GL_LINK_STATUS ? 1 : 0);
		}
		Class<?> type = method.getReturnType();
		if (type == int.class) return name.startsWith("glGen") || name.startsWith("glCreate") ? ++glIds : 0;
		if (type == boolean.class) return false;
		return null;
	}

	private void touch(MotionEvent event) {
		if (processor == null) return;
		eventTime = event.getEventTime() * 1000000L;
		int action = event.getActionMasked();
		for (int i = 0; i < event.getPointerCount(); i++) {
			int x = (int) event.getX(i), y = (int) event.getY(i), pointer = event.getPointerId(i);
			if (action == MotionEvent.ACTION_MOVE) {
				processor.touchDragged(x, y, pointer);
			} else if (i == event.getActionIndex()) {
				if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
					processor.touchDown(x, y, pointer, Input.Buttons.LEFT);
				} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP
						|| action == MotionEvent.ACTION_CANCEL) {
					processor.touchUp(x, y, pointer, Input.Buttons.LEFT);
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		pressedKeys.add(keyCode);
		if (processor != null) processor.keyDown(keyCode);
		return keyCode == KeyEvent.KEYCODE_BACK && catchBackKey || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		pressedKeys.remove(keyCode);
		if (processor != null) processor.keyUp(keyCode);
		return keyCode == KeyEvent.KEYCODE_BACK && catchBackKey || super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(frame);
		if (created) listener.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (created) {
			listener.resume();
			handler.post(frame);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacks(frame);
		if (created) listener.dispose();
	}

	@Override
	public ApplicationListener getApplicationListener() {
		return listener;
	}

	@Override
	public Graphics getGraphics() {
		return graphics;
	}

	@Override
	public Audio getAudio() {
		return audio;
	}

	@Override
	public Input getInput() {
		return input;
	}

	@Override
	public Files getFiles() {
		return files;
	}

	/**
	 * No Net here, where libGDX's Android backend returns a working one.
	 */
	@Override
	public Net getNet() {
		return null;
	}

	@Override
	public void log(String tag, String message) {
		System.out.println(tag + ": " + message);
	}

	@Override
	public void log(String tag, String message, Throwable exception) {
		log(tag, message);
		exception.printStackTrace(System.out);
	}

	@Override
	public void error(String tag, String message) {
		log(tag, message);
	}

	@Override
	public void error(String tag, String message, Throwable exception) {
		log(tag, message, exception);
	}

	@Override
	public void debug(String tag, String message) {
		log(tag, message);
	}

	@Override
	public void debug(String tag, String message, Throwable exception) {
		log(tag, message, exception);
	}

	/**
	 * The level is ignored and getLogLevel always reports debug, whereas libGDX stores and honours
	 * it.
	 */
	@Override
	public void setLogLevel(int logLevel) {
	}

	@Override
	public int getLogLevel() {
		return LOG_DEBUG;
	}

	@Override
	public void setApplicationLogger(ApplicationLogger applicationLogger) {
	}

	@Override
	public ApplicationLogger getApplicationLogger() {
		return null;
	}

	@Override
	public ApplicationType getType() {
		return ApplicationType.Android;
	}

	@Override
	public int getVersion() {
		return Build.VERSION.SDK_INT;
	}

	@Override
	public long getJavaHeap() {
		return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
	}

	/**
	 * Always 0, where libGDX reports the native heap in use.
	 */
	@Override
	public long getNativeHeap() {
		return 0;
	}

	/**
	 * Returns null, so a game that reads preferences fails here; libGDX returns a working
	 * Preferences.
	 */
	@Override
	public Preferences getPreferences(String name) {
		return null;
	}

	/**
	 * Null here, unlike libGDX's clipboard.
	 */
	@Override
	public Clipboard getClipboard() {
		return null;
	}

	@Override
	public void postRunnable(Runnable runnable) {
		synchronized (runnables) {
			runnables.add(runnable);
		}
	}

	@Override
	public void exit() {
		finish();
	}

	/**
	 * Lifecycle listeners are dropped, so unlike libGDX they never hear pause, resume or dispose.
	 */
	@Override
	public void addLifecycleListener(LifecycleListener lifecycleListener) {
	}

	@Override
	public void removeLifecycleListener(LifecycleListener lifecycleListener) {
	}
}
