/*
 * Takes a snapshot of capture capabilities at construction time. Camera presence comes from the
 * device's id, HDR and flash mode come from the settings object, and flash hardware comes from the
 * info source for the chosen facing. Every getter returns the stored value, so later changes to
 * these inputs only show in a new instance.
 */
package com.zalnolio.camera.capability;

import com.a.a.a.a.g;
import com.zalnolio.camera.app.CameraDevice;
import com.zalnolio.camera.hardware.CameraUnit;
import com.zalnolio.camera.hardware.config.CameraInfoSource;

/**
 * Combination of camera and settings capabilities to offer a single
 * interface to get mode capabilities.
 */
public class DeviceCapabilities implements CaptureCapabilities {
  private final boolean cameraAvailable;
  private final boolean flashAvailable;
  private final boolean autoFlash;
  private final boolean hdrEnabled;

  public DeviceCapabilities(CameraDevice cameraDevice,
                            g settings,
                            CameraInfoSource cameraInfo,
                            boolean useFrontCamera) {
    // An id of -1 counts as no camera. Any other id, including 0, counts as available.
    cameraAvailable = cameraDevice.getCameraId() != -1;
    hdrEnabled = settings.a(g.d.HDR);

    CameraUnit.Facing facing = (useFrontCamera) ? CameraUnit.Facing.FRONT : CameraUnit.Facing.BACK;
    flashAvailable = cameraInfo.getAvailability(facing) != CameraInfoSource.Availability.NONE;
    autoFlash = isAutoOrOnFlash(settings);
  }

  @Override
  public boolean isCameraAvailable() {
    return cameraAvailable;
  }

  @Override
  public boolean isHdrEnabled() {
    return hdrEnabled;
  }

  @Override
  public boolean isFlashAvailable() {
    return flashAvailable;
  }

  @Override
  public boolean isAutoFlash() {
    return autoFlash;
  }

  private boolean isAutoOrOnFlash(g settings) {
    return settings.a(g.b.AUTO) ||
        settings.a(g.b.ON);
  }
}
