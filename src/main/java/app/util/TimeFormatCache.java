/*
 * Formats the current time as hours and minutes and keeps it, together with a label built from it,
 * until the next minute starts. getEntry rebuilds both on first use or once expiresAt has passed.
 * The 12- or 24-hour choice is made only once, when the formatter is first created.
 */
package app.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.graphics.TextRenderer;
import app.graphics.TextRenderer.Label;

/**
 * Utility for obtaining and caching time rendering once per minute.
 */
public class TimeFormatCache {

  private static TimeFormatCache instance = new TimeFormatCache();

  private SimpleDateFormat formatter;
  private String format;
  private Label entry;
  private long expiresAt;

  public static TimeFormatCache getInstance() {
    // The instance is created eagerly, so this branch runs only after resetInstance has set it to
    // null.
    if (instance == null) {
      synchronized (TimeFormatCache.class) {
        if (instance == null) {
          instance = new TimeFormatCache();
        }
      }
    }
    return instance;
  }

  /**
   * Returns whether the default short time format has no AM/PM marker.
   */
  public static boolean isTwentyFourHourFormat(){
    boolean result = true;
    try{
      Date now = new Date();
      String fmt = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(now);
      if(fmt==null)return result;
      // Looks only for AM or PM preceded by a space; any other text counts as 24-hour.
      if(fmt.contains(" AM") || fmt.contains(" PM"))result = false;
    }catch(Exception e) {
    }
    return result;
  }

  private void refresh(TextRenderer renderer) {
    if (formatter == null) {
      try {
        if(isTwentyFourHourFormat())
          formatter = new SimpleDateFormat("H:mm", Locale.US);
        else
          formatter = new SimpleDateFormat("h:mm", Locale.US);
      } catch (Exception e) {
      }
    }
    if(formatter != null) {
      format = formatter.format(Calendar.getInstance().getTime());
    }else {
      format = null;
    }
    if(renderer!=null && format!=null) {
      entry = renderer.createLabel(format);
    }else{
      entry = null;
    }
    // expire at the start of the next minute
    expiresAt = (System.currentTimeMillis() / 60000 + 1) * 60000;
  }

  public Label getEntry(TextRenderer renderer) {
    if (formatter == null) {
      refresh(renderer);
    } else if (System.currentTimeMillis() > expiresAt) {
      refresh(renderer);
    }
    return entry;
  }

  public static void resetInstance() {
    instance = null;
  }

  private TimeFormatCache() {
  }
}
