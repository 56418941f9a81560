/*
 * Drives the back camera through the deprecated android.hardware.Camera API. openCamera opens the
 * first back-facing camera onto the host's texture and starts its preview, takePicture passes the
 * JPEG bytes to the base module, and closeCamera stops and releases the camera. Nothing here
 * tracks document borders.
 */
package com.zalnolio.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.a.a.a.a.g;
import com.zalnolio.camera.app.CameraHost;
import com.zalnolio.camera.log.Logger;
import com.zalnolio.camera.module.BaseCameraModule;

import java.io.IOException;

/**
 * The photo mode on the older camera API, for devices whose camera2 service lists no camera.
 */
@SuppressWarnings("deprecation")
public class PhotoModule extends BaseCameraModule {
    private static final Logger.Tag LOG = new Logger.Tag("PhotoModule");

    private Camera camera;
    private int cameraId = -1;

    public PhotoModule(CameraHost host) {
        super(host);
    }

    @Override
    protected void openCamera(SurfaceTexture texture) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The first back-facing camera is used, and the loop returns after trying it, whether or
        // not it opened.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                try {
                    camera = Camera.open(id);
                    cameraId = id;
                    Camera.Parameters parameters = camera.getParameters();
                    // Auto flash is set only when the camera lists it among its flash modes; that
                    // list may be null.
                    if (parameters.getSupportedFlashModes() != null
                            && parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                        camera.setParameters(parameters);
                    }
                    // The preview is rotated by the sensor's mounting angle from CameraInfo.
                    camera.setDisplayOrientation(info.orientation);
                    camera.setPreviewTexture(texture);
                    camera.startPreview();
                } catch (IOException | RuntimeException e) {
                    Logger.error(LOG, "the camera can't be opened", e);
                    // A partly opened camera is released, which leaves camera null and the id at
                    // -1.
                    closeCamera();
                }
                return;
            }
        }
    }

    @Override
    protected void takePicture() {
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera taken) {
                // The old API stops the preview after a capture, so the preview is restarted
                // before the bytes are passed on.
                taken.startPreview();
                PhotoModule.this.onPictureTaken(data);
            }
        });
    }

    @Override
    protected void closeCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        cameraId = -1;
    }

    @Override
    public int getCameraId() {
        return camera == null ? -1 : cameraId;
    }

    @Override
    protected g getCaptureSettings() {
        // The camera's current flash mode, auto or on, is carried over; any other mode, or no open
        // camera, gives null.
        String flash = camera == null ? null : camera.getParameters().getFlashMode();
        return new g(Camera.Parameters.FLASH_MODE_AUTO.equals(flash) ? g.b.AUTO
                : Camera.Parameters.FLASH_MODE_ON.equals(flash) ? g.b.ON : null, null);
    }
}
