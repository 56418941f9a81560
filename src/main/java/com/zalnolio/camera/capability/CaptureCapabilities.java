package com.zalnolio.camera.capability;

/**
 * Read-only flags describing the camera, flash and HDR state of the current capture mode.
 */
public interface CaptureCapabilities {
  /**
   * @return True if the camera is available on the system.
   */
  public boolean isCameraAvailable();

  /**
   * @return The HDR mode is enabled.
   */
  public boolean isHdrEnabled();

  /**
   * @return True if there is a flash unit on the camera.
   */
  public boolean isFlashAvailable();

  /**
   * @return Flash is set to the auto or to on.
   */
  public boolean isAutoFlash();
}
