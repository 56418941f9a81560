/*
 * Cloud-backed OCR engine that wraps each request in a CloudOcrTask. Each task gets the shared
 * OkHttpClient and a Handler on one worker thread started in the constructor. File requests are
 * validated and returned as tasks for the caller to run. Bitmap OCR builds the task and returns
 * its execute() result directly. Both business-card methods build a task and then always end by
 * throwing METHOD_UNSUPPORTED.
 */
package com.lenovo.device.dolphin.impl.logging;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;

import com.lenovo.device.dolphin.impl.task.CloudOcrTask;
import com.lenovo.device.dolphin.sdk.DolphinException;
import com.lenovo.device.dolphin.sdk.DolphinTask;
import com.lenovo.device.dolphin.sdk.OCREngine;
import com.lenovo.device.dolphin.sdk.model.Contact;
import com.lenovo.device.dolphin.sdk.model.OCRParams;
import com.lenovo.device.dolphin.sdk.model.OCRResult;

import java.io.File;

import okhttp3.OkHttpClient;

public abstract class BaseOcrEngine implements OCREngine {

    private OkHttpClient mHttpClient;
    private Handler mWorkerHandler;

    public BaseOcrEngine(OkHttpClient httpClient) {
        this.mHttpClient = httpClient;
        // Each engine instance gets one HandlerThread, started before its looper is read, because
        // getLooper returns null on a thread that has not started.
        HandlerThread handlerThread = new HandlerThread("dolphin-createOCRTask");
        handlerThread.start();
        mWorkerHandler = new Handler(handlerThread.getLooper());
    }

    @Override
    public DolphinTask<OCRResult> createOCRTask(File imageFile, OCRParams params) throws DolphinException {
        if (imageFile == null || params == null) {
            throw new DolphinException(DolphinException.ErrorCode.PARAMETER_IS_NULL);
        }
        // Rejects a missing path, a zero-length file and a directory, all with IMAGE_IS_NOT_EXIST.
        if (!imageFile.exists() || imageFile.length() == 0 || !imageFile.isFile())
            throw new DolphinException(DolphinException.ErrorCode.IMAGE_IS_NOT_EXIST);
        return new CloudOcrTask(imageFile, null, params, mHttpClient, mWorkerHandler);
    }

    @Override
    public OCRResult OCR(Bitmap source, OCRParams params) throws DolphinException {
        if (source == null || params == null) {
            throw new DolphinException(DolphinException.ErrorCode.PARAMETER_IS_NULL);
        }
        // In each call here exactly one of file and bitmap is non-null; this one passes the
        // bitmap.
        return new CloudOcrTask(null, source, params, mHttpClient, mWorkerHandler).execute();
    }

    @Override
    public DolphinTask<Contact> createBusinessCardOCRTask(File imageFile, OCRParams params) throws DolphinException {
        if (imageFile == null || params == null) {
            throw new DolphinException(DolphinException.ErrorCode.PARAMETER_IS_NULL);
        }
        if (!imageFile.exists() || imageFile.length() == 0 || !imageFile.isFile())
            throw new DolphinException(DolphinException.ErrorCode.IMAGE_IS_NOT_EXIST);
        new CloudOcrTask(imageFile, null, params, mHttpClient, mWorkerHandler);
        throw new DolphinException(DolphinException.ErrorCode.METHOD_UNSUPPORTED);
    }

    @Override
    public Contact businessCardOCR(Bitmap source, OCRParams params) throws DolphinException {
        // The crop rect becomes the whole bitmap, so an 800x600 bitmap gives Rect(0, 0, 800, 600);
        // params is changed in place, and the caller sees the change too.
        params.setRect(new Rect(0, 0, source.getWidth(), source.getHeight()));
        new CloudOcrTask(null, source, params, mHttpClient, mWorkerHandler);
        throw new DolphinException(DolphinException.ErrorCode.METHOD_UNSUPPORTED);
    }
}
