/*
 * Adapts VideoController.VideoLifecycleCallbacks to the type RemoteVideoController accepts, adding
 * no state or checks of its own.
 */
package app.client;

import app.video.VideoController;

/**
 * Forwards each lifecycle event to the wrapped callbacks.
 */
public final class VideoLifecycleCallbacksWrapper {

  private final VideoController.VideoLifecycleCallbacks callbacks;

  /**
   * A null argument is accepted here and fails only at the first forwarded event.
   */
  public VideoLifecycleCallbacksWrapper(VideoController.VideoLifecycleCallbacks callbacks) {
    this.callbacks = callbacks;
  }

  public void onVideoStart() {
    callbacks.onVideoStart();
  }

  public void onVideoPlay() {
    callbacks.onVideoPlay();
  }

  public void onVideoPause() {
    callbacks.onVideoPause();
  }

  public void onVideoEnd() {
    callbacks.onVideoEnd();
  }

  public void onVideoMute(boolean isMuted) {
    callbacks.onVideoMute(isMuted);
  }
}
