/*
 * Wraps an android.media.Image, passing its size, format, crop rect and plane data straight
 * through. close hands the image back to its reader, and its plane buffers must not be read after
 * that.
 */
package com.zalnolio.camera.hardware.imaging.proxy;

import android.graphics.Rect;
import android.media.Image;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A picture from an image reader.
 */
public class ImageProxy {
    private final Image image;

    public ImageProxy(Image image) {
        this.image = image;
    }

    public void close() {
        image.close();
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    public int getFormat() {
        return image.getFormat();
    }

    public Rect getCropRect() {
        return image.getCropRect();
    }

    /**
     * Each call builds new Plane wrappers in the image's plane order; the list is new, but the
     * buffers are the image's own.
     */
    public List<Plane> getPlanes() {
        List<Plane> planes = new ArrayList<>();
        for (Image.Plane plane : image.getPlanes()) {
            planes.add(new Plane(plane));
        }
        return planes;
    }

    /**
     * One plane of the picture's pixel data.
     */
    public static class Plane {
        private final Image.Plane plane;

        Plane(Image.Plane plane) {
            this.plane = plane;
        }

        public ByteBuffer getBuffer() {
            return plane.getBuffer();
        }

        public int getRowStride() {
            return plane.getRowStride();
        }

        public int getPixelStride() {
            return plane.getPixelStride();
        }
    }
}
