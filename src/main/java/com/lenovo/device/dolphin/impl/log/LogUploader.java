/*
 * Runnable that runs on LogController's worker thread, sends finished log files to the statistics
 * endpoint and then reposts itself after LogController.uploadIntervalMillis, forming a periodic
 * loop. Function-log files are sent oldest first, and only while each has reached
 * LogController.maxFileSize; feedback files are sent regardless of size. A file is deleted only
 * after a 200 response, and the first failure ends that pass, so later files wait for the next
 * run.
 */
package com.lenovo.device.dolphin.impl.log;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.lenovo.device.dolphin.impl.card.ApiConstants;
import com.lenovo.device.dolphin.impl.card.AppContext;
import com.lenovo.device.dolphin.impl.card.TokenManager;
import com.lenovo.device.dolphin.impl.logging.LoggerImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Deque;
import java.util.LinkedList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 文件上传
 */
class LogUploader implements Runnable {
    private static String TAG = LogUploader.class.getSimpleName();
    private static final MediaType JSON_MEDIA_TYPE = MediaType
            .parse("application/json; charset=utf-8");

    private Handler handler;
    private OkHttpClient httpClient;


    public LogUploader(Handler handler,OkHttpClient httpClient){
        this.handler = handler;
        this.httpClient = httpClient;
    }

    @Override
    public void run() {
        Context context = AppContext.getInstance().getContext();
        // Without a connection nothing is read or sent; the task just retries after the interval.
        if (!DeviceInfoUtil.isNetworkAvailable(context)) {
            handler.postDelayed(this, LogController.uploadIntervalMillis);
            return;
        }

        //functionLog upload
        Deque<String> existingFiles = new LinkedList<>();
        LogFileManager.loadExistingFiles(existingFiles, 0);
        LoggerImpl.getInstance().debug(TAG,"doUpload existingFiles.size()-> " + existingFiles.size());
        boolean isCompleted = true;
        // Oldest first; the newest file is normally still being appended to and is below the size
        // limit, so the loop stops there.
        while (existingFiles.size() > 0) {
            String filePath = existingFiles.pollFirst();
            File file = new File(filePath);
            LoggerImpl.getInstance().debug(TAG,"doUpload file.name()-> " + file.getName());
            LoggerImpl.getInstance().debug(TAG,"doUpload file.length()-> " + file.length());
            // stop at the first file that has not reached the upload size yet
            if (file.length() < LogController.maxFileSize) {
                break;
            }
            // Type 0 wraps the content under the "functions" key.
            isCompleted = uploadFile(file,0);
            if (isCompleted) {
                LogFileManager.deleteFile(file.getAbsolutePath());
            } else {
                // Stopping here keeps the remaining files in order for the next cycle instead of
                // skipping past the failed one.
                break;
            }
        }

        //feedback upload
        Deque<String> feedbackFiles = new LinkedList<>();
        LogFileManager.loadExistingFiles(feedbackFiles, 1);
        Log.d(TAG,"doUpload feedbackFiles.size()-> " + feedbackFiles.size());
        while (feedbackFiles.size() > 0) {
            String filePath = feedbackFiles.pollFirst();
            File file = new File(filePath);
            // Feedback files are uploaded even when tiny, since LogWriter requests an upload after
            // every feedback entry.
            isCompleted = uploadFile(file,1);
            if (isCompleted) {
                LogFileManager.deleteFile(file.getAbsolutePath());
            } else {
                break;
            }
        }

        // Always reposts, so the loop continues whether or not the uploads succeeded;
        // LogController removes this pending run when it wants an immediate one.
        handler.postDelayed(this, LogController.uploadIntervalMillis);

    }

    private boolean uploadFile(File file, int type){
        try {
            String log = readLogContent(file,type);
            LoggerImpl.getInstance().debug(TAG,"doUpload log-> " + log);
            RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, log);
            Request request = new Request.Builder()
                    .url(LogController.statsUrl)
                    .addHeader(ApiConstants.authorizationHeader,TokenManager.getAuthHeaderValue())
                    .post(body)
                    .build();

            // A synchronous call: it blocks the worker thread, so queued LogWriter tasks wait
            // until it returns or hits the client's 60-second timeouts.
            Response response = httpClient.newCall(request).execute();
            // string() reads the whole body, which also releases the response.
            String responseBody = response.body().string();
            LoggerImpl.getInstance().debug(TAG,"doUpload responseCode-> " + response.code());
            LoggerImpl.getInstance().debug(TAG,"doUpload responseBody-> " + responseBody);
            // Only 200 counts as success; any other status returns false and keeps the file.
            if (response.code() == HttpURLConnection.HTTP_OK) {
                return true;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }catch (SecurityException e){
            // Thrown when the app lacks the INTERNET permission; treated as a failed upload.
            LoggerImpl.getInstance().debug(TAG, "missing INTERNET permission");
        }

        return false;
    }

    private String readLogContent(File file, int type) throws IOException {
        String line = null;
        String logStr = null;
        StringBuffer stringBuffer = new StringBuffer();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            while ((line = reader.readLine()) != null) {
                stringBuffer.append(line);
            }
        }

        logStr = stringBuffer.toString();
        logStr = logStr.trim();
        // LogWriter appends "," after each entry, so the final comma is removed to form a valid
        // array. Example: {"a":1},{"b":2}, becomes {"functions":[{"a":1},{"b":2}]}.
        if (logStr.endsWith(",")) {
            logStr = logStr.substring(0, logStr.length() - 1);
        }

        switch (type){
            case 1: return "{\"feedback\":[" + logStr + "]}";
            default: return "{\"functions\":[" + logStr + "]}";
        }
    }


}
