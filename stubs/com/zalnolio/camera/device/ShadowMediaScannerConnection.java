package com.zalnolio.camera.device;

import android.content.ContentUris;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the device's media scanner, whose Robolectric shadow never answers: each path is
 * scanned in turn, and the listener gets a media URI for a file that exists, or null for one that
 * is gone.
 */
@Implements(MediaScannerConnection.class)
public class ShadowMediaScannerConnection {
    private static final AtomicLong scanned = new AtomicLong();

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        // Calls back at once, on this thread; Android calls back later, on another thread.
        for (String path : paths) {
            boolean exists = path != null && new File(path).isFile();
            if (callback != null) {
                callback.onScanCompleted(path, exists ? ContentUris.withAppendedId(
                        MediaStore.Files.getContentUri("external"), scanned.incrementAndGet()) : null);
            }
        }
    }
}
