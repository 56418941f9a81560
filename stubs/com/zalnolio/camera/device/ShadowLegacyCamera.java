package com.zalnolio.camera.device;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the device's camera on the older camera API: a picture is what the sensor sees, as
 * JPEG.
 */
@Implements(Camera.class)
public class ShadowLegacyCamera extends ShadowCamera {
    @RealObject
    private Camera camera;

    /**
     * The raw callback is never called here, whereas Android calls it (with null data when no raw
     * picture is available); the picture is always the sensor's scene, whatever picture size the
     * camera's parameters ask for.
     */
    @Override
    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               final Camera.PictureCallback jpeg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) {
                    shutter.onShutter();
                }
                if (jpeg != null) {
                    jpeg.onPictureTaken(Sensor.jpeg(Sensor.scene()), camera);
                }
            }
        });
    }
}
