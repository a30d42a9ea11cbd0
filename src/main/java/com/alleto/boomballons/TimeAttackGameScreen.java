/*
 * Runs the timed tap mode. Each tap scores by how many taps in a row hit the same balloon type and
 * bursts every balloon still flagged visible. The per-frame loop removes up to two burst balloons
 * per frame, refills the bottom row, and reshuffles types when BalloonGrid.allowAll finds nothing.
 * applyBonus spreads bonuses recursively over the board, and long same-type streaks plant a new
 * bonus on a random balloon. Timers, the 5000-point time reward and the end-of-time check run in
 * isLevelComplete, which returns true once `timeUp` is set.
 */
package com.alleto.boomballons;

import android.graphics.Canvas;
import app.game.Assets;
import app.game.BackgroundBalloon;
import app.game.FloatingScore;
import app.game.TouchEvent;
import app.util.Random;

public class TimeAttackGameScreen extends BalloonBoard {
    /**
     * Cell chosen by the last press; releaseTile falls back to it when the release lands off the
     * board. It is cleared on each tap.
     */
    private int[] lastSelected;
    private boolean inputPending = false;
    /**
     * Type of the previously tapped balloon. It stays -1 until the first tap, which makes
     * drawStatusIcon show sprite 20.
     */
    private int lastTileType = -1;
    /**
     * `chainCount` sets the points per tap, while `matchStreak` counts toward a new bonus.
     * `matchStreak` restarts at 1 when a bonus is placed, but `chainCount` keeps growing.
     */
    private int chainCount = 0;
    private int matchStreak = 0;

    /**
     * Streak needed for a bonus, rising one step per 1024 points: a score of 0 gives 7, 2048 gives
     * 9, 5119 gives 11, and 5120 or more gives 12.
     */
    private int getTileTypeLimit() {
        return this.score < 5120 ? 12 - (5 - score / 1024) : 12;
    }

    float touchX = 0;
    float touchY = 0;

    private void selectTileAtTouch() {
        touchX = lastRelease.getX();
        touchY = lastRelease.getY();
        float x = Assets.toDesignX(lastRelease.getX() - boardOffsetX);
        float y = Assets.toDesignY(lastRelease.getY() - boardOffsetY);
        int[] cell = findTileAt((int) x, (int) y);

        if (cell != null) {
            lastSelected = cell;
            resetStreak();
            clearTileFlags();
            this.cells[cell[0]][cell[1]].showPlain();
        }
    }

    /**
     * Gives each balloon a new type from Random.nextInt(6) in place and spawns particles for it;
     * no balloon moves.
     */
    private void reshuffleTiles() {
        for (int col = 0; col < columns; ++col) {
            for (int row = 0; row < rows; ++row) {
                if (this.cells[col][row] != null) {
                    this.cells[col][row].type = Random.nextInt(6);
                    spawnParticles(this.cells[col][row]);
                }
            }
        }
    }

    /**
     * Bursts every balloon still flagged visible and clears the flag so it is not collected twice.
     * The returned sum counts extra balloons burst by their bonuses.
     */
    private int collectMarkedTiles() {
        int collected = 0;

        for (int col = 0; col < this.columns; ++col) {
            for (int row = 0; row < this.rows; ++row) {
                if (this.cells[col][row] != null && this.cells[col][row].visible) {
                    collected += applyBonus(this.cells[col][row].bonusType, this.cells[col][row].type, col, row);
                    this.cells[col][row].visible = false;
                    this.cells[col][row].burst = true;
                }
            }
        }

        return collected;
    }

    @Override
    protected int applyBonus(int bonusType, int tileType, int col, int row) {
        // Counts balloons newly burst by colour and area bonuses, including chains. Each balloon
        // is flagged `burst` before its own bonus is applied, so no balloon is counted twice and
        // the recursion ends.
        int spawned = 0;
        switch (bonusType) {
            case 1:
                timeLeft += 15000;
                addMessage(1);
                break;
            case 2:
                for (int x = 0; x < columns; x++) {
                    for (int y = 0; y < rows; y++) {
                        if (cells[x][y] != null && cells[x][y].type == tileType && !cells[x][y].burst) {
                            cells[x][y].burst = true;
                            spawned++;
                            spawned += applyBonus(cells[x][y].bonusType, cells[x][y].type, x, y);
                        }
                    }
                }
                break;
            case 3:
                // The bounds clamp a 5 by 5 square around the cell to the board; for example, at
                // col 0, x runs from 0 to 2.
                for (int x = Math.max(0, col - 2); x < Math.min(columns, col + 3); x++) {
                    for (int y = Math.max(0, row - 2); y < Math.min(rows, row + 3); y++) {
                        if (cells[x][y] != null && !cells[x][y].burst) {
                            cells[x][y].burst = true;
                            spawned++;
                            spawned += applyBonus(cells[x][y].bonusType, cells[x][y].type, x, y);
                        }
                    }
                }
                break;
            case 4:
                // After either multiplier bonus only that multiplier is active: the other timer is
                // zeroed and the chosen one set to 60 s.
                tripleBonusTime = 0;
                doubleBonusTime = 60000;
                addMessage(4);
                break;
            case 5:
                doubleBonusTime = 0;
                tripleBonusTime = 60000;
                addMessage(5);
                break;
        }
        return spawned;
    }


    public void releaseTile() {
        inputPending = false;
        releasePending = false;
        if (lastRelease == null) {
            return;
        }

        float x = Assets.toDesignX(lastRelease.getX() - boardOffsetX);
        float y = Assets.toDesignY(lastRelease.getY() - boardOffsetY);
        int[] cell = findTileAt((int) x, (int) y);
        // Falls back to the pressed cell when the release is off the board. Nothing happens if
        // neither cell holds a balloon.
        if (cell == null) cell = lastSelected;
        if (cell == null || cells[cell[0]][cell[1]] == null) return;
        cells[cell[0]][cell[1]].showPlain();

        // A tap on the same type as the previous one extends the chain; any other type starts a
        // new chain at 1. Beyond 10 in a row, ensureEffect runs.
        if (lastTileType == cells[cell[0]][cell[1]].type) {
            chainCount++;
            matchStreak++;
            if (chainCount > 10) {
                ensureEffect();
            }
        } else {
            lastTileType = cells[cell[0]][cell[1]].type;
            chainCount = 1;
            matchStreak = 1;
        }

        collectMarkedTiles();

        if (!timeUp) {
            // Points equal the chain length times the active multipliers. For example, the third
            // same-type tap under the double timer scores 3 × 2 = 6.
            int points = chainCount;
            if(doubleBonusTime>0){
                points *= 2;
            }
            if(tripleBonusTime>0){
                points *= 3;
            }
            score += points;
            if (cells[cell[0]][cell[1]] != null) {
                // On reaching the limit, a bonus is planted on a random non-empty balloon other
                // than the tapped one, with its hit count set to the chain length, and the streak
                // restarts.
                if (matchStreak >= getTileTypeLimit()) {
                    matchStreak = 1;
                    int bx = 0;
                    int by = 0;
                    do {
                        bx = Random.nextInt(cells.length);
                        by = Random.nextInt(cells[0].length);
                    } while (cells[bx][by] == null || (bx == cell[0] && by == cell[1]));

                    cells[bx][by].bonusType = 0;
                    cells[bx][by].hitCount = chainCount;
                    cells[bx][by].chooseBonus(5);
                    game.soundManager.playEffect(6);
                    // Clears any burst mark so the chosen balloon stays on the board as the new
                    // bonus.
                    cells[bx][by].burst = false;
                }
                popups.add(new FloatingScore(cells[cell[0]][cell[1]].posX, cells[cell[0]][cell[1]].posY, points));
            }
        }

        clearHighlights();
        lastRelease = null;
    }

    @Override
    public boolean isLevelComplete() {
        if(game.activity.focusLost) return false;
        long now = System.currentTimeMillis();
        long elapsed = now - startTime - pauseStart;
        pauseStart = 0L;
        if (elapsed < 0L) {
            shaking = true;
            timeLeft = 0L;
        } else {
            timeLeft -= elapsed;
            doubleBonusTime -= elapsed;
            tripleBonusTime -= elapsed;
            startTime = now;
        }

        // While a tap is waiting for its release, the streak is reset on every frame.
        if (inputPending) {
            resetStreak();
        }

        moveCount++;

        if (!hardMode) {
            for (BackgroundBalloon balloon : backgrounds) {
                balloon.move();
            }
        }

        wasMoving = moving;
        moving = false;

        // Score before this frame's release, compared after scoring. Crossing a multiple of 5000
        // adds 15 s; for example, going from 4990 to 5003 gives 4990 > 3.
        int quotient = this.score;
        if (releasePending && !shaking && !timeUp) {
            releaseTile();
        }

        int burstedThisFrame = 0;

        for (int col = 0; col < columns; col++) {
            for (int row = 0; row < rows; row++) {
                if (cells[col][row] != null) {
                    if (cells[col][row].updatePosition()) {
                        moving = true;
                    }

                    // Bursts here carry no score, because the points were already added in
                    // releaseTile. At most two happen per frame.
                    if ((cells[col][row].burst || timeUp) && burstedThisFrame < 2) {
                        ++burstedThisFrame;
                        consumeExtra();
                        spawnParticles(cells[col][row]);

                        counter = 0;
                        cells[col][row] = null;
                    }
                } else if (row == rows - 1 && !timeUp) {
                    cells[col][row] = new Balloon(columnCenter(col), rowCenter(rows), Random.nextInt(6), 0);
                    cells[col][row].setTarget(columnCenter(col), rowCenter(row));
                }
            }
        }

        if (quotient % 5000 > score % 5000) {
            timeLeft += 15000;
            addMessage(1);
        }

        BalloonGrid.fillGaps(cells, this);

        if (moving != wasMoving) {
            counter = 0;
        } else {
            if (!moving) {
                ++counter;
            }

            // This check repeats on every settled frame from the fifth onward. When no move is
            // found, the types are reshuffled and the count restarts.
            if (counter >= 5) {
                hasMoves = BalloonGrid.allowAll(cells, false);
                if (!hasMoves) {
                    counter = 0;
                    reshuffleTiles();
                }else{
                    shuffles = 0;
                }
            }
        }

        removeFinished();

        checkTimeout();

        if(timeUp) return true;
        super.reportProgress();

        if (timeLeft < 2000L) {
            if (!gameOver) {
                game.soundManager.playEffect(1);
            }
            gameOver = true;
        }else{
            gameOver = false;
        }

        int extraTime = extraUses;
        if (extraTime > 0) {
            extraUses = extraTime - 1;
        }
        return false;
    }

    @Override
    protected void drawStatusIcon(Canvas canvas) {
        if (lastTileType >= 0 && lastTileType < 6) {
            final GameView ui = game.screen;
            // The last tapped type is drawn scaled to 15/16 of the bottom margin height, with
            // sprite 27 offset from it by an eighth of the margin across and a quarter up.
            ui.spriteGrid[lastTileType][0].drawScaled(canvas, statusIconX, hudY, 0.0f, (float) (ui.bottomMargin * 15 / 16) / ui.spriteGrid[lastTileType][0].getHeight());
            ui.sprites[27].drawAt(canvas, statusIconX + ui.bottomMargin / 8, hudY - ui.bottomMargin / 4);
        } else {
            game.screen.sprites[20].draw(canvas, statusIconX, hudY);
        }

    }

    @Override
    public void onTap(int x, int y, TouchEvent event) {
        // Marks a touch in progress and clears the old selection, so a release off the board can
        // fall back only to this tap's cell.
        inputPending = true;
        lastRelease = event;
        lastTouch = event;
        lastSelected = null;
        selectTileAtTouch();
    }

    @Override
    public void onRelease(TouchEvent down, TouchEvent event, int x, int y, GameContext game) {
        // The release event, not the press, becomes `lastRelease`.
        lastRelease = event;
        resetStreak();
        selectTileAtTouch();
    }

    public TimeAttackGameScreen(GameContext game) {
        super(game, 5, null);
    }
}
