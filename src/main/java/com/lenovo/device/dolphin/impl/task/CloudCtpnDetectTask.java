/*
 * Uploads a file or bitmap and then requests the "ctpn" resource for the uploaded image ID. It
 * returns a TextRegion that holds both the raw response text and that text parsed as a list of
 * integer arrays. Unlike the executor-based tasks, enqueue posts the task to an Android Handler.
 * cancel removes that pending post, aborts the upload and cancels the HTTP call. The Call field is
 * written and cancelled under the task's monitor, so a cancel from another thread sees it.
 */
package com.lenovo.device.dolphin.impl.task;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lenovo.device.dolphin.impl.ctpn.TextRegion;
import com.lenovo.device.dolphin.impl.upload.ImageUploader;
import com.lenovo.device.dolphin.impl.card.ApiConstants;
import com.lenovo.device.dolphin.impl.card.TokenManager;
import com.lenovo.device.dolphin.sdk.DolphinException;
import com.lenovo.device.dolphin.sdk.callback.DolphinCallback;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.lang.reflect.Type;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CloudCtpnDetectTask extends BaseDolphinTask {
    private static final String TAG = CloudCtpnDetectTask.class.getSimpleName();
    private File file;
    private Bitmap bitmap;

    private OkHttpClient client;
    private Handler handler;
    private Call call;
    private ImageUploader uploader;

    public CloudCtpnDetectTask(File file, Bitmap content, OkHttpClient client, Handler handler) {
        this.file = file;
        this.bitmap = content;
        this.client = client;
        this.handler = handler;
        this.uploader = new ImageUploader(client);
    }

    @Override
    protected TextRegion compute() throws DolphinException {
        return (TextRegion) super.runWithAuthRetry(client);
    }

    @Override
    public TextRegion execute() throws DolphinException {
        return (TextRegion) super.execute();
    }

    @Override
    public void enqueue(DolphinCallback listener, Object userData) throws DolphinException {
        super.enqueue(listener, userData);
        // The task runs on the handler's looper thread. The listener is registered by
        // super.enqueue before posting, so it is set when the task runs.
        this.handler.post(this);
    }

    @Override
    public void cancel() {
        super.cancel();
        // removeCallbacks only drops a post that has not started yet; a task already running is
        // stopped by the uploader cancel, call.cancel or the isCanceled check.
        this.handler.removeCallbacks(this);
        uploader.cancel();
        synchronized (this) {
            if (call != null) {
                call.cancel();
            }
        }
    }

    private TextRegion fetchCtpn() throws DolphinException {
        //upload
        String imageId;
        if (file != null) {
            imageId = uploader.uploadFile(file);
        } else {
            imageId = uploader.uploadBitmap(bitmap);
        }

        // The base URL is parsed and checked first, because calling newBuilder on a null parse
        // result would fail.
        if (HttpUrl.parse(TokenManager.rootUrl + ApiConstants.apiImagesPath) == null) {
            throw new DolphinException(DolphinException.ErrorCode.ILLEGAL_URL);
        }
        // addPathSegment percent-encodes the image ID. The URL becomes the images path followed by
        // "/<id>/ctpn".
        HttpUrl httpUrl = HttpUrl.parse(TokenManager.rootUrl + ApiConstants.apiImagesPath)
                .newBuilder().addPathSegment(imageId).addPathSegment("ctpn").build();

        Request request = new Request.Builder().url(httpUrl).get()
                .header(ApiConstants.authorizationHeader, TokenManager.getAuthHeaderValue())
                .build();

        synchronized (this) {
            // The call is published under the lock cancel uses; a cancel that came before this
            // point is caught by the isCanceled check that follows.
            call = client.newCall(request);
        }

        if (isCanceled()) {
            throw new DolphinException(DolphinException.ErrorCode.TASK_IS_CANCELED);
        }

        try {
            Response response = call.execute();
            String body = response.body().string();
            response.close();

            // A 401 becomes TOKEN_EXPIRED before the generic check, which would otherwise report
            // it as HTTP_ERROR.
            if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new DolphinException(DolphinException.ErrorCode.TOKEN_EXPIRED);
            }

            if (!response.isSuccessful()) {
                throw new DolphinException(DolphinException.ErrorCode.HTTP_ERROR);
            }

            TextRegion textRegion = new TextRegion();
            // text keeps the unparsed JSON body alongside the parsed points.
            textRegion.text = body;
            Log.i(TAG, "body is " + body);
            Type listType = new TypeToken<ArrayList<Integer[]>>() {
            }.getType();
            // The body is parsed as a list of Integer arrays. For example, "[[1,2,3,4],[5,6,7,8]]"
            // gives two arrays of four entries each.
            textRegion.points = new Gson().fromJson(body, listType);
            return textRegion;
        } catch (IOException e) {
            // Network failures, including a call cancelled while executing, are reported as
            // IO_EXCEPTION.
            e.printStackTrace();
            throw new DolphinException(DolphinException.ErrorCode.IO_EXCEPTION);
        }

    }

    @Override
    protected TextRegion performRequest() throws DolphinException {
        return fetchCtpn();
    }

}
