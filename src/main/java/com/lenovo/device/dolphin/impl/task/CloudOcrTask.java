/*
 * Uploads a file or bitmap, then runs OCR on the uploaded image through the cloud "ocr" resource.
 * The engine, language and position flag are taken from OCRParams, and the JSON reply is turned
 * into an OCRResult of text lines. enqueue posts the task to an Android Handler, and cancel
 * removes that post and aborts the upload and HTTP call. The Call is shared with cancel under the
 * task's monitor. Blank lines are dropped from the parsed list and the remaining texts are
 * trimmed.
 */
package com.lenovo.device.dolphin.impl.task;

import android.graphics.Bitmap;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lenovo.device.dolphin.impl.log.LogCollecter;
import com.lenovo.device.dolphin.impl.upload.ImageUploader;
import com.lenovo.device.dolphin.impl.card.ApiConstants;
import com.lenovo.device.dolphin.impl.card.LanguageCodes;
import com.lenovo.device.dolphin.impl.card.LoggingInterceptor;
import com.lenovo.device.dolphin.impl.card.TokenManager;
import com.lenovo.device.dolphin.sdk.DolphinException;
import com.lenovo.device.dolphin.sdk.callback.DolphinCallback;
import com.lenovo.device.dolphin.sdk.model.Line;
import com.lenovo.device.dolphin.sdk.model.OCRParams;
import com.lenovo.device.dolphin.sdk.model.OCRResult;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CloudOcrTask extends BaseDolphinTask {
    private static final String TAG = CloudOcrTask.class.getSimpleName();

    private File file;
    private Bitmap bitmap;
    /**
     * Supplies the text type, language and position flag that become the engine, language and
     * containpos query parameters.
     */
    private OCRParams params;

    private OkHttpClient client;
    private Handler handler;
    private Call call;
    private ImageUploader uploader;

    public CloudOcrTask(File file, Bitmap content, OCRParams params, OkHttpClient client, Handler handler) {
        this.file = file;
        this.bitmap = content;
        this.params = params;
        this.client = client;
        this.handler = handler;
        this.uploader = new ImageUploader(client);
    }

    @Override
    protected OCRResult compute() throws DolphinException {
        return (OCRResult) super.runWithAuthRetry(client);
    }

    @Override
    public OCRResult execute() throws DolphinException {
        return (OCRResult) super.execute();
    }

    @Override
    public void enqueue(DolphinCallback listener, Object userData) throws DolphinException {
        super.enqueue(listener, userData);
        // The task runs on the handler's looper thread, after super.enqueue has registered the
        // listener.
        this.handler.post(this);
    }

    @Override
    public void cancel() {
        super.cancel();
        // removeCallbacks only drops a post that has not started; a running task is stopped by the
        // uploader cancel, call.cancel or the isCanceled check.
        this.handler.removeCallbacks(this);
        uploader.cancel();
        synchronized (this) {
            if (call != null) {
                call.cancel();
            }
        }
    }

    private OCRResult fetchOcr() throws DolphinException {
        //upload
        String imageId;
        if (file != null) {
            imageId = uploader.uploadFile(file);
        } else {
            imageId = uploader.uploadBitmap(bitmap);
        }

        LogCollecter.ocrEntry(true, params);

        // The base URL is validated first, because newBuilder would be called on a null parse
        // result otherwise.
        if (HttpUrl.parse(TokenManager.rootUrl + ApiConstants.apiImagesPath) == null) {
            throw new DolphinException(DolphinException.ErrorCode.ILLEGAL_URL);
        }
        // The image ID is percent-encoded as a path segment. engine is the text type's enum name
        // lowercased with Locale.ROOT, so it does not depend on the device locale. containpos is
        // the literal "true" or "false".
        HttpUrl httpUrl = HttpUrl.parse(TokenManager.rootUrl + ApiConstants.apiImagesPath)
                .newBuilder().addPathSegment(imageId).addPathSegment("ocr")
                .addQueryParameter("engine", params.getTextType().name().toLowerCase(Locale.ROOT))
                .addQueryParameter("language", LanguageCodes.languageCode(params.getOCRLanguage()))
                .addQueryParameter("containpos", String.valueOf(params.isResultContainPos()))
                .build();

        Request request = new Request.Builder().url(httpUrl).get()
                .header(ApiConstants.authorizationHeader, TokenManager.getAuthHeaderValue())
                .build();

        // A derived client with a LoggingInterceptor is built on every request from the stored
        // client. The local variable hides the field, and the call below is created on this
        // derived client.
        LoggingInterceptor loggingInterceptor = new LoggingInterceptor();
        OkHttpClient client =
                this.client.newBuilder()
                        .addInterceptor(loggingInterceptor)
                        .build();

        synchronized (this) {
            // Published under the lock cancel uses; a cancel that came before this point is caught
            // by the isCanceled check that follows.
            call = client.newCall(request);
        }

        if (isCanceled()) {
            throw new DolphinException(DolphinException.ErrorCode.TASK_IS_CANCELED);
        }

        try {
            Response response = call.execute();

            String body = response.body().string();
            response.close();

            // A 401 becomes TOKEN_EXPIRED before the generic HTTP_ERROR check.
            if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new DolphinException(DolphinException.ErrorCode.TOKEN_EXPIRED);
            }

            if (!response.isSuccessful()) {
                throw new DolphinException(DolphinException.ErrorCode.HTTP_ERROR);
            }

            Type listType = new TypeToken<ArrayList<Line>>() {
            }.getType();
            // When parsing yields null, the result content is null and no exit record is logged.
            List<Line> list = new Gson().fromJson(body, listType);
            if (list != null) {
                String content;
                for (int i = 0; i < list.size(); i++) {
                    // After a blank entry is removed, i steps back so the entry that shifted into
                    // its place is examined. For example, texts "a", " ", "b" leave "a", "b".
                    if (list.get(i).getText() == null || list.get(i).getText().trim().isEmpty()) {
                        list.remove(i);
                        i--;
                    } else {
                        content = list.get(i).getText().trim();
                        while (content.endsWith("\n")) {
                            content = content.substring(0, content.length() - 1);
                        }
                        list.get(i).setText(content);
                    }
                }

                LogCollecter.ocrExit(true, list.size());
            }
            OCRResult ocrResult = new OCRResult();
            ocrResult.setContent(list);
            return ocrResult;

        } catch (IOException e) {
            // Network failures, including a call cancelled while executing, become IO_EXCEPTION.
            e.printStackTrace();
            throw new DolphinException(DolphinException.ErrorCode.IO_EXCEPTION);
        }
    }

    @Override
    protected OCRResult performRequest() throws DolphinException {
        return fetchOcr();
    }
}
