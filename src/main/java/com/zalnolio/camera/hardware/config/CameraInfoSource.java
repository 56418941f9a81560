/*
 * Answers two questions from the camera2 CameraManager: whether the device lists any camera, and
 * whether a camera facing a given side has a flash unit. A CameraAccessException reads as no
 * camera or no flash, so callers never see it.
 */
package com.zalnolio.camera.hardware.config;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.zalnolio.camera.hardware.CameraUnit;

/**
 * What the camera2 service says about the device's cameras.
 */
public class CameraInfoSource {

    /**
     * Whether a camera facing one side has a flash unit.
     */
    public enum Availability {
        NONE, AVAILABLE
    }

    private final CameraManager cameraManager;

    public CameraInfoSource(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * Whether the camera2 service lists a camera.
     */
    public boolean isAvailable() {
        try {
            return cameraManager.getCameraIdList().length > 0;
        } catch (CameraAccessException e) {
            return false;
        }
    }

    public Availability getAvailability(CameraUnit.Facing facing) {
        // Any Facing other than FRONT is treated as the back lens.
        int lensFacing = facing == CameraUnit.Facing.FRONT
                ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        try {
            // The first matching camera decides. A camera whose facing or flash info is absent
            // does not count.
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                Integer cameraFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (cameraFacing != null && cameraFacing == lensFacing
                        && Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                    return Availability.AVAILABLE;
                }
            }
        } catch (CameraAccessException e) {
            return Availability.NONE;
        }
        return Availability.NONE;
    }
}
