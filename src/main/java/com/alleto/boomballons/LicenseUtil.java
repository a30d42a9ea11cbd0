package com.alleto.boomballons;

import android.content.Context;
import android.content.SharedPreferences;

public class LicenseUtil {

	protected static boolean unlockedFlag = true;

	/**
	 * hdVersion returns true without reading preferences. Otherwise the result is the "klucz" flag
	 * from "alleto_codes", false if it was never stored. Both paths update unlocked.
	 */
	public static boolean isUnlocked(boolean hdVersion, Context context) {
		boolean cachedLicense = false;
		if (hdVersion) {
			unlocked = true;
			return true;
		}
		SharedPreferences codes = context.getSharedPreferences("alleto_codes", 0);
		cachedLicense = codes.getBoolean("klucz", false);
		return unlocked = cachedLicense;
	}

	public static boolean unlocked = false;

	static String getStoreName() {
		return "GOOGLE";
	}

	public static String getProAppUrl() {
		return "market://details?id=com.example.boomballonspro";
	}

	public static String getPublisherUrl() {
		return "market://search?q=pub:Example Studio";
	}

	public static String getAppUrl(String packageName) {
		return "market://details?id=" + packageName;
	}
}
