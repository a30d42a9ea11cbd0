/*
 * Start-up screen that draws a button, a logo with a caption and a progress bar on white. After
 * enough time it opens StartScreen and posts making the game view visible. The button is the only
 * touch target: pressing it keeps the screen on, activates the button and calls
 * PrivacyDialog.revokePrivacy.
 */
package app.game;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import app.progress.ProgressDrawer;
import com.alleto.boomballons.GameContext;
import com.alleto.boomballons.PrivacyDialog;
import com.alleto.boomballons.R;
import com.alleto.boomballons.StartScreen;
import com.alleto.boomballons.BaseState;
import app.splash.SplashButton;
import app.graphics.Sprite;

public class SplashScreen extends BaseState {

	/**
	 * Wall time of the first update2, 0 until then. It makes the menu wait at least one second of
	 * updates on top of the base elapsed time.
	 */
	private long firstUpdateTime = 0;
	private Sprite logoSprite;
	private final SplashButton button;
	private Paint paint;

	public SplashScreen(GameContext game) {
		super(game);
		logoSprite = Sprite.create(this.game.context, Assets.screenWidth, new int[]{240, 320, 540},
				new int[]{R.drawable.logo_160, R.drawable.no_logo, R.drawable.logo_480});
		// A progressDrawer that is already set is kept, not replaced.
		if (game.progressDrawer == null)
			game.progressDrawer = new ProgressDrawer(Assets.screenWidth, Assets.screenHeight);
		paint = game.progressDrawer.getHighlightPaint();

		paint.setTextAlign(Paint.Align.CENTER);
		// Text size is a fifteenth of the shorter side: 48 px when that side is 720.
		paint.setTextSize(Math.min(Assets.screenWidth, Assets.screenHeight) / 15f);
		button = new SplashButton(Assets.screenWidth, Assets.screenHeight);
	}

	/**
	 * The state switch happens at once, while setGameVisible is posted to the activity handler.
	 */
	private void openMenu() {
		game.currentState = new StartScreen(game);
		game.activity.handler.post(new Runnable() {
			@Override
			public void run() {
				game.activity.setGameVisible(true);
			}
		});
	}

	private void onButtonPressed() {
		game.activity.setKeepScreenOn(true);
		button.activate();
		PrivacyDialog.revokePrivacy(game);
	}

	public void update2() {
		if (firstUpdateTime == 0) {
			firstUpdateTime = System.currentTimeMillis();
		}
		// Both limits must pass: over 3000 ms by getElapsedTime and over 1000 ms since the first
		// update2.
		if (getElapsedTime() > 3000 && System.currentTimeMillis() - firstUpdateTime > 1000) {
			openMenu();
		}
	}

	/**
	 * Taps are consumed with no action. Only onTouchDown reacts, and only to the button.
	 */
	public boolean handleTap(int xt, int yt) {
		return true;
	}

	@Override
	public boolean onTouchDown(int screenX, int screenY, TouchEvent event) {
		if (button.contains(screenX, screenY)) {
			onButtonPressed();
			return true;
		}
		return false;
	}

	@Override
	public void draw(Canvas g) {
		g.drawColor(Color.WHITE);
		button.draw(g);
		// The caption is drawn only with a logo, its baseline 12/20 of the logo height below the
		// centre line.
		if (logoSprite != null) {
			logoSprite.draw(g, Assets.screenWidth / 2,
					Assets.screenHeight / 2 - logoSprite.getHeight() / 10);
			g.drawText("www.studio.example", Assets.screenWidth / 2,
					Assets.screenHeight / 2 + logoSprite.getHeight() * 12 / 20, paint);
		}
		// progressDrawer.draw receives 90% of the canvas height, so 720 on an 800 px canvas.
		int barTop = g.getHeight() * 9 / 10;
		if (game.progressDrawer != null) {
			game.progressDrawer.draw(g, barTop);
		}
	}

}
