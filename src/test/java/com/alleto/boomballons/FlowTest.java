/*
 * Robolectric flow tests that drive the real game through Host, using taps on menu ids, back keys,
 * dialog buttons and waits for named screen classes. They cover the rules and demo screens with
 * the video link, saving and resuming a classic game across pause, stop and back, and the rating
 * prompt after a won game, including a second launch. Tests that need server replies call
 * Host.startServer first, and each ends with finish, which stops the game thread.
 */
package com.alleto.boomballons;

import static com.alleto.boomballons.StartAndMenusTest.area;
import static com.alleto.boomballons.StartAndMenusTest.dialogText;
import static com.alleto.boomballons.StartAndMenusTest.tapId;
import static com.alleto.boomballons.StartAndMenusTest.toModeMenu;
import static com.alleto.boomballons.StartAndMenusTest.uriOfNextIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.game.Assets;
import app.game.NameEntryScreen;
import app.game.RulesScreen;
import app.graphics.Sprite;

/**
 * The qualifiers give a 720 x 1280 portrait screen. The shadow gives the game view a surface that
 * draws on a bitmap, and native graphics mode makes Canvas drawing real.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.QUALIFIERS, shadows = Host.FrameSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlowTest {

	/** Classic menu -> Play -> Classic, whose first time shows the demo; its PLAY starts the game. */
	private static Host toClassicGame() {
		// Id 0 is tapped at each menu. The first BalloonLevelScreen shows a dialog after about 400
		// ms, and its OK must be pressed before PLAY, id 0, is tapped.
		Host h = toModeMenu();
		tapId(h, 0);
		assertTrue(h.waitFor(ClassicMenuScreen.class, 3000));
		tapId(h, 0);
		assertTrue(h.waitFor(PlayMenuScreen.class, 3000));
		tapId(h, 0);
		assertTrue(h.waitFor(BalloonLevelScreen.class, 3000));
		h.waitMs(400);
		h.press("buttonOk");
		tapId(h, 0);
		assertTrue(h.waitFor(ClassicGameScreen.class, 3000));
		// The game starts at level 0 on a BoardGameScreen board.
		assertTrue(h.game().board instanceof BoardGameScreen);
		assertEquals(0, h.game().selectedLevel);
		return h;
	}

	@Test
	public void rulesInfoDemoAndVideo() {
		Host.startServer();
		Host h = toModeMenu();
		tapId(h, 0);
		assertTrue(h.waitFor(ClassicMenuScreen.class, 3000));
		// ids and titles pair by index. Rules id 4 shows the moscow title and is the only one
		// without bonus text. Id 0, classic, comes last and stays on its demo, which the rest of
		// the test uses.
		int[] ids = { 4, 1, 2, 3, 0 };
		int[] titles = { R.string.moscow, R.string.paris, R.string.rome, R.string.egypt, R.string.classic };
		for (int i = 0; i < ids.length; i++) {
			tapId(h, 1);
			assertTrue(h.waitFor(RulesScreen.class, 3000));
			tapId(h, ids[i]);
			assertTrue(h.waitFor(BalloonLevelScreen.class, 3000));
			h.waitMs(400);
			String text = dialogText(h);
			assertTrue(text, text.contains(h.activity.getString(titles[i])));
			assertEquals(text, ids[i] != 4, text.contains("Bonus balloons:"));
			h.press("buttonOk");
			// Each other rules screen is left with back, returning to the classic menu for the
			// next round.
			if (ids[i] != 0) {
				h.key(KeyEvent.KEYCODE_BACK);
				assertTrue(h.waitFor(ClassicMenuScreen.class, 3000));
			}
		}
		BalloonLevelScreen demo = (BalloonLevelScreen) h.game().currentState;
		final Sprite bar = Assets.createSprite(2, h.activity);
		final float[] barTop = { -1 };
		// The activity is paused while draw runs on a separate canvas, so the game thread, which
		// pause stops, is not running meanwhile.
		h.controller.pause();
		demo.draw(new Canvas(Bitmap.createBitmap(Host.WIDTH, Host.HEIGHT, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap b, float left, float top, Paint paint) {
				// The title bar is recognised by its size, the same as sprite 2. Its top is
				// recorded, and 0 or more means it starts on the screen.
				if (b.getWidth() == bar.getWidth() && b.getHeight() == bar.getHeight())
					barTop[0] = top;
				super.drawBitmap(b, left, top, paint);
			}
		});
		h.controller.resume();
		assertTrue("the demo's title bar is drawn whole: " + barTop[0], barTop[0] >= 0);
		int stage = demo.stage;
		// After 3.5 s the demo must have moved to another stage.
		h.waitMs(3500);
		assertNotEquals(stage, demo.stage);

		// Id 1 on the demo opens the video dialog. Its OK starts an intent whose URI ends with the
		// video id read from the remote preferences.
		tapId(h, 1);
		h.waitMs(400);
		assertTrue(dialogText(h).contains(h.activity.getString(R.string.yt_body)));
		h.press("buttonOk");
		String video = BalloonBoard.getVideoId(h.game().remotePrefs, 0);
		assertEquals("stubClassic", video);
		assertTrue(uriOfNextIntent(h).endsWith(video));
		h.finish();
	}

	@Test
	public void gameSavedOnStopAndResumed() {
		Host h = toClassicGame();
		// "savegame" in the app's files must not exist before the first stop.
		File save = h.activity.getFileStreamPath("savegame");
		assertFalse(save.exists());
		// Two taps 1.2 s apart let at least a second of play time build up before the pause.
		h.tap(360, 700);
		h.waitMs(1200);
		h.tap(360, 700);

		// pause stops the game thread and keeps the play time; stop saves the open game
		RenderThread thread = h.activity.gameView.gameThread;
		h.controller.pause();
		assertFalse(thread.isAlive());
		long played = h.game().prefs.getLongWithDefault("playTLong", 0);
		assertTrue("" + played, played >= 1000);
		h.controller.stop();
		assertTrue(save.exists());
		// resume: a new thread goes on with the same game, no reload
		h.controller.restart().resume();
		assertNotSame(thread, h.activity.gameView.gameThread);
		assertTrue(h.activity.gameView.gameThread.isAlive() && h.activity.gameView.gameThread.isRunning());
		assertTrue(h.game().paused);
		// Play time survives the restart in whole seconds; for example, 1500 ms stored reads as 1.
		assertEquals(played / 1000, h.activity.playTime.getPlayedSeconds());
		h.waitMs(300);
		assertTrue(h.game().currentState instanceof ClassicGameScreen);

		// back saves the game and leaves; Play then offers Resume / New game
		save.delete();
		h.key(KeyEvent.KEYCODE_BACK);
		assertTrue(h.waitFor(ClassicMenuScreen.class, 3000));
		assertTrue(save.exists());
		// With a save present, Play shows MenuScreen: id 0 resumes the restored game and id 1 goes
		// to PlayMenuScreen.
		tapId(h, 0);
		assertTrue(h.waitFor(MenuScreen.class, 3000));
		tapId(h, 0);
		assertTrue(h.waitFor(ClassicGameScreen.class, 3000));
		assertTrue(h.game().board.restored);
		h.key(KeyEvent.KEYCODE_BACK);
		assertTrue(h.waitFor(ClassicMenuScreen.class, 3000));
		tapId(h, 0);
		assertTrue(h.waitFor(MenuScreen.class, 3000));
		tapId(h, 1);
		assertTrue(h.waitFor(PlayMenuScreen.class, 3000));
		h.finish();
	}

	@Test
	public void ratingPromptAfterWonGame() {
		Host.startServer();
		Host h = toClassicGame();
		// With timeLeft set to 300, the game must reach name entry within the 10 s waited for.
		h.game().board.timeLeft = 300;
		assertTrue(h.waitFor(NameEntryScreen.class, 10000));
		h.waitMs(300);
		h.type("ANNA");
		h.press("buttonOk");
		assertTrue(h.waitFor(HighScoreScreen.class, 3000));
		// The star dialog appears about 2.5 s into the high score screen. Its negative button is
		// hidden on this first ask.
		h.waitMs(2500);
		AlertDialog stars = (AlertDialog) h.dialog();
		assertTrue(dialogText(h).contains(h.activity.getString(R.string.please_rate)));
		assertEquals(View.GONE, stars.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		h.press("Later");
		// After Later, maybeShowRating returns false for the rest of this run.
		assertFalse(RatingHelper.maybeShowRating(h.game(), 0));

		// the classic menu now has the rate button (id 4), which opens the game's store page
		h.key(KeyEvent.KEYCODE_BACK);
		assertTrue(h.waitFor(ClassicMenuScreen.class, 3000));
		// Area 4's first coordinate is smaller than its third, so the rate button is laid out.
		assertTrue(area(h, 4)[0] < area(h, 4)[2]);
		tapId(h, 4);
		assertEquals("market://details?id=com.alleto.boomballons", uriOfNextIntent(h));
		h.finish();

		// a later launch asks again, now offering Never; five stars lead to the rate dialog
		h = new Host(null);
		assertTrue(RatingHelper.maybeShowRating(h.game(), 0));
		h.waitMs(600);
		stars = (AlertDialog) h.dialog();
		assertEquals(View.VISIBLE, stars.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		h.stars(5);
		h.waitMs(600);
		assertTrue(dialogText(h).contains(h.activity.getString(R.string.please_rate_second)));
		h.press("buttonOk");
		assertEquals("market://details?id=com.example.boomballons", uriOfNextIntent(h));
		// Once the rate dialog has been answered, maybeShowRating returns false.
		assertFalse(RatingHelper.maybeShowRating(h.game(), 0));
		h.finish();
	}
}
