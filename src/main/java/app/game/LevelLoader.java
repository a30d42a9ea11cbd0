/*
 * Reads puzzle grids from one raw resource stream. Each level is two size letters followed by
 * letter-coded cells. loadLevel parses levels in order up to the one requested, and trimGrid cuts
 * empty leading and trailing rows and columns from the result.
 */
package app.game;

import com.alleto.boomballons.GameContext;
import com.alleto.boomballons.R;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LevelLoader implements Runnable {

	public static class LevelData {
		private byte[][] grid;
	
		private LevelData() {}
	
		public void read(DataInputStream dis) {
			try {
				// Sizes are stored as bytes offset by 65, so a byte of 68 gives 3.
				int recH = dis.readByte() - 65;
				int recW = dis.readByte() - 65;
			
				grid = new byte[recH][recW];
			
				int i = 0;
				while (true) {
					int val = dis.readByte();
					// Bytes outside 65 to 121, such as line breaks, are skipped without counting.
					// Cells fill row by row until the grid is full, which leaves the stream at the
					// next level's header.
					if (val >= 65 && val < 122) {
						grid[i / grid[0].length][i % grid[0].length] = (byte)(val - 65);
						i++;
						if (i == grid[0].length * grid.length)
							break;
					}
				}
			
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Columns 2 and 3 are the first and last level index of each group. LevelResultScreen checks
	 * that range for completion.
	 */
	public static final int[][] levelRanges = {
			{3, 3, 0, 3},
			{4, 4, 4, 18},
			{5, 5, 19, 38},
			{6, 5, 39, 68},
			{6, 6, 69, 1999}
	};
	
	private static int maxLevel = 2000;
	
	public static byte[][] loadLevel(GameContext context, int levelIndex) {
		LevelData result = null;
		
		try {
			InputStream inputStream = context.activity.getResources().openRawResource(R.raw.math_levels);
			if (inputStream == null)
				return null;
			DataInputStream dis = new DataInputStream(inputStream);
			
			// Levels have no index, so reaching level n means parsing n+1 records. Level 0 reads
			// one.
			for (int i = 0; i <= levelIndex; i++) {
				result = new LevelData();
				result.read(dis);
			}
			dis.close();
		} catch (Exception e) {

		}
		
		if (result == null) {
			return null;
		}
		
		return trimGrid(result.grid);
	}
	
	/**
	 * Returns the box around nonzero cells. bottom and right count leading empty rows and columns,
	 * while top and left end as the last row and column holding a nonzero cell. A 5×5 grid filled
	 * only in rows 1–3 and columns 2–3 gives bottom=1, top=3, right=2, left=3, so the result is
	 * 3×2.
	 */
	public static byte[][] trimGrid(byte[][] grid) {
		int top = grid.length - 1;
		int left = grid[0].length - 1;
		int bottom = 0;
		int right = 0;
		
		for (int y = 0; y < grid.length; y++) {
			boolean ok = true;
			for (int x = 0; x < grid[0].length; x++) {
				if (grid[y][x] > 0) {
					top = y;
					ok = false;
					break;
				}
			}
			// Only an unbroken run of empty rows from index 0 raises bottom. Empty rows after a
			// filled one do not.
			if (ok && y == bottom)
				bottom = y + 1;
		}

		for (int x = 0; x < grid[0].length; x++) {
			boolean ok = true;
			for (int y = 0; y < grid.length; y++) {
				if (grid[y][x] > 0) {
					left = x;
					ok = false;
					break;
				}
			}
			if (ok && x == right) {
				right = x + 1;
			}
		}

		byte[][] result = new byte[top - bottom + 1][left - right + 1];
		for (int x = 0; x < result[0].length; x++) {
			for (int y = 0; y < result.length; y++) {
				result[y][x] = grid[y+bottom][x+right];
			}
		}

		return result;
	}
	
	/**
	 * The argument is ignored. Every type gets 2000.
	 */
	public static int getMaxLevel(int levelType) {
		return maxLevel;
	}

	public void run() {
		
		
	}
	

}
