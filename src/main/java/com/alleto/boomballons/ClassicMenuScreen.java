/*
 * Main menu for the classic mode, sending each item id to its screen. Item 0 resumes a saved board
 * if one exists and its time is not up, or else opens the play menu; ids 455 and 454 both return
 * to the mode menu.
 */
package com.alleto.boomballons;

import app.game.RulesScreen;
import app.game.HighScoreMenuScreen;

public class ClassicMenuScreen extends MainMenuScreen {


    public ClassicMenuScreen(GameContext context) {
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
                // restore may give null, which is why the check below covers both null and an
                // expired timer.
                game.board = BalloonBoard.restore(game);
                if (game.board != null && !game.board.isTimeUp()) {
                    game.currentState = new MenuScreen(game);
                } else {
                    game.currentState = new PlayMenuScreen(game);
                }
                break;

            case 1:
                // A new board is set up before the rules screen, so the rules screen has a fresh
                // board to work with.
                game.board = new BoardGameScreen(game);
                game.currentState = new RulesScreen(game);
                break;
            case 2:
                game.currentState = new HighScoreMenuScreen(game);
                break;
            case 3:
                game.currentState = new AboutScreen(game);
                break;
            case 4:
                // Records the player as rated and opens the rate page.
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
}
