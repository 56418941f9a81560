/*
 * Declares logging controls whose level constants match Android Log priorities, from VERBOSE 2 to
 * ERROR 6.
 */
package com.lenovo.device.dolphin.sdk;

import com.lenovo.device.dolphin.sdk.callback.LoggerListener;

public interface LoggerEngine {
    int VERBOSE = 2;
    int DEBUG = 3;
    int INFO = 4;
    int WARN = 5;
    int ERROR = 6;

    void setLogLevel(int level);
    int getLogLevel();
    void enableConsoleLog(boolean isEnable);
    void setLogListener(LoggerListener listener);
}
