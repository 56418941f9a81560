package com.zalnolio.camera.app;

import android.view.TextureView;

import com.zalnolio.camera.generatedocument.PreviewImageManager;
import com.zalnolio.camera.generatedocument.ui.preview.BorderView;

/**
 * The screen that a camera module works for: it shows the preview and takes the pictures.
 */
public interface CameraHost {
    /**
     * The view that shows the camera's preview.
     */
    TextureView getPreviewView();

    /**
     * Finds the document in the preview's frames.
     */
    PreviewImageManager getPreviewImageManager();

    /**
     * Outlines the document found on the preview.
     */
    BorderView getBorderView();

    /**
     * A picture was taken, as JPEG.
     */
    void onPictureTaken(byte[] jpeg);
}
