package com.lenovo.device.dolphin.nativestub;

import android.graphics.Bitmap;

import com.lenovo.device.dolphin.generatedocument.nativeimpl.NativeTracker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the maker's native border tracker (libengine_jni), as a Robolectric shadow: finds
 * the page in each frame as the image engine's stand-in does.
 */
@Implements(NativeTracker.class)
public class ShadowNativeTracker {

    @Implementation
    protected static void nativeSetup() {
    }

    @Implementation
    protected int init() {
        return 0;
    }

    @Implementation
    protected int[] detectBorder(Bitmap bitmap, int docType) {
        return ShadowNativeImageProcessor.findPage(bitmap);
    }

    @Implementation
    protected void release() {
    }
}
