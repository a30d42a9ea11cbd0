/*
 * Asks for a player name as soon as the screen exists. The constructor posts the dialog, the
 * dialog callback calls setName, which records the score and sets nameEntered, and the next
 * update2 switches to HighScoreScreen. Taps and touches are ignored meanwhile, and draw shows only
 * the background and one sprite.
 */
package app.game;

import android.graphics.Canvas;
import android.os.Handler;

import com.alleto.boomballons.GameContext;
import com.alleto.boomballons.GameView;
import com.alleto.boomballons.HighScoreScreen;
import com.alleto.boomballons.R;
import com.alleto.boomballons.BaseState;

public class NameEntryScreen extends BaseState {

	protected String playerName = "";
	/**
	 * Set by setName and read by update2. Nothing shown resets it to false.
	 */
	boolean nameEntered = false;

	public NameEntryScreen(GameContext game) {
		super(game);
		Handler handler = game.activity.handler;
		if (handler != null) {
			// Posted rather than called, so the dialog is built later on the handler's looper.
			// With a null handler no dialog appears and nameEntered stays false.
			handler.post(new Runnable() {
				public void run() {
					showNameDialog();
				}
			});
		}
		
		// A full-screen ad is shown when Assets.enabled is false.
		if (!Assets.enabled)
			game.activity.fullScreenAds.show();
	}

	public void setName(String name) {
		// Recording needs game, currentLevel and board all set. Names are trimmed, then cut to 20
		// characters. A failed save is ignored and nameEntered is still set.
		if (game != null && game.currentLevel != null && game.board != null) {
			playerName = name.trim();
			if (playerName.length() > 20) 
				playerName = playerName.substring(0, 20);
			game.currentLevel.insertScore(game.board.score, playerName);
			try {
				game.currentLevel.save(game.context);
			} catch (Exception e) {

			}
		}
		nameEntered = true;
	}

	@Override
	protected void onReady() {
		if (game.soundOn) {
			game.screen.musicStarted = true;
		}
		game.dirty = true;
	}

	@Override
	public void update2() {
		if (nameEntered) {
			game.currentState = new HighScoreScreen(game, false);
		}
		
		super.update2();
	}

	public boolean handleTap(int xt, int yt) {
		return false;
	}

	public void draw(Canvas g) {
		game.screen.drawBackground(g, true, true);

		GameView gui = game.screen;
		gui.sprites[31].draw(g, Assets.screenWidth / 2,
				gui.rowGap + gui.sprites[31].getHeight() / 2);

	}

	public void showNameDialog() {
		@SuppressWarnings("unused")
		NameDialog ndx = new NameDialog(game.activity, game.activity.handler, game.activity.getString(R.string.enterName), game.getCurrentLevelName(), new NameDialog.Listener() {
			@Override
			public void onConfirm(String name) {
				setName(name);
			}

			@Override
			public void onCancel() {
				// Cancel still records the score, under the current level's name.
				setName(game.getCurrentLevelName());
			}
		});
	}

	@Override
	public boolean onTouchDown(int screenX, int screenY, TouchEvent event) {
		return false;
	}

	/**
	 * Back only schedules an update. The screen stays until a name is set.
	 */
	@Override
	public boolean onBack() {
		scheduleUpdate();
		return true;
	}

}
