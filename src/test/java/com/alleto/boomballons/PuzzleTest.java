package com.alleto.boomballons;

import static com.alleto.boomballons.StartAndMenusTest.dialogText;
import static com.alleto.boomballons.StartAndMenusTest.tapId;
import static com.alleto.boomballons.StartAndMenusTest.toModeMenu;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.game.Assets;
import app.game.LevelResultScreen;
import app.util.HttpRequester;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.QUALIFIERS, shadows = Host.FrameSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzleTest {

	/** Mode menu -> PUZZLE -> Play, whose first-time rules dialog is answered with Later. */
	static void toLevelSelect(Host h) {
		tapId(h, 1);
		assertTrue(h.waitFor(PuzzleMenuScreen.class, 3000));
		tapId(h, 0);
		h.waitMs(300);
		assertTrue(dialogText(h).contains(h.activity.getString(R.string.yt_title)));
		h.press("buttonLater");
		assertTrue(h.waitFor(LevelSelectScreen.class, 3000));
	}

	static BalloonLevel firstSize(Host h) {
		tapId(h, 0);
		assertTrue(h.waitFor(LevelResultScreen.class, 3000));
		return (BalloonLevel) h.game().board;
	}

	static int state(Host h) {
		return ((BaseGameScreen) h.game().currentState).state;
	}

	static boolean waitState(Host h, int s) {
		for (int i = 0; i < 200 && state(h) != s; i++) {
			h.waitMs(50);
		}
		return state(h) == s;
	}

	/** Taps a result button and returns the level it starts. */
	static BalloonLevel button(Host h, int id) {
		BalloonBoard old = h.game().board;
		tapId(h, id);
		for (int i = 0; i < 100 && (h.game().board == old || state(h) != 0); i++) {
			h.waitMs(50);
		}
		assertNotSame(old, h.game().board);
		return (BalloonLevel) h.game().board;
	}

	/** Balloon types by [col][row], -1 for none, once every balloon rests in its cell. */
	static int[][] settled(Host h, BalloonBoard m) {
		int[][] last = null;
		for (int i = 0; i < 100; i++) {
			int[][] t = new int[m.columns][m.rows];
			boolean still = true;
			for (int c = 0; c < m.columns; c++) {
				for (int r = 0; r < m.rows; r++) {
					Balloon b = m.cells[c][r];
					t[c][r] = b == null ? -1 : b.type;
					still &= b == null || b.posX == m.columnCenter(c) && b.posY == m.rowCenter(r) && !b.burst;
				}
			}
			if (still && java.util.Arrays.deepEquals(t, last)) {
				return t;
			}
			last = still ? t : null;
			h.waitMs(100);
		}
		throw new AssertionError("the board does not settle");
	}

	/** The line from (c, r) by (dc, dr): over empty cells, to the farthest same type before another type. */
	static int[] line(int[][] t, int c, int r, int dc, int dr) {
		int[] far = null;
		for (int k = 1;; k++) {
			int x = c + dc * k, y = r + dr * k;
			if (x < 0 || y < 0 || x >= t.length || y >= t[0].length || t[x][y] >= 0 && t[x][y] != t[c][r]) {
				return far;
			}
			if (t[x][y] >= 0) {
				far = new int[] { c, r, x, y, dc, dr };
			}
		}
	}

	/** Moves {c1, r1, c2, r2} that end on an empty board (stuck: on one left without a move). */
	static List<int[]> solve(int[][] t, boolean stuck) {
		boolean left = false, move = false;
		for (int c = 0; c < t.length; c++) {
			for (int r = 0; r < t[0].length; r++) {
				for (int d = 0; d < 9 && t[c][r] >= 0; d++) {
					left = true;
					int[] m = d == 4 ? null : line(t, c, r, d % 3 - 1, d / 3 - 1);
					if (m == null) {
						continue;
					}
					move = true;
					int[][] n = new int[t.length][];
					for (int i = 0; i < t.length; i++) {
						n[i] = t[i].clone();
					}
					for (int k = 0; k <= Math.max(Math.abs(m[2] - c), Math.abs(m[3] - r)); k++) {
						if (n[c + m[4] * k][r + m[5] * k] == t[c][r]) {
							n[c + m[4] * k][r + m[5] * k] = -1;
						}
					}
					List<int[]> rest = solve(n, stuck);
					if (rest != null) {
						rest.add(0, m);
						return rest;
					}
				}
			}
		}
		return !move && left == stuck ? new ArrayList<int[]>() : null;
	}

	/** Plays the level by drags until the board is empty (or stuck), then waits for the result menu. */
	static void play(Host h, boolean stuck) {
		BalloonBoard m = h.game().board;
		List<int[]> moves;
		do {
			// planned afresh before each move; not after the last, as a stuck board is cleared when the level ends
			moves = solve(settled(h, m), stuck);
			assertNotNull(moves);
			int[] mv = moves.get(0);
			Balloon a = m.cells[mv[0]][mv[1]], b = m.cells[mv[2]][mv[3]];
			h.drag(m.boardOffsetX + Assets.toPixelXInt(a.posX), m.boardOffsetY + Assets.toPixelYInt(a.posY),
					m.boardOffsetX + Assets.toPixelXInt(b.posX), m.boardOffsetY + Assets.toPixelYInt(b.posY));
			for (int i = 0; i < 50 && m.cells[mv[0]][mv[1]] != null; i++) {
				h.waitMs(50);
			}
			assertNull("the move took", m.cells[mv[0]][mv[1]]);
		} while (moves.size() > 1);
		assertTrue(waitState(h, stuck ? 1 : 2));
	}

	/** Whether the board draws the TOTAL label (a bitmap at (w, w) in the top left corner). */
	static boolean drawsTotal(Host h) {
		final boolean[] seen = { false };
		h.controller.pause();
		h.game().board.draw(new Canvas(Bitmap.createBitmap(Host.WIDTH, Host.HEIGHT, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
				seen[0] |= left > 0 && left == top && left < 50;
				super.drawBitmap(bitmap, left, top, paint);
			}
		}, h.game(), true);
		h.controller.resume();
		return seen[0];
	}

	/** The first puzzle is solved by touches; again replays it (best score toast), next moves on, the total stays. */
	@Test
	public void puzzleSolvedByTouchesResultMenuAndTotal() {
		Host h = toModeMenu();
		toLevelSelect(h);
		BalloonLevel level = firstSize(h);
		assertEquals(6, level.mode);
		assertEquals(0, level.sizeType);
		assertEquals(0, level.levelId);
		assertEquals(3, level.columns);
		assertEquals(3, level.rows);
		assertFalse(drawsTotal(h));
		play(h, false);
		assertTrue(level.solved);
		int best = level.score;
		assertTrue(best > 0);
		assertEquals(1, h.game().achievements.getCount());
		assertEquals(best, h.game().achievements.getBestScore(0));

		level = button(h, 1); // again
		assertEquals(0, level.levelId);
		play(h, false);
		assertTrue(h.toasts.toString(), h.toasts.contains(String.format(h.activity.getString(R.string.toast_bestscore), best)));
		assertEquals("the same level counts once", 1, h.game().achievements.getCount());

		level = button(h, 0); // next
		assertEquals(1, level.levelId);
		assertEquals(0, level.sizeType);
		h.finish();

		// no rules dialog now; the level left open is offered to resume, NEW GAME picks the next unsolved
		h = toModeMenu();
		tapId(h, 1);
		assertTrue(h.waitFor(PuzzleMenuScreen.class, 3000));
		tapId(h, 0);
		assertTrue(h.waitFor(MenuScreen.class, 3000));
		assertNull(h.dialog());
		tapId(h, 1);
		assertTrue(h.waitFor(LevelSelectScreen.class, 3000));
		level = firstSize(h);
		assertEquals(1, h.game().achievements.getCount());
		assertEquals(1, level.levelId);
		assertTrue(drawsTotal(h));
		h.finish();
	}

	/** A board left without a move ends in OOPS: its third button shows the rules while nothing is solved, else asks a name and submits. */
	@Test
	public void stuckBoardOopsRulesThenName() {
		Host.startServer();
		Host h = toModeMenu();
		toLevelSelect(h);
		h.key(KeyEvent.KEYCODE_BACK);
		assertTrue(h.waitFor(PuzzleMenuScreen.class, 3000));
		tapId(h, 0); // the rules dialog comes once per game
		assertTrue(h.waitFor(LevelSelectScreen.class, 3000));
		assertNull(h.dialog());
		firstSize(h);
		play(h, true);
		assertFalse(h.game().board.solved);
		assertEquals(0, h.game().achievements.getCount());
		tapId(h, 2);
		h.waitMs(300);
		assertTrue(dialogText(h).contains(h.activity.getString(R.string.yt_title)));
		h.press("buttonLater");
		assertEquals(1, state(h));

		h.game().achievements.submitScore(3, 9, true, true, 1);
		assertEquals(0, button(h, 1).levelId); // again, now with a level solved
		play(h, true);
		tapId(h, 2);
		h.waitMs(300);
		assertTrue(dialogText(h).contains(h.activity.getString(R.string.enterName)));
		h.type("NEMO");
		h.press("buttonOk");
		Intent page = null;
		for (int i = 0; i < 50 && page == null; i++) {
			h.waitMs(100);
			page = shadowOf(h.activity).getNextStartedActivity();
		}
		assertNotNull("score page opened", page);
		Uri u = page.getData();
		assertEquals("NEMO", u.getQueryParameter("name"));
		assertEquals("6", u.getQueryParameter("typ"));
		HashMap<String, String> q = new HashMap<String, String>();
		q.put("typ", "6");
		q.put("kod", u.getQueryParameter("kod"));
		String html = new HttpRequester("http://scores.example/games/boom/boom.php", q).executeGet();
		assertTrue(html, html.contains("<b>NEMO 1</b>"));
		h.finish();
	}
}
