/*
 * Small image helpers: reading a file's EXIF orientation as 0, 90, 180 or 270 degrees, serializing
 * a Border's points to JSON through BorderPointsHolder and Gson, and giving display names for
 * DocType values.
 */
package com.lenovo.device.dolphin.impl.card;

import android.graphics.Point;
import android.media.ExifInterface;

import com.google.gson.Gson;
import com.lenovo.device.dolphin.impl.logging.LoggerImpl;
import com.lenovo.device.dolphin.impl.model.BorderPointsHolder;
import com.lenovo.device.dolphin.sdk.model.Border;
import com.lenovo.device.dolphin.sdk.model.DocType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImageUtils {

    public static final String TAG = ImageUtils.class.getSimpleName();



    /**
     * Only the three plain rotation tags give a non-zero result. Flipped or transposed
     * orientations, a missing tag and any IOException all give 0.
     */
    public static int readExifRotation(String imagePath) {
        ExifInterface exif;
        int rotate = 0;
        try {
            exif = new ExifInterface(imagePath);
            // An image without an orientation tag reads as ORIENTATION_NORMAL and falls to the
            // default case.
            int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            LoggerImpl.getInstance().info(TAG, "orientation is " + ori);
            switch (ori) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return rotate;
    }

    public static String bordersToJson(Border border) {
        BorderPointsHolder holder = new BorderPointsHolder();
        List<Point> points = new ArrayList<Point>();
        // Copies each point, in the same order, into a new android.graphics.Point. Both border and
        // its points array must be non-null.
        for (int j = 0; j < border.points.length; j++) {
            points.add(new Point(border.points[j].x, border.points[j].y));
        }
        // The list is turned into an array because setBorderPoints takes a Point[].
        Point[] points_ = new Point[points.size()];
        points.toArray(points_);
        holder.setBorderPoints(points_);
        return new Gson().toJson(holder);
    }

    public static String docTypeName(DocType docType) {
        // OCR_AUTO_ENHANCE, and any other type not listed, falls to default and gives an empty
        // string. A null docType makes the enum switch throw NullPointerException.
        String name = "";
        switch (docType) {
            case DOCUMENT:
                name = "Document";
                break;
            case ID_CARD:
                name = "IdCard";
                break;
            case ORDINARY_TEXT:
                name = "OrdinaryText";
                break;
            case BUSINESS_CARD:
                name = "BusinessCard";
                break;
            case TEST_PAPER:
                name = "TestPaper";
                break;
            case TEST_QUESTIONS:
                name = "TestQuestion";
                break;
            case PPT:
                name = "PowerPoint";
                break;
            case WHITE_BOARD:
                name = "WhiteBoard";
                break;
            default:
                break;
        }
        return name;
    }
}
