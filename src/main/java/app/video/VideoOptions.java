/*
 * Copies three video flags from a VideoOptionsParcel into final fields when constructed, so later
 * changes to the parcel do not affect this object.
 */
package app.video;

import app.client.VideoOptionsParcel;

/**
 * Stores the app's video-related options.
 */
public final class VideoOptions {

  private final boolean clickToExpandRequested;
  private final boolean customControlsRequested;
  private final boolean startMuted;


  public VideoOptions(VideoOptionsParcel videoOptionsParcel) {
    startMuted = videoOptionsParcel.startMuted;
    customControlsRequested = videoOptionsParcel.customControlsRequested;
    clickToExpandRequested = videoOptionsParcel.clickToExpandRequested;
  }

  public boolean getCustomControlsRequested() {
    return customControlsRequested;
  }


  /**
   * Returns the same field as getCustomControlsRequested.
   */
  public boolean getCustomControlsRequestedFlag() {
    return customControlsRequested;
  }

  public boolean getStartMuted() {
    return startMuted;
  }
}
