/*
 * Unit tests for BalloonGrid's static move finders, hasAdjacentPair, floodFill and markRuns, on
 * grids spelled as letters. findLineMatch called with true marks the balloon to move as visible,
 * and the tests read that flag back. floodFill and markRuns are checked through the visible, burst
 * and bonus fields they set.
 */
package com.alleto.boomballons;

import static org.junit.Assert.*;

import org.junit.Test;

/** BalloonGrid's matching, flood fill and runs on small grids; fillGaps and collapseEmptyRow are in ModeRulesTest. */
public class BalloonGridTest {

	/** One string per outer index, one char per inner index: 'A' is type 0, '.' empty. */
	static Balloon[][] grid(String... lines) {
		// The outer index is the string and the inner index its char: 'B' becomes type 1, 'C' type
		// 2, and '.' leaves the cell null.
		Balloon[][] g = new Balloon[lines.length][lines[0].length()];
		for (int i = 0; i < g.length; i++)
			for (int j = 0; j < g[0].length; j++)
				if (lines[i].charAt(j) != '.')
					g[i][j] = new Balloon(0, 0, lines[i].charAt(j) - 'A', 0);
		return g;
	}

	@Test
	public void findsPossibleMovesAndPairs() {
		// This grid, where each row and column holds all three types, yields no line match.
		assertFalse(BalloonGrid.findLineMatch(grid("ABC", "BCA", "CAB"), true));
		Balloon[][] g = grid("AB", "AB", "BA");
		assertTrue(BalloonGrid.findLineMatch(g, true));
		assertTrue("the balloon to move is shown", g[2][1].visible);
		g = grid("ABAA");
		assertTrue(BalloonGrid.findLineMatch(g, true));
		assertTrue(g[0][0].visible);
		// In "AABA" the balloon shown is the last A, at index 3, not the first.
		g = grid("AABA");
		assertTrue(BalloonGrid.findLineMatch(g, true));
		assertTrue(g[0][3].visible && !g[0][0].visible);

		assertTrue(BalloonGrid.hasAdjacentPair(grid("BAAA")));
		assertTrue(BalloonGrid.hasAdjacentPair(grid("A", "A", "A")));
		// Runs of three count along either index. The runs of two in "AAB" and "BBA" do not count.
		assertFalse(BalloonGrid.hasAdjacentPair(grid("AAB", "BBA")));
		g = grid("AAA");
		g[0][1].burst = true;
		assertFalse("a burst balloon breaks the run", BalloonGrid.hasAdjacentPair(g));

		assertTrue(BalloonGrid.findAdjacentMatch(grid("AB", "CA"), false));
		assertTrue(BalloonGrid.findAdjacentMatch(grid("BA", "AC"), false));
		assertFalse(BalloonGrid.findAdjacentMatch(grid("AB", "CD"), false));

		// Same-type balloons match across empty cells, even diagonally as in the 3x3 grid. In
		// "ABA" over "C.D" the two A's do not match.
		assertTrue(BalloonGrid.findGapMatch(grid("A.A"), false));
		assertTrue(BalloonGrid.findGapMatch(grid("A..", "...", "..A"), false));
		assertFalse(BalloonGrid.findGapMatch(grid("ABA", "C.D"), false));

		assertTrue(BalloonGrid.findNeighborPair(grid("AA", "AB"), false));
		assertTrue(BalloonGrid.findNeighborPair(grid("AAA"), false));
		assertFalse(BalloonGrid.findNeighborPair(grid("AB", "BA"), false));
		assertFalse(BalloonGrid.findNeighborPair(grid("AAB", "BCA"), false));
	}

	@Test
	public void floodFillCountsOrthogonalGroup() {
		Balloon[][] g = grid("AAB", "BAB", "ABA");
		// From (0,0) the A group reaches (0,1) and (1,1), but not the diagonal A's at (2,0) and
		// (2,2). An empty start cell counts 0.
		assertEquals(3, BalloonGrid.floodFill(g, 0, 0));
		assertTrue(g[0][0].visible && g[0][1].visible && g[1][1].visible);
		assertFalse("diagonals are not joined", g[2][0].visible || g[2][2].visible);
		assertEquals("a cell reached from two sides counts once", 4, BalloonGrid.floodFill(grid("BB", "BB"), 0, 0));
		assertEquals(0, BalloonGrid.floodFill(grid("A."), 0, 1));
	}

	@Test
	public void markRunsBurstsRunsAndMakesBonusOfFour() {
		Balloon[][] g = grid("AAAAB", "BCDEB", "CDECB");
		BalloonGrid.markRuns(g, 5000);
		// "AAAA" in row 0 is a run of four along the inner index, and column 4 holds three B's
		// along the outer index. The four leaves a bonus at its first cell and bursts the other
		// three; the B's all burst.
		Balloon bonus = g[0][0];
		assertTrue("a run of four leaves its first balloon as a bonus", bonus.bonusType >= 1 && bonus.bonusType <= 5);
		assertFalse(bonus.burst);
		assertTrue(g[0][1].burst && g[0][2].burst && g[0][3].burst);
		assertTrue(g[0][4].burst && g[1][4].burst && g[2][4].burst);
		assertEquals("each balloon of a run of three scores 3", 3, g[1][4].getScore());
		assertEquals(0, g[2][4].bonusType);
		for (int i = 1; i < 3; i++)
			for (int j = 0; j < 4; j++)
				assertFalse(i + "," + j, g[i][j].burst);
	}
}
