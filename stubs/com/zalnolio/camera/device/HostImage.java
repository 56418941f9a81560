package com.zalnolio.camera.device;

import android.graphics.Bitmap;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * A picture in an image reader of the stand-in camera.
 */
class HostImage extends Image {
    private final int format;
    private final int width;
    private final int height;
    private final long timestamp;
    private final Plane[] planes;

    HostImage(int format, Bitmap picture, long timestamp, Plane... planes) {
        this.format = format;
        this.width = picture.getWidth();
        this.height = picture.getHeight();
        this.timestamp = timestamp;
        this.planes = planes;
        mIsImageValid = true;
    }

    @Override
    public int getFormat() {
        return format;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int getTransform() {
        return 0;
    }

    @Override
    public int getScalingMode() {
        return 0;
    }

    @Override
    public Plane[] getPlanes() {
        return planes;
    }

    /**
     * Unlike Android's Image, which throws IllegalStateException from its getters once closed,
     * this one only clears the valid flag, and its planes still answer.
     */
    @Override
    public void close() {
        mIsImageValid = false;
    }

    static class HostPlane extends Plane {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        HostPlane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return pixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
