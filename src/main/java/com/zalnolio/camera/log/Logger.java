package com.zalnolio.camera.log;

import android.util.Log;

/**
 * The app's logger: static level methods over {@link android.util.Log}, each taking the caller's tag.
 */
public class Logger {

    public static class Tag {
        /**
         * Package access, so only the level methods here read the name.
         */
        final String name;

        public Tag(String name) {
            this.name = name;
        }
    }

    /**
     * A tag under the name some callers give it.
     */
    public static class LoggerEx extends Tag {
        public LoggerEx(String name) {
            super(name);
        }
    }

    /**
     * A logger that a caller holds under its own name; the level methods take its tag.
     */
    public Logger(String name) {
    }

    public static void verbose(Tag tag, String message) {
        Log.v(tag.name, message);
    }

    public static void debug(Tag tag, String message) {
        Log.d(tag.name, message);
    }

    public static void info(Tag tag, String message) {
        Log.i(tag.name, message);
    }

    public static void log(Tag tag, String message) {
        // log writes at info level.
        info(tag, message);
    }

    public static void error(Tag tag, String message) {
        Log.e(tag.name, message);
    }

    public static void error(Tag tag, String message, Throwable throwable) {
        // The throwable's stack trace goes into the log along with the message.
        Log.e(tag.name, message, throwable);
    }

    /**
     * A short name for error without a throwable.
     */
    public static void e(Tag tag, String message) {
        error(tag, message);
    }
}
