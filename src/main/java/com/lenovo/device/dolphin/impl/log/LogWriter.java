/*
 * Runnable posted by LogController that appends one JSON entry to the current file of its type on
 * the worker thread. Each entry is followed by a comma separator, which LogUploader strips when it
 * builds the array. After writing, it sends message 1 to request an immediate upload: always for
 * feedback, and for function logs only once the file reaches LogController.maxFileSize.
 */
package com.lenovo.device.dolphin.impl.log;

import android.os.Handler;

import com.lenovo.device.dolphin.impl.logging.LoggerImpl;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

class LogWriter implements Runnable {
    private static final String TAG = LogWriter.class.getSimpleName();
    String logContent;
    private Handler handler;
    private int type;

    public LogWriter(String logContent, Handler handler, int type){
        this.logContent = logContent;
        this.handler = handler;
        this.type = type;
    }

    @Override
    public void run() {

        try {
            // Resolving the file on each write lets LogFileManager rotate before this entry is
            // appended.
            String path = LogFileManager.getCurrentLogFile(type);
            LoggerImpl.getInstance().debug(TAG,"LogWriter.run -> path: " + path);
            LoggerImpl.getInstance().debug(TAG,"LogWriter.run -> logs: " + logContent);
            logContent += ",";
            // true opens the file in append mode, so earlier entries are kept.
            try (FileWriter fw = new FileWriter(path, true)) {
                fw.write(logContent);
                fw.flush();
            }
            switch (type){
                case 1:
                    handler.sendEmptyMessage(1);break;
                default:
                    if (new File(path).length() >= LogController.maxFileSize) {
                        handler.sendEmptyMessage(1);
                    }
            }

        } catch (IOException e) {
            // On an IO error the entry is only logged and then dropped; nothing retries it.
            LoggerImpl.getInstance().debug(TAG,"LogWriter.run -> error: " + e.getMessage());
            e.printStackTrace();
        }
    }




}
