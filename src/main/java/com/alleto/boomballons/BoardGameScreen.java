/*
 * Runs one board mode of the balloon game. The touch handlers record the press and release events.
 * The per-frame isLevelComplete call runs down the clock and bonus timers, applies a pending
 * release as a swap or a burst, moves balloons, scores up to two bursts per frame, refills the
 * bottom row and checks the settled grid for moves. A swap is kept only if
 * BalloonGrid.hasAdjacentPair accepts the new grid; otherwise it is undone and the touched cell is
 * popped. The frame returns true once checkTimeout has set `timeUp`.
 */
package com.alleto.boomballons;

import app.game.Assets;
import app.game.BackgroundBalloon;
import app.game.FloatingScore;
import app.game.TouchEvent;
import app.util.Random;

public class BoardGameScreen extends BalloonBoard {
    /**
     * Converts the press point from screen pixels to design units relative to the board offset,
     * then resets the streak and tile flags and shows the pressed balloon plain. When a second
     * cell lies under `lastTouch` and passes the neighbour test, it is shown plain too. A press
     * off the board changes nothing.
     */
    private void selectTileAtTouch() {
        float x = Assets.toDesignX(lastRelease.getX() - boardOffsetX);
        float y = Assets.toDesignY(lastRelease.getY() - boardOffsetY);
        int[] cell = findTileAt((int) x, (int) y);

        if (cell != null) {
            resetStreak();
            clearTileFlags();
            this.cells[cell[0]][cell[1]].showPlain();

            x = Assets.toDesignX(lastTouch.getX() - boardOffsetX);
            y = Assets.toDesignY(lastTouch.getY() - boardOffsetY);
            int[] otherCell = findTileAt((int) x, (int) y);
            if (otherCell != null && (Math.abs(cell[0] - otherCell[0]) <= 1 || Math.abs(cell[1] - otherCell[1]) <= 1)) {
                this.cells[otherCell[0]][otherCell[1]].showPlain();
            }
        }
    }

    /**
     * Turns the press/release pair into either a swap or a burst. It consumes `lastRelease`, so a
     * second call without a new touch does nothing.
     */
    public void releaseTile() {
        // Flags, highlights and `releasePending` are cleared before the null check, so a call with
        // no stored release still resets them.
        clearTileFlags();
        clearHighlights();
        releasePending = false;

        TouchEvent touch = this.lastRelease;
        if (touch == null) return;

        float x = Assets.toDesignX(this.lastRelease.getX() - boardOffsetX);
        float y = Assets.toDesignY(this.lastRelease.getY() - this.boardOffsetY);
        // Evaluated once on the unswapped grid; its result only gates the tap-to-burst case below.
        boolean decreased = BalloonGrid.findLineMatch(this.cells, false);

        int[] hitCell = findTileAt((int) x, (int) y);
        if (hitCell != null) {
            int col = hitCell[0];
            int row = hitCell[1];
            // Drag vector from press to release. onRelease stores the press in `lastRelease` and
            // the release in `lastTouch`, so a positive dx means the finger moved toward larger x.
            // After onTap both hold the same event, giving dx = dy = 0.
            float dx = Assets.toDesignX(this.lastTouch.getX() - this.lastRelease.getX());
            float dy = Assets.toDesignY(this.lastTouch.getY() - this.lastRelease.getY());

            // A drag counts on an axis only beyond half a cell; for example, with a cell width of
            // 80 design units, |dx| must exceed 40. A drag past half a cell on both axes matches
            // neither branch below and changes nothing.
            boolean swipedHorizontally = Math.abs((int) dx) > this.cellWidth / 2;
            boolean swipedVertically = Math.abs((int) dy) > this.cellHeight / 2;

            if (swipedHorizontally && !swipedVertically) {
                // Held so that a rejected swap can restore the touched balloon.
                Balloon current = this.cells[col][row];
                // The swap is made in place on `cells` so that hasAdjacentPair judges the real
                // board. If it finds no pair, both references are put back and the touched cell is
                // popped; otherwise each balloon is sent to its new cell centre to animate. Left,
                // down and up repeat this pattern, each guarded against the board edge and an
                // empty neighbour.
                if (dx > 0.0f && col < this.columns - 1 && this.cells[col + 1][row] != null) {
                    this.cells[col][row] = this.cells[col + 1][row];
                    this.cells[col + 1][row] = current;
                    if (!BalloonGrid.hasAdjacentPair(this.cells)) {
                        this.cells[col + 1][row] = this.cells[col][row];
                        this.cells[col][row] = current;
                        popCell(col, row);
                    } else {
                        this.cells[col][row].setTarget(columnCenter(col), rowCenter(row));
                        this.cells[col + 1][row].setTarget(columnCenter(col + 1), rowCenter(row));
                        clearHighlights();
                    }
                }

                if (dx < 0.0f && col > 0 && this.cells[col - 1][row] != null) {
                    this.cells[col][row] = this.cells[col - 1][row];
                    this.cells[col - 1][row] = current;
                    if (!BalloonGrid.hasAdjacentPair(this.cells)) {
                        this.cells[col - 1][row] = this.cells[col][row];
                        this.cells[col][row] = current;
                        popCell(col, row);
                    } else {
                        this.cells[col][row].setTarget(columnCenter(col), rowCenter(row));
                        this.cells[col - 1][row].setTarget(columnCenter(col - 1), rowCenter(row));
                        clearHighlights();
                    }
                }
            }

            if (!swipedHorizontally && swipedVertically) {
                Balloon current = this.cells[col][row];
                if (dy > 0.0f && row < this.rows - 1 && this.cells[col][row + 1] != null) {
                    this.cells[col][row] = this.cells[col][row + 1];
                    this.cells[col][row + 1] = current;
                    if (!BalloonGrid.hasAdjacentPair(this.cells)) {
                        this.cells[col][row + 1] = this.cells[col][row];
                        this.cells[col][row] = current;
                        popCell(col, row);
                    } else {
                        this.cells[col][row].setTarget(columnCenter(col), rowCenter(row));
                        this.cells[col][row + 1].setTarget(columnCenter(col), rowCenter(row + 1));
                        clearHighlights();
                    }
                }

                if (dy < 0.0f && row > 0 && this.cells[col][row - 1] != null) {
                    this.cells[col][row] = this.cells[col][row - 1];
                    this.cells[col][row - 1] = current;
                    if (!BalloonGrid.hasAdjacentPair(this.cells)) {
                        this.cells[col][row - 1] = this.cells[col][row];
                        this.cells[col][row] = current;
                        popCell(col, row);
                    } else {
                        this.cells[col][row].setTarget(columnCenter(col), rowCenter(row));
                        this.cells[col][row - 1].setTarget(columnCenter(col), rowCenter(row - 1));
                        clearHighlights();
                    }
                }
            }

            // A tap without a drag bursts the balloon only when findLineMatch returned false; the
            // burst is scored later in the frame loop.
            if (!swipedHorizontally && !swipedVertically && !decreased) {
                this.cells[col][row].burst = true;
                clearHighlights();
            }
        }

        this.lastRelease = null;
    }

    @Override
    public boolean isLevelComplete() {
        // Nothing advances while the activity has lost focus, so the timers do not run then.
        if(game.activity.focusLost) return false;

        long now = System.currentTimeMillis();
        // Wall time since the last frame minus any recorded pause, which is used once and then
        // cleared. A negative result zeroes the remaining time and sets `shaking`. Otherwise the
        // main timer and both bonus timers drop by the same amount, and `startTime` moves to now
        // so each frame measures only its own interval. For example, 16 ms since the last frame
        // with no pause takes 16 ms off each timer.
        long elapsed = now - this.startTime - this.pauseStart;
        this.pauseStart = 0L;
        if (elapsed < 0L) {
            this.shaking = true;
            this.timeLeft = 0L;
        } else {
            this.timeLeft -= elapsed;
            this.doubleBonusTime -= elapsed;
            this.tripleBonusTime -= elapsed;
            this.startTime = now;
        }

        // The pre-increment equality makes this pass of findLineMatch with `true` fire exactly
        // once, on the hundredth frame.
        if (++this.moveCount == 100) {
            BalloonGrid.findLineMatch(this.cells, true);
        }

        if (!hardMode){
            for (BackgroundBalloon balloon : backgrounds) {
                balloon.move();
            }
        }

        // `wasMoving` keeps the previous frame's motion state. `moving` is recomputed below as true
        // whenever any balloon is still moving.
        wasMoving = moving;
        moving = false;

        // A queued release is applied only while the board is neither shaking nor out of time;
        // otherwise it stays queued in `releasePending`.
        if (releasePending && !shaking && !timeUp) {
            releaseTile();
        }

        // `beforeScore` feeds the 1000-point check below, and `maxScore` keeps the largest
        // unmultiplied balloon score of the frame.
        int beforeScore = this.score;
        int maxScore = 0;
        int burstedThisFrame = 0;

        for (int col = 0; col < this.columns; col++) {
            for (int row = 0; row < this.rows; row++) {
                if (this.cells[col][row] != null) {
                    if (this.cells[col][row].updatePosition()) {
                        moving = true;
                    }

                    // At most two balloons burst per frame, so a large match empties over several
                    // frames. Once time is up, every remaining balloon is burst, two per frame,
                    // with no score or bonus.
                    if ((this.cells[col][row].burst || timeUp) && burstedThisFrame < 2) {
                        ++burstedThisFrame;
                        this.consumeExtra();
                        this.spawnParticles(this.cells[col][row]);
                        if (!timeUp){
                            int scored = this.cells[col][row].getScore();
                            maxScore = Math.max(maxScore, scored);
                            // The multipliers stack when both timers are positive. For example, a
                            // balloon worth 4 yields 8 under the double timer alone and 24 under
                            // both.
                            if(doubleBonusTime > 0){
                                scored *= 2;
                            }
                            if(tripleBonusTime > 0){
                                scored *= 3;
                            }
                            this.score += scored;
                            this.applyBonus(this.cells[col][row].bonusType, this.cells[col][row].type, col, row);
                            this.popups.add(new FloatingScore(this.cells[col][row].posX, this.cells[col][row].posY, scored));
                        }

                        // Resetting `counter` restarts the settled-frame count that triggers the
                        // move check.
                        this.counter = 0;
                        this.cells[col][row] = null;
                    }
                } else if (row == this.rows - 1 && !timeUp) {
                    this.cells[col][row] = new Balloon(this.columnCenter(col), this.rowCenter(this.rows), Random.nextInt(6), 0);
                    this.cells[col][row].setTarget(this.columnCenter(col), this.rowCenter(row));
                }
            }
        }
        // Compares against the unmultiplied score, so the bonus timers do not affect this trigger.
        if(maxScore>3){
            ensureEffect();
        }

        // Detects crossing a multiple of 1000, because the remainder drops when the score wraps
        // past it. For example, going from 1980 to 2010 gives 980 > 10, which adds 30 s.
        if (beforeScore % 1000 > this.score % 1000) {
            this.timeLeft += 30000L;
            this.addMessage(1);
        }

        // markRuns runs only on frames where no balloon moved.
        if (!moving) {
            BalloonGrid.markRuns(this.cells, this.score);
        }

        BalloonGrid.fillGaps(this.cells, this);

        // `counter` counts consecutive frames that are settled and unchanged; any change of motion
        // state resets it.
        if (this.moving != this.wasMoving) {
            this.counter = 0;
        } else {
            if (!this.moving) {
                ++this.counter;
            }

            // Fires once, on the fifth settled frame in a row. When no move is found, `shuffles`
            // grows: the first five such checks show message 100, and from the sixth onward a
            // random highlight is shown instead. Finding a move resets `shuffles`.
            if (this.counter == 5) {
                this.hasMoves = BalloonGrid.findLineMatch(this.cells, false);
                if (!this.hasMoves) {
                    ++this.shuffles;
                    if (this.shuffles >= 6) {
                        this.highlightRandom();
                    } else {
                        this.addMessage(100);
                    }
                } else {
                    this.shuffles = 0;
                }
            }
        }

        removeFinished();
        checkTimeout();

        // The level ends as soon as checkTimeout has set `timeUp`; progress reporting and the
        // low-time warning are skipped on that frame.
        if(timeUp) return true;

        super.reportProgress();

        // With under 2 s left, effect 1 plays only on the frame where `gameOver` turns true, not
        // on every frame.
        if (this.timeLeft < 2000L) {
            if (!gameOver) {
                game.soundManager.playEffect(1);
            }
            gameOver = true;
        }else{
            gameOver = false;
        }

        // `extraUses` counts down by one per frame until it reaches zero.
        if (this.extraUses > 0) {
            this.extraUses--;
        }
        return false;
    }

    @Override
    public void onTap(int x, int y, TouchEvent event) {
        // A tap stores one event as both press and release, so the drag computed in releaseTile is
        // zero.
        this.lastRelease = event;
        this.lastTouch = event;
        this.selectTileAtTouch();
    }

    @Override
    public void onRelease(TouchEvent down, TouchEvent event, int x, int y, GameContext game) {
        // Here `lastRelease` holds the press and `lastTouch` the release; releaseTile relies on
        // this order for the drag direction.
        this.lastRelease = down;
        this.lastTouch = event;
        this.selectTileAtTouch();
    }

    public BoardGameScreen(GameContext game) {
        super(game, 0, null);
    }
}
