/*
 * Level picker for the rules. A tap is turned into a hit id by the base class. The id then selects
 * one of five levels and opens BalloonLevelScreen, toggles sound, or falls through to onBack.
 */
package app.game;

import android.graphics.Canvas;

import com.alleto.boomballons.BalloonLevelScreen;
import com.alleto.boomballons.GameContext;
import com.alleto.boomballons.R;
import com.alleto.boomballons.BaseState;

public class RulesScreen extends BaseState {

	public RulesScreen(GameContext game) {
		super(game);
	}

	@Override
	public void update2() {
		super.flushPending();
	}

	public boolean handleTap(int xt, int yt) {

		if (!inputEnabled)
			return false;

		int hitCode = super.getHitId(xt, yt);
		// Ids 0 to 4 map to levels 0, 1, 4, 5 and 3.
		switch (hitCode) {
		case 0:
			game.setLevel(0);
			game.currentState = new BalloonLevelScreen(game);
			break;
		case 1:
			game.setLevel(1);
			game.currentState = new BalloonLevelScreen(game);
			break;
		case 2:
			game.setLevel(4);
			game.currentState = new BalloonLevelScreen(game);
			break;
		case 3:
			game.setLevel(5);
			game.currentState = new BalloonLevelScreen(game);
			break;
		case 4:
			game.setLevel(3);
			game.currentState = new BalloonLevelScreen(game);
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
	 * Forwards the touch to the base class and returns false, so the action is taken in handleTap.
	 */
	public boolean onTouchDown(int screenX, int screenY, TouchEvent event) {
		super.onTouchDown(screenX, screenY, event);
		return false;
	}

	public void draw(Canvas g) {
		game.screen.drawLevelMenu(g, R.string.txt_rules, 0,
				1, game.screen.sprites[31], false);
	}

	/**
	 * Sets musicStarted when sound is on and flags a redraw, leaving the current state as it is.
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
