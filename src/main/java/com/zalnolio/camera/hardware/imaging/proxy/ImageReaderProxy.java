package com.zalnolio.camera.hardware.imaging.proxy;

import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

/**
 * An image reader: the pictures that the camera puts into its surface.
 */
public class ImageReaderProxy {

    /**
     * Hears that a picture is there.
     */
    public interface OnImageAvailableListener {
        void onImageAvailable();
    }

    private final ImageReader reader;

    ImageReaderProxy(ImageReader reader) {
        this.reader = reader;
    }

    public void setOnImageAvailableListener(final OnImageAvailableListener listener, Handler handler) {
        // The listener only hears that a picture is there and fetches it with acquireLatestImage.
        // The handler picks the thread the call runs on.
        reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                listener.onImageAvailable();
            }
        }, handler);
    }

    /**
     * The newest picture, or null when there is none.
     */
    public ImageProxy acquireLatestImage() {
        // Older pictures in the queue are dropped. The caller must close the picture it gets.
        android.media.Image image = reader.acquireLatestImage();
        return image == null ? null : new ImageProxy(image);
    }

    /**
     * The surface that the camera puts the pictures into.
     */
    public Surface getSurface() {
        return reader.getSurface();
    }

    public void close() {
        // After this the reader's surface can no longer take pictures.
        reader.close();
    }
}
