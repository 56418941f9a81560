package com.zalnolio.camera.device;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowTotalCaptureResult;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the device's camera sessions: a capture request puts what the sensor sees into each
 * image reader it targets, and its callbacks follow; a repeating request does so ten times a
 * second until another replaces it or the session closes.
 */
@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowCameraSession extends ShadowCameraCaptureSessionImpl {
    @RealObject
    private CameraCaptureSessionImpl session;
    private long frame;
    private ScheduledExecutorService repeating;

    /**
     * Frames come from a daemon thread with a fixed 100 ms gap between captures.
     */
    @Override
    @Implementation
    protected int setRepeatingRequest(final CaptureRequest request, final CameraCaptureSession.CaptureCallback callback,
                                      final Handler handler) {
        stopRepeating();
        repeating = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable frames) {
                Thread thread = new Thread(frames, "camera-frames");
                thread.setDaemon(true);
                return thread;
            }
        });
        repeating.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                capture(request, callback, handler);
            }
        }, 0, 100, TimeUnit.MILLISECONDS);
        return (int) frame;
    }

    @Override
    @Implementation
    protected void close() {
        stopRepeating();
        super.close();
    }

    private synchronized void stopRepeating() {
        if (repeating != null) {
            repeating.shutdownNow();
            repeating = null;
        }
    }

    /**
     * Only the request's target surfaces are used: its settings, such as JPEG orientation or flash
     * mode, change nothing here, and onCaptureCompleted gets an empty result with no metadata,
     * whereas a device applies the settings and reports them in its result.
     */
    @Override
    @Implementation
    protected synchronized int capture(final CaptureRequest request, final CameraCaptureSession.CaptureCallback callback,
                          Handler handler) {
        final long timestamp = SystemClock.elapsedRealtimeNanos();
        for (Surface target : request.getTargets()) {
            ShadowHostImageReader reader = ShadowHostImageReader.forSurface(target);
            if (reader != null) {
                reader.receive(timestamp);
            }
        }
        if (callback != null) {
            final long number = frame++;
            new Handler(handler != null ? handler.getLooper() : Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onCaptureStarted(session, request, timestamp, number);
                    callback.onCaptureCompleted(session, request, ShadowTotalCaptureResult.newTotalCaptureResult());
                }
            });
        }
        return (int) frame;
    }
}
