package com.zalnolio.camera.module;

import com.a.a.a.a.e;
import com.zalnolio.camera.CameraActivity;
import com.zalnolio.camera.ShutterButton;
import com.zalnolio.camera.app.AppUi;
import com.zalnolio.camera.capability.CaptureCapabilities;
import com.zalnolio.camera.settings.PreferenceStore;

/**
 * A capture mode set up through init with a CameraActivity and then driven through onResume,
 * onPause and onDestroy. Shutter button events arrive through the inherited listener.
 * getCapabilities and getModeType describe the module to its caller, and isCapturing reports
 * whether a capture is in progress.
 */
public interface CameraModule extends ShutterButton.OnShutterButtonListener {
  /**
   * Sets the preferences of the module.
   * @param preferences The preferences.
   */
  void setPreferences(e.g preferences);

  /**
   * Initializes the module.
   *
   * @param cameraActivity The main activity.
   * @param isUiEnabled Enable the UI.
   * @param isCameraHeldOpen Whether the camera is held open.
   */
  void init(CameraActivity cameraActivity,
            boolean isUiEnabled,
            boolean isCameraHeldOpen);

  /**
   * Set the preferred settings to use for initialization.
   *
   * @param preferenceStore The settings.
   */
  void setSettings(PreferenceStore preferenceStore);

  /**
   * Sets whether this module is active.
   *
   * @param hasFocus True if this module has focus.
   */
  void setActive(boolean hasFocus);

  /**
   * Resumes the current camera module.
   */
  void onResume();

  /**
   * Pauses the current camera module.
   */
  void onPause();

  /**
   * Destroys the current camera module.
   */
  void onDestroy();

  /**
   * Capabilities of the current module.
   *
   * @return The camera capabilities of the current mode.
   */
  CaptureCapabilities getCapabilities();

  /**
   * Returns the mode type associated with the module.
   */
  AppUi.ModeType getModeType();

  /**
   * Determines if capturing is executing.
   */
  boolean isCapturing();
}
