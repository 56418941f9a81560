package com.zalnolio.camera.app;

import android.view.TextureView;

/**
 * The screen that a camera module works for: it shows the preview and takes the pictures.
 */
public interface CameraHost {
    /**
     * The view that shows the camera's preview.
     */
    TextureView getPreviewView();

    /**
     * A picture was taken, as JPEG.
     */
    void onPictureTaken(byte[] jpeg);
}
