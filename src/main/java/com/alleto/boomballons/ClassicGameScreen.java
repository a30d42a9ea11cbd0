package com.alleto.boomballons;

import android.graphics.Canvas;

import app.game.Assets;
import app.game.NameEntryScreen;
import app.game.RankBadge;
import app.game.TouchEvent;
import app.util.PlayTimeTracker;

public class ClassicGameScreen extends BaseState {
	
	/**
	 * firstFrame stays true until completion is first seen. startedAt stays 0 until then.
	 */
	private boolean firstFrame = true;
	private boolean finished = false;
	private long startedAt = 0;
	
	/**
	 * The game screen constructor.
	 * <br>
	 * Initializes the game screen images
	 */
	public ClassicGameScreen(GameContext gameState) {
		super(gameState);
		
		loadImages();
		
		// Starts the play session. Every exit path below stops it.
		RatingHelper.setLastWon(game, false);
		game.screen.playRandomSoundAsync(null);
		game.activity.interstitialAd.start();
	}
	
	private void loadImages() {
		
		game.releaseImage(34);
		game.releaseImage(33);
		
		//Load necessary images
		game.ensureImage(5);
		
	}
	
	/**
	 * Runs from update2 after onBack has scheduled it. It stops the session, saves the board and
	 * marks the game dirty.
	 */
	protected void onReady() {
		
		game.activity.interstitialAd.stop();
		BalloonBoard.save(game, game.board);
		if (game.soundOn) {
			game.screen.musicStarted = true;
		}
		game.dirty = true;
	}
	
	/**
	 * Updates the elements on the screen.
	 * Once the level is complete, saves the board and three seconds later moves to the name entry screen
	 * if the score qualifies, otherwise to the high score screen.
	 */
	public void update2() {
		
		// The state changes one update after the timer expires. This early return also skips any
		// scheduled onReady.
		if (finished) {
					
			if (game.currentLevel.qualifies(game.board.score)) {
				
				game.activity.interstitialAd.stop();
				game.currentState = new NameEntryScreen(game);

			} else {
				
				game.activity.interstitialAd.stop();
				game.currentState = new HighScoreScreen(game, false);
			}
			return;
		}
		
		// firstFrame is cleared here, so the completion sound, save and ad call happen once.
		if (game.board.isLevelComplete() && firstFrame) {
			
			startedAt = System.currentTimeMillis();
			
			firstFrame = false;
			game.soundManager.playEffect(0);
			BalloonBoard.save(game, game.board);
			
			if(!Assets.enabled) {

				game.activity.adCoordinator.onLevelComplete();

			}
		}

		// Three seconds after completion, the next update leaves for name entry or high scores.
		if (!firstFrame && ((System.currentTimeMillis() - startedAt) > 3000) && (startedAt > 0)) {
			finished = true;
		}
		
		super.update2();
	}
	
	/**
	 * Draws the game screen elements and the background on the Canvas. The buttons, rank bar and menu elements are
	 * drawn through the used sprites.
	 */
	public void draw(Canvas canvas) {
		
		game.board.draw(canvas, game, false);
		boolean emptyHits = !game.currentState.hasHitAreas();
		
		GameView screen = game.screen;
		screen.drawSoundButton(canvas, emptyHits, Assets.screenWidth/36, Assets.screenHeight - Assets.adFrameHeight - screen.bottomMargin/2);
		
		RankBadge badge = game.activity.rankBadge;
		
		if(badge != null) {
			
			badge.draw(canvas, screen.outlineText, screen.shadowText, game.soundManager);
		}
	}
	
	/**
	 * Taps never navigate. They only mark the release on the board and report the tap as not consumed.
	 */
	public boolean handleTap(int touchX_, int touchY_) {
		
		game.board.markReleased();
		return false;
	}
	
	/**
	 * Handles a single touch. A touch on the sound button toggles the sound,
	 * any other touch is passed to the board.
	 * 
	 * @param touchX
	 * 				The x coordinate of the touch
	 * @param touchY
	 * 				The y coordinate of the touch
	 * @return
	 * 				Always false
	 */
	public boolean onTouchDown(int touchX, int touchY, TouchEvent event) {
		
		// 456 is the sound button id, matching the id used for sound in the menu screens. Every
		// other touch goes to the board and, when present, the play time tracker.
		if (getHitId(touchX, touchY) == 456) {
			
			onSoundButton();

		}
		else {
			game.board.onTap(touchX, touchY, event);
			PlayTimeTracker playTime = game.activity.playTime;
			if (playTime != null) {
				playTime.accumulate();
			}
		}
		
		return false;
	}
	
	public void onGesture(TouchEvent oldest_, TouchEvent newest_, int dx_, int dy_) {
		
		game.board.onRelease(oldest_, newest_, dx_, dy_, game);
	}
	
	/**
	 * Handles a back button navigation.
	 * <br>
	 * Schedules saving the board and leaving the screen on the next update.
	 */
	public boolean onBack() {
		
		scheduleUpdate();
		return true;
		
	}
}
