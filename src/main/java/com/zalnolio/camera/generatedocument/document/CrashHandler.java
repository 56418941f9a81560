/*
 * Records uncaught exceptions as text reports and then hands them on. uncaughtException() logs the
 * message first. When storage permission is held, it fills one StringBuffer in order with device
 * details, app version and patch id, thread details and the stack trace, then writes it to a
 * timestamped file in the crash_report folder under DocumentUtils.appDirectory. Whether or not a
 * report was written, the exception is finally passed to the handler given at construction.
 */
package com.zalnolio.camera.generatedocument.document;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.zalnolio.camera.log.Logger;
import com.zalnolio.camera.util.DeviceUtil;
import com.tencent.bugly.beta.tinker.TinkerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final Logger.Tag logger = new Logger.Tag("ArgusUncaughtExceptionHandler");
    private static final String crashDirectory = DocumentUtils.appDirectory
            + "crash_report/";

    /**
     * Receives every exception after reporting; it may be null, in which case nothing further
     * happens here.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;

    public CrashHandler(@NonNull Context context, @Nullable Thread.UncaughtExceptionHandler defaultHandler) {
        this.context = context;
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Logger.error(logger, throwable.getLocalizedMessage());
        // Without permission no report is built at all; only the log line above is kept.
        if (hasStoragePermission()) {
            StringBuffer stringBuffer = new StringBuffer();
            appendDeviceInfo(stringBuffer);
            appendAppInfo(stringBuffer);
            appendThreadInfo(stringBuffer, thread);
            appendStackTrace(stringBuffer, throwable);
            writeCrashFile(stringBuffer.substring(0));
        }

        // Runs after the file write, so the report is complete on disk before control passes on.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }

    /**
     * Before Android M, permissions are granted at install time, so there is nothing to check at
     * runtime and true is returned.
     */
    private boolean hasStoragePermission() {
        if (DeviceUtil.isAtLeastM()) {
            return context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }

        Logger.debug(logger, "not running on M, skipping permission checks");
        return true;
    }

    private void appendDeviceInfo(StringBuffer stringBuffer) {
        // SUPPORTED_ABIS lists ABIs in order of preference, so index 0 is the device's preferred
        // one.
        String[] supportedABIs = Build.SUPPORTED_ABIS;

        stringBuffer
                .append("Crash at " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\n\n")
                .append("Device: " + Build.MODEL + ", " + Build.BRAND + ", " + Build.MANUFACTURER + "\n")
                .append("Android: " + Build.VERSION.RELEASE + "\tAPI " + Build.VERSION.SDK_INT + "\n")
                .append("ARM: " + supportedABIs[0] + "\n\n");
    }

    private void appendAppInfo(StringBuffer stringBuffer) {
        PackageManager packageManager = context.getPackageManager();
        if (packageManager != null) {
            // A lookup failure leaves pi null, and the whole app line is then left out of the
            // report.
            PackageInfo pi = null;
            try {
                pi = packageManager.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (pi != null) {
                stringBuffer.append("App ").append(pi.packageName).append("\t")
                        .append("Version " + pi.versionName + "\t");

                String tinkerId = TinkerManager.getNewTinkerId();
                if (!TextUtils.isEmpty(tinkerId)) {
                    // Keeps only the text after the last underscore, e.g. "base_17" gives "17".
                    // With no underscore, lastIndexOf returns -1 and the whole id is kept.
                    tinkerId = tinkerId.substring(tinkerId.lastIndexOf("_") + 1, tinkerId.length());
                    stringBuffer.append("Patch " + tinkerId);
                }

                stringBuffer.append("\n\n");
            }
        }
    }

    private void appendThreadInfo(StringBuffer stringBuffer, Thread thread) {
        if (thread != null) {
            stringBuffer.append("Thread id = ").append(thread.getId()).append("\t");
            stringBuffer.append("name = ").append(thread.getName()).append("\t");
            stringBuffer.append("priority = ").append(thread.getPriority()).append("\t");
            if (thread.getThreadGroup() != null) {
                stringBuffer.append("group name = ").append(thread.getThreadGroup().getName()).append("\t");
            }
            stringBuffer.append("\n\n");
        }
    }

    /**
     * Prints the full trace of the throwable, then each cause in the chain as its own trace, all
     * into one string.
     */
    private void appendStackTrace(StringBuffer stringBuffer, Throwable throwable) {
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        throwable.printStackTrace(printWriter);
        Throwable cause = throwable.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.flush();
        printWriter.close();

        stringBuffer.append("Cause by: \n")
                .append(throwable.getLocalizedMessage() + "\n")
                .append(result.toString() + "\n");
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void writeCrashFile(String str) {
        try {
            // Nothing is written unless external storage is mounted.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File file = new File(crashDirectory);
                if (!file.exists()) {
                    file.mkdirs();
                }

                // Names have one-second resolution, so a second crash in the same second opens the
                // same name and FileOutputStream replaces the earlier report.
                final String fileName = "crash_" + new SimpleDateFormat("yyyyMMdd-HHmmss")
                        .format(new Date()) + ".trace.txt";

                try (FileOutputStream trace = new FileOutputStream(
                        crashDirectory
                                + fileName)) {
                    // getBytes() encodes with the platform default charset.
                    trace.write(str.getBytes());
                    trace.flush();
                }
            }
        } catch (Exception e) {
            // Failures are only logged and not rethrown, so a write error cannot stop the
            // exception from reaching the previous handler.
            Logger.error(logger, "An error occurred while writing file...", e);
        }
    }

}
