/*
 * Builds view intents for a video id, aimed either at the installed video app, by its package
 * name, or at a web page. isAppInstalled and canOpenWeb let a caller check which of the two can
 * open before it starts the matching intent.
 */
package video;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Builds the intents that play a video in the video app or in the browser.
 */
public class IntentHelper {
	private static final String APP_PACKAGE = "com.google.android.youtube";

	/**
	 * A NameNotFoundException from the package manager means the package is not installed. Flags 0
	 * asks for no extra package details.
	 */
	public static boolean isAppInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo(APP_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static Intent youtubeIntent(Context context, String videoId, boolean fullScreen, boolean finishOnEnd) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
		intent.setPackage(APP_PACKAGE);
		intent.putExtra("force_fullscreen", fullScreen);
		intent.putExtra("finish_on_ended", finishOnEnd);
		return intent;
	}

	public static boolean canOpenWeb(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com"));
		return intent.resolveActivity(context.getPackageManager()) != null;
	}

	public static Intent webIntent(Context context, String videoId) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId));
	}
}
