/*
 * Process-wide logger that drops messages below a minimum priority. Each message that passes goes
 * to the Android console when that is enabled, and to an optional listener. Callers reach the
 * single instance through getInstance and can change the level, the console switch and the
 * listener on it.
 */
package com.lenovo.device.dolphin.impl.logging;

import android.util.Log;

import com.lenovo.device.dolphin.sdk.LoggerEngine;
import com.lenovo.device.dolphin.sdk.callback.LoggerListener;

public class LoggerImpl implements LoggerEngine {

  /**
   * Volatile so the double-checked lazy initialization below publishes a fully built instance to
   * other threads.
   */
  private static volatile LoggerImpl instance;

  private boolean consoleLogEnabled = true;
  private int logLevel = Log.VERBOSE;
  private LoggerListener listener;

  private LoggerImpl() {
  }

  public static LoggerImpl getInstance() {
    if (instance == null) {
      synchronized (LoggerImpl.class) {
        if (instance == null) {
          instance = new LoggerImpl();
        }
      }
    }
    return instance;
  }

  @Override
  public void enableConsoleLog(boolean enabled) {
    consoleLogEnabled = enabled;
  }

  @Override
  public void setLogLevel(int level) {
    logLevel = level;
  }

  @Override
  public int getLogLevel() {
    return logLevel;
  }

  @Override
  public void setLogListener(LoggerListener listener) {
    this.listener = listener;
  }

  private boolean isLoggable(int priority) {
    // Uses Android priority constants. With the level set to INFO, debug messages are dropped
    // while info and error pass; the default VERBOSE lets all of them through.
    return priority >= logLevel;
  }

  public void debug(String tag, String message) {
    log(Log.DEBUG, tag, message);
  }

  public void info(String tag, String message) {
    log(Log.INFO, tag, message);
  }

  public void error(String tag, String message) {
    log(Log.ERROR, tag, message);
  }

  private void log(int level, String tag, String message) {
    if (isLoggable(level)) {
      if (consoleLogEnabled) {
        Log.println(level, tag, message);
      }

      if (listener != null) {
        listener.onLog(level, tag, message);
      }
    }
  }
}
