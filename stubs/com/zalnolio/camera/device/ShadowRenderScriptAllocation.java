package com.zalnolio.camera.device;

import android.graphics.Bitmap;
import android.renderscript.Allocation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's RenderScript memory: an allocation keeps the bytes copied into it, and
 * the pixels that a script computed into it go out to a bitmap.
 */
@Implements(Allocation.class)
public class ShadowRenderScriptAllocation {
    byte[] bytes;
    int[] pixels;

    @Implementation
    protected void copyFrom(byte[] data) {
        bytes = data.clone();
    }

    @Implementation
    protected void copyTo(Bitmap bitmap) {
        // Without script output the bitmap stays unchanged.
        if (pixels != null) {
            bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
    }
}
