/*
 * Per-frame border tracker. detectBorder copies a frame and posts a DetectTask to one worker
 * thread, where NativeTracker finds the corners and the listener gets them as a Border. While the
 * volatile isBusy flag is set, new frames are dropped, and so are null or recycled ones, with no
 * error. Because detection works on its own copy, the caller can reuse or recycle its bitmap, and
 * the worker recycles the copy when it is done. The native tracker is created and initialised
 * once, in the constructor.
 */
package com.lenovo.device.dolphin.impl.logging;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.HandlerThread;

import com.lenovo.device.dolphin.generatedocument.nativeimpl.NativeTracker;
import com.lenovo.device.dolphin.impl.card.DocTypeMapper;
import com.lenovo.device.dolphin.sdk.DolphinException;
import com.lenovo.device.dolphin.sdk.TrackingEngine;
import com.lenovo.device.dolphin.sdk.callback.TrackingListener;
import com.lenovo.device.dolphin.sdk.model.Border;
import com.lenovo.device.dolphin.sdk.model.DocType;

public abstract class BorderTrackingEngine implements TrackingEngine {

    private Handler mWorkerHandler;

    private Bitmap mCurrentBitmap;

    private DocType mDocType;

    private NativeTracker mNativeTracker;

    private volatile boolean isBusy;

    private TrackingListener mTrackingListener;

    public BorderTrackingEngine() {
        HandlerThread handlerThread = new HandlerThread("dolphin-createTrackingTask");
        handlerThread.start();
        mWorkerHandler = new Handler(handlerThread.getLooper());
        mNativeTracker = new NativeTracker();
        mNativeTracker.init();
    }

    @Override
    public void detectBorder(Bitmap bitmap, DocType docType) throws DolphinException {
        if (isBusy) {
            return;
        }
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        // The type check runs before isBusy is set, so an unsupported type throws without blocking
        // later frames.
        checkDocType(docType);
        isBusy = true;
        mDocType = docType;
        // The copy is mutable and keeps the source's config; copy returns null on failure, which
        // the next check handles.
        mCurrentBitmap = bitmap.copy(bitmap.getConfig(), true);
        // A frame that can't be copied is dropped, and the engine takes the next one.
        if (mCurrentBitmap == null) {
            isBusy = false;
            return;
        }
        mWorkerHandler.post(new DetectTask());
    }

    @Override
    public void setListener(TrackingListener listener) {
        mTrackingListener = listener;
    }

    @Override
    public boolean isBusy() {
        return isBusy;
    }

    /**
     * Runs native border detection on the copied frame and reports the result to the listener.
     */
    private class DetectTask implements Runnable {

        @Override
        public void run() {
            int nativeDocType;
            try {
                nativeDocType = DocTypeMapper.toNativeDocType(mDocType);
            } catch (DolphinException e) {
                e.printStackTrace();
                isBusy = false;
                return;
            }
            int[] resultArr = mNativeTracker.detectBorder(mCurrentBitmap, nativeDocType);
            mCurrentBitmap.recycle();
            mCurrentBitmap = null;
            // isBusy is cleared before the callback, so a listener can submit the next frame from
            // inside onBorderDetected.
            isBusy = false;
            // The listener is read once into a local, so a concurrent setListener call cannot
            // change it between the null check and the call.
            TrackingListener listener = mTrackingListener;
            if (listener != null) {
                Border border = new Border();
                if (resultArr != null && resultArr.length > 0) {
                    LoggerImpl.getInstance().info("Tracking", "Detected Border");
                    border.points = convertValuesToPoints(resultArr);
                } else {
                    LoggerImpl.getInstance().info("Tracking", "No Border");
                    // An empty array, not null, tells the listener that no border was found.
                    border.points = new Point[0];
                }
                listener.onBorderDetected(border);
            }
        }
    }

    private Point[] convertValuesToPoints(int[] values) {
        Point[] corners = null;
        if (values != null) {
            // Values come in x,y pairs: 8 values give 4 points, and with an odd count such as 7
            // the last value is ignored, giving 3 points.
            corners = new Point[values.length / 2];
            for (int cornerIndex = 0; cornerIndex < corners.length; cornerIndex++) {
                corners[cornerIndex] = new Point(
                        values[2 * cornerIndex], values[2 * cornerIndex + 1]);
            }
        }
        return corners;
    }

    private void checkDocType(DocType docType) throws DolphinException {
        // OCR_AUTO_ENHANCE is not in this list; a null docType also fails every comparison and
        // throws UNSUPPORTED_DOCTYPE.
        if (docType != DocType.DOCUMENT &&
                docType != DocType.WHITE_BOARD &&
                docType != DocType.ORDINARY_TEXT &&
                docType != DocType.ID_CARD &&
                docType != DocType.BUSINESS_CARD &&
                docType != DocType.PPT &&
                docType != DocType.TEST_PAPER &&
                docType != DocType.TEST_QUESTIONS) {
            throw new DolphinException(DolphinException.ErrorCode.UNSUPPORTED_DOCTYPE);
        }
    }

}
