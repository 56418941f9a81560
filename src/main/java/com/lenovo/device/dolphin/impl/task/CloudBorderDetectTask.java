/*
 * Uploads an image, preferring the file and otherwise the bitmap, and then asks the cloud API for
 * the document border of the uploaded image, returning it as a BorderResult. The optional border
 * and document type go into the query string of a GET request built from TokenManager's root URL,
 * with TokenManager's authorization header. compute hands the shared OkHttpClient to the base
 * class's runWithAuthRetry, and performRequest carries out the upload and the query. The in-flight
 * Call is shared between the thread running the task and cancel, so both reach it under the task's
 * monitor.
 */
package com.lenovo.device.dolphin.impl.task;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lenovo.device.dolphin.impl.log.LogCollecter;
import com.lenovo.device.dolphin.impl.logging.LoggerImpl;
import com.lenovo.device.dolphin.impl.model.BorderPointsHolder;
import com.lenovo.device.dolphin.impl.model.Payload;
import com.lenovo.device.dolphin.impl.upload.ImageUploader;
import com.lenovo.device.dolphin.impl.card.ApiConstants;
import com.lenovo.device.dolphin.impl.card.ImageUtils;
import com.lenovo.device.dolphin.impl.card.TokenManager;
import com.lenovo.device.dolphin.sdk.DolphinException;
import com.lenovo.device.dolphin.sdk.callback.DolphinCallback;
import com.lenovo.device.dolphin.sdk.model.Border;
import com.lenovo.device.dolphin.sdk.model.BorderResult;
import com.lenovo.device.dolphin.sdk.model.DocType;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CloudBorderDetectTask extends BaseDolphinTask {

    private File file;
    private Bitmap bitmap;
    private Border border;
    private DocType docType;

    private OkHttpClient client;
    private ExecutorService executor;
    private ImageUploader uploader;

    /**
     * Null until fetchBorder builds the border request; it is written and read only under the
     * task's lock, so cancel on another thread sees the current call.
     */
    private Call call = null;

    public CloudBorderDetectTask(File file, Bitmap bitmap, Border border, DocType docType, OkHttpClient client, ExecutorService executor) {
        this.file = file;
        this.bitmap = bitmap;
        this.border = border;
        this.docType = docType;
        this.client = client;
        this.executor = executor;
        // Built on the same client as the border query; cancel stops an upload in progress through
        // it.
        this.uploader = new ImageUploader(client);
    }

    @Override
    public BorderResult execute() throws DolphinException {
        return (BorderResult) super.execute();
    }

    @Override
    public void cancel() {
        // Stops work at every stage: the base cancel sets the flag checked by isCanceled, the
        // uploader aborts a running upload, and the call, if already created, is cancelled. If
        // cancel runs before the call exists, the isCanceled check in fetchBorder stops the
        // request instead.
        super.cancel();
        uploader.cancel();
        synchronized (this) {
            if (call != null) {
                call.cancel();
            }
        }
    }


    @Override
    protected BorderResult compute() throws DolphinException {
        return (BorderResult) super.runWithAuthRetry(client);
    }

    @Override
    public void enqueue(DolphinCallback listener, Object userData) throws DolphinException {
        // The listener is registered before the task is submitted, so it is in place by the time
        // an executor thread runs the task.
        super.enqueue(listener, userData);
        executor.submit(this);
    }

    private BorderResult fetchBorder() throws DolphinException {
        //upload
        String imageId;
        // When both a file and a bitmap are given, only the file is uploaded.
        if (file != null) {
            imageId = uploader.uploadFile(file);
        } else {
            imageId = uploader.uploadBitmap(bitmap);
        }

        LogCollecter.borderDetectEntry(true, border, docType);
        //get image documents border points
        String uri = TokenManager.rootUrl + ApiConstants.apiImagesPath + imageId + ApiConstants.borderInfoSuffix;
        String borderQuery = "";
        String typeQuery = "";
        if (border != null) {
            String s = ImageUtils.bordersToJson(border);
            try {
                borderQuery = "?border=" + URLEncoder.encode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        String typeStr = ImageUtils.docTypeName(docType);
        // "?" opens the query when no border part comes first. With a border and a type name T,
        // the URL ends in "?border=<encoded JSON>&type=T"; without a border it ends in "?type=T";
        // with neither, it has no query.
        String conjunction = (border == null) ? "?" : "&";
        if (typeStr != null && !typeStr.isEmpty()) {
            typeQuery = conjunction + "type=" + typeStr;
        }

        // HttpUrl.parse returns null for a malformed string, so a bad root URL or image ID is
        // reported as ILLEGAL_URL rather than as the IllegalArgumentException that
        // Request.Builder.url would throw.
        if (HttpUrl.parse(uri + borderQuery + typeQuery) == null) {
            throw new DolphinException(DolphinException.ErrorCode.ILLEGAL_URL);
        }
        Request request = new Request.Builder().url(uri + borderQuery + typeQuery)
                .header(ApiConstants.authorizationHeader, TokenManager.getAuthHeaderValue())
                .get().build();

        // The call is published under the same lock that cancel uses, so cancel either sees this
        // call or sees null and leaves it to the check below.
        synchronized (this) {
            call = client.newCall(request);
        }

        // This catches a cancel that happened before the call was published. A cancel that comes
        // later makes call.execute throw an IOException, which is mapped to IO_EXCEPTION.
        if (isCanceled()) {
            throw new DolphinException(DolphinException.ErrorCode.TASK_IS_CANCELED);
        }


        try {
            Response response = call.execute();

            LoggerImpl.getInstance().info("CloudBorderDetectTask", "get Image detectborder response");
            // The body is read once into a string before the response is closed; the status code
            // is still readable after closing.
            String str = response.body().string();
            LoggerImpl.getInstance().info("CloudBorderDetectTask", str);
            LoggerImpl.getInstance().info("CloudBorderDetectTask", "CloudBorderDetectTask, response code is " + response.code());
            response.close();
            // A 401 is checked before the generic failure branch so that it surfaces as
            // TOKEN_EXPIRED, not HTTP_ERROR.
            if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new DolphinException(DolphinException.ErrorCode.TOKEN_EXPIRED);
            }


            if (!response.isSuccessful()) {
                if (response.code() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    Gson gson = new Gson();
                    Payload payload;
                    try {
                        // A body that is not valid JSON falls back to null, so the generic
                        // HTTP_ERROR below is thrown instead of a parse exception.
                        payload = gson.fromJson(str, Payload.class);
                    } catch (JsonSyntaxException e) {
                        payload = null;
                    }
                    // A 500 whose payload is "NoTarget" (any case) means no border was found,
                    // reported as its own error code; an empty or unreadable body is an HTTP error.
                    if (payload != null && "NoTarget".equalsIgnoreCase(payload.payload)) {
                        throw new DolphinException(DolphinException.ErrorCode.CLOUD_NO_DETECT_BORDER);
                    }
                }

                throw new DolphinException(DolphinException.ErrorCode.HTTP_ERROR);
            }
            // A successful body is parsed as a BorderPointsHolder whose border points become the
            // result.
            BorderPointsHolder bph = new Gson().fromJson(str, BorderPointsHolder.class);


            ArrayList<Point> pointList = new ArrayList<>();
            Point[] pointArray = bph.getBorderPoints();
            // Each point is copied into a new Point in the same order. For example, holder points
            // (10,20) and (300,25) become two new Points with those same coordinates.
            for (int i = 0; i < pointArray.length; i++) {
                pointList.add(new Point(pointArray[i].x, pointArray[i].y));
            }

            Point[] points = new Point[pointList.size()];
            pointList.toArray(points);

            // This local border holds the detected points and hides the field that held the
            // caller's border.
            Border border = new Border();
            border.points = points;
            BorderResult result = new BorderResult();
            result.border = border;
            // This is the only path that returns a result, and it always marks the border as
            // detected; every failure above ends in a DolphinException.
            result.isBorderDetected = true;
            LogCollecter.borderDetectExit(true, result);
            return result;

        } catch (IOException e) {
            throw new DolphinException(DolphinException.ErrorCode.IO_EXCEPTION);
        }
    }

    @Override
    protected BorderResult performRequest() throws DolphinException {
        // performRequest runs the whole upload-and-query sequence through fetchBorder.
        return fetchBorder();
    }
}
