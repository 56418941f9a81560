package com.lenovo.device.dolphin.ocr;

import android.graphics.Bitmap;

/**
 * JNI bindings for the text detection model. The caffe and ctpn_jni libraries must be loaded
 * before any of these methods is called.
 */
public class CTPN {
    /**
     * Load the detection model.
     */
    public native int loadModel(String proto, String model);

    public native int[] predict(Bitmap bitmap);
    /**
     * Free up any allocated resources.
     */
    public native void release();

}
