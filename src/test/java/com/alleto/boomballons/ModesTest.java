/*
 * Plays the timed modes through the running game as a player would. play() walks the menus by
 * tapping the hit areas each screen publishes, dismisses the demo dialog and waits until the score
 * stops changing. Each test then copies the board, searches the copy for a move its mode allows,
 * makes it with taps, drags or raw motion events, and waits for the score to rise. The time-attack
 * test then runs the clock out and follows the game through name entry into the stored score
 * table.
 */
package com.alleto.boomballons;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;

import app.game.Assets;
import app.game.NameEntryScreen;
import app.game.SaveData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The five timed modes played by touches: menus, demo, a move on the board; Egypt to the score table. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.QUALIFIERS, shadows = Host.FrameSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModesTest {
	/**
	 * The first four steps are orthogonal and the last two diagonal. The group search uses only
	 * the first four, and the swap search only the first two (right and down), so each pair is
	 * tried once. The chain search uses all six.
	 */
	static final int[][] SIDES = { { 1, 0 }, { 0, 1 }, { -1, 0 }, { 0, -1 }, { 1, 1 }, { 1, -1 } };

	/** Start, mode menu, classic menu PLAY, the play menu's entry, the demo's PLAY; returns the settled board. */
	static Host play(int entry) {
		Host h = StartAndMenusTest.toModeMenu();
		tapId(h, GameModeMenu.class, 0);
		tapId(h, ClassicMenuScreen.class, 0);
		tapId(h, PlayMenuScreen.class, entry);
		assertTrue(h.waitFor(BalloonLevelScreen.class, 10000));
		h.waitMs(300);
		h.press("buttonOk");
		tapId(h, BalloonLevelScreen.class, 0);
		// Menu entry 4 opens the difficulty screen rather than the classic game screen.
		assertTrue(h.waitFor(entry == 4 ? DifficultyGameMode.class : ClassicGameScreen.class, 10000));
		int score = -1;
		// Cascades may still be scoring, so the loop waits a second at a time, for at most ten,
		// until two reads of the score agree.
		for (int i = 0; i < 10 && score != h.game().board.score; i++) {
			score = h.game().board.score;
			h.waitMs(1000);
		}
		return h;
	}

	static void tapId(Host h, Class<?> state, int id) {
		assertTrue(state.getSimpleName() + " not shown", h.waitFor(state, 10000));
		for (int t = 0; t < 100; t++, h.waitMs(100)) {
			// Each area is left, top, right, bottom and an id. The list may be null, or may not
			// yet hold the id until the screen draws, so the lookup is retried every 100 ms.
			java.util.List<int[]> areas = h.game().currentState.hitAreas;
			for (int i = 0; areas != null && i < areas.size(); i++) {
				int[] a = areas.get(i);
				if (a[4] == id) {
					h.tap((a[0] + a[2]) / 2, (a[1] + a[3]) / 2);
					return;
				}
			}
		}
		fail("no button " + id + " on " + state.getSimpleName());
	}

	static int[] at(BalloonBoard m, int c, int r) {
		Balloon b = m.cells[c][r];
		// Uses the balloon's current position, so a balloon still moving gives where it is now,
		// not its cell.
		return new int[] { m.boardOffsetX + Assets.toPixelXInt(b.posX), m.boardOffsetY + Assets.toPixelYInt(b.posY) };
	}

	static Balloon[][] snapshot(BalloonBoard m) {
		Balloon[][] s = new Balloon[m.columns][];
		for (int c = 0; c < s.length; c++)
			s[c] = m.cells[c].clone();
		return s;
	}

	static boolean same(Balloon[][] s, int c, int r, int type) {
		// The row count is taken from column 0, so every column is assumed to be equally long.
		return c >= 0 && r >= 0 && c < s.length && r < s[0].length && s[c][r] != null && s[c][r].type == type;
	}

	static int group(Balloon[][] s, boolean[][] seen, int c, int r, int type) {
		// seen stops revisits, so the flood fill ends and each balloon counts once.
		if (!same(s, c, r, type) || seen[c][r])
			return 0;
		seen[c][r] = true;
		int n = 1;
		for (int i = 0; i < 4; i++)
			n += group(s, seen, c + SIDES[i][0], r + SIDES[i][1], type);
		return n;
	}

	static void send(Host h, int action, int[] p) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, p[0], p[1], 0);
		h.activity.gameView.onTouchEvent(e);
		e.recycle();
		// Gives the game thread time to take the event before the next one arrives.
		h.waitMs(80);
	}

	static void scoreRises(Host h, int before) {
		for (int t = 0; t < 30 && h.game().board.score <= before; t++)
			h.waitMs(100);
		assertTrue("score " + before + " -> " + h.game().board.score, h.game().board.score > before);
	}

	@Test
	public void classicSwapMakesLineOfThree() {
		Host h = play(0);
		BalloonBoard m = h.game().board;
		assertTrue(m instanceof BoardGameScreen);
		int before = m.score;
		Balloon[][] s = snapshot(m);
		int[] move = null;
		for (int c = 0; c < m.columns && move == null; c++)
			for (int r = 0; r < m.rows && move == null; r++)
				for (int i = 0; i < 2 && move == null; i++) {
					int c2 = c + SIDES[i][0], r2 = r + SIDES[i][1];
					if (c2 >= m.columns || r2 >= m.rows)
						continue;
					Balloon a = s[c][r];
					s[c][r] = s[c2][r2];
					s[c2][r2] = a;
					// The swap is made in the copy, checked and swapped back, so the next try
					// starts from the true board.
					if (BalloonGrid.hasAdjacentPair(s))
						move = new int[] { c, r, c2, r2 };
					s[c2][r2] = s[c][r];
					s[c][r] = a;
				}
		if (move == null) {
			// no swap makes a line: then a tap bursts a balloon
			int[] p = at(m, 2, 2);
			h.tap(p[0], p[1]);
		} else {
			int[] p = at(m, move[0], move[1]), q = at(m, move[2], move[3]);
			h.drag(p[0], p[1], q[0], q[1]);
		}
		scoreRises(h, before);
		h.finish();
	}

	@Test
	public void parisDragsChainOfOneColour() {
		Host h = play(1);
		BalloonBoard m = h.game().board;
		assertTrue(m instanceof ChainBurstMode);
		Balloon[][] s = snapshot(m);
		for (int c = 0; c < m.columns; c++)
			for (int r = 0; r < m.rows; r++)
				for (int[] d : SIDES)
					if (same(s, c + d[0], r + d[1], s[c][r].type)) {
						int[] p = at(m, c, r), q = at(m, c + d[0], r + d[1]);
						h.drag(p[0], p[1], q[0], q[1]);
						scoreRises(h, 0);
						h.finish();
						return;
					}
		fail("no two balloons of one colour touch");
	}

	@Test
	public void romeTapsGroupOfThree() {
		Host h = play(2);
		BalloonBoard m = h.game().board;
		assertTrue(m instanceof BalloonSurvivalLevel);
		Balloon[][] s = snapshot(m);
		for (int c = 0; c < m.columns; c++)
			for (int r = 0; r < m.rows; r++)
				if (group(s, new boolean[m.columns][m.rows], c, r, s[c][r].type) >= 3) {
					int[] p = at(m, c, r);
					h.tap(p[0], p[1]);
					scoreRises(h, 0);
					h.finish();
					return;
				}
		fail("no group of three");
	}

	@Test
	public void moscowClearsChainOfThree() {
		Host h = play(4);
		BalloonBoard m = h.game().board;
		assertTrue(m instanceof ClearCheckMode);
		Balloon[][] s = snapshot(m);
		for (int c = 0; c < m.columns; c++)
			for (int r = 0; r < m.rows; r++)
				for (int i = 0; i < 4; i++)
					for (int j = i + 1; j < 4; j++) {
						int type = s[c][r].type;
						int[] a = SIDES[i], b = SIDES[j];
						// Two neighbours of the centre's type on different sides give a chain of
						// three, straight or bent. The press starts on one, passes through the
						// centre and ends on the other.
						if (same(s, c + a[0], r + a[1], type) && same(s, c + b[0], r + b[1], type)) {
							int[] p = at(m, c + a[0], r + a[1]), q = at(m, c + b[0], r + b[1]);
							send(h, MotionEvent.ACTION_DOWN, p);
							send(h, MotionEvent.ACTION_MOVE, at(m, c, r));
							send(h, MotionEvent.ACTION_MOVE, q);
							send(h, MotionEvent.ACTION_UP, q);
							h.waitMs(1500);
							int left = 0;
							for (Balloon[] col : m.cells)
								for (Balloon x : col)
									left += x == null ? 0 : 1;
							// The holes stay, because this mode does not refill.
							assertEquals("three balloons burst, none refilled", m.columns * m.rows - 3, left);
							assertEquals(0, m.score);
							h.finish();
							return;
						}
					}
		fail("no chain of three");
	}

	/** The job test for Egypt, and the one that plays a game to its end, the name entry and the high scores. */
	@Test
	public void egyptTapThenTimeUpNameEntryAndHighScores() {
		Host h = play(3);
		BalloonBoard m = h.game().board;
		assertTrue(m instanceof TimeAttackGameScreen);
		int[] p = at(m, 2, 2);
		h.tap(p[0], p[1]);
		scoreRises(h, 0);

		// Clamping the time to 300 ms on each pass, for at most 5 s, ends the game soon while
		// still going through its own update.
		for (int t = 0; t < 50 && !m.isTimeUp(); t++) {
			m.timeLeft = Math.min(m.timeLeft, 300);
			h.waitMs(100);
		}
		assertTrue(m.isTimeUp());
		long end = System.currentTimeMillis();
		assertTrue(h.waitFor(NameEntryScreen.class, 10000));
		long shown = System.currentTimeMillis() - end;
		// The board stays on screen for close to 3 s after time up before name entry appears.
		assertTrue("board stays ~3 s after time up: " + shown, shown > 2800);
		int score = m.score;
		h.waitMs(500);
		h.type("ZOE");
		h.press("buttonOk");
		assertTrue(h.waitFor(HighScoreScreen.class, 10000));
		SaveData table = h.game().currentLevel;
		// This mode's table is levels[5], and the new score is highlighted at its top.
		assertSame(h.game().levels[5], table);
		assertEquals(0, table.highlightIndex);
		assertEquals("ZOE", table.getEntries()[0].name);
		assertEquals(score, table.getEntries()[0].score);
		// Reading the table afresh from storage shows the entry was saved.
		assertEquals("ZOE", new SaveData(h.activity, 5).getEntries()[0].name);
		h.finish();
	}
}
