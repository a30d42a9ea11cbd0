/*
 * Draws an abstract main menu with a title and up to five buttons in three rows, placed around the
 * ad frame. The constructor decides whether the rating slot shows, loads a star sprite and asks
 * the activity to show an interstitial each time a menu is built. Hit areas are registered only
 * while the state has none yet, through the hasHits flag passed to each draw call.
 */
package com.alleto.boomballons;

import android.graphics.Canvas;
import android.net.Uri;
import app.game.Assets;
import app.graphics.Sprite;
import app.util.Random;

public abstract class MainMenuScreen extends BaseState {

	private boolean showRating; 
	private Sprite starSprite;
	private Sprite titleSprite;
	private Sprite rateButton;
	
	public MainMenuScreen(GameContext context, boolean firstScreen) {
		super(context, firstScreen);
		this.showRating = RatingHelper.shouldShowRating(game);
		this.starSprite = Assets.createSprite(7, game.activity);
		super.game.activity.showInterstitial();
		this.titleSprite=super.game.screen.sprites[31];
	}
	
	@Override
	public void update2() {
		super.flushPending();
		super.update2();
	}
	
	@Override
	public void draw(Canvas canvas) {
		GameView ui = this.game.screen;
		ui.drawBackground(canvas, true, true);
		int y, x, i, backSize;
		Sprite sp;
		sp=ui.sprites[10];
		int mb=sp.getWidth();
		// Centres two buttons in thirds of the free width, e.g. width 1080 and button 300 give
		// (1080-600)/3+150=310, with the pair at 310 and 770.
		int startX=(Assets.screenWidth - 2 * mb) / 3 + mb / 2;
		// Space left after ad frame, title, four rows and two extra gaps; e.g.
		// 1920-150-300-880-40=550 gives topOffset 550/3+20=203 with rowHeight 200 and rowGap 20.
		int usedPadding = Assets.screenHeight - Assets.adFrameHeight - titleSprite.getHeight();
		usedPadding-=(ui.rowHeight+ui.rowGap)*4;
		usedPadding-=ui.rowGap*2;
		if (usedPadding<0) {
			usedPadding=0;
		}
		ui.topOffset=usedPadding / 3 + ui.rowGap;
		// From here usedPadding holds the top of the button rows.
		usedPadding=0;
		titleSprite.draw(canvas, Assets.screenWidth / 2, titleSprite.getHeight()/2 + ui.topOffset);
		usedPadding += ui.topOffset + titleSprite.getHeight() + ui.rowGap * 2;
		boolean hasHits = !this.game.currentState.hasHitAreas();
		y=0;
		int row=0;
		for (i = 0; i < 5; i++) {
			sp=null;
			boolean skipButton = false;
			int btnType=0;
			int sz=0;
			int stringID=0;
			if (i==0) {
				stringID=R.string.txt_play;
				x=Assets.screenWidth / 2;
				btnType=0;
				row=0;
			} else if (i==1) {
				stringID=R.string.txt_rules;
				x=startX;
				btnType=1;
				row=1;
			} else if (i==2) {
				stringID=R.string.txt_scores;
				x=Assets.screenWidth-startX;
				btnType=2;
				row=1;
			} else if (i==3) {
				stringID=R.string.txt_about;
				x=Assets.screenWidth / 2;
				if (showRating) {
					x=startX;
				}
				btnType=3;
				row=2;
			} else if (i==4) {
				x=Assets.screenWidth-startX;
				sz=-1;
				row=2;
				btnType=6;

				// alternate between the star sprite and the "please rate" text
				if ((getElapsedTime() % 4000) > 2000) {
					sp=starSprite;
					stringID=0;
					btnType=0;
				} else {
					stringID=R.string.txt_please_rate;
				}
				
				// With rating hidden, slot 4 draws nothing and calls setFullScreenHit instead.
				if (!showRating) {
					skipButton=true;
				}
			} else {
				continue;
			}
			backSize=ui.rowHeight;
			y=usedPadding + (ui.rowHeight + ui.rowGap)*row + backSize / 2;
			
				if (skipButton) {
					setFullScreenHit(hasHits);
				} else if (y+backSize/2 < Assets.screenHeight - Assets.adFrameHeight) {
					if (sp!=null) {
						// Pressed look when a pending touch hits the area whose id equals the loop
						// index.
						ui.drawSpriteButton(canvas, x, y, hasHits, sp, ui.touchPending && super.game.currentState.getHitId(ui.touchX, ui.touchY)==i, sz);
					} else {
						String t=this.game.activity.getString(stringID);
						ui.drawTextButton(canvas, x, y, hasHits, t, ui.touchPending && super.game.currentState.getHitId(ui.touchX, ui.touchY)==i, btnType);
					}
				}
		}
		// y still holds the row-2 centre from the last loop pass.
		y+=ui.sprites[10].getHeight()/2;
		int btnY;
		if (!showRating && rateButton!=null) {
			btnY = Assets.screenHeight - Assets.adFrameHeight - rateButton.getHeight() * 2/3;
			if (rateButton.getHeight() + y < btnY) {
				x = rateButton.getWidth() * 2/3;
				rateButton.draw(canvas, x, btnY);
				if (hasHits) {
					this.addHitAreaWithId(x - rateButton.getWidth()/2, btnY - rateButton.getHeight()/2, x + rateButton.getWidth()/2, btnY + rateButton.getHeight()/2, /*ID*/400);
				}
			}
		}
		// For the first 5000 ms the prompt is centred in the gap below the buttons, if that gap is
		// taller than the text and ratedSure is not set.
		if (showRating && this.getElapsedTime()<5000) {
			backSize=Assets.screenHeight - Assets.adFrameHeight - y;
			if (backSize>ui.outlineText.height && !game.prefs.getBoolean("ratedSure")) {
				int yTopMargin=(Assets.screenHeight - Assets.adFrameHeight - y - ui.outlineText.height) / 2;
				ui.drawLabel(canvas, Assets.screenWidth / 2, y + yTopMargin, "PLEASE RATE OUR GAME", 2);
			}
		}
		ui.drawTopButtons(canvas, hasHits, ui.showHud, true,true, true);
		
	}
	
	/**
	 * Opens the app URL for a fixed package on the handler thread; failures are ignored.
	 */
	public void openRateLink() {
		if (this.game.activity.handler!=null) {		
		this.game.activity.handler.post(new Runnable() {
			@Override 
			public void run() {
			 try {
					Random.openUri(game.activity, Uri.parse(LicenseUtil.getAppUrl("com.example.newelements")));
				} catch (Exception e) {
				}
			}
		});
		}
	}
	
	@Override
	public boolean onBack() {
		// Returning true tells MainActivity.onKeyDown the back key was handled.
		this.scheduleUpdate();
		return true;
	}
}
