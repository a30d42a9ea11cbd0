/*
 * Robolectric tests that drive the game through a Host harness: the loading splash and its
 * progress bar, the consent dialog, the sound toggle, the classic menu with its sub-screens, the
 * About screen, volume keys and the goodbye exit. The last test checks BaseState hit areas and
 * PlayTimeTracker directly, without a running game. The static helpers (toModeMenu, area, tapId,
 * dialogText, uriOfNextIntent) are also imported by PuzzleTest. Several Host instances created
 * inside one test share the saved preferences, so consent and sound carry over from one start to
 * the next.
 */
package com.alleto.boomballons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.game.Assets;
import app.game.HighScoreMenuScreen;
import app.game.RulesScreen;
import app.game.SplashScreen;
import app.util.PlayTimeTracker;
import app.util.Preferences;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.QUALIFIERS, shadows = Host.FrameSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAndMenusTest {

	/**
	 * Starts a new game, waits up to 30 s for the start screen, taps it to reach the mode menu and
	 * presses OK on the dialog shown there; on a fresh install that dialog is the consent dialog,
	 * accepted here with its box unticked.
	 */
	static Host toModeMenu() {
		Host h = new Host(null);
		assertTrue(h.waitFor(StartScreen.class, 30000));
		h.tap(360, 1000);
		assertTrue(h.waitFor(GameModeMenu.class, 5000));
		h.waitMs(500);
		h.press("buttonOk");
		h.waitMs(300);
		return h;
	}

	/** The hit area with this id on the current screen, waiting for the screen to register it. */
	static int[] area(Host h, int id) {
		// Polls up to 60 times at 50 ms, about 3 s in all, because a screen registers its hit
		// areas some time after it appears; until then the list is null.
		for (int i = 0; i < 60; i++) {
			List<int[]> areas = h.game().currentState.hitAreas;
			try {
				// Iterates over a copy because the game may change the list meanwhile; a
				// ConcurrentModificationException during the copy just means trying again after
				// the wait.
				for (int[] a : areas == null ? new ArrayList<int[]>() : new ArrayList<int[]>(areas)) {
					// Each area is {left, top, right, bottom, id}, as the centre computed in tapId
					// shows.
					if (a[4] == id) {
						return a;
					}
				}
			} catch (ConcurrentModificationException e) {
			}
			h.waitMs(50);
		}
		// Returns null after about 3 s without a match; tapId turns that into a failed assertion.
		return null;
	}

	static void tapId(Host h, int id) {
		int[] a = area(h, id);
		assertNotNull("no hit area " + id, a);
		// Taps the area's centre, for example (100, 100) for an area {50, 50, 150, 150}.
		h.tap((a[0] + a[2]) / 2, (a[1] + a[3]) / 2);
	}

	static String uriOfNextIntent(Host h) {
		// Robolectric records the activities that were started, and this call takes the next one
		// off that record, so two calls check two different intents.
		Intent i = shadowOf(h.activity).getNextStartedActivity();
		assertNotNull(i);
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		return i.getDataString();
	}

	static String text(View v) {
		// Collects every TextView's text depth first, one per line, so that contains() finds a
		// string anywhere in the view tree.
		String s = v instanceof TextView ? ((TextView) v).getText().toString() + "\n" : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			s += text(((ViewGroup) v).getChildAt(i));
		}
		return s;
	}

	static String dialogText(Host h) {
		Dialog d = h.dialog();
		assertNotNull("no dialog", d);
		return text(d.getWindow().getDecorView());
	}

	/** Pixels of the splash's progress bar (its fill colours) on the bar's middle row. */
	private static int barPixels(Host h) {
		Bitmap f = h.holder().frame();
		int n = 0;
		for (int x = 0; x < Host.WIDTH; x++) {
			// Counts the pixels on one fixed row that exactly match either of the bar's two fill
			// colours, so n is the bar's current width in pixels.
			int c = f.getPixel(x, Host.HEIGHT * 9 / 10 + 7);
			n += c == 0xFF0072AB || c == 0xFFFFD800 ? 1 : 0;
		}
		return n;
	}

	private static SoundPool soundPool(GameContext g) throws Exception {
		// Reflection reaches the private soundPool so that Robolectric's shadow can report which
		// sound resources were played.
		Field f = g.soundManager.getClass().getDeclaredField("soundPool");
		f.setAccessible(true);
		return (SoundPool) f.get(g.soundManager);
	}

	@Test
	public void startConsentAndSound() throws Exception {
		Host.startServer();
		// Robolectric's MediaPlayer needs media info for each source; this gives every source 60 s
		// with no preparation delay, so the music can start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Host h = new Host(null);
		assertTrue(h.game().currentState instanceof SplashScreen);
		assertFalse(h.game().soundOn);
		// a fresh install runs as the free version
		assertFalse(app.game.Assets.enabled || LicenseUtil.unlocked);
		// the bar grows while loading: several widths, never shrinking
		List<Integer> widths = new ArrayList<Integer>();
		// Samples every 30 ms while the splash shows and records only new nonzero widths, each of
		// which must exceed the last: 120, 300, 480 passes, while 120, 300, 200 fails.
		while (h.game().currentState instanceof SplashScreen) {
			int n = barPixels(h);
			if (n > 0 && !widths.contains(n)) {
				assertTrue(widths + " then " + n, widths.isEmpty() || n > widths.get(widths.size() - 1));
				widths.add(n);
			}
			h.waitMs(30);
		}
		// At least three different widths means the bar grew in steps rather than appearing at
		// full width.
		assertTrue(widths.toString(), widths.size() >= 3);
		assertTrue(h.waitFor(StartScreen.class, 30000));
		h.tap(360, 1000);
		assertTrue(h.waitFor(GameModeMenu.class, 5000));
		h.waitMs(500);
		// consent: the body is shown, the menu waits, the box is remembered, OK goes on
		assertTrue(dialogText(h).contains(h.activity.getString(R.string.priv_body)));
		// While the consent dialog is open the menu has no hit areas, so taps reach nothing.
		assertNull(h.game().currentState.hitAreas);
		h.press("checkBoxGame");
		// The tick is saved as soon as the box is pressed, before OK.
		assertTrue(h.game().prefs.getBoolean("privacy2"));
		h.press("buttonOk");
		assertNotNull(area(h, 1));
		// sound on: an effect plays, and the classic menu starts the music
		tapId(h, 456);
		h.waitMs(200);
		assertTrue(h.game().soundOn);
		assertTrue(h.game().prefs.getBoolean("lastSoundState"));
		assertTrue(shadowOf(soundPool(h.game())).wasResourcePlayed(R.raw.plask));
		tapId(h, 0);
		assertTrue(h.waitFor(ClassicMenuScreen.class, 3000));
		h.waitMs(1500);
		assertEquals(R.raw.splash, h.game().screen.currentSongId);
		h.finish();

		// a restart: consent and sound as they were left, so no dialog
		h = new Host(null);
		assertTrue(h.game().soundOn);
		assertTrue(h.waitFor(StartScreen.class, 30000));
		h.tap(360, 1000);
		assertTrue(h.waitFor(GameModeMenu.class, 5000));
		h.waitMs(500);
		assertNull(h.dialog());
		tapId(h, 456);
		h.waitMs(300);
		assertFalse(h.game().soundOn);
		h.finish();

		// the splash's hidden button revokes consent; cancelling the dialog closes the game
		h = new Host(null);
		assertFalse(h.game().soundOn);
		// A tap at (10, 10) during the splash hits the hidden button; by the time the start screen
		// appears, privacy2 is false again, so the consent dialog returns.
		h.tap(10, 10);
		assertTrue(h.waitFor(StartScreen.class, 30000));
		assertFalse(h.game().prefs.getBoolean("privacy2"));
		h.tap(360, 1000);
		assertTrue(h.waitFor(GameModeMenu.class, 5000));
		h.waitMs(500);
		assertFalse(h.activity.isFinishing());
		// Cancelling rather than pressing OK finishes the activity.
		h.dialog().cancel();
		h.waitMs(200);
		assertTrue(h.activity.isFinishing());
		h.finish();
	}

	@Test
	public void classicMenuAboutKeysAndGoodbye() throws Exception {
		Host h = toModeMenu();
		tapId(h, 0);
		assertTrue(h.waitFor(ClassicMenuScreen.class, 3000));
		// Ids 0, 1 and 2 open these screens in array order; each time, back returns to the classic
		// menu.
		Class<?>[] screens = { PlayMenuScreen.class, RulesScreen.class, HighScoreMenuScreen.class };
		for (int id = 0; id < screens.length; id++) {
			tapId(h, id);
			assertTrue(screens[id].getSimpleName(), h.waitFor(screens[id], 3000));
			h.key(KeyEvent.KEYCODE_BACK);
			assertTrue(h.waitFor(ClassicMenuScreen.class, 3000));
		}
		// without a won game the rate button's place (id 4) takes no touch
		assertEquals(area(h, 4)[0], area(h, 4)[2]);

		AudioManager audio = (AudioManager) h.activity.getSystemService(Context.AUDIO_SERVICE);
		// Each volume key changes the music stream by one step: 5 becomes 6, then 4, and the menu
		// stays on screen.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		h.key(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		h.key(KeyEvent.KEYCODE_VOLUME_DOWN);
		h.key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(h.game().currentState instanceof ClassicMenuScreen);

		tapId(h, 3);
		assertTrue(h.waitFor(AboutScreen.class, 3000));
		h.waitMs(300);
		// The controller is paused so that the game does not draw while the test renders a frame
		// into its own canvas, which records every drawText string instead of drawing it.
		h.controller.pause();
		final List<String> texts = new ArrayList<String>();
		h.game().currentState.draw(new Canvas(Bitmap.createBitmap(Host.WIDTH, Host.HEIGHT, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}
		});
		h.controller.resume();
		assertTrue(texts.toString(), texts.contains(h.activity.getString(Assets.enabled ? R.string.app_name_pro : R.string.app_name)));
		assertTrue(texts.toString(), texts.contains("1.0"));
		int[] logo = area(h, 0);
		// width / 2 * 2 drops an odd pixel (a width of 301 gives 300), so the hit area must span
		// twice the integer half of the sprite's width.
		assertEquals("the logo's hit area is as wide as the logo", Assets.createSprite(8, h.activity).getWidth() / 2 * 2, logo[2] - logo[0]);
		tapId(h, 0);
		assertEquals("market://details?id=com.alleto.boomballons", uriOfNextIntent(h));
		tapId(h, 1);
		h.waitMs(400);
		assertTrue(dialogText(h).contains(h.activity.getString(R.string.our_games)));
		h.press("buttonOk");
		assertEquals("market://search?q=pub:Example Studio", uriOfNextIntent(h));
		h.key(KeyEvent.KEYCODE_BACK);
		assertTrue(h.waitFor(ClassicMenuScreen.class, 3000));

		// back: classic menu -> mode menu -> goodbye, which finishes after about 900 ms
		h.key(KeyEvent.KEYCODE_BACK);
		assertTrue(h.waitFor(GameModeMenu.class, 3000));
		h.key(KeyEvent.KEYCODE_BACK);
		assertTrue(h.waitFor(GoodbyeScreen.class, 3000));
		// The goodbye screen is still open after 500 ms and finishing after 1500 ms.
		h.waitMs(500);
		assertFalse(h.activity.isFinishing());
		h.waitMs(1000);
		assertTrue(h.activity.isFinishing());
		h.finish();
	}

	@Test
	public void hitAreasAndPlayTime() throws Exception {
		// An anonymous BaseState with a null argument and an empty draw is enough to test hit
		// areas on their own.
		BaseState s = new BaseState(null) {
			public void draw(Canvas canvas) {
			}
		};
		assertFalse(s.hasHitAreas());
		s.addHitArea(0, 0, 100, 100);
		s.addHitAreaWithId(50, 50, 150, 150, 7);
		// At (60, 60) both areas match and the first one added wins (id 0); (120, 120) lies only
		// in area 7; the points on edges give -1, so edges count as outside.
		assertEquals(0, s.getHitId(60, 60));
		assertEquals(7, s.getHitId(120, 120));
		assertEquals(-1, s.getHitId(100, 50));
		assertEquals(-1, s.getHitId(0, 10));
		assertEquals(-1, s.getHitId(150, 120));
		s.clearHitAreas();
		// With full-screen hit on, hasHitAreas is true even after clearing, yet points outside
		// every area still give -1; the plain area added next gets id 1.
		s.setFullScreenHit(true);
		assertTrue(s.hasHitAreas());
		assertEquals(-1, s.getHitId(-9999, -9999));
		assertEquals(-1, s.getHitId(360, 640));
		s.addHitArea(0, 0, 10, 10);
		assertEquals(1, s.getHitId(5, 5));

		Preferences prefs = Preferences.getInstance(RuntimeEnvironment.getApplication());
		PlayTimeTracker t = new PlayTimeTracker(prefs);
		Field last = PlayTimeTracker.class.getDeclaredField("lastTimestamp");
		last.setAccessible(true);
		// A first accumulate with no elapsed gap adds nothing.
		t.accumulate();
		assertEquals(0, t.getPlayedSeconds());
		// A gap of 10 s adds nothing, while the 9.5 s gap below adds 9 whole seconds.
		last.setLong(t, System.currentTimeMillis() - 10000);
		t.accumulate();
		assertEquals(0, t.getPlayedSeconds());
		last.setLong(t, System.currentTimeMillis() - 9500);
		t.accumulate();
		assertEquals(9, t.getPlayedSeconds());
		// After save, a new tracker built on the same preferences reads back the 9 seconds.
		t.save();
		assertEquals(9, new PlayTimeTracker(prefs).getPlayedSeconds());
	}
}
