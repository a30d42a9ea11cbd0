/*
 * Main menu for the puzzle mode, sending each item id to its screen. Starting play may first show
 * the rules dialog to a player with no achievements; the dialog's buttons set dialogDismissed, and
 * update2 reads that flag to open either the saved board or level selection. Starting without the
 * dialog sets the same flag, so both paths continue through update2.
 */
package com.alleto.boomballons;

import app.game.ScoreSaveScreen;

public class PuzzleMenuScreen extends MainMenuScreen {

    /**
     * Set by item 0 or by the dialog's buttons; update2 consumes it and clears it, so navigation
     * runs once.
     */
    boolean dialogDismissed = false;

    public PuzzleMenuScreen(GameContext context) {
        super(context, true);
    }

    protected void onReady() {
        game.currentState = new GameModeMenu(game);
    }

    protected void onItemClicked(int itemId) {
        switch (itemId) {
            case 456:
                toggleSound(true);
                break;
            case 455:
                onReady();
                break;
            case 0:
                // Shown only once, and only while the player has no achievements.
                if (game.achievements.getCount() == 0 && !game.rulesShown) {
                    game.rulesShown = true;
                    showRulesDialog(game, 6, this);
                } else {
                    dialogDismissed = true;
                }
                break;
            case 1:
                BalloonLevelScreen.showVideoPrompt(game, 6, R.string.puzzle_rules);
                break;
            case 2:
                game.currentState = new ScoreSaveScreen(game);
                break;
            case 3:
                game.currentState = new AboutScreen(game);
                break;
            case 4:
                game.prefs.setBoolean("ratedSure", true);
                game.activity.openRatePage();
                break;
            case 400:
                openRateLink();
                break;
            case 454:
                game.currentState = new GameModeMenu(game);
                break;
            default:
                return;
        }
    }


    /**
     * Every button sets dialogDismissed, so navigation follows whichever is chosen. A null
     * menu means nothing follows.
     */
    public static void showRulesDialog(final GameContext game, final int videoIndex, final PuzzleMenuScreen menu) {
        RateDialog d = new RateDialog();
        d.setBody(game.activity.getString(R.string.puzzle_rules) + "<br><br>" + game.activity.getString(R.string.yt_body));
        d.setTitle(game.activity.getString(R.string.yt_title));
        d.setImageVisible(false);
        d.setListener(new RateDialog.RateDialogListener() {
            public void onOkClicked() {
                // The video id comes from remote preferences for the given index.
                game.activity.playVideo(BalloonBoard.getVideoId(game.remotePrefs, videoIndex));
                if (menu != null) {
                    menu.dialogDismissed = true;
                }
            }

            public void onNeverClicked() {
                if (menu != null) {
                    menu.dialogDismissed = true;
                }
            }

            public void onLaterClicked() {
                if (menu != null) {
                    menu.dialogDismissed = true;
                }
            }
        });
        d.show(game.activity, game.activity.handler);
    }

    @Override
    public void update2() {
        super.update2();
        if (dialogDismissed) {
            dialogDismissed = false;
            // A saved board whose time is not up resumes in MenuScreen; a null or expired board
            // leads to level selection.
            game.board = BalloonBoard.restore(game);
            if (game.board != null && !game.board.isTimeUp()) {
                game.currentState = new MenuScreen(game);
            } else {
                game.currentState = new LevelSelectScreen(game);
            }
        }
    }


}
