// Stand-in for the ad library's logger, which can't be had here.
package com.google.android.gms.internal.ads;

import android.util.Log;

public final class sl0 {

	public static void e(String message, Throwable t) {
		Log.e("Ads", message, t);
	}
}
