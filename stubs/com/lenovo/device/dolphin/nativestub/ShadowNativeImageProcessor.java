package com.lenovo.device.dolphin.nativestub;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.lenovo.device.dolphin.generatedocument.nativeimpl.NativeImageProcessor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * Stand-in for the maker's native image engine (libengine_jni), as a Robolectric shadow: finds the
 * page that stands out from the background and cuts the image to a border.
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

    /** A new bitmap of the image cut to the border. */
    @Implementation
    protected Bitmap enhance(Bitmap bitmap, int docType, int[] border, int type) {
        int[] box = PageFinder.bounds(border, bitmap.getWidth(), bitmap.getHeight());
        Bitmap cut = Bitmap.createBitmap(box[2] - box[0] + 1, box[3] - box[1] + 1, Bitmap.Config.ARGB_8888);
        new Canvas(cut).drawBitmap(bitmap, -box[0], -box[1], null);
        return cut;
    }

    @Implementation
    protected void release() {
    }

    static int[] findPage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return PageFinder.findPage(pixels, width, height);
    }
}
