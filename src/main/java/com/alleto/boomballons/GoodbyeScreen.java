/*
 * Shows a farewell screen that hides the banner and cancels any toast on entry, draws two centred
 * messages, and closes the activity once elapsed time passes 900 or forceFinish is set.
 */
package com.alleto.boomballons;

import android.graphics.Canvas;
import app.game.Assets;

public class GoodbyeScreen extends BaseState {

	public GoodbyeScreen(GameContext context) {
		super(context);
		try {
			if (super.game.activity.adCoordinator!=null) {
				super.game.activity.adCoordinator.hideBanner();
			}
		} catch (Exception e) {}
		super.game.activity.cancelToast();
	}

	boolean finishPosted = false;
	boolean forceFinish = false;
	
	@Override
	public void update2() {
		// finishPosted ensures finish is posted to the activity handler only once, however many
		// frames follow.
		if ((this.getElapsedTime() > 900 || forceFinish) && !finishPosted) {
			finishPosted = true;
			super.game.activity.handler.post(new Runnable() {
				@Override
				public void run() {
					finishGame();
				}
			});
		}
		super.update2();
	}
	
	private int drawnFrames;
	
	@Override
	public void draw(Canvas canvas) {
		// Skips drawing until both text styles exist, because the second line's offset uses
		// outlineText.height.
		if (super.game.screen.outlineText==null ||
				super.game.screen.shadowText==null) {
				return;
		}
		int x,y;
		x=Assets.screenWidth/2;
		y=Assets.screenHeight/2;
		super.game.screen.drawBackground(canvas, true, true);
		super.game.screen.drawLabel(canvas, x, y, game.activity.getString(R.string.have_a_nice_day), 2);
		// Second message sits 1.4 outline-text heights below the first.
		super.game.screen.drawLabel(canvas, x, y + super.game.screen.outlineText.height * 14 / 10, game.activity.getString(R.string.and_see_you_soon), 2);
		drawnFrames+=2;
	}
	
	private void finishGame() {
		
		super.game.activity.finish(); 
	}

	
	@Override
	public boolean handleTap(int xPercentage, int yPercentage) {
		return false;
	}
	
}
