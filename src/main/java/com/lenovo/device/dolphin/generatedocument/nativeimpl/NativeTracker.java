package com.lenovo.device.dolphin.generatedocument.nativeimpl;

import android.graphics.Bitmap;

public class NativeTracker {

    static {
        // Loads the same library as NativeImageProcessor; loading it twice in one process is
        // harmless, but nativeSetup must still follow the load.
        System.loadLibrary("engine_jni");
        nativeSetup();
    }

    private static final native void nativeSetup();

    /**
     * Holds the native instance; read and written by native code.
     */
    private long mNativeContext;

    /**
     * Called once from BorderTrackingEngine's constructor before any detectBorder call.
     */
    public native int init();

    public native int[] detectBorder(Bitmap bitmap, int docType);

    public native void release();
}
