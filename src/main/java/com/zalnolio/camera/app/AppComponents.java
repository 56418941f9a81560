/*
 * Process-wide holder of shared objects, at present the preference store; init must run before
 * getInstance, which returns null until then, and each init replaces the holder with one that has
 * a new store.
 */
package com.zalnolio.camera.app;

import android.content.Context;

import com.zalnolio.camera.settings.PreferenceStore;

/**
 * The parts that every screen shares, set up by the application.
 */
public class AppComponents {
    private static AppComponents instance;

    private final PreferenceStore preferenceStore;

    private AppComponents(Context context) {
        preferenceStore = new PreferenceStore(context);
    }

    public static synchronized void init(Context context) {
        // The application context keeps the store from holding on to an activity.
        instance = new AppComponents(context.getApplicationContext());
    }

    public static AppComponents getInstance() {
        return instance;
    }

    public PreferenceStore getPreferenceStore() {
        return preferenceStore;
    }
}
