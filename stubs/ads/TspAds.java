// Stand-in for the ad layer, which can't be had here: shows no ads.
package ads;

import android.content.Context;
import android.os.Handler;

public class TspAds {

	public TspAds(Context context, Object prefs, Handler handler, AdCoordinator coordinator) {
	}

	public void start() {
	}

	public boolean hasSession() {
		return false;
	}

	public boolean tryShow(long minPlayTime, int probability) {
		return false;
	}

	public void close() {
	}

	public void stop() {
	}
}
