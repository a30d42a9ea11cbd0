package app.client;

import android.os.RemoteException;

/**
 * The remote side of a video controller, supplied by the library's user.
 */
public interface RemoteVideoController {

  void setVideoLifecycleCallbacks(VideoLifecycleCallbacksWrapper callbacks) throws RemoteException;
}
