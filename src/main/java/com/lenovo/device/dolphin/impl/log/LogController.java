/*
 * Owns one lowest-priority background thread and posts all log work to it. LogWriter tasks append
 * entries to files, LogUploader periodically sends full files, and StaticMetricUploader sends
 * device and app metrics. Because every task runs on the same Looper, file writes, rotation and
 * uploads never overlap. Message 1, sent by LogWriter, makes the pending upload run at once
 * instead of waiting out its interval.
 */
package com.lenovo.device.dolphin.impl.log;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * There should be only one log controller in memory.
 */
class LogController {

    /**
     * volatile so that the double-checked lock in getInstance publishes a fully constructed
     * controller to other threads.
     */
    private static volatile LogController instance = null;
    private static final String TAG = LogController.class.getSimpleName();
    /**
     * 16 * 1024 = 16384 bytes; a function-log file at or above this size is treated as ready to
     * upload.
     */
    public static int maxFileSize = 16 * 1024 ;
    public static int maxFileCount = 5;
    /**
     * 20 * 60 * 1000 = 1,200,000 ms, so there are twenty minutes between periodic upload runs and
     * between retries.
     */
    public static long uploadIntervalMillis = 20 * 60 * 1000;
    public static String statsUrl = "https://statistics.example:8443/apis/smartcamera/v1.0/statistics";
    private Handler handler;
    private OkHttpClient httpClient;
    LogUploader uploadTask;

    public static LogController getInstance(){
        if(instance == null){
            synchronized (LogController.class){
                if(instance == null){
                    instance = new LogController();
                }
            }
        }
        return instance;
    }

    private LogController(){
        HandlerThread ht = new HandlerThread("LogControllerThread", Process.THREAD_PRIORITY_LOWEST );
        ht.start();
        // handleMessage reads the handler field, which is assigned here before any message can
        // arrive.
        handler = new Handler(ht.getLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case 1:
                        // Removing the queued delayed run before posting leaves a single
                        // LogUploader cycle in the queue; otherwise each trigger would add another
                        // loop that reposts itself.
                        if(uploadTask!=null) {
                            handler.removeCallbacks(uploadTask);
                        }else{
                            uploadTask = new LogUploader(handler,httpClient);
                        }
                        handler.post(uploadTask);
                }
            }
        };

        // Must be built before the uploaders below are constructed, because they capture this
        // reference.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(60,TimeUnit.SECONDS)
                .readTimeout(60,TimeUnit.SECONDS)
                .writeTimeout(60,TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();

        // Posted first, so on the worker thread the metric upload runs before the first log
        // upload.
        postStaticMetricUpload();

        scheduleLogUpload();
    }

    private void postStaticMetricUpload(){
        StaticMetricUploader staticMetricUploadTask = new StaticMetricUploader(handler,httpClient);
        handler.post(staticMetricUploadTask);
    }

    private void scheduleLogUpload(){
        uploadTask = new LogUploader(handler,httpClient);
        handler.post(uploadTask);
    }

    public void addFunctionLog(String functionLog){
        // Type 0 routes the entry to the function-log folder.
        LogWriter logWriter = new LogWriter(functionLog,handler,0);
        handler.post(logWriter);
    }


    public void addFeedbackLog(String feedbackLog){
        LogWriter feedbackLogWriter = new LogWriter(feedbackLog,handler,1);
        handler.post(feedbackLogWriter);
    }

}
