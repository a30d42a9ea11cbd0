/*
 * Draws the main menu and turns taps into navigation. The first draw after the hit areas are
 * cleared registers the button areas. A tap only records the hit id, and the next update2 passes
 * it to applyMenuChoice, which switches the game to another state. A tap that matches no known id
 * falls back to onBack.
 */
package com.alleto.boomballons;

import android.graphics.Canvas;

import app.game.Assets;
import app.game.LevelResultScreen;
import app.game.TouchEvent;

public class MenuScreen extends BaseState {
	
	public MenuScreen(GameContext gameState) {
		super(gameState, true);
	}
	/**
	 * Draws the main menu screen elements and the background on the Canvas. The buttons, go score and menu elements are
	 * drawn through the used sprites.
	 */
	public void draw(Canvas canvas) {
		
		int captionHeight = game.screen.sprites[31].getHeight();
		int buttonsY = captionHeight + game.screen.rowHeight * 5;
		// The space left below the caption and five rows is split into sevenths; for example, 1280
		// height, 100 ad frame and 880 used gives a gap of about 42.9, and negative space gives a
		// gap of 0.
		float spaceForButtons = Assets.screenHeight - Assets.adFrameHeight - buttonsY;
		
		float buttonsGap = 0;
		
		if (spaceForButtons < 0) {
			
			buttonsGap = 0;
		}
		else {
			
			buttonsGap = spaceForButtons / 7;
		}
		
		game.screen.drawBackground(canvas, true, true);
		
		//Draw welcome caption
		game.screen.sprites[31].draw(canvas, Assets.screenWidth / 2, game.screen.topOffset);
		
		// Buttons add hit areas only while the list is empty, so later frames reuse the first
		// frame's areas.
		boolean hitAreas = !game.currentState.hasHitAreas();

		int startY = (int) (game.screen.topOffset + game.screen.sprites[31].getHeight() + 2.0f * buttonsGap);
		int centerX = Assets.screenWidth / 2;

		int captionIds[] = { R.string.txt_play, R.string.txt_resume, R.string.txt_new_game };
		boolean drawAsCaption[] = { false, false, true };

		// Only three rows exist, so the loop stops at index 3. Row 0 is a plain label, and rows 1
		// and 2 check highlight ids 0 and 1, which are the ids applyMenuChoice handles.
		for (int a = 0; a < 5; a++) {

			if (a >= captionIds.length) {

				break;
			}

			int captionId = captionIds[a];
			boolean useCaption = drawAsCaption[a];

			if (a == 0) {

				game.screen.drawLabel(canvas, centerX, startY + game.screen.rowHeight / 2,
						game.activity.getString(captionId), (useCaption ? 1 : 0));

			} else {

				game.screen.drawTextButton(canvas, centerX, startY + game.screen.rowHeight / 2, hitAreas,
						game.activity.getString(captionId), isSelected(a - 1), (useCaption ? 1 : 0));
			}

			startY += (int) (game.screen.rowHeight + buttonsGap);

		}
		game.screen.drawTopButtons(canvas, hitAreas, game.screen.showHud, true, true, true);
	}
	
	public boolean onBack() {
		
		markDirty(game);
		return true;
	}
	
	/**
	 * Shared between handleTap and update2, so the choice is applied on the update pass instead of
	 * inside the touch callback.
	 */
	boolean pendingAction = false;
	int pendingHit = -1;
	
	public static boolean applyMenuChoice(int choice, GameContext game, boolean inputEnabled, boolean isPermanent) {		
		
		switch(choice) {
		
			case 0: {
				
				// Restores the saved board and uses its mode as the level. Mode 6 opens the result
				// screen without preparing a background, mode 3 opens the difficulty mode, and any
				// other mode opens the classic game.
				BalloonBoard newMenu = BalloonBoard.restore(game);
				
				game.board = newMenu;				
				int levelId = newMenu.mode;
				
				game.setLevel(levelId);
				
				if (levelId == 6) {
					game.currentState = new LevelResultScreen(game);
					return true;
				}
				
				game.screen.gameThread.prepareBackground(levelId, true);

				if(levelId == 3) {
					
					game.currentState = new DifficultyGameMode(game);	
								
				} else {
					
					game.currentState = new ClassicGameScreen(game);
					
				}
				break;
			}
			
			case 454 : {
				
				game.currentState = new GameModeMenu(game);
				break;
			}
			
			case 456 : {
				
				game.currentState.onSoundButton();
				break;
			}
			
			case 455 : {
				
				markDirty(game);
				break;
			}
			
			case 1 : {
				
				if (game.state == 1) {
					
					game.currentState = new LevelSelectScreen(game);
					
				} else {
				
					game.currentState = new PlayMenuScreen(game);
				
				} 
				break;
			}
			
			// Includes -1, which getHitId returns for a miss.
			default : return false;
			
		}
		return true;
	}
	
	/**
	 * Records which hit area contains the received touch; the choice is applied in update2.
	 * 
	 * @param touchX_
	 * 				The x coordinate of the touch
	 * @param touchY_
	 * 				The y coordinate of the touch
	 * @return
	 * 				false if input is not enabled yet, otherwise true
	 */
	public boolean handleTap(int touchX_, int touchY_) {
		
		// Stays false until the first touch-down sets it in BaseState.onTouchDown.
		if(!inputEnabled) return false;
		
		pendingHit = super.getHitId(touchX_, touchY_);
		pendingAction = true;
		
		return true;
	}
	
	public void update2() {
		
		// Music requests are handled before the pending choice so that they start even when the
		// choice replaces this state.
		super.flushPending();
		
		if (pendingAction) {
			
			pendingAction = false;
			if (!applyMenuChoice(pendingHit, game, inputEnabled, true)) {
				onBack();
			}
		}
	}
	
	public boolean onTouchDown(int touchX, int touchY, TouchEvent event) {
		
		super.onTouchDown(touchX, touchY, event);
		return false;
		
	}
	
}
