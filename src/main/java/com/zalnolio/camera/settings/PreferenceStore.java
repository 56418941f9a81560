package com.zalnolio.camera.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings by scope; each scope is a preferences file of its own.
 */
public class PreferenceStore {
    private final Context context;

    public PreferenceStore(Context context) {
        this.context = context;
    }

    private SharedPreferences scope(String scope) {
        // Each scope names its own preferences file, private to the app.
        return context.getSharedPreferences(scope, Context.MODE_PRIVATE);
    }

    /**
     * The stored value, or -1 when none is stored.
     */
    public int getInt(String scope, String key) {
        // Because -1 means none, a stored -1 can't be told apart from a missing value.
        return getInt(scope, key, -1);
    }

    public int getInt(String scope, String key, int defaultValue) {
        return scope(scope).getInt(key, defaultValue);
    }

    public void setInt(String scope, String key, int value) {
        // apply writes to disk in the background, but the new value can be read back at once.
        scope(scope).edit().putInt(key, value).apply();
    }
}
