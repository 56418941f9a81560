package com.zalnolio.camera.hardware;

/**
 * A camera module can't serve what it was created for.
 */
public class ModuleInitException extends Exception {
    /**
     * The message says what the module can't serve, and no cause is attached.
     */
    public ModuleInitException(String message) {
        super(message);
    }
}
