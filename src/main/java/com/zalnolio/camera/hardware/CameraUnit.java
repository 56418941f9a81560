package com.zalnolio.camera.hardware;

/**
 * A camera of the device.
 */
public class CameraUnit {

    /**
     * The side of the device that a camera looks out of.
     */
    public enum Facing {
        /**
         * CameraInfoSource matches FRONT to the front lens and treats any other value as the back
         * lens.
         */
        FRONT, BACK
    }
}
