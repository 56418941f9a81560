package com.zalnolio.camera;

import android.app.Application;

import com.lenovo.device.dolphin.impl.card.AppContext;

/**
 * App-wide setup that every screen relies on.
 */
public class CameraApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppContext.init(this);
    }
}
