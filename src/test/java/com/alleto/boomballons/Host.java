package com.alleto.boomballons;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import server.GameServer;

/**
 * Does the host's part in running the game under Robolectric: creates MainActivity, gives the game
 * view a surface whose canvas draws on a bitmap, turns the main looper while the game's own thread
 * runs, and plays a script of taps, drags, waits, keys and dialog answers.
 */
public class Host {
	/** 720 x 1280 pixels. */
	public static final String QUALIFIERS = "w360dp-h640dp-port-xhdpi";
	public static final int WIDTH = 720, HEIGHT = 1280;

	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;
	public final List<String> toasts = new ArrayList<String>();
	private final File screens;
	private Dialog lastDialog;
	private Toast lastToast;
	private int dialogShots;

	/** Lets the game view draw its frames on a bitmap; with a folder, each frame is saved there. */
	@Implements(SurfaceView.class)
	public static class FrameSurfaceView extends ShadowSurfaceView {
		private final FrameHolder holder = new FrameHolder();

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	public static class FrameHolder extends ShadowSurfaceView.FakeSurfaceHolder {
		private final List<SurfaceHolder.Callback> callbacks = new ArrayList<SurfaceHolder.Callback>();
		private Bitmap bitmap;
		private File folder;
		private int frames;

		@Override
		public void addCallback(SurfaceHolder.Callback callback) {
			callbacks.add(callback);
		}

		@Override
		public synchronized Canvas lockCanvas() {
			return bitmap == null ? null : new Canvas(bitmap);
		}

		@Override
		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			frames++;
			if (folder != null) {
				save(bitmap, new File(folder, String.format("frame-%05d.png", frames)));
			}
		}

		public synchronized Bitmap frame() {
			return bitmap.copy(Bitmap.Config.ARGB_8888, false);
		}

		public synchronized int frames() {
			return frames;
		}
	}

	public static void startServer() {
		try {
			GameServer.start(Paths.get("stubs/server/prefs.txt"), Paths.get("target/server/server.p12"), "changeit".toCharArray());
		} catch (BindException e) {
			// already started by an earlier test in this JVM
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts the game as its launcher would, with screens == null saving no PNGs. */
	public Host(File screens) {
		this.screens = screens;
		if (screens != null) {
			screens.mkdirs();
		}
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		final Thread.UncaughtExceptionHandler game = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				e.printStackTrace();
				game.uncaughtException(t, e);
			}
		});
		FrameHolder holder = holder();
		holder.folder = screens;
		holder.bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		// as a surface's canvas, which scales no bitmap by density
		holder.bitmap.setDensity(Bitmap.DENSITY_NONE);
		for (SurfaceHolder.Callback c : holder.callbacks) {
			c.surfaceCreated(holder);
		}
		for (SurfaceHolder.Callback c : holder.callbacks) {
			c.surfaceChanged(holder, 1, WIDTH, HEIGHT);
		}
	}

	public FrameHolder holder() {
		return (FrameHolder) activity.gameView.getHolder();
	}

	public GameContext game() {
		return gameOf(activity);
	}

	static GameContext gameOf(MainActivity activity) {
		try {
			java.lang.reflect.Field f = MainActivity.class.getDeclaredField("gameState");
			f.setAccessible(true);
			return (GameContext) f.get(activity);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Lets real time pass while the main looper runs what is posted to it. */
	public void waitMs(long ms) {
		long end = System.currentTimeMillis() + ms;
		long last = System.currentTimeMillis();
		while (last < end) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
			// the looper's clock follows the real time that passed
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			watch();
		}
	}

	/** Waits until the game shows a state of the given class, at most ms. */
	public boolean waitFor(Class<?> state, long ms) {
		return waitFor(state.getSimpleName(), ms);
	}

	public boolean waitFor(String state, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!state.equals(gameOf(activity).currentState.getClass().getSimpleName())) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			waitMs(50);
		}
		return true;
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		activity.gameView.onTouchEvent(e);
		e.recycle();
	}

	public void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		waitMs(100);
		touch(MotionEvent.ACTION_UP, x, y);
		waitMs(100);
	}

	public void drag(int x1, int y1, int x2, int y2) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		waitMs(100);
		for (int i = 1; i <= 5; i++) {
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5f, y1 + (y2 - y1) * i / 5f);
			waitMs(70);
		}
		touch(MotionEvent.ACTION_UP, x2, y2);
		waitMs(100);
	}

	public void key(int code) {
		if (!activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code))) {
			activity.onBackPressed();
		}
		waitMs(100);
	}

	public Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** Clicks the view of the showing dialog whose text or id name is the label. */
	public void press(String label) {
		Dialog d = dialog();
		if (d == null) {
			throw new IllegalStateException("no dialog for: press " + label);
		}
		View v = find(d.getWindow().getDecorView(), label);
		if (v == null) {
			throw new IllegalStateException("no " + label + " in the dialog");
		}
		v.performClick();
		waitMs(100);
	}

	public void type(String text) {
		EditText edit = (EditText) find(dialog().getWindow().getDecorView(), EditText.class);
		edit.setText(text);
	}

	public void stars(int n) {
		((RatingBar) find(dialog().getWindow().getDecorView(), RatingBar.class)).setRating(n);
		waitMs(100);
	}

	private View find(View v, final String label) {
		return find(v, new Predicate<View>() {
			public boolean test(View x) {
				if (!x.isShown()) {
					return false;
				}
				try {
					if (x.getId() > 0 && label.equals(x.getResources().getResourceEntryName(x.getId()))) {
						return true;
					}
				} catch (Exception e) {
				}
				return x instanceof TextView && label.equalsIgnoreCase(((TextView) x).getText().toString());
			}
		});
	}

	private View find(View v, Class<?> type) {
		return find(v, type::isInstance);
	}

	private View find(View v, Predicate<View> match) {
		if (match.test(v)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View r = find(((ViewGroup) v).getChildAt(i), match);
			if (r != null) {
				return r;
			}
		}
		return null;
	}

	/** Notes each new toast's text and, with a folder, saves each new dialog as a PNG. */
	private void watch() {
		Toast t = ShadowToast.getLatestToast();
		if (t != null && t != lastToast) {
			lastToast = t;
			View text = t.getView() == null ? null : t.getView().findViewById(R.id.textToast);
			String s = text != null ? ((TextView) text).getText().toString() : ShadowToast.getTextOfLatestToast();
			toasts.add(s);
			System.out.println("toast: " + s);
		}
		Dialog d = dialog();
		if (d != null && d != lastDialog) {
			lastDialog = d;
			if (screens != null) {
				View v = d.getWindow().getDecorView();
				v.measure(View.MeasureSpec.makeMeasureSpec(WIDTH * 9 / 10, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.AT_MOST));
				v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
				Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
				b.eraseColor(0xFF808080);
				v.draw(new Canvas(b));
				save(b, new File(screens, String.format("dialog-%02d.png", ++dialogShots)));
			}
		}
	}

	static void save(Bitmap bitmap, File file) {
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Plays a script: steps split by ';' or new lines, each one of wait MS, until STATE (waits up to
	 * a minute for the screen of that class name, e.g. GameModeMenu), tap X Y,
	 * drag X1 Y1 X2 Y2, back, volumeup, volumedown, press LABEL (a dialog's button text or view
	 * id), type TEXT (into the dialog's text field) or stars N (the rating bar).
	 */
	public void run(String script) {
		for (String step : script.split("[;\n]")) {
			String[] w = step.trim().split("\\s+", 2);
			String[] a = w.length > 1 ? w[1].split("\\s+") : new String[0];
			System.out.println("step: " + step.trim() + " [" + gameOf(activity).currentState.getClass().getSimpleName() + "]");
			switch (w[0]) {
			case "":
				break;
			case "wait":
				waitMs(Long.parseLong(a[0]));
				break;
			case "until":
				if (!waitFor(a[0], 60000)) {
					throw new IllegalStateException("no " + a[0]);
				}
				break;
			case "tap":
				tap(Integer.parseInt(a[0]), Integer.parseInt(a[1]));
				break;
			case "drag":
				drag(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
				break;
			case "back":
				key(KeyEvent.KEYCODE_BACK);
				break;
			case "volumeup":
				key(KeyEvent.KEYCODE_VOLUME_UP);
				break;
			case "volumedown":
				key(KeyEvent.KEYCODE_VOLUME_DOWN);
				break;
			case "press":
				press(w[1]);
				break;
			case "type":
				type(w[1]);
				break;
			case "stars":
				stars(Integer.parseInt(a[0]));
				break;
			default:
				throw new IllegalArgumentException("unknown step: " + step);
			}
		}
	}

	/** Pauses, stops and destroys the activity, which ends the game thread. */
	public void finish() {
		if (!activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}
}
