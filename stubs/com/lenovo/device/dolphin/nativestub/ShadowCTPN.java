package com.lenovo.device.dolphin.nativestub;

import android.graphics.Bitmap;

import com.lenovo.device.dolphin.ocr.CTPN;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.List;

/**
 * Stand-in for the maker's text-line detector (libcaffe and libctpn_jni behind CTPN), as a
 * Robolectric shadow: finds lines of text with TextLineFinder once its two model files are given.
 */
@Implements(CTPN.class)
public class ShadowCTPN {
    private boolean loaded;

    @Implementation
    protected int loadModel(String proto, String model) {
        loaded = new File(proto).length() > 0 && new File(model).length() > 0;
        return loaded ? 0 : -1;
    }

    /** Eight ints a line: its corners clockwise from top-left. */
    @Implementation
    protected int[] predict(Bitmap bitmap) {
        if (!loaded) {
            return new int[0];
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        List<int[]> lines = TextLineFinder.findLines(pixels, width, height);
        int[] boxes = new int[lines.size() * 8];
        for (int i = 0; i < lines.size(); i++) {
            System.arraycopy(lines.get(i), 0, boxes, i * 8, 8);
        }
        return boxes;
    }

    @Implementation
    protected void release() {
        loaded = false;
    }
}
