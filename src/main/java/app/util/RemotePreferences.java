/*
 * Keeps key=value settings downloaded from a server and stored in Preferences, and reads typed
 * values from that text. The constructor loads the stored text. It then starts run on a new thread
 * when debug is on or the last download is older than remotePrefsDTd days (5 by default). run
 * stores a well-framed reply and sets downloadPending, and the next getRemoteValue call reloads
 * the cache from storage.
 */
package app.util;

import java.util.HashMap;

public class RemotePreferences implements Runnable {
  private Preferences preferences;
  private String appName;
  private int launchId;
  private String cachedData;
  private volatile boolean downloadPending = false;
  private boolean debug;

  public RemotePreferences(String name, Preferences prefs, int launchId, boolean debug) {
    this.debug = debug;
    appName = name;
    preferences = prefs;
    this.launchId=launchId;
    cachedData = prefs.getStringWithDefault("MyRemotePreferences13Data", "");
    if(debug)System.out.println("remPrefs:\n"+cachedData);
    // Read from the cache just loaded, so the refresh interval comes from the previously
    // downloaded data.
    long refreshInDays = getRemoteLong("remotePrefsDTd", 5);
    if(prefs.getTimeSince("MyRemotePreferences13") > refreshInDays * 86400000l || debug) {
      if(debug)System.out.println("force remote downloads");
      startDownload();
    }
  }

  private void startDownload() {
    // The timestamp is backdated by three days. If the download fails, the next attempt comes once
    // the elapsed time plus three days exceeds the interval, which is two days later with the
    // default of 5.
    preferences.putLong("MyRemotePreferences13", System.currentTimeMillis() - 3 * 86400000l);
    Thread preferencesDownloadThread = new Thread(this);
    preferencesDownloadThread.start();
  }

  /**
   * Get remote value, if no value associated with such key, null is returned,
   * no default values are provided here.
   */
  public synchronized String getRemoteValue(String key) {
    if (downloadPending) {
      downloadPending = false;
      cachedData = preferences.getStringWithDefault("MyRemotePreferences13Data", "");
      if(debug)System.out.println(cachedData);
    }
    if (cachedData != null) {
      // Only lines with exactly one = match, so the !OK and !END frame lines never match. The
      // first matching line wins.
      String[] lines = cachedData.split("\\r?\\n");
      if (lines != null)
        for (String line : lines) {
          String[] keyVal = line.split("=");
          if (keyVal != null && keyVal.length == 2 && keyVal[0].compareTo(key) == 0) return keyVal[1];
        }
    }
    return null;
  }

  /**
   * get remote value as integer, if any error is met return default value
   */
  public int getRemoteInt(String key, int defaultValue) {
    int result = defaultValue;
    String sval = getRemoteValue(key);
    if (sval != null) {
      try {
        // A missing key or unparsable text leaves defaultValue in place.
        result = Integer.parseInt(sval);
      } catch (Exception e) {
      }
    }
    return result;
  }

  /**
   * get remote value as long, if any error is met return default value
   */
  public long getRemoteLong(String key, long defaultValue) {
    long result = defaultValue;
    String sval = getRemoteValue(key);
    if (sval != null) {
      try {
        result = Long.parseLong(sval);
      } catch (Exception e) {
      }
    }
    return result;
  }

  @Override
  public void run() {

    String result = null;
    try {
      HashMap<String, String> params = new HashMap<String, String>();
      params.put("key", "REMOTE_PREFS_KEY");
      params.put("app", appName);
      params.put("launchId", "" + launchId);
      HttpRequester requester = new HttpRequester("https://appvendor.example/misc/prefs.php", params);
      result = requester.executePost();
    } catch (Exception e) {
      result = null;
    }
    if(debug)System.out.println("downloaded:" + result);
    if (result != null) {
      result = result.trim();
      String[] lines = result.split("\\r?\\n");
      // After trimming, a reply is accepted only if it has at least two lines, starts with !OK and
      // ends with !END. Otherwise the stored data and the backdated timestamp stay as they are.
      if (lines != null && lines.length > 1 && lines[0].compareTo("!OK") == 0 && lines[lines.length - 1].compareTo("!END") == 0) {
        preferences.putLong("MyRemotePreferences13", System.currentTimeMillis());
        preferences.putString("MyRemotePreferences13Data", result);
        downloadPending = true;
      }
    }
  }

  public boolean getRemoteBoolean(String key,  boolean defaultValue) {
    // The value is read as an int, so 0 means false and any other number means true; the default
    // maps to 1 or 0.
    int intVal=getRemoteInt(key,defaultValue?1:0);
    return intVal!=0;
  }
  public String getRemoteString(String key, String defaultValue) {
    String result = defaultValue;
    String value = getRemoteValue(key);
    if (value != null) {
      result = value;
    }
    return result;
  }



}
