package com.zalnolio.camera.app;

/**
 * The camera that a module has open.
 */
public interface CameraDevice {
    /**
     * The open camera's id, or -1 when no camera is open.
     */
    int getCameraId();
}
