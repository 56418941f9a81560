/*
 * Java binding to a native image engine in the engine_jni library. The first static block loads
 * the library and calls nativeSetup once when the class loads, before any instance exists. init
 * takes a model path and a mode. detectBorder and enhance each come in a file-path form and a
 * Bitmap form, and release is the native teardown call. The native side keeps each instance's
 * state in mNativeContext, and the DOC_TYPE_ constants give the document-type numbering the engine
 * takes.
 */
package com.lenovo.device.dolphin.generatedocument.nativeimpl;

import android.graphics.Bitmap;

public class NativeImageProcessor {

    static {
        System.loadLibrary("engine_jni");
        // nativeSetup has to follow loadLibrary, because a native method can only be bound once
        // its library is in memory.
        nativeSetup();
    }

    private static final native void nativeSetup();

    /**
     * Document types as the native engine takes them.
     */
    public static final int DOC_TYPE_DOCUMENT = 0;
    public static final int DOC_TYPE_WHITE_BOARD = 1;
    public static final int DOC_TYPE_ORDINARY_TEXT = 2;
    public static final int DOC_TYPE_ID_CARD = 3;
    public static final int DOC_TYPE_BUSINESS_CARD = 4;
    public static final int DOC_TYPE_PPT = 5;
    public static final int DOC_TYPE_TEST_PAPER = 6;
    public static final int DOC_TYPE_TEST_QUESTIONS = 7;
    public static final int DOC_TYPE_OCR_AUTO_ENHANCE = 8;

    /**
     * Holds the native instance; read and written by native code.
     */
    private long mNativeContext;

    public static int CODE_0;
    public static int CODE_1;
    public static int CODE_2;
    public static int CODE_3;
    public static int CODE_4;
    public static int CODE_5;
    public static int CODE_7;
    public static int CODE_8;
    public static int CODE_20;
    public static int CODE_21;
    public static int CODE_22;
    public static int CODE_23;
    public static int CODE_24;
    public static int CODE_25;
    public static int CODE_27;
    public static int CODE_28;
    public static int CODE_29;
    public static int CODE_30;

    static {
        CODE_0 = 0;
        CODE_1 = 1;
        CODE_2 = 2;
        CODE_3 = 3;
        CODE_4 = 4;
        CODE_5 = 5;
        CODE_7 = 7;
        CODE_8 = 8;
        CODE_20 = 20;
        CODE_21 = 21;
        CODE_22 = 22;
        CODE_23 = 23;
        CODE_24 = 24;
        CODE_25 = 25;
        CODE_27 = 27;
        CODE_28 = 28;
        CODE_29 = 29;
        CODE_30 = 30;
    }

    public native int init(String faceModelPath, int mode);

    public native int[] detectBorder(String inputPath, int docType, int[] borderArr);

    public native int[] detectBorder(Bitmap bitmap, int docType, int[] borderArr);

    public native Bitmap enhance(String inputPath, int docType, int[] border, int type);

    public native Bitmap enhance(Bitmap bitmap, int docType, int[] border, int type);

    public native void release();
}
