/*
 * Starts the game once, pauses its controller so no frame runs behind the test, then builds boards
 * directly and drives each mode's rules through the same onTap, onRelease and release calls a
 * touch would reach. rest() refills every cell with a settled balloon in a fixed colour pattern
 * and clears burst and bonus flags, but leaves score, time, miss runs and multipliers alone. Each
 * scenario therefore re-rests the board and builds on the running totals. Results are read back
 * through count(), score, timeLeft and the bonus timers, with worked sums in the assertion
 * messages.
 */
package com.alleto.boomballons;

import static org.junit.Assert.*;

import android.view.MotionEvent;

import app.game.Assets;
import app.game.TouchEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Rules of the timed modes on boards built on the test thread, the game thread stopped. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Host.QUALIFIERS, shadows = Host.FrameSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModeRulesTest {

	/**
	 * The context is taken only once the start screen has appeared, which is allowed up to 30 s.
	 */
	static GameContext loaded() {
		Host h = new Host(null);
		assertTrue(h.waitFor(StartScreen.class, 30000));
		GameContext g = h.game();
		// Pausing stops the game thread, so no update pass touches these boards while the test
		// changes them.
		h.controller.pause();
		return g;
	}

	/** Every balloon resting in its cell, type (col + 2 row) % 6: no two neighbours alike. */
	static <B extends BalloonBoard> B rest(B b) {
		for (int c = 0; c < b.columns; c++)
			for (int r = 0; r < b.rows; r++) {
				// Horizontal neighbours differ by 1, vertical ones by 2 and diagonals by 3 or 5
				// modulo 6, so none match. For example, (0,0) is 0, (1,0) is 1, (0,1) is 2 and
				// (1,1) is 3.
				b.cells[c][r] = new Balloon(b.columnCenter(c), b.rowCenter(r), (c + 2 * r) % 6, 0);
				// Targeting its own cell keeps the balloon still, so no pass treats it as falling.
				b.cells[c][r].setTarget(b.columnCenter(c), b.rowCenter(r));
			}
		return b;
	}

	static TouchEvent ev(BalloonBoard b, int c, int r) {
		// Pixel point of the balloon's current position, with the board offset included.
		int[] p = ModesTest.at(b, c, r);
		return new TouchEvent(p[0], p[1], MotionEvent.ACTION_DOWN);
	}

	static void tap(BalloonBoard b, int c, int r) {
		TouchEvent e = ev(b, c, r);
		b.onTap((int) e.getX(), (int) e.getY(), e);
	}

	static void drag(BalloonBoard b, int c, int r, int c2, int r2) {
		tap(b, c, r);
		// The down event sits on the first cell and the release event on the second, so the move
		// is judged from the start cell to the end cell.
		b.onRelease(ev(b, c, r), ev(b, c2, r2), 0, 0, null);
	}

	/** Balloons left (type -2), burst (type -1) or burst of one type. */
	static int count(BalloonBoard b, int type) {
		int n = 0;
		for (Balloon[] col : b.cells)
			for (Balloon x : col)
				if (x != null && (type == -2 || x.burst && (type == -1 || x.type == type)))
					n++;
		return n;
	}

	@Test
	public void scoring() {
		GameContext g = loaded();
		BoardGameScreen cl = rest(new BoardGameScreen(g));
		cl.cells[1][1].bonusScore = 2;
		cl.cells[1][1].comboBonus = 2;
		cl.cells[3][3].bonusType = 4;
		cl.cells[1][1].burst = cl.cells[3][3].burst = cl.cells[5][5].burst = true;
		// Each call is one frame and takes two burst balloons. [1][1], with both bonus fields,
		// scores 5 and [3][3] scores 1, so [5][5] is still waiting.
		cl.isLevelComplete();
		assertEquals("two balloons a frame: 5 + 1", 6, cl.score);
		assertTrue(cl.cells[5][5].burst);
		// The x2 from [3][3]'s bonus type 4 is active when [5][5] is taken: 6 + 2 = 8.
		cl.isLevelComplete();
		assertEquals("x2 after bonus 4", 8, cl.score);
		// Resting keeps the score and the multiplier. [0][0] scores 2 under x2, its bonus 5
		// switches to x3, and [4][0] scores 3: 8 + 2 + 3 = 13.
		rest(cl).cells[0][0].bonusType = 5;
		cl.cells[0][0].burst = cl.cells[4][0].burst = true;
		cl.isLevelComplete();
		assertEquals("2 under x2, then x3 alone", 13, cl.score);

		ChainBurstMode pa = rest(new ChainBurstMode(g));
		// (0,0) is already type 0 in the pattern, so row 0 now opens with three alike.
		pa.cells[1][0].type = pa.cells[2][0].type = 0;
		drag(pa, 0, 0, 2, 0);
		pa.resolveTurn();
		assertEquals("3 * 3", 9, pa.score);
		assertEquals(3, count(pa, 0));
		// The area bonus on (0,0) clips to the 3 x 3 corner, nine balloons: 9 + 4 + 9 = 22.
		rest(pa).cells[0][0].bonusType = 3;
		pa.cells[1][0].type = 0;
		drag(pa, 0, 0, 1, 0);
		pa.resolveTurn();
		assertEquals("2 * 2 + 9 burst by the area bonus", 22, pa.score);
		rest(pa);
		// The pattern already gives (4,1) type (4 + 2) % 6 = 0, so setting four cells makes a
		// chain of five worth 5 * 5 = 25.
		for (int c = 0; c < 4; c++)
			pa.cells[c][1].type = 0;
		drag(pa, 0, 1, 4, 1);
		pa.resolveTurn();
		assertEquals(22 + 25, pa.score);
		assertTrue("a chain of 5 leaves a bonus", pa.cells[0][1].bonusType > 0 && !pa.cells[0][1].burst);
		// The colour bonus at (0,0) bursts every type-0 balloon, including [1][0] with its time
		// bonus. That time must count once, even though the cell is both in the chain and hit by
		// the colour.
		rest(pa).cells[0][0].bonusType = 2;
		pa.cells[1][0].type = 0;
		pa.cells[1][0].bonusType = 1;
		long before = pa.timeLeft;
		drag(pa, 0, 0, 1, 0);
		pa.resolveTurn();
		assertEquals("a chain cell burst by a colour bonus gives its time once", before + 15000, pa.timeLeft);

		BalloonSurvivalLevel ro = rest(new BalloonSurvivalLevel(g));
		ro.cells[1][0].type = ro.cells[2][0].type = 0;
		// (4,3) is already (4 + 6) % 6 = 4, so row 3 holds three of type 4 from column 3 to column
		// 5.
		ro.cells[3][3].type = ro.cells[5][3].type = 4;
		tap(ro, 0, 0);
		ro.resolveRelease();
		// Integer halving: 9 / 2 = 4.
		assertEquals("(3 * 3) / 2", 4, ro.score);
		// A tap 400 ms after the previous one adds a speed part. The wall-clock time between this
		// line and the tap varies, so any gain from 40 to 60 on top of 4 is accepted.
		ro.lastTapTime = System.currentTimeMillis() - 400;
		tap(ro, 5, 3);
		ro.resolveRelease();
		assertTrue("(9 + 600 * 3 / 16) / 2: " + ro.score, ro.score >= 4 + 40 && ro.score <= 4 + 60);
		long t = ro.timeLeft;
		for (int i = 0; i < 3; i++) {
			// (0,5) is type 4 with neighbours of type 5 and 2, so each tap there hits a lone
			// balloon and counts as a miss.
			tap(ro, 0, 5);
			ro.resolveRelease();
		}
		assertEquals(t, ro.timeLeft);
		tap(ro, 0, 5);
		ro.resolveRelease();
		assertEquals("fourth miss in a row", t - 15000, ro.timeLeft);
		rest(ro);
		for (int c = 0; c < 6; c++)
			ro.cells[c][0].type = 0;
		tap(ro, 0, 0);
		ro.resolveRelease();
		assertTrue("a group of 6 colours' size leaves a bonus", ro.cells[0][0].bonusType > 0 && !ro.cells[0][0].burst);
		// The group of six just before was a hit, so this miss starts a new run and costs nothing.
		tap(ro, 0, 5);
		ro.resolveRelease();
		assertEquals("a hit resets the misses", t - 15000, ro.timeLeft);
		rest(ro).cells[0][0].bonusType = 2;
		ro.cells[1][0].type = ro.cells[2][0].type = 0;
		ro.cells[1][0].bonusType = 1;
		tap(ro, 0, 0);
		ro.resolveRelease();
		// Exactly one 15 s time bonus wins back the earlier penalty: t - 15000 + 15000.
		assertEquals("a group cell burst by a colour bonus gives its time once", t, ro.timeLeft);

		TimeAttackGameScreen eg = rest(new TimeAttackGameScreen(g));
		// With every balloon type 0, each tap extends the same-colour run.
		for (Balloon[] col : eg.cells)
			for (Balloon x : col)
				x.type = 0;
		for (int i = 0; i < 7; i++) {
			// The taps go to (0,0) through (5,0), then (0,1), and each release adds the run length
			// so far.
			tap(eg, i % 6, i / 6);
			eg.releaseTile();
		}
		assertEquals("1 + 2 + ... + 7", 28, eg.score);
		int bonuses = 0;
		for (Balloon[] col : eg.cells)
			for (Balloon x : col)
				if (x.bonusType != 0) {
					bonuses++;
					assertTrue("no colour or area bonus in Egypt", x.bonusType == 1 || x.bonusType > 3);
					assertFalse(x.burst);
				}
		assertEquals("seven in a row plant one bonus", 1, bonuses);
		// x3 replaces x2, as the bonuses test shows, so only x3 applies.
		rest(eg).applyBonus(4, 0, 0, 0);
		eg.applyBonus(5, 0, 0, 0);
		tap(eg, 1, 0);
		eg.releaseTile();
		// After resting, (1,0) is type 1, a new colour, so the run restarts at 1: 28 + 1 * 3 = 31.
		assertEquals("new colour: chain 1, x3 only", 31, eg.score);
	}

	@Test
	public void bonuses() {
		GameContext g = loaded();
		for (BalloonBoard b : new BalloonBoard[] { new BoardGameScreen(g), new ChainBurstMode(g),
				new BalloonSurvivalLevel(g), new TimeAttackGameScreen(g) }) {
			String m = b.getClass().getSimpleName();
			boolean classic = b instanceof BoardGameScreen;
			long t = rest(b).timeLeft;
			b.applyBonus(1, 0, 0, 0);
			// Classic's time bonus is twice the other modes'.
			assertEquals(m, t + (classic ? 30000 : 15000), b.timeLeft);
			// The colour bonus returns the number it burst. Each row of the pattern holds each
			// type once, so the expected 6 is one per row.
			assertEquals(m, 6, b.applyBonus(2, 3, 0, 0));
			assertEquals(m, 6, count(b, 3));
			assertEquals(m, 6, count(b, -1));
			// The area spans two cells each way, clipped to the board. At (0,0) it covers columns
			// and rows 0 to 2, nine cells, with [2][2] inside and [3][0] outside. At (2,2) it
			// covers the full 5 x 5, 25 cells.
			assertEquals(m, 9, rest(b).applyBonus(3, 0, 0, 0));
			assertTrue(m, count(b, -1) == 9 && b.cells[2][2].burst && !b.cells[3][0].burst);
			assertEquals(m, 25, rest(b).applyBonus(3, 0, 2, 2));
			rest(b).cells[1][1].bonusType = 2;
			// [1][1] is type 3 and the only type-3 cell in the corner area. Firing it bursts the
			// other five of that type: 9 + 5 = 14. Classic does not fire it and stays at 9.
			assertEquals(m + ": a colour bonus in the area fires at once but in Classic", classic ? 9 : 14, b.applyBonus(3, 0, 0, 0));
			// Each multiplier bonus starts its own 60 s timer and zeroes the other.
			b.applyBonus(4, 0, 0, 0);
			assertTrue(m, b.doubleBonusTime == 60000 && b.tripleBonusTime == 0);
			b.applyBonus(5, 0, 0, 0);
			assertTrue(m, b.doubleBonusTime == 0 && b.tripleBonusTime == 60000);
			b.applyBonus(4, 0, 0, 0);
			assertTrue(m, b.doubleBonusTime == 60000 && b.tripleBonusTime == 0);
		}
	}

	@Test
	public void timeRunsAndEnds() throws Exception {
		GameContext g = loaded();
		BalloonBoard[] boards = { new BoardGameScreen(g), new ChainBurstMode(g), new BalloonSurvivalLevel(g), new TimeAttackGameScreen(g) };
		// The arrays follow the order of boards: starting time in ms, time added per score step,
		// and the score step that earns it.
		long[] start = { 270000, 270000, 90000, 150000 }, added = { 30000, 15000, 15000, 15000 };
		int[] step = { 1000, 1000, 5000, 5000 };
		for (int i = 0; i < boards.length; i++) {
			BalloonBoard b = rest(boards[i]);
			String m = b.getClass().getSimpleName();
			// The starting time is raised by a tenth when Assets.enabled holds.
			assertEquals(m, start[i] * (Assets.enabled ? 110 : 100) / 100, b.timeLeft);
			// One point short of the step, so the next scored balloon crosses it.
			b.score = step[i] - 1;
			// Moving the start back makes the next update see 5 s gone.
			b.startTime -= 5000;
			if (i == 0) {
				b.cells[0][0].burst = true;
			} else {
				b.cells[1][0].type = b.cells[2][0].type = 0;
				tap(b, 0, 0);
				b.cells[1][0].visible = i == 1;
				b.markReleased();
			}
			long t = b.timeLeft;
			assertFalse(m, b.isLevelComplete());
			assertTrue(m + " " + b.score, b.score >= step[i]);
			// Expected time minus actual time: 5 s spent and the step's time added. Up to a second
			// of slack allows for real time passing.
			long late = t - 5000 + added[i] - b.timeLeft;
			assertTrue(m + ": 5 s gone, time added at " + step[i] + "; late " + late, late >= 0 && late < 1000);
			assertEquals(m, 1, b.messages.get(0).kind);
			// A negative time ends the game on the next update.
			b.timeLeft = -1;
			assertTrue(m, b.isLevelComplete());
			assertTrue(m, b.isTimeUp());
			assertEquals(m, 101, b.messages.get(0).kind);
			// After time up, updates still take two balloons a frame, but they score nothing and
			// refill nothing.
			int score = b.score, left = count(b, -2);
			assertTrue(m, b.isLevelComplete());
			assertEquals(m + ": no score after time up", score, b.score);
			assertEquals(m + ": two balloons go a frame, none come", left - 2, count(b, -2));
		}
		// Saving the finished classic game, with state 1 set, must leave this empty puzzle save
		// file in place.
		g.activity.openFileOutput("savegame_puzzle", 0).close();
		g.state = 1;
		BalloonBoard.save(g, boards[0]);
		assertTrue("a finished classic game keeps the puzzle's save", g.activity.getFileStreamPath("savegame_puzzle").exists());
	}

	/**
	 * Flat list of types, column by column, used to tell whether a rebuilt board matches an
	 * earlier one.
	 */
	static String types(BalloonBoard b) {
		StringBuilder s = new StringBuilder();
		for (Balloon[] col : b.cells)
			for (Balloon x : col)
				s.append(x.type).append(',');
		return s.toString();
	}

	/**
	 * Drives the result screen. With the board finished, one update shows the win or loss state. A
	 * touch on the chosen button returns to state 0, and the stored difficulty is then read back.
	 */
	static int round(GameContext g, DifficultyGameMode d, boolean solved, int button) {
		g.board.solved = solved;
		g.board.timeUp = true;
		d.update2();
		assertEquals(solved ? 2 : 1, d.state);
		d.touched = true;
		d.tapResult = button;
		d.update2();
		assertEquals(0, d.state);
		return g.prefs.getInt("moskwa_trudnosc");
	}

	@Test
	public void moscowClearsBoardAndDifficultyFollowsResults() {
		GameContext g = loaded();
		g.board = new ClearCheckMode(g);
		DifficultyGameMode d = new DifficultyGameMode(g);
		// The default difficulty of 50 is both stored and used as the new board's stage.
		assertEquals(50, g.prefs.getInt("moskwa_trudnosc"));
		assertEquals(50, g.board.stageIndex);
		ClearCheckMode m = rest((ClearCheckMode) g.board);
		m.cells[1][1].type = 0;
		drag(m, 0, 0, 1, 1);
		// (0,0) and (1,1) now share type 0, yet a diagonal drag marks nothing.
		assertFalse("diagonals do not join", m.cells[1][1].visible);
		m.cells[1][0].type = m.cells[2][0].type = 0;
		drag(m, 0, 0, 1, 0);
		m.resolveTurn();
		// A chain of two is let go without any burst.
		assertEquals("two are dropped", 0, count(m, -1));
		drag(m, 0, 0, 2, 0);
		m.resolveTurn();
		assertEquals(3, count(m, 0));
		assertFalse(m.solved);
		assertEquals("no score in Moscow", 0, m.score);
		// Only row 0's first three balloons are left, so the chain across them must clear the
		// board.
		for (int c = 0; c < m.columns; c++)
			for (int r = 1; r < m.rows; r++)
				m.cells[c][r] = null;
		m.cells[3][0] = m.cells[4][0] = m.cells[5][0] = null;
		m.cells[0][0].burst = m.cells[1][0].burst = m.cells[2][0].burst = false;
		drag(m, 0, 0, 2, 0);
		m.resolveTurn();
		assertTrue("all that was left burst", m.solved);

		ClearCheckMode e = rest(new ClearCheckMode(g));
		e.cells[1][0].type = e.cells[2][0].type = 0;
		// While a chain of three is still possible, the game does not end.
		for (int i = 0; i < 10; i++)
			assertFalse("a chain of three is left", e.isLevelComplete());
		e = rest(new ClearCheckMode(g));
		boolean over = false;
		for (int i = 0; i < 10 && !over; i++)
			over = e.isLevelComplete();
		assertTrue("no two neighbours alike: game over", over);

		// A loss lowers the difficulty by 5 and builds a new board at that stage; a win raises it
		// by 5.
		assertEquals("lost, new game", 45, round(g, d, false, 0));
		assertNotSame(m, g.board);
		assertEquals(45, g.board.stageIndex);
		assertEquals("won, new game", 50, round(g, d, true, 0));
		String board = types(g.board);
		// Button 1 repeats the board at the same difficulty, with identical types.
		assertEquals("won, again", 50, round(g, d, true, 1));
		assertEquals("again replays the board", board, types(g.board));
		// The difficulty does not rise above 100 or fall below 5.
		g.prefs.putInt("moskwa_trudnosc", 100);
		assertEquals(100, round(g, new DifficultyGameMode(g), true, 0));
		g.prefs.putInt("moskwa_trudnosc", 5);
		d = new DifficultyGameMode(g);
		assertEquals(5, round(g, d, false, 0));
		for (Balloon[] col : g.board.cells)
			for (Balloon x : col)
				assertTrue("3 colours at difficulty 5: " + x.type, x.type >= 0 && x.type < 3);

		Balloon a = new Balloon(0, 0, 0, 0), b = new Balloon(0, 0, 1, 0), c = new Balloon(0, 0, 2, 0);
		Balloon[][] s = { { null, a, null }, { b, null, c } };
		// fillGaps moves the balloons in each column toward index 0 and reports whether anything
		// moved. The second call finds nothing to move.
		assertTrue(BalloonGrid.fillGaps(s, m));
		assertArrayEquals(new Balloon[] { a, null, null }, s[0]);
		assertArrayEquals(new Balloon[] { b, c, null }, s[1]);
		assertFalse(BalloonGrid.fillGaps(s, m));
		BalloonGrid.dropUp = false;
		s = new Balloon[][] { { a, null }, { null, null }, { b, null }, { null, null } };
		// With dropUp false, an empty entry along the first index is closed by shifting a from 0
		// into the empty 1, just before b. Once the gaps sit at the edges, a further call returns
		// false.
		assertTrue(BalloonGrid.collapseEmptyRow(s, m));
		assertTrue(s[0][0] == null && s[1][0] == a && s[2][0] == b);
		assertFalse(BalloonGrid.collapseEmptyRow(s, m));
		s = new Balloon[][] { { a }, { null }, { b } };
		// The next closing goes the other way, toward index 0: b moves into the empty middle.
		assertTrue(BalloonGrid.collapseEmptyRow(s, m));
		assertTrue("the other side's turn", s[0][0] == a && s[1][0] == b && s[2][0] == null);
	}
}
