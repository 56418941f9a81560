package com.lenovo.device.dolphin.nativestub;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lenovo.device.dolphin.generatedocument.nativeimpl.NativeImageProcessor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * Stand-in for the maker's native image engine (libengine_jni), as a Robolectric shadow: finds the
 * page that stands out from the background and takes the page within a border out upright.
 */
@Implements(NativeImageProcessor.class)
public class ShadowNativeImageProcessor {

    @Implementation
    protected static void nativeSetup() {
    }

    /** Needs the face model file that the engine is given. */
    @Implementation
    protected int init(String faceModelPath, int mode) {
        return faceModelPath != null && new File(faceModelPath).isFile() ? 0 : -1;
    }

    @Implementation
    protected int[] detectBorder(String inputPath, int docType, int[] borderArr) {
        return detectBorder(BitmapFactory.decodeFile(inputPath), docType, borderArr);
    }

    @Implementation
    protected int[] detectBorder(Bitmap bitmap, int docType, int[] borderArr) {
        return findPage(bitmap);
    }

    @Implementation
    protected Bitmap enhance(String inputPath, int docType, int[] border, int type) {
        return enhance(BitmapFactory.decodeFile(inputPath), docType, border, type);
    }

    /** A new bitmap of the page within the border, made upright. */
    @Implementation
    protected Bitmap enhance(Bitmap bitmap, int docType, int[] border, int type) {
        int[] page = PageFinder.rectify(pixels(bitmap), bitmap.getWidth(), bitmap.getHeight(), border);
        return Bitmap.createBitmap(page, 2, page[0], page[0], page[1], Bitmap.Config.ARGB_8888);
    }

    @Implementation
    protected void release() {
    }

    static int[] findPage(Bitmap bitmap) {
        return PageFinder.findPage(pixels(bitmap), bitmap.getWidth(), bitmap.getHeight());
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }
}
