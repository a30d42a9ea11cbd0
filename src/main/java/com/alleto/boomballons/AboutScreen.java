package com.alleto.boomballons;

import android.graphics.Canvas;

import app.game.Assets;
import app.game.TouchEvent;
import app.graphics.Sprite;

/**
 * About screen. A tap outside every area leaves the screen through onBack.
 */
public class AboutScreen extends BaseState {

	private int titleY;
	private int linkY;
	private int moreAppsY;
	private int buttonHeight;
	private Sprite titleImage;
	private int gap;
	private Sprite logo;

	/**
	 * The about screen constructor.
	 * <br>
	 * Initializes the about screen images and layout
	 */
	public AboutScreen(GameContext game) {
		super(game, true);
		
		titleImage = Assets.createSprite(1, game.activity);
		buttonHeight = game.screen.sprites[9].getHeight();
		logo = Assets.createSprite(8, game.activity);
		int logoHeight = logo.getHeight();
		
		// gap is 1/50 of the height left after the title, logo, two text lines and button. For
		// example, 500 px left gives gap = 10. The offsets below use 40 gaps above the button.
		// Integer division truncates, and a negative remainder gives a negative gap.
		gap = (Assets.screenHeight - Assets.adFrameHeight - titleImage.getHeight() - logoHeight - game.screen.shadowText.lineHeight * 2 - buttonHeight) / 50;
		
		titleY = titleImage.getHeight() + gap * 20;
		linkY = titleY + game.screen.shadowText.lineHeight * 2 + gap * 10;
		moreAppsY = linkY + logoHeight + gap * 10;
	}
	
	private void showOurGamesDialog() {
		
		RateDialog dialog = new RateDialog();
		dialog.setTitle(game.activity.getString(R.string.our_games));
		dialog.setBody(game.activity.getString(R.string.our_games_body));
		dialog.setImageVisible(false);
		// Only OK acts. Never and Later just close the dialog.
		dialog.setListener(new RateDialog.RateDialogListener() {

			@Override
			public void onOkClicked() {
				game.activity.openMoreApps();
			}

			@Override
			public void onNeverClicked() {			
			}

			@Override
			public void onLaterClicked() {
			}
		});
		dialog.show(game.activity, game.activity.handler);
	}
	
	public boolean onBack() {

		markDirty(game);
		return true;
	}
	
	/**
	 * Draws the about screen elements and the background on the Canvas. The buttons, logo and menu elements are
	 * drawn through the used sprites.
	 */
	public void draw(Canvas canvas) {

		// Areas are registered only on the first draw after the list is null. The logo is added
		// first, so it gets id 0, which handleTap maps to openRatePage.
		boolean hitAreas = !game.currentState.hasHitAreas();

		GameView screen = game.screen;
		
		screen.drawBackground(canvas, true, true);
		
		titleImage.draw(canvas, Assets.screenWidth/2, gap * 10);
		
		if(!Assets.enabled) {
			screen.drawCenteredOutlinedText(canvas, Assets.screenWidth / 2, titleY + screen.shadowText.lineHeight, game.activity.getResources().getText(R.string.app_name).toString());
		} else {
			screen.drawCenteredOutlinedText(canvas, Assets.screenWidth / 2, titleY + screen.shadowText.lineHeight, game.activity.getResources().getText(R.string.app_name_pro).toString());
		}
		
		// If the package lookup fails, the version stays empty and a blank line is drawn.
		String versionName = "";
		try {
			versionName = game.activity.getPackageManager().getPackageInfo(game.activity.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		screen.drawCenteredOutlinedText(canvas, Assets.screenWidth / 2, titleY + screen.shadowText.lineHeight * 2, versionName);
		
		// draw & manage logo
		logo.draw(canvas, Assets.screenWidth/2, linkY);
		int logoW = logo.getWidth();
		int logoH =logo.getHeight();
		if(hitAreas) {
			game.currentState.addHitArea(Assets.screenWidth/2 - logoW/2, linkY,
					Assets.screenWidth/2 + logoW/2, linkY + logoH);
		}
		
		screen.drawTextButton(canvas, Assets.screenWidth/2, moreAppsY + buttonHeight/2,
				hitAreas, game.activity.getString(R.string.txt_our_apps), isSelected(1), 6);

		screen.drawTopButtons(canvas, hitAreas, false, true, true, true);
	}

	/**
	 * Handles a single touch. Checks which about screen hit area contains the received coordinates
	 * and performs the according action; a touch outside all areas leaves the screen.
	 * 
	 * @param touchX
	 * 				The x coordinate of the touch
	 * @param touchY
	 * 				The y coordinate of the touch
	 * @return
	 * 				Returns false if input is not enabled yet, otherwise true
	 */
	public boolean handleTap(int touchX, int touchY) {
		
		// Taps are ignored until onTouchDown has set inputEnabled.
		if(!inputEnabled) return false;
		
		int hitx = getHitId(touchX,touchY);
		
		switch(hitx) {
			
			case 454: {
				
				game.currentState = new GameModeMenu(game);
				break;
			}
			
			case 455: {
				
				onBack();
				break;
			}
			
			case 456: {
				
				game.currentState.onSoundButton();
				break;
			}
			
			case 0: {
				
				game.activity.openRatePage();
				break;
			}
			
			case 1: {
				
				showOurGamesDialog();
				break;
			}
			
			case 2: {
				
				game.activity.openPublisherPage();
				break;
			}

			// Any unmatched id, including -1 for a miss, leaves the screen.
			default: {
				
				onBack();
				break;
			}

		}
		
		return true;
		
	}
	
	/**
	 * Enables input but reports the touch as not consumed, so the action happens in handleTap.
	 */
	public boolean onTouchDown(int touchX, int touchY, TouchEvent event) {
		
		super.onTouchDown(touchX, touchY, event);
		return false;
	}
}
