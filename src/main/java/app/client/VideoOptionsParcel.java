/*
 * Holds three video flags in public final fields, fixed at construction.
 */
package app.client;

/**
 * The video option flags as handed over to VideoOptions.
 */
public final class VideoOptionsParcel {

  public final boolean startMuted;
  public final boolean customControlsRequested;
  public final boolean clickToExpandRequested;

  /**
   * All three arguments are booleans, so a swapped order still compiles and silently mislabels the
   * flags.
   */
  public VideoOptionsParcel(boolean startMuted, boolean customControlsRequested, boolean clickToExpandRequested) {
    this.startMuted = startMuted;
    this.customControlsRequested = customControlsRequested;
    this.clickToExpandRequested = clickToExpandRequested;
  }
}
