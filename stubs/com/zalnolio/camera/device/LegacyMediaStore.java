package com.zalnolio.camera.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the device's media store as apps with legacy storage see it, for the Robolectric
 * host (whose own fake keeps only scoped-storage rules): images are added and removed by their
 * file path (the _data column), and removing an image deletes its file. Tests register it with
 * Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY).
 */
public class LegacyMediaStore extends ContentProvider {
    private final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, rows.size());
    }

    /** Selections of the form "column = ?". */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        String column = selection.substring(0, selection.indexOf('=')).trim();
        int count = 0;
        for (Iterator<ContentValues> it = rows.iterator(); it.hasNext(); ) {
            ContentValues row = it.next();
            if (selectionArgs[0].equals(row.getAsString(column))) {
                it.remove();
                new File(row.getAsString(MediaStore.MediaColumns.DATA)).delete();
                count++;
            }
        }
        return count;
    }

    /**
     * Gives null here, unlike Android's media store, which answers a query with a cursor.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
