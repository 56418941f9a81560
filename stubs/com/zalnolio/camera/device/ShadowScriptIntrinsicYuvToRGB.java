package com.zalnolio.camera.device;

import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicYuvToRGB;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the device's RenderScript YUV conversion: the input's NV21 bytes become the output
 * allocation's RGBA pixels.
 */
@Implements(ScriptIntrinsicYuvToRGB.class)
public class ShadowScriptIntrinsicYuvToRGB {
    private Allocation input;

    @Implementation
    protected void setInput(Allocation input) {
        this.input = input;
    }

    @Implementation
    protected void forEach(Allocation output) {
        // Unlike the device, which converts on RenderScript, this stub stores the result in the
        // output's stub pixel array, not in allocation memory, so only that stub's copyTo(Bitmap)
        // reads it.
        int width = output.getType().getX();
        int height = output.getType().getY();
        byte[] nv21 = ((ShadowRenderScriptAllocation) Shadow.extract(input)).bytes;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int chroma = width * height + (y / 2) * width + (x & ~1);
                int c = (nv21[y * width + x] & 0xFF) - 16;
                int v = (nv21[chroma] & 0xFF) - 128;
                int u = (nv21[chroma + 1] & 0xFF) - 128;
                int r = clamp((298 * c + 409 * v + 128) >> 8);
                int g = clamp((298 * c - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((298 * c + 516 * u + 128) >> 8);
                pixels[y * width + x] = 0xFF000000 | r << 16 | g << 8 | b;
            }
        }
        ((ShadowRenderScriptAllocation) Shadow.extract(output)).pixels = pixels;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
