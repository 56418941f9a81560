package com.zalnolio.camera.module;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import com.a.a.a.a.e;
import com.a.a.a.a.g;
import com.zalnolio.camera.CameraActivity;
import com.zalnolio.camera.app.AppUi;
import com.zalnolio.camera.app.CameraDevice;
import com.zalnolio.camera.app.CameraHost;
import com.zalnolio.camera.capability.CaptureCapabilities;
import com.zalnolio.camera.capability.DeviceCapabilities;
import com.zalnolio.camera.hardware.config.CameraInfoSource;
import com.zalnolio.camera.settings.PreferenceStore;

/**
 * What the camera modules share: the camera is open while the module is both active and resumed,
 * with its preview on the host's view once that view's surface is there; the shutter takes one
 * picture at a time, and the picture goes to the host.
 */
public abstract class BaseCameraModule implements CameraModule, CameraDevice, TextureView.SurfaceTextureListener {
    protected final CameraHost host;
    protected CameraActivity activity;
    protected PreferenceStore settings;
    private boolean active;
    private boolean resumed;
    /**
     * Means the camera is meant to be open, even while it still waits for the preview surface.
     */
    private boolean open;
    /**
     * Set while a picture is on its way. Cleared when the picture comes back or the camera closes.
     */
    private boolean capturing;

    protected BaseCameraModule(CameraHost host) {
        this.host = host;
    }

    @Override
    public void setPreferences(e.g preferences) {
    }

    @Override
    public void init(CameraActivity cameraActivity, boolean isUiEnabled, boolean isCameraHeldOpen) {
        activity = cameraActivity;
    }

    @Override
    public void setSettings(PreferenceStore preferenceStore) {
        settings = preferenceStore;
    }

    @Override
    public void setActive(boolean hasFocus) {
        active = hasFocus;
        update();
    }

    @Override
    public void onResume() {
        resumed = true;
        update();
    }

    @Override
    public void onPause() {
        resumed = false;
        update();
    }

    @Override
    public void onDestroy() {
        // Destroying goes through the pause path, so an open camera gets closed.
        onPause();
    }

    /**
     * The camera follows active && resumed. The open flag keeps an open or a close from running
     * twice in a row.
     */
    private void update() {
        if (active && resumed && !open) {
            // Set before the surface exists, so onSurfaceTextureAvailable knows it still has to
            // open the camera.
            open = true;
            TextureView preview = host.getPreviewView();
            if (preview.isAvailable()) {
                openCamera(preview.getSurfaceTexture());
            } else {
                // In this case the camera opens later, in onSurfaceTextureAvailable.
                preview.setSurfaceTextureListener(this);
            }
        } else if (!(active && resumed) && open) {
            open = false;
            // A picture still on its way is given up, so the shutter works again after reopening.
            capturing = false;
            closeCamera();
        }
    }

    @Override
    public CaptureCapabilities getCapabilities() {
        // Each call builds a new capability object over the camera info for the activity given to
        // init.
        return new DeviceCapabilities(this, getCaptureSettings(), new CameraInfoSource(activity), false);
    }

    @Override
    public AppUi.ModeType getModeType() {
        return AppUi.ModeType.PHOTO;
    }

    @Override
    public boolean isCapturing() {
        return capturing;
    }

    @Override
    public void onShutterButtonFocus(boolean pressed) {
    }

    @Override
    public void onShutterButtonClick() {
        // Only one picture at a time. -1 from getCameraId is taken as no camera open.
        if (!capturing && getCameraId() != -1) {
            capturing = true;
            takePicture();
        }
    }

    /**
     * The camera gave the picture, or null when it failed; called on the main thread.
     */
    protected void onPictureTaken(byte[] jpeg) {
        // Cleared before the host hears anything, so the shutter works again even after a failed
        // picture.
        capturing = false;
        if (jpeg != null) {
            host.onPictureTaken(jpeg);
        }
    }

    /**
     * Whether the camera is to be open: the module is active and resumed.
     */
    protected boolean isOpen() {
        return open;
    }

    /**
     * Opens the camera with its preview on the surface.
     */
    protected abstract void openCamera(SurfaceTexture preview);

    protected abstract void closeCamera();

    protected abstract void takePicture();

    /**
     * The flash and scene modes that the capture requests carry.
     */
    protected abstract g getCaptureSettings();

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Opens only if the camera is still meant to be open and isn't open yet. The surface may
        // arrive after a pause.
        if (open && getCameraId() == -1) {
            openCamera(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the view release the surface texture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
