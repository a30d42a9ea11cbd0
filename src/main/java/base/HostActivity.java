package base;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import app.core.Callback;
import app.util.Random;

/**
 * Base of the game's activity. Once the activity is set up it calls onGameStarted, which creates
 * the game view; configure chooses the window settings that refreshScreen applies again.
 */
public abstract class HostActivity extends Activity {

	public Handler handler;
	public Callback pendingCallback = null;
	private boolean fullScreen;
	private boolean keepScreenOn;
	private boolean hideNavigation;

	/**
	 * A negative width or height means the display size is used.
	 */
	public abstract void onGameStarted(int format, int width, int height);

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onGameStarted(1, -1, -1);
		refreshScreen();
	}

	public void configure(boolean fullScreen, boolean keepScreenOn, boolean hideNavigation) {
		this.fullScreen = fullScreen;
		this.keepScreenOn = keepScreenOn;
		this.hideNavigation = hideNavigation;
	}

	public void refreshScreen() {
		if (fullScreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setKeepScreenOn(keepScreenOn);
		if (hideNavigation) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	/**
	 * May be called from the game thread; the window is changed on the UI thread.
	 */
	public void setKeepScreenOn(final boolean on) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (on) {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});
	}

	public void setGameVisible(boolean visible) {
		findViewById(android.R.id.content).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	public void openStoreListing(String packageName) {
		Random.openUri(this, Uri.parse("market://details?id=" + packageName));
	}
}
