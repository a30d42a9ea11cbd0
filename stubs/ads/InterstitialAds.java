// Stand-in for the ad layer, which can't be had here: shows no ads.
package ads;

import android.content.Context;
import android.os.Handler;

public class InterstitialAds extends AdBase {

	public InterstitialAds(Context context, Handler handler, boolean disabled, boolean testMode, String adUnitId,
			long loadDelay, long minInterval, long firstDelay, Object listener) {
	}

	public boolean show(boolean soundOn, boolean muteSound) {
		return false;
	}
}
