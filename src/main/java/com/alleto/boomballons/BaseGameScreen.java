/*
 * Runs one game round and the end-of-round menu drawn over the board. state 0 passes taps and
 * gestures to the board; finishRound moves to state 2 when the board is solved or to state 1
 * otherwise, and records the result for rating prompts. update2 shows a rating prompt at most
 * once, 1.5 s after a round ends, and a tap in the end menu suppresses it. onReady saves the board
 * and either ends the round early or leaves the end menu. Subclasses supply hasScoreButton and may
 * turn on the rules button.
 */
package com.alleto.boomballons;

import android.graphics.Canvas;
import app.game.Assets;
import app.game.TouchEvent;
import app.graphics.Sprite;
import app.util.PlayTimeTracker;

public abstract class BaseGameScreen extends BaseState {

    /**
     * 0 playing, 1 round over without a solve, 2 solved, 3 draws only the board.
     */
    protected int state = 0;
    protected int tapResult = -1;
    protected boolean touched = false;
    protected int nextPhase = 0;
    private boolean idleShown = false;
    private final Sprite messageImage;

    public BaseGameScreen(GameContext context) {
        super(context);
        // Each new screen resets the last-won flag; finishRound sets it again after a solve.
        context.screen.playRandomSoundAsync(null);
        if (!Assets.enabled) {
            game.activity.fullScreenAds.stop();
        }
        RatingHelper.setLastWon(game, false);
        messageImage = Assets.createSprite(10, game.activity);
    }

    protected abstract boolean hasScoreButton();

    /**
     * Does nothing until the board reports the level complete; it then saves and resets hit areas
     * and the timer so the menu builds new buttons and timing starts at the end of the round.
     */
    public void finishRound() {
        if (game.board.isLevelComplete()) {
            game.soundManager.playEffect(0);
            BalloonBoard.save(game, game.board);
            clearHitAreas();
            super.resetTimer();
            BalloonBoard board = game.board;
            if (board.solved) {
                state = 2;
                board.updateTotal();
                nextPhase = 1;
                RatingHelper.setLastWon(game, true);
                RatingHelper.addGamesPlayed(game, 1);
            } else {
                state = 1;
                nextPhase = -1;
            }
        }
    }

    @Override
    protected void onReady() {
        BalloonBoard.save(game, game.board);
        // From an end state, level 6 goes back to level selection while the others mark the game
        // dirty; from play, the round is ended unsolved.
        if (state != 0) {
            if (game.selectedLevel == 6) {
                game.currentState = new LevelSelectScreen(game);
            } else {
                if (game.soundOn) {
                    game.screen.musicStarted = true;
                }
                game.dirty = true;
            }
        } else {
            state = 1;
            nextPhase = -1;
            clearHitAreas();
            super.resetTimer();
        }
    }

    @Override
    public void update2() {
        super.update2();
        // Shown once per round, and skipped while an interstitial ad session is open.
        if (!idleShown && (state == 2 || state == 1) && getElapsedTime() >= 1500) {
            idleShown = true;
            if (!game.activity.interstitialAd.hasSession()) {
                RatingHelper.maybeShowRating(game, 0);
            }
        }
    }

    @Override
    public boolean onTouchDown(int x, int y, TouchEvent event) {
        tapResult = getHitId(x, y);
        // Hit id 456 is the sound button; tapResult is cleared so it does not count as a menu
        // choice.
        if (tapResult == 456) {
            onSoundButton();
            tapResult = -1;
        }
        if (state == 0) {
            game.board.onTap(x, y, event);
            PlayTimeTracker pt = game.activity.playTime;
            if (pt != null) {
                pt.accumulate();
            }
        } else {
            // Any touch on the end menu marks the prompt as shown, so it will not appear later.
            idleShown = true;
        }
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        // Sampled before any drawing, so the sound button gets the hit-area state as it was when
        // this frame began.
        boolean emptyHits = !game.currentState.hasHitAreas();
        switch (state) {
            case 0:
                game.board.draw(canvas, game, game.selectedLevel == 6);
                break;
            case 1:
                game.board.draw(canvas, game, false);
                if (hasRulesButton()) {
                    // The rules variant shows the rules label and the message image; the other
                    // shows the scores label without an image.
                    game.screen.drawMainMenu(canvas, R.string.txt_ups, R.string.txt_new_game, R.string.txt_again, R.string.txt_rules, hasScoreButton(), messageImage);
                } else {
                    game.screen.drawMainMenu(canvas, R.string.txt_ups, R.string.txt_new_game, R.string.txt_again, R.string.txt_scores, hasScoreButton(), null);
                }
                break;
            case 2:
                game.board.draw(canvas, game, false);
                game.screen.drawMainMenu(canvas, R.string.txt_good_work, R.string.txt_new_game, R.string.txt_again, R.string.txt_scores, hasScoreButton(), messageImage);
                break;
            case 3:
                game.board.draw(canvas, game, (game.selectedLevel == 6));
                break;
        }
        GameView gv = game.screen;
        // The x margin is 1/36 of the width (720 px wide gives 20). The y position sits half the
        // bottom margin above screenHeight minus adFrameHeight.
        gv.drawSoundButton(canvas, emptyHits, Assets.screenWidth / 36, Assets.screenHeight - Assets.adFrameHeight - (gv.bottomMargin / 2));
    }

    @Override
    public boolean handleTap(int x, int y) {
        game.board.markReleased();
        touched = true;
        return false;
    }

    /**
     * Lets subclasses allow the rating prompt to show again.
     */
    protected void clearIdleFlag() {
        idleShown = false;
    }

    protected boolean hasRulesButton() {
        return false;
    }

    @Override
    public boolean onBack() {
        scheduleUpdate();
        return true;
    }

    @Override
    public void onGesture(TouchEvent toucheventA, TouchEvent toucheventB, int velocityX, int velocityY) {
        game.board.onRelease(toucheventA, toucheventB, velocityX, velocityY, game);
    }
}
