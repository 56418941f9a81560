/*
 * Uploads a file or bitmap, then downloads a processed image for the uploaded ID and decodes the
 * returned bytes into a Bitmap. The border and document type are sent as query parameters. The
 * task runs on the given executor; compute passes the shared client to the base class's
 * runWithAuthRetry, and performRequest does the upload and download. The in-flight Call is shared
 * with cancel under the task's monitor. Each failure, whether bad URL, cancellation, 401, other
 * HTTP status, undecodable bytes or I/O, ends in a DolphinException with its own code.
 */
package com.lenovo.device.dolphin.impl.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lenovo.device.dolphin.impl.log.LogCollecter;
import com.lenovo.device.dolphin.impl.logging.LoggerImpl;
import com.lenovo.device.dolphin.impl.upload.ImageUploader;
import com.lenovo.device.dolphin.impl.card.ApiConstants;
import com.lenovo.device.dolphin.impl.card.ImageUtils;
import com.lenovo.device.dolphin.impl.card.TokenManager;
import com.lenovo.device.dolphin.sdk.DolphinException;
import com.lenovo.device.dolphin.sdk.callback.DolphinCallback;
import com.lenovo.device.dolphin.sdk.model.Border;
import com.lenovo.device.dolphin.sdk.model.DocType;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CloudEnhanceTask extends BaseDolphinTask {
    private File file;
    private Bitmap bitmap;
    private Border border;
    private DocType docType;

    private OkHttpClient client;
    private ExecutorService executor;
    private ImageUploader uploader;
    /**
     * Null until fetchEnhanced builds the request; written and cancelled only under the task's
     * lock.
     */
    private Call call = null;

    public CloudEnhanceTask(File file, Bitmap bitmap, Border border, DocType docType, OkHttpClient client, ExecutorService executor) {
        this.file = file;
        this.bitmap = bitmap;
        this.border = border;
        this.docType = docType;
        this.client = client;
        this.executor = executor;
        this.uploader = new ImageUploader(client);
    }

    @Override
    public Bitmap execute() throws DolphinException {
        return (Bitmap) super.execute();
    }

    @Override
    public void cancel() {
        // The base cancel sets the flag checked by isCanceled, the uploader aborts a running
        // upload, and the HTTP call, if it exists, is cancelled.
        super.cancel();
        uploader.cancel();
        synchronized (this) {
            if (call != null) {
                call.cancel();
            }
        }
    }


    @Override
    protected Bitmap compute() throws DolphinException {
        return (Bitmap) super.runWithAuthRetry(client);
    }

    @Override
    public void enqueue(DolphinCallback listener, Object userData) throws DolphinException {
        // The listener is registered before submission, so it is set once an executor thread runs
        // the task.
        super.enqueue(listener, userData);
        executor.submit(this);
    }

    private Bitmap fetchEnhanced() throws DolphinException {
        //upload
        String imageId;
        // The file takes priority; the bitmap is uploaded only when no file is given.
        if (file != null) {
            imageId = uploader.uploadFile(file);
        } else {
            imageId = uploader.uploadBitmap(bitmap);
        }

        LogCollecter.enhanceEntry(true, border, docType);
        LoggerImpl.getInstance().info("CloudEnhanceTask", "Image upload success, imageId is " + imageId);

        String uri = TokenManager.rootUrl + ApiConstants.apiImagesPath + imageId + ApiConstants.borderContentSuffix;
        String borderQuery = "";
        String typeQuery = "";
        // The border query is always built here, so the type parameter is always joined with "&".
        // With a type name T the URL ends in "?border=<encoded JSON>&type=T".
        String s = ImageUtils.bordersToJson(border);
        try {
            borderQuery = "?border=" + URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String typeStr = ImageUtils.docTypeName(docType);
        if (typeStr != null && !typeStr.isEmpty()) {
            typeQuery = "&type=" + typeStr;
        }

        // A malformed root URL or image ID is reported as ILLEGAL_URL instead of letting
        // Request.Builder.url throw.
        if (HttpUrl.parse(uri + borderQuery + typeQuery) == null) {
            throw new DolphinException(DolphinException.ErrorCode.ILLEGAL_URL);
        }
        Request request = new Request.Builder().url(uri + borderQuery + typeQuery)
                .header(ApiConstants.authorizationHeader, TokenManager.getAuthHeaderValue())
                .get().build();

        synchronized (this) {
            // The call is published under the lock cancel uses; a cancel that came earlier is
            // caught by the isCanceled check that follows.
            call = client.newCall(request);
        }

        if (isCanceled()) {
            throw new DolphinException(DolphinException.ErrorCode.TASK_IS_CANCELED);
        }

        try {
            Response response = call.execute();
            LoggerImpl.getInstance().info("CloudEnhanceTask", "get Image enhancement response");
            // The whole body is read into memory and closed before the status is checked; the
            // status code stays available after closing.
            byte[] bytes = response.body().bytes();
            response.body().close();

            LoggerImpl.getInstance().info("CloudEnhanceTask", "CloudEnhanceTask, response code is " + response.code());
            // A 401 becomes TOKEN_EXPIRED and is checked before the generic HTTP_ERROR branch.
            if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new DolphinException(DolphinException.ErrorCode.TOKEN_EXPIRED);
            }

            if (!response.isSuccessful()) {
                throw new DolphinException(DolphinException.ErrorCode.HTTP_ERROR);
            }

            // decodeByteArray returns null for bytes that are not an image, a failed answer.
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) {
                throw new DolphinException(DolphinException.ErrorCode.HTTP_ERROR);
            }
            // Logs the width and height of the decoded bitmap as the exit record.
            LogCollecter.enhanceExit(true, bitmap.getWidth(), bitmap.getHeight());
            return bitmap;
        } catch (IOException e) {
            // Network failures, including a call cancelled while executing, become IO_EXCEPTION.
            e.printStackTrace();
            throw new DolphinException(DolphinException.ErrorCode.IO_EXCEPTION);
        }

    }

    @Override
    protected Bitmap performRequest() throws DolphinException {
        return fetchEnhanced();
    }
}
