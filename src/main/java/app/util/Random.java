package app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

/**
 * Shared random numbers and the intents that open pages.
 */
public class Random {
	private static final java.util.Random random = new java.util.Random();

	public static int nextInt(int n) {
		return random.nextInt(n);
	}

	/**
	 * True when the ringer is in normal mode, so sounds are not silenced on the device.
	 */
	public static boolean isSoundEnabled(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return am != null && am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
	}

	/**
	 * Returns true when an activity was started for the uri.
	 */
	public static boolean openUri(Context context, Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	public static void openRateApp(Activity activity) {
		openUri(activity, Uri.parse("market://details?id=" + activity.getPackageName()));
	}

	/**
	 * Opens the page in the browser; it runs on the UI thread and downloads nothing itself.
	 */
	public static void fetch(Context context, String url) {
		openUri(context, Uri.parse(url));
	}
}
