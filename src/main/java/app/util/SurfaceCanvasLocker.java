package app.util;

import android.graphics.Canvas;
import android.os.Build;
import android.view.SurfaceView;

/**
 * Locks the canvas of a SurfaceView, preferring a hardware canvas on API 26 and later
 * and falling back to a software canvas if hardware locking never succeeded.
 */
public class SurfaceCanvasLocker {
  public Canvas canvas = null;
  private final SurfaceView sv;
  private boolean hardwareLocked = false;


  public SurfaceCanvasLocker(SurfaceView sv) {
    this.sv = sv;
  }


  /**
   * On API 26+ the software canvas is used only if lockHardwareCanvas() throws before any hardware
   * lock has worked. After that, a failure leaves canvas null, so callers must check it.
   */
  public void lockCanvas() {
    canvas = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      try {
        canvas = sv.getHolder().lockHardwareCanvas();
        if (canvas != null) hardwareLocked = true;
      } catch (Exception e) {
        if (!hardwareLocked) canvas = sv.getHolder().lockCanvas();
      }
    } else {
      canvas = sv.getHolder().lockCanvas();
    }
  }

  /** Locks a software canvas. */
  public void lockSoftwareCanvas() {
    canvas = null;
    // Android returns null here when the surface is not ready.
    canvas = sv.getHolder().lockCanvas();
  }


}
