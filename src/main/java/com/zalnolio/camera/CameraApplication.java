package com.zalnolio.camera;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;

import com.lenovo.device.dolphin.impl.card.AppContext;
import com.zalnolio.camera.app.AppComponents;
import com.tencent.bugly.beta.Beta;
import com.tencent.tinker.entry.DefaultApplicationLike;
import com.tencent.tinker.loader.shareutil.ShareConstants;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zalnolio.camera.generatedocument.database.DocumentHistoryManager;
import com.zalnolio.camera.generatedocument.document.CrashHandler;

/**
 * App-wide setup that every screen relies on.
 */
public class CameraApplication extends Application {

    /**
     * The shared app state is set up before any later step or screen can read it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        AppContext.init(this);
        AppComponents.init(this);
        // Bugly's patch runtime, which the crash report asks for the patch in use. Patches load
        // only under Tinker's own loading application, so this one starts with none.
        Beta.installTinker(new DefaultApplicationLike(this, ShareConstants.TINKER_DISABLE, false,
                SystemClock.elapsedRealtime(), System.currentTimeMillis(), new Intent()));
        // The crash handler is given the handler that was already in place, so that handler is not
        // lost when this one is installed.
        Thread.setDefaultUncaughtExceptionHandler(
                new CrashHandler(this, Thread.getDefaultUncaughtExceptionHandler()));
        DocumentHistoryManager.init(this);
        // Universal Image Loader will not load until init has run, so it is configured once here
        // for the whole process.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
