/*
 * Holds a remote video controller and a lifecycle callback under one lock and keeps them paired. A
 * callback set before any controller exists is stored and handed over when setRemoteController
 * runs. A callback set after that goes straight to the controller, wrapped in
 * VideoLifecycleCallbacksWrapper. The callback methods do nothing unless a subclass overrides
 * them.
 */
package app.video;

import android.os.RemoteException;

import app.client.RemoteVideoController;
import app.client.VideoLifecycleCallbacksWrapper;

import com.google.android.gms.internal.ads.sl0;

import javax.annotation.concurrent.GuardedBy;

public final class VideoController {

  private final Object lock = new Object();
  @GuardedBy("lock")
  private RemoteVideoController remoteController;
  @GuardedBy("lock")
  private VideoLifecycleCallbacks lifecycleCallback;


  /**
   * This class contains video lifecycle callback methods that can be overridden as needed.
   */
  public abstract static class VideoLifecycleCallbacks {

    public void onVideoStart() {

    }


    public void onVideoMute(boolean isMuted) {

    }


    public void onVideoPlay() {
    }


    public void onVideoEnd() {
    }


    public void onVideoPause() {

    }
  }


  public void setLifecycleCallback(VideoLifecycleCallbacks videoLifecycleCallbacks) {
    synchronized (lock) {
      lifecycleCallback = videoLifecycleCallbacks;
      if (remoteController != null) {
        try {
          // A null callback is passed on as null rather than wrapped. If a RemoteException occurs,
          // the callback still stays stored locally.
          remoteController.setVideoLifecycleCallbacks(videoLifecycleCallbacks == null ? null : new VideoLifecycleCallbacksWrapper(videoLifecycleCallbacks));
        } catch (RemoteException e) {
          sl0.e("Unable to call setVideoLifecycleCallbacks on video controller.", e);
        }
      }
    }
  }


  public final RemoteVideoController getRemoteController() {
    synchronized (lock) {
      return remoteController;
    }
  }

  /**
   * Sets the underlying remote controller and re-applies the stored lifecycle callback.
   */
  public final void setRemoteController(RemoteVideoController remoteController) {
    synchronized (lock) {
      this.remoteController = remoteController;
      if (lifecycleCallback != null) {
        // This runs while lock is held. Java locks are reentrant, so the nested synchronized block
        // in setLifecycleCallback does not block.
        setLifecycleCallback(lifecycleCallback);
      }
    }
  }

}
