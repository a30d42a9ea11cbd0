// Stand-in for the ad layer's network watcher, which can't be had here: watches nothing.
package util;

import android.content.Context;
import android.os.Handler;

public class NetworkMonitor {

	public interface Listener {
	}

	public NetworkMonitor(Context context, Handler handler, int bannerWidth, Listener listener) {
	}

	public void stop() {
	}
}
