/*
 * On-device image engine. One DocumentProcessor, initialised in the constructor with the result of
 * FaceModelInstaller.copyFaceModel, and one worker Handler are shared by every EnhanceTask and
 * BorderDetectTask it builds. Each public method runs the private checks first. It then either
 * returns the task, or for Bitmap input runs it at once through executeEnhance or
 * detectBorderSync. Doc-type detection and arch removal are not offered and throw
 * METHOD_UNSUPPORTED.
 */
package com.lenovo.device.dolphin.impl.logging;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;

import com.lenovo.device.dolphin.generatedocument.processor.DocumentProcessor;
import com.lenovo.device.dolphin.impl.card.AppContext;
import com.lenovo.device.dolphin.impl.card.FaceModelInstaller;
import com.lenovo.device.dolphin.impl.task.BorderDetectTask;
import com.lenovo.device.dolphin.impl.task.EnhanceTask;
import com.lenovo.device.dolphin.sdk.DolphinException;
import com.lenovo.device.dolphin.sdk.DolphinTask;
import com.lenovo.device.dolphin.sdk.ImageEngine;
import com.lenovo.device.dolphin.sdk.model.Border;
import com.lenovo.device.dolphin.sdk.model.BorderResult;
import com.lenovo.device.dolphin.sdk.model.DocType;

import java.io.File;

/**
 * Implementation of the {@link ImageEngine} interface
 */
public abstract class LocalImageEngine implements ImageEngine {

    private Handler mWorkerHandler;

    private DocumentProcessor mScanningProcessor;

    public LocalImageEngine() {
        mScanningProcessor = new DocumentProcessor();
        // The model copy and processor init run on the thread that constructs the engine, before
        // the worker thread exists.
        mScanningProcessor.init(FaceModelInstaller.copyFaceModel(AppContext.getInstance().getContext()), 3);
        HandlerThread handlerThread = new HandlerThread("dolphin-createEnhanceTask");
        handlerThread.start();
        mWorkerHandler = new Handler(handlerThread.getLooper());
    }

    @Override
    public DolphinTask createEnhanceTask(File imageFile, Border border, DocType docType) throws DolphinException {
        // checkNull runs first so the later checks can call methods on their arguments without a
        // null dereference.
        checkNull(imageFile, border, docType);
        checkFile(imageFile);
        checkBorder(border);
        checkDocType(docType);
        // EnhanceTask gets the file's absolute path and a null bitmap; the bitmap methods below do
        // the reverse.
        return new EnhanceTask(docType, border, imageFile.getAbsolutePath(),
                null, mWorkerHandler, mScanningProcessor, false);
    }

    @Override
    public DolphinTask createBorderDetectTask(File imageFile, DocType docType, Border border) throws DolphinException {
        // The border is neither null-checked nor validated here, so it can be null and is passed
        // to BorderDetectTask as given.
        checkNull(imageFile, docType);
        checkFile(imageFile);
        checkDocType(docType);
        return new BorderDetectTask(imageFile.getAbsolutePath(), null,
                border, docType, mWorkerHandler, mScanningProcessor);
    }

    @Override
    public DolphinTask<DocType> createDocTyeDetectTask(File imageFile) throws DolphinException {
        throw new DolphinException(DolphinException.ErrorCode.METHOD_UNSUPPORTED);
    }

    @Override
    public DolphinTask<Bitmap> createArchRemoveTask(File imageFile) throws DolphinException {
        throw new DolphinException(DolphinException.ErrorCode.METHOD_UNSUPPORTED);
    }

    @Override
    public Bitmap enhance(Bitmap bitmap, Border border, DocType docType) throws DolphinException {
        checkNull(bitmap, border, docType);
        checkBitmap(bitmap);
        checkBorder(border);
        checkDocType(docType);
        return new EnhanceTask(docType, border, null,
                bitmap, mWorkerHandler, mScanningProcessor, false).executeEnhance();
    }

    @Override
    public BorderResult detectBorder(Bitmap bitmap, DocType docType, Border border) throws DolphinException {
        checkNull(bitmap, docType);
        checkBitmap(bitmap);
        checkDocType(docType);
        return new BorderDetectTask(null, bitmap,
                border, docType, mWorkerHandler, mScanningProcessor).detectBorderSync();
    }

    @Override
    public DocType detectDocType(Bitmap source) throws DolphinException {
        throw new DolphinException(DolphinException.ErrorCode.METHOD_UNSUPPORTED);
    }

    /**
     * Accepts every listed type, OCR_AUTO_ENHANCE included; a null matches none of them and would
     * throw UNSUPPORTED_DOCTYPE, though every caller null-checks first.
     */
    private void checkDocType(DocType docType) throws DolphinException {
        if (docType != DocType.DOCUMENT &&
                docType != DocType.WHITE_BOARD &&
                docType != DocType.ORDINARY_TEXT &&
                docType != DocType.ID_CARD &&
                docType != DocType.BUSINESS_CARD &&
                docType != DocType.PPT &&
                docType != DocType.TEST_PAPER &&
                docType != DocType.TEST_QUESTIONS &&
                docType != DocType.OCR_AUTO_ENHANCE) {
            throw new DolphinException(DolphinException.ErrorCode.UNSUPPORTED_DOCTYPE);
        }
    }

    private void checkFile(File imageFile) throws DolphinException {
        // A missing path, a zero-length file and a directory are all rejected with
        // IMAGE_IS_NOT_EXIST.
        if (!imageFile.exists() || imageFile.length() == 0 || !imageFile.isFile())
            throw new DolphinException(DolphinException.ErrorCode.IMAGE_IS_NOT_EXIST);
    }

    private void checkBorder(Border border) throws DolphinException {
        if (!border.isValid())
            throw new DolphinException(DolphinException.ErrorCode.BORDER_IS_INVALID);
    }

    private void checkBitmap(Bitmap bitmap) throws DolphinException {
        // A recycled bitmap has no pixels to read, so it fails here rather than inside the task.
        if (bitmap.isRecycled())
            throw new DolphinException(DolphinException.ErrorCode.BITMAP_IS_RECYCLED);
    }

    /**
     * Throws at the first null in argument order, so checkNull(file, null, type) throws while
     * checking index 1; an empty argument list passes.
     */
    private void checkNull(Object... objects) throws DolphinException {
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] == null) {
                throw new DolphinException(DolphinException.ErrorCode.PARAMETER_IS_NULL);
            }
        }
    }
}
