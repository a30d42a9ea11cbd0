/*
 * Builds a random grid of positive integer ids, where each group of cells with the same id is a
 * blob grown cell by cell by floodFill. The constructor first fills a narrower left part, then
 * shifts some of those columns right to open empty columns, then runs the same filling across the
 * full width with new ids. floodFill grows one blob on the shared grid field and marks it negative
 * while it grows. When a blob ends up with fewer than three cells, the constructor restores a
 * saved copy of the grid.
 */
package app.game;

import java.util.ArrayList;

public class BoardGenerator {
    /**
     * Each pair is {row step, column step}: right, down and left. There is no upward step, so
     * blobs only spread sideways and downward.
     */
    int[][] directions = {new int[]{0, 1}, new int[]{1, 0}, new int[]{0, -1}};

    private int[][] grid;

    class Point {

        private int x;

        private int y;

        public Point(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    public BoardGenerator(int grid_w, int grid_h, int color_range, int minSolo, int maxSolo) {
        this.grid = new int[grid_h][grid_w];
        int nextId = 1;
        // Width of the gap opened later, between 1 and half the width; the first pass leaves these
        // right-hand columns untouched.
        int bonusW = randomInt(1, this.grid[0].length / 2);
        int firstPassWidth = this.grid[0].length - bonusW;
        for (int row = 0; row < this.grid.length; row++) {
            for (int col = 0; col < firstPassWidth; col++) {
                int blobSize = randomInt(minSolo, maxSolo);
                if (this.grid[row][col] == 0) {
                    int[][] saved = copyGrid(this.grid);
                    // A blob counts only when it has at least 3 placed cells; otherwise the saved
                    // copy is restored and the start cell gets the value 1 instead.
                    if (floodFill(0, blobSize, nextId, col, row, firstPassWidth) >= 3) {
                        nextId++;
                    } else {
                        this.grid = saved;
                        this.grid[row][col] = 1;
                    }
                }
            }
        }
        // Shift the columns from keepW on to the right by bonusW, leaving empty columns behind
        int keepW = randomInt(1, (this.grid[0].length - bonusW) - 1);
        // Working from the rightmost column leftwards copies each column before anything writes
        // over it. With width 10, bonusW 3 and keepW 2, columns 2 to 6 move to 5 to 9, and columns
        // 2 to 4 end up empty.
        int col2 = firstPassWidth - 1;
        while (col2 >= keepW) {
            for (int row2 = 0; row2 < this.grid.length; row2++) {
                this.grid[row2][col2 + bonusW] = this.grid[row2][col2];
                this.grid[row2][col2] = 0;
            }
            col2--;
        }
        int w = this.grid[0].length;
        // Second-pass ids start after the first-pass ones, and failed cells get nextId, the first
        // of these.
        int color = nextId;
        for (int row3 = 0; row3 < this.grid.length; row3++) {
            for (int col3 = 0; col3 < this.grid[0].length; col3++) {
                int blobSize = randomInt(minSolo, maxSolo);
                if (this.grid[row3][col3] == 0) {
                    int[][] saved = copyGrid(this.grid);
                    if (floodFill(0, blobSize, color, col3, row3, w) >= 3) {
                        color++;
                    } else {
                        this.grid = saved;
                        this.grid[row3][col3] = nextId;
                    }
                }
            }
        }
    }

    private int[][] copyGrid(int[][] grid) {
        int[][] ret = new int[grid.length][grid[0].length];
        for (int row = 0; row < grid.length; row++) {
            for (int col = 0; col < grid[0].length; col++) {
                ret[row][col] = grid[row][col];
            }
        }
        return ret;
    }

    /**
     * Grows a blob from (col, row) until max_try cells are placed or no candidate is left,
     * counting up from attempts, and returns the final count. Each step picks a random candidate
     * and places it, then rebuilds the candidate list from every neighbour of every blob cell in
     * columns below max_col. A cell next to several blob cells is therefore listed several times
     * and is more likely to be picked.
     */
    private int floodFill(int attempts, int max_try, int color, int col, int row, int max_col) {
        ArrayList<Point> filling = new ArrayList<>();
        filling.add(new Point(col, row));
        while (attempts < max_try && filling.size() > 0) {
            Point next = filling.get(randomInt(0, filling.size() - 1));
            if (isOccupied(next.x, next.y)) {
                filling.remove(next);
            } else {
                // Push the column's cells down one row to make room
                if (this.grid[next.y][next.x] != 0) {
                    // This only runs when the column's bottom cell is zero, since otherwise
                    // isOccupied would have been true. The shift therefore overwrites an empty
                    // cell and loses nothing.
                    for (int nr = this.grid.length - 2; nr >= next.y; nr--) {
                        this.grid[nr + 1][next.x] = this.grid[nr][next.x];
                    }
                }
                // The negative value marks cells of the blob being grown, so the rescan below
                // tells them apart from finished positive blobs.
                this.grid[next.y][next.x] = -color;
                attempts++;
                filling.clear();
                for (int c = 0; c < max_col; c++) {
                    for (int r = 0; r < this.grid.length; r++) {
                        if (this.grid[r][c] == (-color)) {
                            Point p = new Point(c, r);
                            for (int[] d : this.directions) {
                                int ny = p.y + d[0];
                                int nx = p.x + d[1];
                                if (ny >= 0 && ny < this.grid.length && nx >= 0 && nx < max_col && !isOccupied(nx, ny)) {
                                    Point pp = new Point(nx, ny);
                                    filling.add(pp);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Turns the blob's negative marks back into the positive id.
        for (int c2 = 0; c2 < max_col; c2++) {
            for (int r2 = 0; r2 < this.grid.length; r2++) {
                if (this.grid[r2][c2] < 0) {
                    this.grid[r2][c2] = -this.grid[r2][c2];
                }
            }
        }
        return attempts;
    }

    /**
     * A cell counts as occupied only when it is non-zero and its column's bottom cell is non-zero
     * too. A filled cell above an empty bottom can still be taken by pushing the column down.
     */
    private boolean isOccupied(int col, int row) {
        return this.grid[this.grid.length - 1][col] != 0 && this.grid[row][col] != 0;
    }

    /**
     * Uniform integer from min to max inclusive: min 2 and max 4 give 2 + floor(random × 3), so 2,
     * 3 or 4.
     */
    private int randomInt(int min, int max) {
        return (int) (((double) min) + (Math.random() * ((double) ((max + 1) - min))));
    }

    public int[][] getGrid() {
        return this.grid;
    }
}
