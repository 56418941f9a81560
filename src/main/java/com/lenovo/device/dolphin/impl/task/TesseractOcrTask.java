/*
 * Runs Tesseract OCR on either an in-memory bitmap or an image file and turns the recognised text
 * into Line objects, each paired with a rectangle. prepareAndRunOcr() first defaults the OCR
 * region to the whole image, then recognizeText() drives the engine in order: set the image, set
 * one rectangle or a sorted list of regions, read the UTF-8 text, then clear. enqueue() posts to
 * the Handler for asynchronous use, and execute() uses the base class's checked synchronous path.
 */
package com.lenovo.device.dolphin.impl.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;

import com.googlecode.tesseract.android.TessBaseAPI;
import com.lenovo.device.dolphin.impl.logging.LoggerImpl;
import com.lenovo.device.dolphin.impl.log.LogCollecter;
import com.lenovo.device.dolphin.sdk.DolphinException;
import com.lenovo.device.dolphin.sdk.callback.DolphinCallback;
import com.lenovo.device.dolphin.sdk.model.Line;
import com.lenovo.device.dolphin.sdk.model.OCRParams;
import com.lenovo.device.dolphin.sdk.model.OCRResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TesseractOcrTask extends BaseDolphinTask {
    private File imageFile;
    private OCRParams params;
    private Handler handler;
    private static final String TAG = TesseractOcrTask.class.getSimpleName();
    private Bitmap bitmap;
    private TessBaseAPI ocrEngine;

    @Override
    protected Object compute() throws DolphinException {
        return computeOcr();
    }

    @Override
    public Object execute() throws DolphinException {
        return executeOcr();
    }

    /**
     * When both bitmap and imageFile are given, the bitmap is used for sizing and recognition, and
     * the file is ignored.
     */
    public TesseractOcrTask(File imageFile, Bitmap bitmap, OCRParams params, Handler handler, TessBaseAPI ocrEngine) {
        this.imageFile = imageFile;
        this.bitmap = bitmap;
        this.params = params;
        this.handler = handler;
        this.ocrEngine = ocrEngine;
    }

    protected OCRResult computeOcr() throws DolphinException {
        return prepareAndRunOcr();
    }

    public OCRResult executeOcr() throws DolphinException {
        return (OCRResult) super.execute();
    }

    @Override
    public void enqueue(DolphinCallback dolphinCallback, Object userData) throws DolphinException {
        super.enqueue(dolphinCallback, userData);
        handler.post(this);
    }

    @Override
    public void cancel() {
        // Here the task is marked canceled before the pending post is removed. Either way, the
        // base class suppresses delivery.
        super.cancel();
        handler.removeCallbacks(this);
    }

    /**
     * Without a preset region, the full image becomes the region. For a 1200x800 bitmap that gives
     * Rect(0, 0, 1200, 800). For a file, only the bounds are decoded, which is cheaper than
     * loading the pixels.
     */
    private OCRResult prepareAndRunOcr() throws DolphinException {
        if (bitmap != null) {
            if (!params.hasSetRegion()) {
                params.setRect(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
            }
        } else {
            if (!params.hasSetRegion()) {
                // Only read the image bounds, without decoding the pixels
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
                params.setRect(new Rect(0, 0, options.outWidth, options.outHeight));
            }
        }
        long time1 = 0L;

        // Timing is measured and logged only when the engine mode is OEM_TESSERACT_ONLY.
        if (params.getEngineMode() == TessBaseAPI.OEM_TESSERACT_ONLY) {
            time1 = System.currentTimeMillis();
        }

        OCRResult ocrResult = recognizeText();

        if (params.getEngineMode() == TessBaseAPI.OEM_TESSERACT_ONLY) {
            long time2 = System.currentTimeMillis();
            Log.i(TAG, "third tradition ocr time is " + (time2 - time1) + " ms");
        }

        return ocrResult;
    }

    private OCRResult recognizeText() throws DolphinException {
        LogCollecter.ocrEntry(false, params);

        if (bitmap != null) {
            ocrEngine.setImage(bitmap);
        } else {
            ocrEngine.setImage(imageFile);
        }

        List<Rect> ctpnList = new ArrayList<Rect>();

        // With no region list, or an empty one, the single rectangle from params is used.
        if (params.getCTPNRegion() == null || params.getCTPNRegion().points == null
                || params.getCTPNRegion().points.size() <= 0) {
            ocrEngine.setRectangle(params.getRect());
        } else {
            List<Rect> array = new ArrayList<Rect>();

            for (Integer[] arr : params.getCTPNRegion().points) {
                // Each array needs at least six entries: entries 0 and 1 become left and top, and
                // entries 4 and 5 become right and bottom. For example, {10, 20, _, _, 110, 60}
                // gives Rect(10, 20, 110, 60).
                Rect rect = new Rect(arr[0], arr[1], arr[4], arr[5]);
                array.add(rect);
            }

            // Sort regions top to bottom, then left to right
            Collections.sort(array, new Comparator<Rect>() {
                @Override
                public int compare(Rect lhs, Rect rhs) {
                    return compareByPosition(lhs, rhs);
                }

                public int compareByPosition(Rect lhs, Rect rhs) {
                    final int deltaV1 = lhs.top - rhs.top;
                    return deltaV1 == 0 ? lhs.left - rhs.left : deltaV1;
                }
            });

            ocrEngine.setRectangleList(array);

            // This copy keeps the same sorted order given to the engine, so text line i is paired
            // with region i below.
            ctpnList.addAll(array);
        }

        OCRResult result = new OCRResult();

        String ocrResult = ocrEngine.getUTF8Text();

        List<Line> lines = new ArrayList<Line>();
        // A null text result leaves the content as an empty list.
        if (ocrResult != null) {
            // The limit -1 keeps trailing empty strings, so text ending in a newline yields a
            // final empty element. With 3 regions, "a\nb\nc\n" splits into four parts, which
            // passes the check and gives lines a, b and c, dropping the trailing empty one. Any
            // other count throws LOCAL_OCR_FAILED.
            String[] strs = ocrResult.split("\n", -1);
            if (ctpnList.size() > 0 && ctpnList.size() != strs.length - 1) {
                throw new DolphinException(DolphinException.ErrorCode.LOCAL_OCR_FAILED);
            }

            if (ctpnList.size() > 0) {
                for (int i = 0; i < strs.length - 1; i++) {
                    Line line = new Line();
                    line.setText(strs[i]);
                    line.setRect(ctpnList.get(i));
                    lines.add(line);
                }
            } else {
                // Without regions, every split part, including a trailing empty one, becomes a
                // line carrying the whole OCR rectangle.
                for (int i = 0; i < strs.length; ++i) {
                    Line line = new Line();
                    line.setRect(params.getRect());
                    line.setText(strs[i]);
                    lines.add(line);
                }
            }
        }

        result.setContent(lines);

        // The engine is cleared only after its text has been read.
        ocrEngine.clear();

        LogCollecter.ocrExit(false, lines.size());

        LoggerImpl.getInstance().debug(TAG, ocrResult);

        return result;
    }
}
