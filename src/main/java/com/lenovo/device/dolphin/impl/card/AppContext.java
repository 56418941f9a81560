/*
 * Keeps one process-wide Android Context. init must run before getInstance, which throws
 * IllegalStateException otherwise.
 */
package com.lenovo.device.dolphin.impl.card;

import android.content.Context;

public class AppContext {
    private static AppContext INSTANCE;
    private final Context context;

    public static synchronized void init(Context context) {
        // Later init calls are ignored, so the first context passed in stays for the life of the
        // process.
        if(INSTANCE == null) {
            INSTANCE = new AppContext(context);
        }
    }

    public static AppContext getInstance() {
        if(INSTANCE == null) {
            throw new IllegalStateException("Android context was not initialized.");
        }
        return INSTANCE;
    }

    private AppContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return this.context;
    }
}
