package app.util;

public class PlayTimeTracker {

  private Preferences prefs;

  private long totalTime = 0;
  private long savedTime = 0;
  private long lastTimestamp  = 0;
  private long elapsed        = 0;

  public PlayTimeTracker(Preferences prefs) {
    this.prefs=prefs;
    if(prefs!=null){
      totalTime = savedTime = prefs.getLongWithDefault("playTLong", 0);
    }
  }

  /** Accumulates total play time; gaps of 10 seconds or more are not counted. */
  public void accumulate() {
    // Elapsed time is measured from the previous call. The first call starts from 0, so its huge
    // gap is ignored, as are gaps of zero or less.
    elapsed = lastTimestamp;
    lastTimestamp = System.currentTimeMillis();
    elapsed = lastTimestamp - elapsed;
    if (elapsed < 10000 && elapsed > 0) totalTime += elapsed;
  }

  public void save(){
    if(prefs!=null){
      // Skips the write when the total still equals the value last loaded.
      if(totalTime!=savedTime){
        prefs.putLong("playTLong", totalTime);
      }
    }
  }

  /** Reload saved total time from Preferences.*/
  public void load(){
    if(prefs!=null){
      totalTime = savedTime = prefs.getLongWithDefault("playTLong", 0);
    }
  }

  /** Get total play time in seconds. */
  public long getPlayedSeconds(){
    // Truncates, e.g. 2999 ms gives 2 seconds.
    return totalTime/1000;
  }


}
