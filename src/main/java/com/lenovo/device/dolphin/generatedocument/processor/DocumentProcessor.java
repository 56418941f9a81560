package com.lenovo.device.dolphin.generatedocument.processor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.lenovo.device.dolphin.generatedocument.nativeimpl.NativeImageProcessor;
import com.lenovo.device.dolphin.impl.card.DocTypeMapper;
import com.lenovo.device.dolphin.sdk.DolphinException;
import com.lenovo.device.dolphin.sdk.model.Border;
import com.lenovo.device.dolphin.sdk.model.DocType;

/**
 * Java side of the local image engine. One instance serves both the engine's handler thread and
 * synchronous callers, so every call is synchronized.
 */
public class DocumentProcessor {
    /**
     * One native processor per instance; every method using it is synchronized, so only one thread
     * at a time is inside the native code.
     */
    private final NativeImageProcessor mNativeProcessor = new NativeImageProcessor();

    public synchronized int init(String faceModelPath, int mode) {
        return mNativeProcessor.init(faceModelPath, mode);
    }

    /**
     * Exactly one of bitmap and path is set. Fills out.points with the four corners, clockwise from
     * top-left, and returns whether a border was found; when none is found, out holds the corners of
     * the whole image, so it can still be passed on to enhance.
     */
    public synchronized boolean detectBorder(Bitmap bitmap, String path, Border hint, Border out,
                                             DocType docType) throws DolphinException {
        // The SDK document type is mapped to the native engine's code before each native call.
        int nativeDocType = DocTypeMapper.toNativeDocType(docType);
        // A null hint, or one without points, reaches the native side as null.
        int[] hintArr = toArray(hint);
        int[] found = (bitmap != null)
                ? mNativeProcessor.detectBorder(bitmap, nativeDocType, hintArr)
                : mNativeProcessor.detectBorder(path, nativeDocType, hintArr);
        // Four corners as x,y pairs need at least 8 values; a null or shorter result counts as no
        // border.
        boolean detected = found != null && found.length >= 8;
        out.points = toPoints(detected ? found : wholeImage(bitmap, path));
        return detected;
    }

    /**
     * Returns a new bitmap of the image cut to the border and enhanced for the document type.
     */
    public synchronized Bitmap enhance(Bitmap bitmap, String path, Border border, DocType docType,
                                       boolean enhanced) throws DolphinException {
        int nativeDocType = DocTypeMapper.toNativeDocType(docType);
        // The enhanced flag reaches the native side as type 1, otherwise 0.
        int type = enhanced ? 1 : 0;
        return (bitmap != null)
                ? mNativeProcessor.enhance(bitmap, nativeDocType, toArray(border), type)
                : mNativeProcessor.enhance(path, nativeDocType, toArray(border), type);
    }

    /**
     * Corners are inclusive pixel positions, clockwise from top-left, e.g. 1200x800 gives (0,0),
     * (1199,0), (1199,799), (0,799).
     */
    private static int[] wholeImage(Bitmap bitmap, String path) {
        int width;
        int height;
        if (bitmap != null) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the bounds are read; if the file cannot be decoded they stay at -1 and the
            // corners become -2.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            width = options.outWidth;
            height = options.outHeight;
        }
        return new int[]{0, 0, width - 1, 0, width - 1, height - 1, 0, height - 1};
    }

    /**
     * Points are flattened as x,y pairs, e.g. (10,20),(30,40) gives [10, 20, 30, 40].
     */
    private static int[] toArray(Border border) {
        if (border == null || border.points == null) {
            return null;
        }
        int[] arr = new int[border.points.length * 2];
        for (int i = 0; i < border.points.length; i++) {
            arr[2 * i] = border.points[i].x;
            arr[2 * i + 1] = border.points[i].y;
        }
        return arr;
    }

    private static Point[] toPoints(int[] arr) {
        // Integer division drops an odd trailing value, so 9 values give 4 points.
        Point[] points = new Point[arr.length / 2];
        for (int i = 0; i < points.length; i++) {
            points[i] = new Point(arr[2 * i], arr[2 * i + 1]);
        }
        return points;
    }
}
