/*
 * Wraps one private SharedPreferences file as a process-wide singleton with typed getters and
 * setters. getInstance builds the instance from the first Context it receives; later calls ignore
 * their Context until clearInstance drops the instance. Each setter writes through its own editor
 * with apply, which stores the value asynchronously. Missing keys read as false, 0 or the given
 * default.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
    private static volatile Preferences instance = null;

     /** Singleton Preferences

    */
    private String prefsName = "MYPREFS";
    private SharedPreferences sharedPrefs;

    private Preferences(Context context) {
        sharedPrefs = context.getSharedPreferences("MYPREFS", Context.MODE_PRIVATE);
    }

    private static synchronized void ensureInstance(Context ctx) {
        if (null == instance) {
            instance = new Preferences(ctx);
        }
    }

    public static synchronized void clearInstance() {
        instance = null;
    }

    public static Preferences getInstance(Context ctx) {
        // The unlocked null check avoids locking once the instance exists. ensureInstance checks
        // again under the class lock, so two first callers create only one instance.
        if (instance == null) ensureInstance(ctx);
        return instance;
    }

    /**
     * Stores the current value plus one; a missing key reads as 0 and so becomes 1.
     */
    public void incrementInt(String key) {
        int v = getInt(key);
        putInt(key, ++v);
    }

    public void setBoolean(String key, boolean value) {
        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putBoolean(key, value);
        edit.apply();
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putInt(key, value);
        edit.apply();
    }

    public void putLong(String key, long value) {
        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putLong(key, value);
        edit.apply();
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putString(key, value);
        edit.apply();
    }

    public boolean getBoolean(String key) {
        return sharedPrefs.getBoolean(key, false);
    }

    public boolean getBooleanWithDefault(String key, boolean defaultValue) {
        return sharedPrefs.getBoolean(key, defaultValue);
    }

    public int getInt(String key) {
        return sharedPrefs.getInt(key, 0);
    }

    public int getIntWithDefault(String key, int defaultValue) {
        return sharedPrefs.getInt(key, defaultValue);
    }

    public long getLongWithDefault(String key, long defaultValue) {
        return sharedPrefs.getLong(key, defaultValue);
    }

    public String getStringWithDefault(String key, String defaultValue) {
        return sharedPrefs.getString(key, defaultValue);
    }

    /**
     * Returns milliseconds since the time stored under key. An absent key counts from 0, so the
     * result is the whole current epoch time.
     */
    public long getTimeSince(String key){
        return System.currentTimeMillis()-sharedPrefs.getLong(key, 0);
    }

}
