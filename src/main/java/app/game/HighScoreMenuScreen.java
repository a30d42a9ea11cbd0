/*
 * Level picker for the high-score tables. A tap is turned into a hit id by the base class. The id
 * then selects one of four levels and opens its HighScoreScreen, returns to MenuScreen, toggles
 * sound, or falls through to onBack.
 */
package app.game;

import android.graphics.Canvas;

import com.alleto.boomballons.GameContext;
import com.alleto.boomballons.HighScoreScreen;
import com.alleto.boomballons.MenuScreen;
import com.alleto.boomballons.R;
import com.alleto.boomballons.BaseState;

public class HighScoreMenuScreen extends BaseState {

	public HighScoreMenuScreen(GameContext game) {
		super(game);
	}
	
	@Override
	public void update2() {
		super.flushPending();
	}

	/**
	 * Returns false only while input is disabled. Every tap handled after that returns true,
	 * whatever its hit id.
	 */
	public boolean handleTap(int xt, int yt) {

		if (!inputEnabled)
			return false;

		int hitCode = super.getHitId(xt, yt);
		switch (hitCode) {
		// Ids 0 to 3 map to levels 0, 1, 4 and 5.
		case 0:
			game.setLevel(0);
			game.currentState = new HighScoreScreen(game, true);
			break;
		case 1:
			game.setLevel(1);
			game.currentState = new HighScoreScreen(game, true);
			break;
		case 2:
			game.setLevel(4);
			game.currentState = new HighScoreScreen(game, true);
			break;
		case 3:
			game.setLevel(5);
			game.currentState = new HighScoreScreen(game, true);
			break;
		case 454:
			game.currentState = new MenuScreen(game);
			break;
		case 456:
			onSoundButton();
			break;
		default:
			onBack();
		}
		return true;
	}

	/**
	 * Passes the touch to the base class but reports it unhandled, leaving the action to
	 * handleTap.
	 */
	public boolean onTouchDown(int screenX, int screenY, TouchEvent event) {
		super.onTouchDown(screenX, screenY, event);
		return false;
	}

	public void draw(Canvas g) {
		game.screen.drawLevelMenu(g, R.string.txt_high_scores, -1, 2, game.screen.sprites[31], false);
	}

	/**
	 * Sets musicStarted when sound is on and flags a redraw. currentState is left unchanged.
	 */
	@Override
	public boolean onBack() {
		if (game.soundOn) {
			game.screen.musicStarted = true;
		}
		game.dirty = true;
		return true;
	}

}
