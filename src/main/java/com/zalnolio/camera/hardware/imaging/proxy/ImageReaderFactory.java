/*
 * Creates an ImageReader with the given size, format and image limit, and returns it wrapped in an
 * ImageReaderProxy.
 */
package com.zalnolio.camera.hardware.imaging.proxy;

import android.media.ImageReader;

/**
 * Makes image readers.
 */
public final class ImageReaderFactory {
    private ImageReaderFactory() {
    }

    public static ImageReaderProxy create(int width, int height, int format, int maxImages) {
        return new ImageReaderProxy(ImageReader.newInstance(width, height, format, maxImages));
    }
}
