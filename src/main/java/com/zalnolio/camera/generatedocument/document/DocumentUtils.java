package com.zalnolio.camera.generatedocument.document;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.zalnolio.camera.R;
import com.zalnolio.camera.exif.ExifReader;
import com.zalnolio.camera.log.Logger;
import com.lenovo.device.dolphin.sdk.model.Border;
import com.lenovo.device.dolphin.sdk.model.DocType;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DocumentUtils {
    private static final Logger.Tag logger = new Logger.Tag("MiscUtility");

    /**
     * Root folder on external storage, ending in a slash; CrashHandler builds its crash_report
     * path on it.
     */
    public static final String appDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Argus/";
    public static final String databasePath = appDirectory + "/Smart Scanner/.database";

    public static String getDownloadDirectory() {
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Only builds the path; the folder is not created here.
        return downloadDir.getAbsolutePath() + File.separator + "Smart Scanner";
    }

    public static String getDcimDirectory() {
        File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        return dcimDir.getAbsolutePath() + "/Smart Scanner";
    }

    /**
     * Writes bmp as a JPEG at quality 100 into the DCIM folder, creating the folder if needed and
     * overwriting any file of the same name. Returns the full path only when compress() reports
     * success; a failed compress or any exception gives null.
     */
    public static String saveBitmap(Bitmap bmp, String fileName) {
        String ret = null;
        try {
            final File storageDir = new File(DocumentUtils.getDcimDirectory());
            if (!storageDir.exists()) {
                storageDir.mkdirs();
            }

            File jpgFile = new File(storageDir, fileName);
            boolean compress;
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(jpgFile))) {
                compress = bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.flush();
            }

            if (compress) {
                ret = DocumentUtils.getDcimDirectory() + File.separator + fileName;
            }
        } catch (Exception e) {
            Logger.error(logger, e.getLocalizedMessage());
        }

        return ret;
    }

    /**
     * Notifies MediaProvider to add a new entry in the media library
     *
     * @param context Current context
     * @param path    Full path of the file
     */
    public static void insertToMediaStore(Context context, String path) {

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATA, path);

        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    public static void deleteImageFile(Context context, String path) {
        // MediaStore is asked first to delete rows whose DATA column equals path. Only when no row
        // was removed is the file deleted directly from disk.
        int count = context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Images.Media.DATA + "= ?", new String[]{path});

        if (count <= 0) {
            try {
                // new File(null) throws NullPointerException, which the catch below turns into a
                // log line.
                File file = new File(path);
                if (file.exists() && file.isFile()) {
                    boolean result = file.delete();
                    Logger.debug(logger, "delete file  " + path + "; " + result);
                }
            } catch (NullPointerException e) {
                Logger.debug(logger, "try to delete a null file!");
            }
        }
    }

    public static String formatCurrentTime(String format) {
        // Builds a fresh SimpleDateFormat with the default locale on each call; an invalid pattern
        // throws IllegalArgumentException.
        return new SimpleDateFormat(format).format(new Date(System.currentTimeMillis()));
    }

    public static String formatDate(Date date, String format) {
        return new SimpleDateFormat(format).format(date);
    }

    /**
     * Examples: "a/b.jpg" gives "b", "a.b/c" gives "c", "a/b" gives "b", "b.jpg" gives "b"; a name
     * with neither "/" nor "." is returned unchanged.
     */
    public static String getFileNameWithoutExtension(String fileName) {
        int pos = fileName.lastIndexOf("/");
        int extPos = fileName.lastIndexOf(".");
        if (pos != -1 && extPos != -1) {
            if (pos < extPos) {
                fileName = fileName.substring(pos + 1, extPos);
            } else {
                // A dot before the last slash belongs to a directory name, so everything after the
                // slash is kept.
                fileName = fileName.substring(pos + 1);
            }
        } else if (pos != -1 && extPos == -1) {
            fileName = fileName.substring(pos + 1);
        } else if (pos == -1 && extPos != -1) {
            fileName = fileName.substring(0, extPos);
        }

        return fileName;
    }

    /**
     * Returns the text after the last dot, e.g. "scan.jpg" gives "jpg" and "a.tar.gz" gives "gz";
     * with no dot it returns an empty string.
     */
    public static String getFileExtension(String fileName) {
        String ext;
        int pos = fileName.lastIndexOf(".");
        if (pos != -1) {
            ext = fileName.substring(pos + 1);
        } else {
            ext = "";
        }
        return ext;
    }

    /**
     * Maps border points from a source image of srcWidth x srcHeight shown at srcRotation into a
     * destination of dstWidth x dstHeight at dstRotation, then shifts them by dx, dy. A null or
     * empty border yields a border with an empty point array rather than null.
     */
    public static Border transformBorder(Border srcBorder, int srcWidth, int srcHeight, int srcRotation,
                                         int dstWidth, int dstHeight, int dstRotation, int dx, int dy) {
        Border targetBorder = new Border();
        if (srcBorder == null || srcBorder.points.length == 0) {
            targetBorder.points = new Point[0];
        } else {
            // Points are flattened into x,y pairs because Matrix.mapPoints works on float arrays.
            float[] testPoints = new float[srcBorder.points.length * 2];
            for (int i = 0; i < srcBorder.points.length; i++) {
                testPoints[i * 2] = srcBorder.points[i].x;
                testPoints[i * 2 + 1] = srcBorder.points[i].y;
            }

            // Relative rotation, e.g. srcRotation 90 and dstRotation 0 give (360 - 0 + 90) % 360 =
            // 90.
            int rotation = (360 - dstRotation + srcRotation) % 360;
            Matrix matrix = new Matrix();
            // setRotate turns about the origin, so each case below moves the rotated image back
            // into positive coordinates before scaling it to the destination size. For 90 and 270
            // the width and height swap, so dstWidth is divided by srcHeight.
            matrix.setRotate(rotation);

            switch (rotation) {
                case 90:
                    // Example with source 400 x 300 and destination 600 x 800: the top-right point
                    // (400,0) rotates to (0,400), moves to (300,400), and scales by 600/300 and
                    // 800/400 to (600,800), the bottom-right corner.
                    matrix.postTranslate(srcHeight, 0);
                    matrix.postScale((float) dstWidth / srcHeight, (float) dstHeight / srcWidth);
                    break;
                case 180:
                    matrix.postTranslate(srcWidth, srcHeight);
                    matrix.postScale((float) dstWidth / srcWidth, (float) dstHeight / srcHeight);
                    break;
                case 270:
                    matrix.postTranslate(0, srcWidth);
                    matrix.postScale((float) dstWidth / srcHeight, (float) dstHeight / srcWidth);
                    break;
                // Any rotation other than 90, 180 or 270 lands here: setRotate still applies it,
                // but the points are only scaled, with no translation.
                default:
                    matrix.postTranslate(0, 0);
                    matrix.postScale((float) dstWidth / srcWidth, (float) dstHeight / srcHeight);
            }
            // The offset is applied last, in destination pixels, after scaling.
            matrix.postTranslate(dx, dy);

            matrix.mapPoints(testPoints, 0, testPoints, 0, testPoints.length >> 1);
            targetBorder.points = new Point[testPoints.length / 2];
            for (int i = 0; i < targetBorder.points.length; i++) {
                // Casting truncates toward zero, so 12.9 becomes 12.
                Point point = new Point((int) testPoints[i * 2], (int) testPoints[i * 2 + 1]);
                targetBorder.points[i] = point;
            }
        }

        return targetBorder;
    }

    /**
     * Returns 0 when the file cannot be read. Returns -1 when the file is read but the orientation
     * tag is missing or is not one of the four plain rotations, for example a flip.
     */
    public static int getExifRotation(String imgPath) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(imgPath);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
            degree = exifOrientationToDegrees(orientation);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    public static int getExifRotation(InputStream inputStream) {
        int degree = 0;
        try {
            // ExifInterface accepts an InputStream only from API 24 (N). Older versions read the
            // stream with ExifReader, and its orientation value goes through the same degree
            // mapping.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ExifInterface exifInterface = new ExifInterface(inputStream);
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED);
                degree = exifOrientationToDegrees(orientation);
            } else {
                ExifReader exifReader = new ExifReader();
                exifReader.readExif(inputStream);
                int orientation = exifReader.getTagIntValue(ExifReader.TAG_ORIENTATION).intValue();
                degree = exifOrientationToDegrees(orientation);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * Maps only NORMAL, ROTATE_90, ROTATE_180 and ROTATE_270; every other value, including
     * ORIENTATION_UNDEFINED, gives -1.
     */
    private static int exifOrientationToDegrees(int exifOrientation) {
        int degree = -1;

        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                degree = 0;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                degree = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degree = 270;
                break;
        }
        return degree;
    }

    /**
     * Codes 0 to 7 map to fixed types; any other code, negative ones included, gives OTHERS.
     */
    public static DocType toDocType(int code) {
        DocType type;
        switch (code) {
            case 0:
                type = DocType.ID_CARD;
                break;
            case 1:
                type = DocType.ORDINARY_TEXT;
                break;
            case 2:
                type = DocType.DOCUMENT;
                break;
            case 3:
                type = DocType.WHITE_BOARD;
                break;
            case 4:
                type = DocType.PPT;
                break;
            case 5:
                type = DocType.BUSINESS_CARD;
                break;
            case 6:
                type = DocType.TEST_PAPER;
                break;
            case 7:
                type = DocType.TEST_QUESTIONS;
                break;
            default:
                type = DocType.OTHERS;
        }

        return type;
    }

    /**
     * -1 stands for all types. Codes outside -1 to 7 return null, so callers must handle a missing
     * name.
     */
    public static String getDocTypeName(Context context, int docType) {
        String typeName = null;
        switch (docType) {
            case -1:
                typeName = context.getResources().getString(R.string.argus_text_all);
                break;
            case 0:
                typeName = context.getResources().getString(R.string.argus_text_idcard);
                break;
            case 1:
                typeName = context.getResources().getString(R.string.argus_text_ordinary_text);
                break;
            case 2:
                typeName = context.getResources().getString(R.string.argus_text_document);
                break;
            case 3:
                typeName = context.getResources().getString(R.string.argus_text_whiteboard);
                break;
            case 4:
                typeName = context.getResources().getString(R.string.argus_text_ppt);
                break;
            case 5:
                typeName = context.getResources().getString(R.string.argus_text_business_card);
                break;
            case 6:
                typeName = context.getResources().getString(R.string.argus_text_test_paper);
                break;
            case 7:
                typeName = context.getResources().getString(R.string.argus_text_test_questions);
                break;
            default:
                break;
        }

        return typeName;
    }

    public static int toDocTypeCode(DocType docType) {
        int typeCode;
        switch (docType) {
            case TEST_PAPER:
                typeCode = 6;
                break;
            case TEST_QUESTIONS:
                typeCode = 7;
                break;
            case DOCUMENT:
                typeCode = 2;
                break;
            case WHITE_BOARD:
                typeCode = 3;
                break;
            case ID_CARD:
                typeCode = 0;
                break;
            case BUSINESS_CARD:
                typeCode = 5;
                break;
            case PPT:
                typeCode = 4;
                break;
            default:
                typeCode = 1;
        }
        return typeCode;
    }

    /**
     * Builds a new mutable list on each call; codes 5 and 7 are not included.
     */
    public static List<Integer> getSupportedTypeCodes() {
        ArrayList<Integer> doctypes = new ArrayList<>();

        // Supported document type codes, in this order
        doctypes.add(0);
        doctypes.add(4);
        doctypes.add(1);
        doctypes.add(2);
        doctypes.add(3);
        doctypes.add(6);

        return doctypes;
    }
}
