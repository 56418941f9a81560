package com.zalnolio.camera.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the device's camera sensor: what the lens sees is the picture file that the system
 * property camera.scene names, or a plain grey field when none is given.
 */
public final class Sensor {
    /** The size of the grey field, and of the pictures the camera says it takes. */
    public static final int WIDTH = 1600;
    public static final int HEIGHT = 1200;
    private static final int HAL_PIXEL_FORMAT_BLOB = 0x21;
    private static final int HAL_PIXEL_FORMAT_IMPLEMENTATION_DEFINED = 0x22;

    private Sensor() {
    }

    public static Bitmap scene() {
        String path = System.getProperty("camera.scene");
        Bitmap scene = path == null ? null : BitmapFactory.decodeFile(path);
        if (scene == null) {
            scene = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
            scene.eraseColor(Color.GRAY);
        }
        return scene;
    }

    public static byte[] jpeg(Bitmap scene) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scene.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * The device's back camera, with a flash, mounted at 90 degrees, as both camera APIs see it.
     */
    public static void addBackCamera(Context context) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        StreamConfiguration[] outputs = {new StreamConfiguration(HAL_PIXEL_FORMAT_BLOB, WIDTH, HEIGHT, false),
                new StreamConfiguration(HAL_PIXEL_FORMAT_IMPLEMENTATION_DEFINED, WIDTH, HEIGHT, false),
                new StreamConfiguration(ImageFormat.YUV_420_888, WIDTH, HEIGHT, false),
                new StreamConfiguration(ImageFormat.YUV_420_888, 640, 480, false)};
        StreamConfigurationDuration[] none = {};
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(outputs, none, none,
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, false));
        ShadowCameraManager cameras = Shadow.extract(context.getSystemService(Context.CAMERA_SERVICE));
        cameras.addCamera("0", characteristics);

        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }
}
