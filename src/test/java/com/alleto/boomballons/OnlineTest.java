/*
 * Exercises the game's network features after Host.startServer(), which every test calls first. A
 * tapped score row submits that score and opens a web page whose query carries the mode and a
 * numeric code. A finished game leads to its board position shown as a toast. Remote settings
 * fetched on one launch set the delay before the rank badge on the next, and a served video id
 * reaches the demo's video prompt. The last test calls PositionReporter directly and feeds its
 * private reply parser by reflection.
 */
package com.alleto.boomballons;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.game.Assets;
import app.game.NameEntryScreen;
import app.game.RankBadge;
import app.util.HttpRequester;
import app.util.Preferences;
import app.util.RemotePreferences;

/** The game's online jobs against the servers' stand-in: score submission, position toast, rank badge, remote settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.QUALIFIERS, shadows = Host.FrameSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineTest {

	static Host toModeMenu() {
		return StartAndMenusTest.toModeMenu();
	}

	static void tapId(Host h, int id) {
		StartAndMenusTest.tapId(h, id);
		// The pause lets the next screen appear before the following tap.
		h.waitMs(400);
	}

	/** Mode menu: CLASSIC, PLAY, Classic; with no score yet that opens the demo and its info dialog. */
	static void openClassicDemo(Host h) {
		tapId(h, 0);
		tapId(h, 0);
		tapId(h, 0);
		assertTrue(h.waitFor(BalloonLevelScreen.class, 3000));
		// The dialog needs a moment before its OK button takes a press.
		h.waitMs(500);
		h.press("buttonOk");
	}

	/** Plays the classic board as a player would: looks for a swap that lines up three and drags it, until the score. */
	static void play(Host h, int score) {
		BalloonBoard m = h.game().board;
		// A 60 s deadline stops the loop if no usable move turns up.
		long end = System.currentTimeMillis() + 60000;
		while (m.score < score && System.currentTimeMillis() < end) {
			// The result is null while the board is settling or when no swap lines up three, and
			// the loop then just waits.
			Balloon[] move = findSwap(m);
			if (move != null) {
				// Drags between the two balloons' current pixel positions, with the board offset
				// included.
				h.drag(m.boardOffsetX + Assets.toPixelXInt(move[0].posX), m.boardOffsetY + Assets.toPixelYInt(move[0].posY),
						m.boardOffsetX + Assets.toPixelXInt(move[1].posX), m.boardOffsetY + Assets.toPixelYInt(move[1].posY));
			}
			// Leaves time for the swap, bursts and refill to play out before the next search.
			h.waitMs(600);
		}
		assertTrue("score " + m.score, m.score >= score);
	}

	static Balloon[] findSwap(BalloonBoard m) {
		Balloon[][] b = new Balloon[m.columns][];
		int[][] t = new int[m.columns][m.rows];
		for (int c = 0; c < m.columns; c++) {
			// A shallow copy of each column, so the balloons read stay fixed during the search
			// even if the game thread changes cells.
			b[c] = m.cells[c].clone();
			for (int r = 0; r < m.rows; r++) {
				// An empty or burst cell means the board is still moving, so no move is offered.
				if (b[c][r] == null || b[c][r].burst) {
					return null; // still moving
				}
				t[c][r] = b[c][r].type;
			}
		}
		for (int c = 0; c < m.columns; c++) {
			for (int r = 0; r < m.rows; r++) {
				// Only right and down are tried, so each neighbouring pair is tried once.
				for (int[] d : new int[][] { { 1, 0 }, { 0, 1 } }) {
					int c2 = c + d[0], r2 = r + d[1];
					if (c2 >= m.columns || r2 >= m.rows) {
						continue;
					}
					int k = t[c][r];
					t[c][r] = t[c2][r2];
					t[c2][r2] = k;
					// A line can form at either end of the swap.
					boolean line = inLine(t, c, r) || inLine(t, c2, r2);
					t[c2][r2] = t[c][r];
					t[c][r] = k;
					if (line) {
						// The balloons, not cell indices, are returned, so the drag uses their
						// live positions.
						return new Balloon[] { b[c][r], b[c2][r2] };
					}
				}
			}
		}
		return null;
	}

	static boolean inLine(int[][] t, int c, int r) {
		int h = 1, v = 1;
		// Counts the run through (c, r) along its row and along its column, the cell itself
		// included. Three or more either way is a line.
		for (int i = c - 1; i >= 0 && t[i][r] == t[c][r]; i--) h++;
		for (int i = c + 1; i < t.length && t[i][r] == t[c][r]; i++) h++;
		for (int j = r - 1; j >= 0 && t[c][j] == t[c][r]; j--) v++;
		for (int j = r + 1; j < t[c].length && t[c][j] == t[c][r]; j++) v++;
		return h >= 3 || v >= 3;
	}

	/** The per-mode table opens from the classic menu; tapping a row submits it and opens the score page with the code. */
	@Test
	public void scoreRowIsSubmittedAndItsPageOpened() {
		Host.startServer();
		Host h = toModeMenu();
		GameContext g = h.game();
		// The second score goes to another mode's table, so the classic table must show one row.
		g.levels[0].insertScore(123, "TOM & JERRY");
		g.levels[1].insertScore(77, "BOB");
		tapId(h, 0); // CLASSIC
		tapId(h, 2); // SCORES
		assertTrue(h.waitFor(app.game.HighScoreMenuScreen.class, 2000));
		tapId(h, 0); // the classic table
		assertTrue(h.waitFor(HighScoreScreen.class, 2000));
		assertSame(g.levels[0], g.currentLevel);
		tapId(h, 0); // its only row
		assertEquals("one used row", 1, g.currentState.hitAreas.size());
		Intent page = null;
		// The page starts asynchronously after submission and is polled for up to 5 s.
		for (int i = 0; i < 50 && page == null; i++) {
			h.waitMs(100);
			page = shadowOf(h.activity).getNextStartedActivity();
		}
		assertNotNull("score page opened", page);
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		Uri u = page.getData();
		// Only the scheme, host and path are compared here; the query is checked field by field
		// below.
		assertEquals("https://scores.example/games/boom/boom.php", u.getScheme() + "://" + u.getHost() + u.getPath());
		assertEquals("TOM & JERRY", u.getQueryParameter("name"));
		assertEquals("0", u.getQueryParameter("typ"));
		String code = u.getQueryParameter("kod");
		assertTrue(code, code.matches("\\d+"));
		HashMap<String, String> q = new HashMap<String, String>();
		q.put("typ", "0");
		q.put("kod", code);
		// Fetching the page with the same mode and code shows the score was stored under it. The
		// ampersand in the name comes back HTML-escaped.
		String html = new HttpRequester("http://scores.example/games/boom/boom.php", q).executeGet();
		assertTrue("the stand-in kept the score under that code", html.contains("<b>TOM &amp; JERRY 123</b>"));
		h.finish();
	}

	/** A finished game with 10+ points reaches the high scores, which report it; the position comes back as a toast. */
	@Test
	public void finishedGameShowsPositionToast() {
		Host.startServer();
		Host h = toModeMenu();
		openClassicDemo(h);
		tapId(h, 0); // PLAY
		assertTrue(h.waitFor(ClassicGameScreen.class, 3000));
		play(h, 10);
		// The controller is paused while the time is set to zero, so no frame runs during the
		// write. The next frame after resume ends the game.
		h.controller.pause();
		h.game().board.timeLeft = 0;
		h.controller.resume();
		assertTrue(h.waitFor(NameEntryScreen.class, 10000));
		h.waitMs(300);
		h.type("ANNA");
		h.press("buttonOk");
		assertTrue(h.waitFor(HighScoreScreen.class, 3000));
		PositionReporter r = h.activity.positionReporter;
		// The position arrives from the server after the score table opens and is polled for up to
		// 5 s.
		for (int i = 0; i < 50 && r.boardPosition < 1; i++) {
			h.waitMs(100);
		}
		assertTrue(r.boardPosition >= 1);
		h.waitMs(300);
		// The expected toast is built from the same string resource, the classic mode title and
		// the received position.
		String text = String.format(h.activity.getString(R.string.txt_position_info), BalloonBoard.getModeTitle(h.activity, 0), r.boardPosition);
		assertTrue(h.toasts.toString(), h.toasts.contains(text));
		h.finish();
	}

	/** On a later launch the served 5 s delay applies, and with 10+ points the rank badge counts down on the game screen. */
	@Test
	public void rankBadgeShowsDuringTimedGame() throws Exception {
		Host.startServer();
		Host first = new Host(null);
		// The first launch fetches and stores the remote settings. It waits up to 10 s until the
		// delay reads 5 instead of the default 60.
		for (int i = 0; i < 100 && first.game().remotePrefs.getRemoteInt("inGamPosObsDTs", 60) != 5; i++) {
			first.waitMs(100);
		}
		assertEquals(5, first.game().remotePrefs.getRemoteInt("inGamPosObsDTs", 60));
		first.finish();

		// A second launch starts from the stored settings.
		Host h = toModeMenu();
		RankBadge badge = h.activity.rankBadge;
		openClassicDemo(h);
		tapId(h, 0); // PLAY
		assertTrue(h.waitFor(ClassicGameScreen.class, 3000));
		long attached = System.currentTimeMillis();
		play(h, 10);
		for (int i = 0; i < 100 && !badge.isCountingDown(); i++) {
			h.waitMs(100);
		}
		assertTrue("badge counting down", badge.isCountingDown());
		// Measured from the game screen's start, with 0.5 s of slack on the 5 s delay.
		assertTrue("not before the served delay", System.currentTimeMillis() - attached >= 4500);
		assertTrue(badge.rank >= 1);
		// countdown is private, so it is read by reflection.
		Field countdown = RankBadge.class.getDeclaredField("countdown");
		countdown.setAccessible(true);
		int before = countdown.getInt(badge);
		h.waitMs(500);
		assertTrue("each drawn frame counts the badge down", countdown.getInt(badge) < before);
		h.finish();
	}

	/** The served ytClassic replaces the built-in id in the classic demo's video prompt. */
	@Test
	public void servedVideoIdIsUsedByDemoVideo() {
		Host.startServer();
		Host h = toModeMenu();
		openClassicDemo(h);
		// Earlier activity starts are dropped, so the next one read is the video's.
		shadowOf(h.activity).clearNextStartedActivities();
		tapId(h, 1); // video
		h.press("buttonOk");
		Intent video = shadowOf(h.activity).getNextStartedActivity();
		assertNotNull(video);
		// The link carries the served id rather than the built-in one.
		assertEquals("https://www.youtube.com/watch?v=stubClassic", video.getDataString());
		h.finish();
	}

	/** PositionReporter: replies "o;position;minutes" reach the listener only when enabled and >= 1; requests need 10+ and the interval. */
	@Test
	public void positionReporterRules() throws Exception {
		Host.startServer();
		Context ctx = RuntimeEnvironment.getApplication();
		// A fresh Preferences instance keeps values from earlier tests out.
		Preferences.clearInstance();
		Preferences prefs = Preferences.getInstance(ctx);
		prefs.putLong("MyRemotePreferences13", System.currentTimeMillis());
		RemotePreferences remote = new RemotePreferences("T", prefs, 0, false);
		final List<String> heard = new ArrayList<String>();
		PositionReporter.PositionListener listener = new PositionReporter.PositionListener() {
			public void onPosition(int game, int position) {
				// The test reads the list while reports complete in the background, so access is
				// synchronised.
				synchronized (heard) {
					heard.add(game + ":" + position);
				}
			}
		};
		PositionReporter r = new PositionReporter(remote, listener);
		Method parse = PositionReporter.class.getDeclaredMethod("parseResponse", String.class);
		parse.setAccessible(true);
		// A reply holds a leading o, the position and a third number; only the position is checked
		// here.
		parse.invoke(r, "o;3;7");
		assertEquals(3, r.boardPosition);
		// A non-number, another prefix, too few fields and too many fields all leave the position
		// at 3.
		for (String bad : new String[] { "o;a;b", "x;1;2", "o;4", "o;4;5;6" }) {
			parse.invoke(r, bad);
			assertEquals(bad, 3, r.boardPosition);
		}
		// Parsing updated the position, yet the listener was not called before enable().
		assertTrue("not heard before enable()", heard.isEmpty());
		r.enable();
		parse.invoke(r, "o;0;7");
		assertTrue("position 0 is not heard", heard.isEmpty());
		parse.invoke(r, "o;12;7");
		// The parsed reply reaches the listener as game 0 with position 12.
		assertEquals("[0:12]", heard.toString());

		heard.clear();
		PositionReporter sender = new PositionReporter(remote, listener);
		sender.enable();
		// A score of 9 is below the 10 needed to send.
		sender.reportPosition(9, 4);
		Thread.sleep(1000);
		assertTrue("below 10 nothing is sent", heard.isEmpty());
		// A score of 25 is sent for game 4, and the reply reaches the listener within about 5 s.
		sender.reportPosition(25, 4);
		for (int i = 0; i < 50 && heard.isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals(1, heard.size());
		assertTrue(heard.get(0), heard.get(0).startsWith("4:"));
		Thread.sleep(300);
		// A second report soon after is held back by the served interval.
		sender.reportPosition(30, 4);
		Thread.sleep(1000);
		assertEquals("within the served interval nothing is sent", 1, heard.size());
	}
}
