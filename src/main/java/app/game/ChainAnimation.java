/*
 * Picks a movement path once the grid cells that path needs hold balloons of one type, then steps
 * a timed linear motion along it. update does the selection and advances a frame counter, and getX
 * and getY turn the current step into a position. reset drops the selection so that the next
 * update searches again. The tables are set only for variant 6.
 */
package app.game;

import com.alleto.boomballons.Balloon;

import java.io.Serializable;

public class ChainAnimation implements Serializable {
    /**
     * Each row lists cells as (row, column) pairs that must all hold balloons of the same type;
     * row 0 checks (2,0) and (0,2).
     */
    private static final int[][] PATH_TABLE_A = {new int[]{2, 0, 0, 2}, new int[]{0, 0, 2, 2}, new int[]{1, 0, 2, 1}, new int[]{0, 1, 1, 2}};
    /**
     * Rows match those of PATH_TABLE_A and hold start x, start y, x and y speed per time unit, and
     * a duration in units.
     */
    private static final int[][] PATH_TABLE_B = {new int[]{2, 0, -1, 1, 2}, new int[]{0, 0, 1, 1, 2}, new int[]{1, 0, 1, 1, 1}, new int[]{0, 1, 1, 1, 1}};
    private int[][] cellPaths;
    private int length;
    private int[][] offsets;
    private int pathIndex = -1;
    private int startCol;
    private int step;
    private int variant;

    public ChainAnimation(int startCol, int variant) {
        this.startCol = startCol;
        this.variant = variant;
        if (variant == 6) {
            cellPaths = PATH_TABLE_A;
            offsets = PATH_TABLE_B;
        }
    }

    public void update(Balloon[][] grid) {
        boolean blocked;
        if (pathIndex < 0) {
            for (int pathNo = 0; pathNo < cellPaths.length; pathNo++) {
                blocked = false;
                int lastType = -1;
                for (int cell = 0; cell < cellPaths[pathNo].length / 2; cell++) {
                    int row = cellPaths[pathNo][cell * 2];
                    int col = cellPaths[pathNo][(cell * 2) + 1];
                    // Cells from row 10 on are only checked when the cell ten rows above is filled
                    if (row < 10 || grid[row - 10][col] != null) {
                        if (grid[row][col] == null) {
                            blocked = true;
                            break;
                        } else if (lastType < 0) {
                            lastType = grid[row][col].type;
                        } else if (lastType != grid[row][col].type) {
                            blocked = true;
                            break;
                        }
                    }
                }
                if (!blocked) {
                    pathIndex = pathNo;
                    step = -1;
                    break;
                }
            }
        }
        if (step == -1 && pathIndex >= 0) {
            step = 0;
            // Frames in the run: a duration of 2 gives 2 × 20 + 6.67 = 46, and a duration of 1
            // gives 26.
            length = (int) (offsets[pathIndex][4] * 20.0f + 6.6666665f);
        }
        // step counts from 1 up to length − 1 and becomes −1 at length, so the next update starts
        // the same path again until reset.
        step++;
        if (step >= length) {
            step = -1;
        }
    }

    public void reset() {
        pathIndex = -1;
        step = -1;
    }

    public float getX() {
        // Each step is 0.05 time units. Call this only while isActive, since a pathIndex of −1 is
        // not a valid row.
        float dur = step * 0.05f;
        return offsets[pathIndex][0] + offsets[pathIndex][2] * dur;
    }

    public float getY() {
        float dur = step * 0.05f;
        return offsets[pathIndex][1] + offsets[pathIndex][3] * dur;
    }

    public boolean isActive() {
        return pathIndex >= 0 && step >= 0;
    }
}
