/*
 * Uploads one image file through ImageUploader on the given executor and returns the ID string the
 * uploader gives back. compute passes the client to the base class's runWithAuthRetry,
 * performRequest runs the upload, and cancel aborts the uploader.
 */
package com.lenovo.device.dolphin.impl.task;

import com.lenovo.device.dolphin.impl.upload.ImageUploader;
import com.lenovo.device.dolphin.sdk.DolphinException;
import com.lenovo.device.dolphin.sdk.callback.DolphinCallback;

import java.io.File;
import java.util.concurrent.ExecutorService;

import okhttp3.OkHttpClient;

public class ImageUploadTask extends BaseDolphinTask {

    private File file;

    private OkHttpClient client;
    private ExecutorService executor;
    private ImageUploader uploader;

    public ImageUploadTask(File file, OkHttpClient client, ExecutorService executor) {
        this.file = file;
        this.client = client;
        this.executor = executor;
        this.uploader = new ImageUploader(client);
    }

    @Override
    public String execute() throws DolphinException {
        return (String) super.execute();
    }

    @Override
    public void cancel() {
        super.cancel();
        uploader.cancel();
    }


    @Override
    protected String compute() throws DolphinException {
        return (String) super.runWithAuthRetry(client);
    }

    @Override
    public void enqueue(DolphinCallback listener, Object userData) throws DolphinException {
        super.enqueue(listener, userData);
        // The listener is registered before the task is submitted, so it is set by the time the
        // task runs.
        executor.submit(this);
    }

    private String uploadFile() throws DolphinException {
        // With no file, the result is an empty string and nothing is uploaded.
        return (file != null) ? uploader.uploadFile(file) : "";
    }

    @Override
    protected String performRequest() throws DolphinException {
        return uploadFile();
    }
}
