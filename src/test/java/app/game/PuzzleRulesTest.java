/*
 * Checks under Robolectric the stored levels, grid trimming, the board generator, solved-level
 * progress in AchievementStore and the SaveData score table. Each test builds its objects directly
 * or reads the game context from a MainActivity's private field through reflection. The progress
 * and score tests also build a second object from the same preferences or files, to check what
 * persists.
 */
package app.game;

import static org.junit.Assert.*;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.alleto.boomballons.Balloon;
import com.alleto.boomballons.BalloonGrid;
import com.alleto.boomballons.GameContext;
import com.alleto.boomballons.MainActivity;

import achievements.AchievementStore;
import app.util.Preferences;

/** The rules the puzzle rests on: level file, trimming, board generator, progress and the score table. */
@RunWith(RobolectricTestRunner.class)
public class PuzzleRulesTest {

	/** Levels of each size row, as the level file holds them (rows x columns as the row's label). */
	@Test
	public void levelsHaveTheirRowSizeValidCellsAndAMove() throws Exception {
		// Only create() runs; then the private gameState field is read by reflection to give
		// loadLevel its GameContext.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
		Field f = MainActivity.class.getDeclaredField("gameState");
		f.setAccessible(true);
		GameContext game = (GameContext) f.get(activity);
		// Ids share a size row in pairs through i / 2: 0 and 3 use levelRanges[0], 4 and 18 use
		// levelRanges[1], and so on up to 69 and 1999 at levelRanges[4].
		int[] ids = { 0, 3, 4, 18, 19, 38, 39, 68, 69, 1999 };
		for (int i = 0; i < ids.length; i++) {
			int[] row = LevelLoader.levelRanges[i / 2];
			byte[][] grid = LevelLoader.loadLevel(game, ids[i]);
			assertEquals("rows of " + ids[i], row[0], grid.length);
			assertEquals("columns of " + ids[i], row[1], grid[0].length);
			// as BalloonLevel lays them out: [col][row], low nibble colour + 1, bits 4-5 the bonus
			Balloon[][] cells = new Balloon[grid[0].length][grid.length];
			for (int r = 0; r < grid.length; r++) {
				for (int c = 0; c < grid[0].length; c++) {
					int v = grid[r][c];
					if (v != 0) {
						// A cell passes when its low nibble is a colour from 1 to 6 and its upper
						// bits are at most 2; for example, 0x23 has colour 3 and bonus 2.
						assertTrue(ids[i] + ": " + v, (v & 0x0F) >= 1 && (v & 0x0F) <= 6 && v >> 4 <= 2);
						// The balloon type is the colour minus one, so 0x23 becomes type 2. The
						// bonus bits are left out here.
						cells[c][r] = new Balloon(0, 0, (v & 0x0F) - 1, 0);
					}
				}
			}
			// Every stored level must offer at least one move on its untouched board.
			assertTrue("a first move in " + ids[i], BalloonGrid.findGapMatch(cells, false));
		}
		// A negative id gives null rather than a grid.
		assertNull(LevelLoader.loadLevel(game, -1));
	}

	@Test
	public void trimGridDropsOnlyEmptyOuterRowsAndColumns() {
		// The empty first and last rows and columns go, leaving the 3x3 middle. Its all-zero
		// middle row and column stay because filled cells lie on both sides of them.
		byte[][] g = { { 0, 0, 0, 0, 0 }, { 0, 1, 0, 2, 0 }, { 0, 0, 0, 0, 0 }, { 0, 3, 0, 4, 0 }, { 0, 0, 0, 0, 0 } };
		assertArrayEquals(new byte[][] { { 1, 0, 2 }, { 0, 0, 0 }, { 3, 0, 4 } }, LevelLoader.trimGrid(g));
		// Here the two leading rows and the trailing column are empty, which leaves a 1x2 grid.
		assertArrayEquals(new byte[][] { { 5, 6 } }, LevelLoader.trimGrid(new byte[][] { { 0, 0, 0 }, { 0, 0, 0 }, { 5, 6, 0 } }));
		byte[][] full = { { 1, 2 }, { 3, 4 } };
		assertArrayEquals(full, LevelLoader.trimGrid(full));
	}

	/** Every cell gets a positive id; an id other than the filler 1 covers at least 3 cells (the empty band may split a blob). */
	@Test
	public void boardGeneratorFillsEveryCell() {
		// t % 4 steps the width through 3..6, t / 4 % 4 the height, and t / 16 % 4 the last
		// argument. For example, t = 37 gives width 4, height 4 and a last argument of 5.
		for (int t = 0; t < 400; t++) {
			int w = 3 + t % 4, h = 3 + t / 4 % 4;
			int[][] grid = new BoardGenerator(w, h, 4, 3, 3 + t / 16 % 4).getGrid();
			assertEquals(h, grid.length);
			assertEquals(w, grid[0].length);
			Map<Integer, Integer> count = new HashMap<Integer, Integer>();
			for (int[] row : grid) {
				for (int id : row) {
					assertTrue(id > 0);
					count.merge(id, 1, Integer::sum);
				}
			}
			for (Map.Entry<Integer, Integer> e : count.entrySet()) {
				// The filler id 1 may cover any number of cells; every other id must cover three
				// or more.
				assertTrue(e.toString(), e.getKey() == 1 || e.getValue() >= 3);
			}
		}
	}

	@Test
	public void achievementsCountSolvedLevelsOnceAndKeepTheBest() {
		Preferences.clearInstance();
		AchievementStore a = new AchievementStore(null, 6, 2000, Preferences.getInstance(RuntimeEnvironment.getApplication()), "_key6", "_maxKey6", true);
		a.submitScore(5, 0, false, true, 1); // a level started
		assertEquals(0, a.getCount());
		assertEquals(0, a.getBestScore(5));
		// Solving level 5 twice counts once, and the lower second score of 12 leaves the best at
		// 20.
		a.submitResult(5, 20, true, true, 1, false);
		a.submitResult(5, 12, true, true, 1, false);
		assertEquals(1, a.getCount());
		assertEquals(20, a.getBestScore(5));
		a.submitResult(5, 30, true, true, 1, false);
		assertEquals(30, a.getBestScore(5));
		// Submitting level 2000 leaves the count at 1.
		a.submitResult(2000, 9, true, true, 1, false);
		assertEquals(1, a.getCount());

		// With nothing solved in 4..7, pickLevel returns 4. Once 4 is solved it returns 6, because
		// 5 was solved earlier. When all of 4..7 are solved, it returns 4 again.
		assertEquals(4, a.pickLevel(4, 7));
		a.submitResult(4, 1, true, true, 1, false);
		assertEquals(6, a.pickLevel(4, 7));
		assertFalse(a.isRangeComplete(4, 7));
		a.submitResult(6, 1, true, true, 1, false);
		a.submitResult(7, 1, true, true, 1, false);
		assertTrue(a.isRangeComplete(4, 7));
		assertEquals(4, a.pickLevel(4, 7));
		// The range 3..7 is not complete because level 3 was never solved.
		assertFalse(a.isRangeComplete(3, 7));

		// The old Preferences instance is dropped and a new store is built, so the count and best
		// score must come back from storage.
		Preferences.clearInstance();
		a = new AchievementStore(null, 6, 2000, Preferences.getInstance(RuntimeEnvironment.getApplication()), "_key6", "_maxKey6", true);
		// The count of 4 is levels 5, 4, 6 and 7.
		assertEquals(4, a.getCount());
		assertEquals(30, a.getBestScore(5));
	}

	private static String table(SaveData d) {
		String s = "";
		for (ScoreEntry e : d.getEntries()) {
			s += e.name + e.score + " ";
		}
		return s.trim();
	}

	@Test
	public void scoreTableOrderQualifyAndFile() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		SaveData d = new SaveData(ctx, 3);
		// A fresh table holds eight empty entries with score -1, and there is no last insert yet.
		assertEquals("-1 -1 -1 -1 -1 -1 -1 -1", table(d));
		assertEquals(-1, d.lastIndex);
		assertTrue(d.qualifies(0));
		d.insertScore(50, "A");
		d.insertScore(70, "B");
		// Equal scores keep insertion order: C's 50 goes after A's 50, at index 2, which both
		// indexes report.
		d.insertScore(50, "C");
		assertEquals(2, d.lastIndex);
		assertEquals(2, d.highlightIndex);
		for (int s = 10; s <= 40; s += 10) {
			d.insertScore(s, "x");
		}
		d.insertScore(45, "E");
		assertEquals("B70 A50 C50 E45 x40 x30 x20 x10", table(d));
		// With eight entries the lowest score is 10, and a new score must beat it: 10 fails and 11
		// qualifies.
		assertFalse(d.qualifies(10));
		assertEquals(-1, d.highlightIndex);
		assertTrue(d.qualifies(11));
		// The score 10 does not qualify, so it is not added, and lastIndex stays 3, E's slot.
		d.insertScore(10, "Z");
		assertEquals(3, d.lastIndex);
		d.insertScore(60, "D");
		// D's 60 lands at index 1 and pushes the lowest entry, x10, off the table.
		assertEquals("B70 D60 A50 C50 E45 x40 x30 x20", table(d));
		assertEquals(1, d.lastIndex);
		d.save(ctx);

		// A new SaveData with the same context and 3 reads back the table, lastIndex, last name
		// and seed that save wrote; one built with 2 starts empty.
		SaveData e = new SaveData(ctx, 3);
		assertEquals(table(d), table(e));
		assertEquals(1, e.lastIndex);
		assertEquals("D", e.getLastName());
		assertEquals(d.seed, e.seed);
		assertEquals(-1, new SaveData(ctx, 2).getEntries()[0].score);
	}
}
