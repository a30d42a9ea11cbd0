// Stand-in for the ad layer, which can't be had here: no banner, no ads.
package ads;

import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;

public class AdCoordinator {

	public interface Listener {
		void onAdsReady();
	}

	public static void setEnabled(boolean enabled) {
	}

	public AdCoordinator(Context context, Handler handler, boolean disabled, boolean testMode, String menuAdUnitId,
			String gameAdUnitId, Listener listener) {
	}

	public void attachBanner(ViewGroup parent) {
	}

	/** The banner takes no height. */
	public int getFrameCount(Context context) {
		return 0;
	}

	public void onLevelComplete() {
	}

	public void hideBanner() {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
