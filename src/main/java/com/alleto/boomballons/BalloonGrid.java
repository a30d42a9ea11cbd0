/*
 * Rules and searches for a match-three balloon grid held as Balloon[][] indexed [h][w], where null
 * marks an empty cell. Every method reads balloons[0].length, so the grid needs at least one row.
 * A matching pass flags runs of three or more same-type balloons as burst and fills their bonus
 * fields. Separate compaction passes close gaps within rows and remove empty rows, sending moved
 * balloons to BalloonBoard centres through setTarget. Hint searches find near-matches and can
 * highlight one balloon with showPopping, a flood fill reveals a connected same-type region and
 * returns its size, and the static dropUp flag carries state between collapse calls.
 */
package com.alleto.boomballons;

import app.util.Random;
import java.util.ArrayList;
import java.util.List;

public class BalloonGrid {

    // row/column offsets of three balloons forming a possible match
    public static int[][] matchPatterns = {{0, 0, 1, 0, 2, 0},
            {0, 0, 1, 0, 2, 1},
            {0, 0, 1, 1, 2, 0},
            {0, 0, 1, 1, 2, 1},
            {0, 0, 1, 0, 2, -1},
            {0, 0, 1, -1, 2, 0},
            {0, 0, 1, -1, 2, -1},

            {0, 0, 0, 1, 0, 2},
            {0, 0, 0, 1, 1, 2},
            {0, 0, 1, 1, 0, 2},
            {0, 0, 1, 1, 1, 2},
            {0, 0, 0, 1, -1, 2},
            {0, 0, -1, 1, 0, 2},
            {0, 0, -1, 1, -1, 2},
    };
    /**
     * Entry p picks the pair of matchPatterns[p] that is out of line, or pair 0 for a straight
     * line or when the origin is the odd one. For example, pattern {0,0,1,0,2,1} has index 2, so
     * the balloon at (h+2,w+1) is shown.
     */
    public static int[] matchIndex = {0, 2, 1, 0, 2, 1, 0,

            0, 2, 1, 0, 2, 1, 0}; // which offset pair of the matching pattern is shown

    /**
     * Down, down-right, right and down-left: one direction from each opposite pair. This is enough
     * because findAdjacentMatch starts from every cell, so a pair lying in the opposite direction
     * is found from its other balloon.
     */
    public static int[][] halfDirections = {{1, 0},

            {1, 1}, {0, 1}, {1, -1}};

    /**
     * Steps to the four orthogonal neighbours. The set is symmetric, so floodFill can subtract the
     * offsets and still reach the same four cells.
     */
    public static final int[][] neighbors4 = {{1, 0}, {-1, 0}, {0, -1}, {0, 1},

    };
    /**
     * The four orthogonal steps followed by the four diagonals, letting findGapMatch walk in all
     * eight directions.
     */
    public static final int[][] neighbors8 = {{1, 0}, {-1, 0}, {0, -1}, {0, 1},

            {1, 1}, {-1, -1}, {-1, 1}, {1, -1},

    };

    public static final int[][] forwardDirections = {{1, 0}, {0, 1},
    };
    /**
     * Side that the next collapseEmptyRow shifts. False moves the rows with smaller indexes one
     * step toward the gap, and true moves the rows with larger indexes. It is flipped after each
     * collapse and, being static, is shared by every grid.
     */
    public static boolean dropUp = false;

    // marks vertical and horizontal runs of three or more balloons of the same type
    public static void markRuns(Balloon[][] balloons, int gameTick) {
        int MAX_H = balloons.length, MAX_W = balloons[0].length;
        // Only within the first 1500 ticks, and when Random.nextInt(16) returns more than 10,
        // requiredChain becomes 1. This lowers the run length that sets hitCount from four to
        // three and adds one to the hitCount it sets.
        boolean burst = (gameTick < 1500) && (Random.nextInt(16) > 10);
        int requiredChain = burst ? 1 : 0;
        // Each run is marked only from its top or leftmost cell. Once its cells carry bonusScore
        // or comboBonus, scans started further along the run stop at once, so it is not counted
        // again. Non-zero values left from an earlier pass stop the scans in the same way.
        for (int h = 0; h < MAX_H; h++) {
            for (int w = 0; w < MAX_W; w++) {
                if (balloons[h][w] == null) {
                    continue;
                }
                int type = balloons[h][w].type;
                // chainV and chainH count the matching balloons after the current one, so a value
                // of 2 means a run of three. The vertical scan stops only on bonusScore and the
                // horizontal one only on comboBonus, so a cell can belong to one run of each kind.
                int chainV = 0, chainH = 0;
                for (int j = h + 1; j < MAX_H; j++) {
                    if (balloons[j][w] == null || balloons[j][w].bonusScore > 0 || balloons[j][w].type != type) {
                        break;
                    } else {
                        chainV++;
                    }
                }
                for (int i = w + 1; i < MAX_W; i++) {
                    if (balloons[h][i] == null || balloons[h][i].comboBonus > 0 || balloons[h][i].type != type) {
                        break;
                    } else {
                        chainH++;
                    }
                }
                if (chainV >= 2) {
                    // hitCount is set only when this cell does not also head a horizontal run.
                    // Without burst, a run of four (chainV 3) gives hitCount 3. With burst, a run
                    // of three (chainV 2) gives 3 and a run of four gives 4.
                    if (chainV > 2 - requiredChain && chainH < 2) {
                        balloons[h][w].hitCount = chainV + requiredChain;
                    }
                    // Every cell of the run, this one included, gets the run's chainV as
                    // bonusScore, which also blocks later vertical scans through it.
                    for (int i = 0; i <= chainV; i++) {
                        balloons[h + i][w].bonusScore = chainV;
                    }
                }
                if (chainH >= 2) {
                    // Same rule for a horizontal run, with comboBonus as its marker.
                    if (chainH > 2 - requiredChain && chainV < 2) {
                        balloons[h][w].hitCount = chainH + requiredChain;
                    }
                    for (int i = 0; i <= chainH; i++) {
                        balloons[h][w + i].comboBonus = chainH;
                    }
                }
            }// for w
        } // for h

        // This second pass runs only after all runs are marked, so a cell crossed by both a
        // vertical and a horizontal run can be recognised. For example, two crossing runs of three
        // give the shared cell hitCount 2 + 2 = 4.
        for (int h = 0; h < MAX_H; h++) {
            for (int w = 0; w < MAX_W; w++) {
                Balloon b = balloons[h][w];
                if (b != null) {
                    if (b.bonusScore > 0 && b.comboBonus > 0) {
                        b.hitCount = b.bonusScore + b.comboBonus;
                    }
                    b.chooseBonus(0);

                    // Only balloons in at least one run are flagged burst, and hasAdjacentPair
                    // later stops its scans at these flags.
                    if (b.bonusScore > 0 || b.comboBonus > 0) {
                        b.burst = true;
                    }
                }
            }
        }
    }

    // shifts balloons of each row towards the start so that no gaps remain
    public static boolean fillGaps(Balloon[][] balloons, BalloonBoard board) {
        int MAX_H = balloons.length, MAX_W = balloons[0].length;
        boolean didFill = false;
        for (int row = 0; row < MAX_H; row++) {
            boolean full = false;
            // Sweeps the row again until a sweep makes no move, and each move shifts one balloon a
            // single cell toward index 0 while keeping their order. For example, [-, A, -, B]
            // becomes [A, -, B, -] after the first sweep and [A, B, -, -] after the second. A
            // third sweep finds nothing to move.
            while (!full) {
                full = true;
                for (int i = 0; i < MAX_W - 1; i++) {
                    if (balloons[row][i] == null && balloons[row][i + 1] != null) {
                        full = false;
                        balloons[row][i] = balloons[row][i + 1];
                        balloons[row][i + 1] = null;
                        // The moved balloon gets the board position of its new cell:
                        // board.columnCenter receives the row and board.rowCenter the cell index.
                        balloons[row][i].setTarget(board.columnCenter(row), board.rowCenter(i));
                        didFill = true;
                    }
                } // for i
            } // until not full
        } // for row
        // True if any balloon moved in any row.
        return didFill;
    }

    /**
     * Returns true as soon as some balloon heads a vertical or horizontal run of three or more
     * same-type balloons. It uses the same scan as markRuns, but stops at balloons already flagged
     * burst instead of at bonus values. Only the cells after the start are tested for burst, not
     * the starting one.
     */
    public static boolean hasAdjacentPair(Balloon[][] balloons) {
        int MAX_H = balloons.length, MAX_W = balloons[0].length;
        for (int h = 0; h < MAX_H; h++) {
            for (int w = 0; w < MAX_W; w++) {
                if (balloons[h][w] == null) {
                    continue;
                }
                int type = balloons[h][w].type;
                int chainV = 0, chainH = 0;
                for (int j = h + 1; j < MAX_H; j++) {
                    if (balloons[j][w] == null || balloons[j][w].burst || balloons[j][w].type != type) {
                        break;
                    } else {
                        chainV++;
                    }
                }
                for (int i = w + 1; i < MAX_W; i++) {
                    if (balloons[h][i] == null || balloons[h][i].burst || balloons[h][i].type != type) {
                        break;
                    } else {
                        chainH++;
                    }
                }
                if (chainV >= 2 || chainH >= 2) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true without reading the grid and never calls showPopping.
     */
    public static boolean allowAll(Balloon[][] balloons, boolean show) {
        return true;
    }

    /**
     * Looks for three same-type balloons in a line, or in a line with one shifted by a single
     * cell, or three of one type among four cells in a line. Only the first hit in row-major order
     * counts. When show is set, one balloon of that hit is highlighted.
     */
    public static boolean findLineMatch(Balloon[][] balloons, boolean show) {
        int MAX_H = balloons.length, MAX_W = balloons[0].length;
        for (int h = 0; h < MAX_H; h++) {
            for (int w = 0; w < MAX_W; w++) {
                if (balloons[h][w] == null) {
                    continue;
                }
                int type = balloons[h][w].type;
                boolean hasMatch = false;
                // Each pattern places the other two balloons relative to (h,w), and an off-board,
                // empty or different-type cell rejects it. The first accepted pattern highlights
                // the cell chosen by matchIndex.
                for (int p = 0; p < matchPatterns.length; p++) {
                    hasMatch = true;
                    for (int a = 1; a < 3; a++) {
                        int r = h + matchPatterns[p][a * 2];
                        int c = w + matchPatterns[p][a * 2 + 1];
                        if (r < 0 || c < 0 || r >= MAX_H || c >= MAX_W || balloons[r][c] == null || balloons[r][c].type != type) {
                            hasMatch = false;
                            break;
                        }
                    }
                    if (hasMatch) {
                        if (show) {
                            balloons[h + matchPatterns[p][matchIndex[p] * 2]][w + matchPatterns[p][matchIndex[p] * 2 + 1]].showPopping();
                        }
                        return true;
                    }
                }
                // Fallback when no pattern fits: counts same-type balloons among (h,w) and the
                // next three cells at larger row indexes, stopping at the edge or an empty cell.
                // down keeps the offset of the last cell of another type. For example, types A, B,
                // A, A give chain 3 and down 1, so (h,w) is highlighted; A, A, B, A give down 2,
                // so (h+3,w) is.
                int chain = 1;
                int down = 0;
                for (int j = 1; j <= 3; j++) {
                    if (h + j >= MAX_H || balloons[h + j][w] == null) {
                        break;
                    }
                    if (balloons[h + j][w].type == type) {
                        chain++;
                    } else {
                        down = j;
                    }
                }
                if (chain >= 3) {
                    // got a match down
                    if (show) {
                        if (down == 1) {
                            balloons[h][w].showPopping();
                        } else if (down == 2 && h + 3 < MAX_H && balloons[h + 3][w] != null) {
                            balloons[h + 3][w].showPopping(); // the one further away
                        } else {
                            balloons[h + down][w].showPopping();
                        }
                    }
                    return true;
                }
                chain = 1;
                down = 0;
                // The same count along the row toward larger column indexes, with down holding the
                // column offset of the last cell of another type.
                for (int i = 1; i <= 3; i++) {
                    if (w + i >= MAX_W || balloons[h][w + i] == null) {
                        break;
                    }
                    if (balloons[h][w + i].type == type) {
                        chain++;
                    } else {
                        down = i;
                    }
                }
                if (chain >= 3) {
                    // got a match to the side
                    if (show) {
                        if (down == 1) {
                            balloons[h][w].showPopping();
                        } else if (down == 2 && w + 3 < MAX_W && balloons[h][w + 3] != null) {
                            balloons[h][w + 3].showPopping(); // the one further away
                        } else {
                            balloons[h][w + down].showPopping();
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Finds the first pair of same-type balloons that touch, diagonally included. It highlights
     * the balloon at the offset from (h,w), not the starting one.
     */
    public static boolean findAdjacentMatch(Balloon[][] balloons, boolean show) {
        int MAX_H = balloons.length, MAX_W = balloons[0].length;
        for (int h = 0; h < MAX_H; h++) {
            for (int w = 0; w < MAX_W; w++) {
                if (balloons[h][w] == null) {
                    continue;
                }
                int type = balloons[h][w].type;
                for (int i = 0; i < halfDirections.length; ++i) {
                    int r = h + halfDirections[i][0], c = w + halfDirections[i][1];
                    if (r >= 0 && c >= 0 && r < MAX_H && c < MAX_W && balloons[r][c] != null && balloons[r][c].type == type) {
                        if (show) {
                            balloons[r][c].showPopping();
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reports a balloon whose first balloon in any of the eight directions, after skipping empty
     * cells, has the same type. A direct neighbour counts too. The starting balloon is the one
     * highlighted.
     */
    public static boolean findGapMatch(Balloon[][] balloons, boolean show) {
        int MAX_H = balloons.length, MAX_W = balloons[0].length;
        for (int h = 0; h < MAX_H; h++) {
            for (int w = 0; w < MAX_W; w++) {
                if (balloons[h][w] == null) {
                    continue;
                }
                int type = balloons[h][w].type;
                for (int i = 0; i < neighbors8.length; ++i) {
                    // walk over empty cells until the first balloon or the board edge
                    for (int gap = 1; ; gap++) {
                        int r = h + neighbors8[i][0] * gap, c = w + neighbors8[i][1] * gap;
                        if (r >= 0 && c >= 0 && r < MAX_H && c < MAX_W) {
                            if (balloons[r][c] == null) {
                                continue;
                            }
                            if (balloons[r][c].type == type) {
                                if (show) {
                                    balloons[h][w].showPopping();
                                }
                                return true;
                            }
                        }
                        // Reached for an off-board cell or a balloon of another type, ending the
                        // walk in this direction.
                        break;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Finds a balloon with at least two same-type orthogonal neighbours, such as the middle of a
     * line of three or the corner of an L, and highlights that balloon.
     */
    public static boolean findNeighborPair(Balloon[][] balloons, boolean show) {
        int MAX_H = balloons.length, MAX_W = balloons[0].length;
        for (int h = 0; h < MAX_H; h++) {
            for (int w = 0; w < MAX_W; w++) {
                if (balloons[h][w] == null) {
                    continue;
                }
                int type = balloons[h][w].type;
                // Counts matching neighbours for this balloon only, and is reset for each cell.
                int nbIdx = 0;
                for (int i = 0; i < neighbors4.length; ++i) {
                    int r = h + neighbors4[i][0], c = w + neighbors4[i][1];
                    if (r >= 0 && c >= 0 && r < MAX_H && c < MAX_W && balloons[r][c] != null) {
                        if (balloons[r][c].type == type) {
                            if (++nbIdx >= 2) {
                                if (show) {
                                    balloons[h][w].showPopping();
                                }
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Removes one fully empty row lying between occupied rows by shifting the rows on one side of
     * it by one index, with dropUp choosing the side. It returns true after a single shift and
     * false when nothing moved, so closing several empty rows takes repeated calls.
     */
    public static boolean collapseEmptyRow(Balloon[][] balloons, BalloonBoard board) {
        int MAX_H = balloons.length, MAX_W = balloons[0].length;
        // Going by the code, bMax ends as the smallest occupied row index and bMin as the largest.
        // Starting from MAX_H - 1 and 0, the two become equal when exactly one row is occupied.
        int bMax = MAX_H - 1, bMin = 0;
        for (int row = 0; row < MAX_H; row++) {
            for (int w = 0; w < MAX_W; ++w) {
                if (balloons[row][w] != null) {
                    bMin = Math.max(bMin, row);
                    bMax = Math.min(bMax, row);
                    break;
                }
            }
        }
        // Equal bounds mean a single occupied row, or a one-row grid, so there is nothing to
        // collapse. With no occupied rows, bMax stays above bMin and the loop below does not run.
        if (bMax == bMin) {
            return false;
        }
        for (int row = bMax; row <= bMin; row++) { // find first empty row
            boolean isEmpty = true;
            for (int i = 0; i < MAX_W; ++i) {
                if (balloons[row][i] != null) {
                    isEmpty = false;
                }
            }
            if (isEmpty) {
                // With dropUp, rows row+1..bMin move one index toward 0 into the gap. Otherwise
                // rows bMax..row-1 move one index away from 0. For example, occupied rows 0..4
                // with row 2 empty move row 1 to 2 and row 0 to 1, leaving row 0 empty.
                if (dropUp) {
                    // Walking outward from the gap means each destination row was emptied by the
                    // step before, or is the gap itself.
                    for (int i = row + 1; i <= bMin; i++) {
                        for (int w = 0; w < MAX_W; w++) {
                            balloons[i - 1][w] = null;
                            Balloon b = balloons[i][w];
                            if (b != null) {
                                balloons[i - 1][w] = balloons[i][w];
                                balloons[i - 1][w].setTarget(board.columnCenter(i - 1), board.rowCenter(w));
                                balloons[i][w] = null;
                            }
                        }
                    }
                } else {
                    for (int i = row - 1; i >= bMax; i--) {
                        for (int w = 0; w < MAX_W; w++) {
                            balloons[i + 1][w] = null;
                            Balloon b = balloons[i][w];
                            if (b != null) {
                                balloons[i + 1][w] = balloons[i][w];
                                balloons[i + 1][w].setTarget(board.columnCenter(i + 1), board.rowCenter(w));
                                balloons[i][w] = null;
                            }
                        }
                    }
                }
                // The flip makes the next collapse shift the other side.
                dropUp = !dropUp;
                return true;
            }
        }
        return false;
    }

    // returns score
    public static int floodFill(Balloon[][] balloons, int currentH, int currentW) {
        // An empty start cell scores 0 and reveals nothing.
        if (balloons[currentH][currentW] == null) {
            return 0;
        }
        int MAX_H = balloons.length, MAX_W = balloons[0].length;
        // Queue of cells, taken from index 0 and appended at the end, so the region is visited
        // breadth first.
        List<int[]> nextStep = new ArrayList<int[]>();
        nextStep.add(new int[]{currentH, currentW});
        int score = 0;
        int ftype = balloons[currentH][currentW].type; // type to look for
        while (nextStep.size() > 0) {
            int[] p = nextStep.get(0); // get next position
            // Neighbours are queued when non-null, of the start's type and not yet visible. A cell
            // is shown only when it leaves the queue, so it can be queued more than once before
            // then.
            for (int j = 0; j < neighbors4.length; ++j) { // to each side
                int r = p[0] - neighbors4[j][0], c = p[1] - neighbors4[j][1];
                if (r >= 0 && c >= 0 && r < MAX_H && c < MAX_W && balloons[r][c] != null && !balloons[r][c].visible && balloons[r][c].type == ftype) {
                    nextStep.add(new int[]{r, c});
                }
            }
            // The first cell taken is always counted, even if already visible. Any later entry
            // counts only if its cell is still not visible when taken.
            if (score == 0 || !balloons[p[0]][p[1]].visible) // balloons already shown are not counted again
            {
                score++; // increase score
            }
            balloons[p[0]][p[1]].showPlain();
            nextStep.remove(0);
        }
        return score;
    }
}
