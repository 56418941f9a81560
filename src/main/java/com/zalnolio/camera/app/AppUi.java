package com.zalnolio.camera.app;

/**
 * The camera screen's user interface.
 */
public class AppUi {

    /**
     * What a mode captures.
     */
    public enum ModeType {
        /**
         * CAPTURE_INTENT is the mode that returns its picture to another app's capture intent.
         */
        PHOTO, CAPTURE_INTENT
    }
}
