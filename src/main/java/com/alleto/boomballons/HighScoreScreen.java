/*
 * Lists the saved scores for the selected level and lets a tap on a row submit that entry online.
 * The constructor measures every name and score once and derives the column edges and the vertical
 * spacing that draw relies on. It also updates rating counters from the best score and may report
 * the board's position. draw adds hit areas once, and handleTap uses the hit id as the row index,
 * or goes back when nothing was hit. submitScore runs the network calls on a new thread and
 * reports failures through a toast posted on a handler.
 */
package com.alleto.boomballons;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.widget.Toast;
import app.game.Assets;
import app.game.ScoreEntry;
import app.game.TouchEvent;
import app.graphics.Sprite;
import base.HostActivity;

public class HighScoreScreen extends BaseState {

    private boolean rewardPending = false;
    int maxScore = 0;
    private int updateCount = 0;
    /**
     * These initializers read game, so they run after the super constructor has set it.
     */
    private ScoreEntry[] entries = game.currentLevel.getEntries();
    /**
     * Row height comes from the sprite's width and the button size from its height.
     */
    private int rowHeight = game.screen.sprites[0].getWidth();
    private int buttonHeight = game.screen.sprites[0].getHeight();
    private int[] labelWidths = new int[entries.length];
    private int maxLabelWidth = 0;
    private int maxScoreWidth = 0;
    private int labelStartX;
    private int labelWidth;
    private int trophyLeft;
    private int trophyRight;
    private int maxNameWidth;
    private Sprite titleImage;
    private int titleHeight;
    private float labelSpacing;

    public HighScoreScreen(GameContext context, boolean introRequested) {
        super(context, true);
        int i = 0;
        while (i < entries.length) {
            labelWidths[i] = game.screen.measureText(entries[i].name);
            if (maxLabelWidth < labelWidths[i]) {
                maxLabelWidth = labelWidths[i];
            }
            // Negative scores mark empty slots; they are left out of maxScore and the width of the
            // score column.
            if (entries[i].score >= 0) {
                maxScore = Math.max(maxScore, entries[i].score);
                int scoreWidth = game.screen.shadowText.measure("" + entries[i].score);
                if (maxScoreWidth < scoreWidth) {
                    maxScoreWidth = scoreWidth;
                }
            }
            i++;
        }
        labelStartX = Assets.screenWidth / 64;
        // Width left after the score, button and longest name plus two margins; with width 720
        // (margin 11), score 100, button 80 and name 300 it is 218, so the trophy column spans 109
        // to 611.
        int freeSpace = (Assets.screenWidth - maxScoreWidth) - buttonHeight - maxLabelWidth - (labelStartX * 2);
        if (freeSpace > labelStartX) {
            trophyLeft = freeSpace / 2;
            trophyRight = Assets.screenWidth - trophyLeft;
        } else {
            trophyLeft = labelStartX;
            trophyRight = Assets.screenWidth - labelStartX;
        }
        maxNameWidth = (trophyRight - buttonHeight) - labelStartX;
        labelWidth = (trophyRight - trophyLeft) - buttonHeight - (labelStartX * 2) - maxScoreWidth;
        titleImage = Assets.createSprite(0, game.activity);
        titleHeight = game.screen.outlineText.height;
        int height = ((Assets.screenHeight - Assets.adFrameHeight) - titleImage.getWidth());
        height -= (rowHeight * entries.length) + titleHeight;
        // Remaining height split into entries plus 29 gaps; draw places the title at 10 gaps, the
        // mode label at 12 and the first row at 20.
        labelSpacing = (float) height / (entries.length + 30 - 1);
        // Rating counters change only when the screen is opened without the intro flag: a best
        // score above 500 adds three games and one above 120 adds one.
        if (!introRequested) {
            RatingHelper.setLastWon(game, true);
            if (maxScore > 500) {
                RatingHelper.addGamesPlayed(game, 3);
            } else {
                if (maxScore > 120) {
                    RatingHelper.addGamesPlayed(game, 1);
                }
            }
            if (RatingHelper.shouldShowRating(game)) {
                rewardPending = true;
            }
            // Any exception from reporting is swallowed, so the screen still opens.
            try {
                PositionReporter reporter = game.activity.positionReporter;
                if (reporter != null) {
                    reporter.reportPosition(game.board.score, game.board.mode);
                }
            } catch (Exception e) {
            }
        }
    }


    /**
     * The signature from sendScoreRequest is needed for postScoreInBackground. The toast shows if
     * either call throws, since showError keeps its initial true, or if the submitter reports
     * failure.
     */
    public static void submitScore(final String name, final int score, final long startTime, final long seed, final String version, final Handler handler, final Context context,
                                   final GameContext gameContext) {
        Thread t = new Thread() {
            public void run() {
                boolean showError = true;
                try {
                    ScoreSubmitter s = new ScoreSubmitter();
                    String signature = s.sendScoreRequest(name, seed, startTime, score, version, gameContext.selectedLevel, context);
                    s.postScoreInBackground(name, seed, startTime, version, signature, gameContext.selectedLevel, handler, context);
                    showError = s.failed;
                } catch (Exception e) {
                }
                if (showError) {
                    showConnectionError(handler, context);
                }
            }
        };
        t.start();
    }

    public boolean onBack() {
        if (game.soundOn) {
            game.screen.musicStarted = true;
        }
        game.dirty = true;
        return true;
    }

    @Override
    public void update2() {
        // Counts updates; drawEntryLabel turns this count into the scroll offset.
        updateCount++;
        if (getElapsedTime() > 1500 && rewardPending) {
            rewardPending = false;
            RatingHelper.maybeShowRating(game, 0);
        }
    }

    public void draw(Canvas canvas) {
        boolean emptyHits = !game.currentState.hasHitAreas();
        game.screen.drawBackground(canvas, true, true);
        titleImage.draw(canvas, Assets.screenWidth / 2, (int) (labelSpacing * 10));
        final GameView screen = game.screen;
        int centerX = Assets.screenWidth / 2;
        int labelY = (int) ((labelSpacing * 12) + titleImage.getWidth());
        screen.drawLabel(canvas, centerX, labelY, BalloonBoard.getModeTitle(game.activity, game.selectedLevel), BalloonBoard.modeToCode(game.selectedLevel));
        int y = -1;
        float itemSpacing = rowHeight + labelSpacing;
        for (int idx = 0; idx < entries.length; idx++) {
            int top = (int) ((labelSpacing * 20) + titleImage.getWidth() + titleHeight + idx * itemSpacing);
            if (entries[idx].score >= 0) {
                // The highlighted entry's name blinks
                if (game.currentLevel.highlightIndex != idx || game.currentState.getElapsedTime() % 500 < 250) {
                    final int x = trophyLeft;
                    int textY = (rowHeight - game.screen.textHeight - game.screen.getTextDescent()) / 2 + top;
                    textY = textY + game.screen.textHeight + game.screen.getTextDescent() * 0;
                    drawEntryLabel(canvas, x, textY, entries[idx].name, trophyLeft + labelWidth, labelWidths[idx], updateCount);
                }
                game.screen.shadowText.drawNumber(canvas, maxNameWidth, top + (rowHeight - game.screen.shadowText.height) / 2, entries[idx].score);
                screen.sprites[0].drawAt(canvas, trophyRight, top);
                if (game.currentLevel.highlightIndex == idx) {
                    y = top;
                }
                // Hit areas are added only when the state had none at the start of the frame, so
                // each row is added once.
                if (emptyHits) {
                    addHitArea(trophyRight - buttonHeight - buttonHeight / 2, (int) (top - labelSpacing / 2), trophyRight + buttonHeight / 2, (int) (top + rowHeight + labelSpacing / 2));
                }
            }
        }
        // The tapping hand points at the highlighted row for the first 4 seconds.
        if (y >= 0 && getElapsedTime() < 4000) {
            game.handPointer.drawTap(canvas, trophyRight - game.screen.sprites[0].getHeight() / 2, y + game.screen.sprites[0].getWidth() / 2, null, 0, false);
        }
    }

    protected static void showConnectionError(Handler handler, final Context context) {
        // Without a handler there is no way to reach the UI thread, so no toast is shown.
        if (handler != null) {
            try {
                handler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(context, context.getResources().getText(R.string.connectionProblem), Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    public boolean onTouchDown(int x, int y, TouchEvent event) {
        super.onTouchDown(x, y, event);

        return false;
    }

    public boolean handleTap(int x, int y) {
        if (!inputEnabled) {
            return false;
        }
        int level = getHitId(x, y);
        if (level >= 0) {
            // The version argument is "F" when Assets.enabled is set and "T" otherwise.
            String printedDate = "T";
            if (Assets.enabled) {
                printedDate = "F";
            }
            String playerName = entries[level].name;
            int playerScore = entries[level].score;
            HostActivity host = game.activity;
            submitScore(playerName, playerScore, game.currentLevel.startTime, game.currentLevel.seed, printedDate, host.handler, game.activity, game);
        } else {
            onBack();
        }
        return false;
    }


    // Names wider than their column scroll, pausing at the start of each cycle
    public void drawEntryLabel(Canvas canvas, int xLeft, int yTop, String message, int xRight, int length, int messageAnimationCounter) {
        // Scroll speed grows with the screen width: 720 px gives 3 px per update and a wait of
        // 150.
        int speed = 1 * Math.max(1, Assets.screenWidth / 240);
        int animFrames = messageAnimationCounter * speed;
        int WAIT_FRAMES = 50 * speed;
        canvas.save();
        canvas.clipRect(xLeft, 0, xRight, Assets.screenHeight);
        int labelWidth = xRight - xLeft;
        int xOfs = 0;
        int paddingFrames = labelWidth / 4;
        if (length > labelWidth) {
            // For a name 400 wide in a 200 column, the cycle is 200 + 50 + 150 = 400; offsets
            // below 150 stay at 0, and the rest scroll up to 250, which is 50 past the name's end.
            int animCycle = length - labelWidth + paddingFrames + WAIT_FRAMES;
            xOfs = animFrames % animCycle;
            if (xOfs < WAIT_FRAMES) {
                xOfs = 0;
            } else {
                xOfs -= WAIT_FRAMES;
            }
        }
        int baseY = yTop;
        game.screen.drawOutlinedText(canvas, xLeft - xOfs, baseY, message);
        canvas.restore();
    }
}
