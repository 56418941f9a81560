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

/**
 * Stand-in for the device's camera sessions: a capture request puts what the sensor sees into each
 * image reader it targets, and its callbacks follow.
 */
@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowCameraSession extends ShadowCameraCaptureSessionImpl {
    @RealObject
    private CameraCaptureSessionImpl session;
    private long frame;

    @Override
    @Implementation
    protected int capture(final CaptureRequest request, final CameraCaptureSession.CaptureCallback callback,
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
