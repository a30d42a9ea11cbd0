// Stand-in for the ad layer, which can't be had here: shows no ads.
package ads;

public abstract class AdBase {

	public static void initialize() {
	}

	public void show() {
	}

	public void stop() {
	}

	public void close() {
	}
}
