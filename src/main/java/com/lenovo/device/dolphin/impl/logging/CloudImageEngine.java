/*
 * Remote image engine. Each task-building method validates its inputs and creates a cloud task for
 * border detection, enhancement, arch removal or upload. All tasks share one OkHttpClient and one
 * pool of 10 threads. File methods return the task for the caller to start; bitmap methods build
 * the same task with a null file and return its execute() result. Doc-type detection is not
 * offered and always throws METHOD_UNSUPPORTED.
 */
package com.lenovo.device.dolphin.impl.logging;

import android.graphics.Bitmap;

import com.lenovo.device.dolphin.impl.task.CloudBorderDetectTask;
import com.lenovo.device.dolphin.impl.task.CloudEnhanceTask;
import com.lenovo.device.dolphin.impl.task.ImageUploadTask;
import com.lenovo.device.dolphin.impl.task.CloudArchRemoveTask;
import com.lenovo.device.dolphin.sdk.ContentEngine;
import com.lenovo.device.dolphin.sdk.DolphinException;
import com.lenovo.device.dolphin.sdk.DolphinTask;
import com.lenovo.device.dolphin.sdk.ImageEngine;
import com.lenovo.device.dolphin.sdk.model.Border;
import com.lenovo.device.dolphin.sdk.model.BorderResult;
import com.lenovo.device.dolphin.sdk.model.DocType;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

/**
 * <p>Base implementation of the {@link ContentEngine} and {@link ImageEngine} interfaces
 * whose tasks talk to a remote service through the given {@link OkHttpClient}.</p>
 */
public abstract class CloudImageEngine implements ContentEngine, ImageEngine {

    private static final String TAG = "CloudImageEngine";


    private OkHttpClient mHttpClient;

    private ExecutorService mExecutorService;

    public CloudImageEngine(OkHttpClient client) {
        this.mHttpClient = client;
        // The fixed pool is created once per engine and handed to every task, so at most 10 tasks
        // run on it at the same time.
        this.mExecutorService = Executors.newFixedThreadPool(10);
    }

    @Override
    public DolphinTask<DocType> createDocTyeDetectTask(File imageFile) throws DolphinException {
        throw new DolphinException(DolphinException.ErrorCode.METHOD_UNSUPPORTED);
    }

    @Override
    public DolphinTask<BorderResult> createBorderDetectTask(File imageFile, DocType docType, Border suggestBorder) throws DolphinException {
        // Null inputs throw the unchecked InvalidParameterException rather than DolphinException,
        // so callers that catch only DolphinException will not catch them.
        if (imageFile == null || docType == null)
            throw new InvalidParameterException("both imageFile and docTye must not be null");

        // suggestBorder is optional: null passes, but a border that is given must pass isValid, or
        // BORDER_IS_INVALID is logged and thrown.
        if (suggestBorder != null && !suggestBorder.isValid()) {
            LoggerImpl.getInstance().error(TAG, "if a suggestBorder is given , it must be valid");
            throw new DolphinException(DolphinException.ErrorCode.BORDER_IS_INVALID);
        }

        // Only existence is checked here; zero length and directories are not tested.
        if (!imageFile.exists()) {
            throw new InvalidParameterException("imageFile is not exist");
        }

        return new CloudBorderDetectTask(imageFile, null, suggestBorder, docType, this.mHttpClient, this.mExecutorService);
    }

    @Override
    public DolphinTask<Bitmap> createEnhanceTask(File imageFile, Border border, DocType docType) throws DolphinException {
        // Unlike border detection, enhancement requires a border, and that border must be valid.
        if (imageFile == null || border == null || docType == null)
            throw new InvalidParameterException("No parameters can be null");


        if (!border.isValid()) {
            LoggerImpl.getInstance().error(TAG, "border is invalid");
            throw new DolphinException(DolphinException.ErrorCode.BORDER_IS_INVALID);
        }
        if (!imageFile.exists()) {
            throw new InvalidParameterException("imageFile is not exist");
        }

        return new CloudEnhanceTask(imageFile, null, border, docType, this.mHttpClient, mExecutorService);
    }

    @Override
    public DolphinTask<Bitmap> createArchRemoveTask(File imageFile) {
        if (imageFile == null) {
            throw new InvalidParameterException("imageFile can not be null");
        }

        if (!imageFile.exists()) {
            throw new InvalidParameterException("imageFile is not exist");
        }

        // Arch removal takes only the file; no border or doc type is involved.
        return new CloudArchRemoveTask(imageFile, this.mHttpClient, this.mExecutorService);
    }

    @Override
    public Bitmap enhance(Bitmap source, Border border, DocType docType) throws DolphinException {


        if (source == null || border == null || docType == null)
            throw new InvalidParameterException("No parameters can be null");


        if (!border.isValid()) {
            LoggerImpl.getInstance().error(TAG, "border is invalid");
            throw new DolphinException(DolphinException.ErrorCode.BORDER_IS_INVALID);
        }

        // Same checks as createEnhanceTask but without the file check; the bitmap takes the file's
        // place, and execute() returns the enhanced Bitmap to the caller.
        return new CloudEnhanceTask(null, source, border, docType, mHttpClient, mExecutorService).execute();
    }

    @Override
    public BorderResult detectBorder(Bitmap source, DocType docType, Border suggestBorder) throws DolphinException {

        if (source == null || docType == null)
            throw new InvalidParameterException("both imageFile and docTye must not be null");


        if (suggestBorder != null && !suggestBorder.isValid()) {
            LoggerImpl.getInstance().error(TAG, "if a suggestBorder is given , it must be valid");
            throw new DolphinException(DolphinException.ErrorCode.BORDER_IS_INVALID);
        }

        // Bitmap counterpart of createBorderDetectTask that returns the BorderResult from
        // execute() instead of a task.
        return new CloudBorderDetectTask(null, source, suggestBorder, docType, mHttpClient, mExecutorService).execute();
    }

    @Override
    public DocType detectDocType(Bitmap source) throws DolphinException {
        throw new DolphinException(DolphinException.ErrorCode.METHOD_UNSUPPORTED);
    }

    @Override
    public DolphinTask<String> createUploadTask(File imageFile) throws DolphinException {
        // Upload reports a null or missing file as the DolphinException UPLOAD_PARAMETER_ERROR,
        // not as the InvalidParameterException the other file methods throw.
        if (imageFile == null || !imageFile.exists()) {
            throw new DolphinException(DolphinException.ErrorCode.UPLOAD_PARAMETER_ERROR);
        }
        return new ImageUploadTask(imageFile, mHttpClient, mExecutorService);
    }
}
