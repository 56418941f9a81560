package com.zalnolio.camera.device;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Stand-in for the device's image readers: the camera puts pictures into a reader through its
 * surface, as JPEG for a JPEG reader and as YUV_420_888 planes for a YUV reader.
 */
@Implements(ImageReader.class)
public class ShadowHostImageReader {
    private static final Map<Surface, ShadowHostImageReader> READERS =
            Collections.synchronizedMap(new IdentityHashMap<Surface, ShadowHostImageReader>());

    @RealObject
    private ImageReader reader;
    private Surface surface;
    private final Deque<Image> images = new ArrayDeque<>();
    private ImageReader.OnImageAvailableListener listener;
    private Handler handler;

    static ShadowHostImageReader forSurface(Surface surface) {
        return READERS.get(surface);
    }

    @Implementation
    protected void nativeInit(Object weakSelf, int width, int height, int format, long usage,
                              int hardwareBufferFormat, int dataSpace) {
    }

    @Implementation
    protected Surface nativeGetSurface() {
        surface = new Surface(new SurfaceTexture(false));
        READERS.put(surface, this);
        return surface;
    }

    @Implementation
    protected void nativeClose() {
        READERS.remove(surface);
        synchronized (images) {
            images.clear();
        }
    }

    @Implementation
    protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler != null ? handler : new Handler(Looper.myLooper());
    }

    /**
     * Unlike Android, where acquiring more than maxImages without closing them throws
     * IllegalStateException, acquired images here never count against the limit; only queued
     * images do, and receive drops the oldest of those to make room.
     */
    @Implementation
    protected Image acquireNextImage() {
        synchronized (images) {
            return images.pollFirst();
        }
    }

    @Implementation
    protected Image acquireLatestImage() {
        synchronized (images) {
            Image latest = images.pollLast();
            images.clear();
            return latest;
        }
    }

    /** The sensor's picture arrives. */
    void receive(long timestamp) {
        Bitmap scene = Sensor.scene();
        // Any reader that is not JPEG gets YUV_420_888 planes, so a PRIVATE or RGBA reader gets
        // images whose getFormat differs from the reader's own, which Android never does.
        Image image = reader.getImageFormat() == ImageFormat.JPEG
                ? new HostImage(ImageFormat.JPEG, scene, timestamp, new HostImage.HostPlane(ByteBuffer.wrap(Sensor.jpeg(scene)), 0, 0))
                : yuv(Bitmap.createScaledBitmap(scene, reader.getWidth(), reader.getHeight(), true), timestamp);
        synchronized (images) {
            while (images.size() >= reader.getMaxImages()) {
                images.pollFirst();
            }
            images.add(image);
        }
        final ImageReader.OnImageAvailableListener current = listener;
        if (current != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    current.onImageAvailable(reader);
                }
            });
        }
    }

    /** Y at full size, then V and U interleaved at half size, as NV21 lies in memory. */
    private static Image yuv(Bitmap frame, long timestamp) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] argb = new int[width * height];
        frame.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] nv21 = new byte[width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                nv21[y * width + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (y % 2 == 0 && x % 2 == 0) {
                    int at = width * height + (y / 2) * 2 * ((width + 1) / 2) + x;
                    nv21[at] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[at + 1] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        int chromaStride = 2 * ((width + 1) / 2);
        ByteBuffer all = ByteBuffer.wrap(nv21);
        ByteBuffer yPlane = slice(all, 0, width * height);
        ByteBuffer vPlane = slice(all, width * height, nv21.length - width * height);
        ByteBuffer uPlane = slice(all, width * height + 1, nv21.length - width * height - 1);
        return new HostImage(ImageFormat.YUV_420_888, frame, timestamp, new HostImage.HostPlane(yPlane, width, 1),
                new HostImage.HostPlane(uPlane, chromaStride, 2), new HostImage.HostPlane(vPlane, chromaStride, 2));
    }

    private static ByteBuffer slice(ByteBuffer buffer, int from, int length) {
        ByteBuffer copy = buffer.duplicate();
        copy.position(from);
        copy.limit(from + length);
        return copy.slice();
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
