/*
 * Holds the SDK's single process-wide entry point. init checks the storage permissions and sets up
 * local authentication, then fetches a cloud token on a background thread, recording the outcome
 * in mInitResult. The engine getters read that result to decide which engines may be handed out.
 * Each engine is created lazily on first request and the same instance is returned afterwards.
 * Cloud engines share one OkHttpClient built in the constructor. release only resets the result,
 * so init must run again before any getter succeeds, while engines already built stay cached.
 */
package com.lenovo.device.dolphin.sdk;

import android.Manifest;
import android.content.Context;

import com.lenovo.device.dolphin.authentication.NativeAuthen;
import com.lenovo.device.dolphin.impl.card.AppContext;
import com.lenovo.device.dolphin.impl.card.ModelPaths;
import com.lenovo.device.dolphin.impl.card.TokenManager;
import com.lenovo.device.dolphin.impl.logging.BorderTrackingEngine;
import com.lenovo.device.dolphin.impl.logging.CloudImageEngine;
import com.lenovo.device.dolphin.impl.logging.CloudOcrEngine;
import com.lenovo.device.dolphin.impl.logging.DefaultOcrEngine;
import com.lenovo.device.dolphin.impl.logging.LocalImageEngine;
import com.lenovo.device.dolphin.impl.logging.LoggerImpl;
import com.lenovo.device.dolphin.impl.log.LogCollecter;
import com.lenovo.device.dolphin.impl.ocrmodels.OcrModelLoader;
import com.lenovo.device.dolphin.impl.permission.PermissionUtils;
import com.lenovo.device.dolphin.sdk.callback.InitCallback;
import com.lenovo.device.dolphin.sdk.model.InitResult;

import java.security.InvalidParameterException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class Dolphin {
    private static final String TAG = Dolphin.class.getSimpleName();

    public static String SDK_VERSION = "1.1";

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile Dolphin instance;

    /**
     * None until init succeeds; LocalOnly when native authentication is available; Completed after
     * a token is obtained. It is volatile because the init thread writes it while callers read it.
     */
    private volatile InitResult mInitResult = InitResult.None;
    private OkHttpClient mHttpClient;

    private CloudImageEngine mCloudImageEngine;
    private LocalImageEngine mLocalImageEngine;
    private OCREngine mCloudOCREngine;
    private OCREngine mLocalOCREngine;
    private TrackingEngine mTrackingEngine;
    /**
     * mOCRLibOnceLoaded marks that native OCR loading was tried, so a failed load is remembered
     * and not retried; mOCRLibLoadSuccess keeps that attempt's outcome.
     */
    private boolean mOCRLibLoadSuccess;
    private boolean mOCRLibOnceLoaded;

    private Dolphin() {
        // Shared by the cloud OCR and cloud image engines. Each timeout is 60 seconds, and failed
        // connections are not retried by the client.
        mHttpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)  // 不允许自动重连
                .build();
    }

    public static Dolphin getInstance() {
        // The unsynchronized check avoids locking once the instance exists. The second check
        // inside the lock stops two threads that both saw null from building two instances.
        if (instance == null) {
            synchronized (Dolphin.class) {
                if (instance == null) {
                    instance = new Dolphin();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化SDK，支持重复初始化
     */
    public void init(final Context context, final String ak, final String sk, final InitCallback callback) {
        LoggerImpl.getInstance().info(TAG, "version date: " + new Date());
        // Any null argument throws at once, before any state changes.
        if (context == null || ak == null || sk == null || callback == null) {
            throw new InvalidParameterException();
        }

        AppContext.init(context.getApplicationContext());
        LogCollecter.dolphinInitEntry();

        // Reset first so that a repeated init starts from no result. While a re-init runs, the
        // getters see None and throw.
        mInitResult = InitResult.None;
        //check read storage permission
        if (!PermissionUtils.isPermissionGranted(context.getApplicationContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // Permission failures are reported through the callback synchronously, on the calling
            // thread, and leave mInitResult at None.
            callback.onError(new DolphinException(DolphinException.ErrorCode.NO_READ_EXTERNAL_STORAGE_PERMISSION));
            return;
        }
        if (!PermissionUtils.isPermissionGranted(context.getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            callback.onError(new DolphinException(DolphinException.ErrorCode.NO_WRITE_EXTERNAL_STORAGE_PERMISSION));
            return;
        }


        //init local permission
        int logLevel = LoggerImpl.getInstance().getLogLevel();
        // Native authentication gets the current log level. If it reports local use as available,
        // the local engines become usable at once, before the cloud step ends.
        NativeAuthen.setContext(context.getApplicationContext(), logLevel);
        if (NativeAuthen.isLocalAvaliable()) {
            mInitResult = InitResult.LocalOnly;
        }
        //init cloud permission
        new Thread() {
            @Override
            public void run() {
                // Runs off the calling thread because fetching a token needs the network. A
                // missing INTERNET permission or a failed token leaves any LocalOnly result in
                // place.
                if (PermissionUtils.isPermissionGranted(context.getApplicationContext(),
                        Manifest.permission.INTERNET)) {
                    if (TokenManager.initToken(ak, sk)) {
                        mInitResult = InitResult.Completed;
                    }
                }
                // Fails only if neither local nor cloud init succeeded. For example, LocalOnly
                // followed by a token failure still reports success with LocalOnly.
                if (mInitResult.equals(InitResult.None)) {
                    callback.onError(new DolphinException(DolphinException.ErrorCode.TOKEN_INIT_FAILED));
                } else {
                    callback.onSuccess(mInitResult);
                }
            }
        }.start();
    }

    public boolean isInited() {
        return (mInitResult != InitResult.None);
    }

    public InitResult getInitResult() {
        return mInitResult;
    }

    /**
     * CLOUD needs Completed. Any other type, including null, needs at least LocalOnly and gets the
     * local engine.
     */
    public synchronized OCREngine getOcrEngine(EngineType type) throws DolphinException {
        if (EngineType.CLOUD.equals(type)) {
            if (!mInitResult.equals(InitResult.Completed)) {
                throw new DolphinException(DolphinException.ErrorCode.DOLPHIN_ONLINE_NOT_INIT);
            }
        } else {
            if (mInitResult.equals(InitResult.None)) {
                throw new DolphinException(DolphinException.ErrorCode.DOLPHIN_NOT_INIT);
            }
        }

        OCREngine ocrEngine;
        if (EngineType.CLOUD.equals(type)) {
            if (mCloudOCREngine == null) {
                mCloudOCREngine = new CloudOcrEngine(mHttpClient);
            }
            ocrEngine = mCloudOCREngine;
        } else {
            // The && short-circuits, so the CTPN libraries are skipped when tess fails. Either
            // outcome is fixed after the first attempt.
            if (!mOCRLibOnceLoaded) {
                mOCRLibLoadSuccess = loadOCRLib() && loadCTPNLib();
                mOCRLibOnceLoaded = true;
            }
            if (!mOCRLibLoadSuccess) {
                throw new DolphinException(DolphinException.ErrorCode.LOCAL_OCR_FAILED);
            }

            // Model files are set up only when the local engine is first built. If they are
            // unavailable, the field stays null and the next call tries again.
            if (mLocalOCREngine == null) {
                ModelPaths.initPaths(AppContext.getInstance().getContext());
                boolean available = OcrModelLoader.ensureOcrModels(AppContext.getInstance().getContext());
                if (!available) {
                    throw new DolphinException(DolphinException.ErrorCode.LOCAL_OCR_MODEL_INIT_FAILED);
                }
                mLocalOCREngine = new DefaultOcrEngine();
            }
            ocrEngine = mLocalOCREngine;
        }
        return ocrEngine;
    }

    private boolean loadOCRLib() {
        boolean ret = true;
        try {
            // UnsatisfiedLinkError is caught so that a missing library becomes a false result
            // instead of an error.
            System.loadLibrary("tess");
        } catch (UnsatisfiedLinkError e) {
            LoggerImpl.getInstance().debug(TAG, "couldn't find lib");
            ret = false;
        }
        return ret;
    }

    private boolean loadCTPNLib() {
        boolean ret = true;
        try {
            // If either load fails the result is false, even when caffe has already loaded.
            System.loadLibrary("caffe");
            System.loadLibrary("ctpn_jni");
        } catch (UnsatisfiedLinkError e) {
            LoggerImpl.getInstance().debug(TAG, "couldn't find lib");
            ret = false;
        }
        return ret;
    }

    public synchronized ImageEngine getImageEngine(EngineType type) throws DolphinException {
        if (EngineType.CLOUD.equals(type)) {
            if (!mInitResult.equals(InitResult.Completed)) {
                throw new DolphinException(DolphinException.ErrorCode.DOLPHIN_ONLINE_NOT_INIT);
            }
        } else {
            if (mInitResult.equals(InitResult.None)) {
                throw new DolphinException(DolphinException.ErrorCode.DOLPHIN_NOT_INIT);
            }
        }

        ImageEngine imageEngine;
        // Unlike getOcrEngine, this tests for LOCAL, so a null type gets the cloud engine after
        // passing only the non-cloud init check.
        if (EngineType.LOCAL.equals(type)) {
            if (mLocalImageEngine == null) {
                mLocalImageEngine = new LocalImageEngineImpl();
            }
            imageEngine = mLocalImageEngine;
        } else {
            if (mCloudImageEngine == null) {
                mCloudImageEngine = new CloudImageEngineImpl();
            }
            imageEngine = mCloudImageEngine;
        }
        return imageEngine;
    }

    /**
     * Returns the same cached object that getImageEngine(CLOUD) hands out, so CloudImageEngine is
     * also a ContentEngine; this requires Completed.
     */
    public synchronized ContentEngine getContentEngine() throws DolphinException {
        if (!mInitResult.equals(InitResult.Completed)) {
            throw new DolphinException(DolphinException.ErrorCode.DOLPHIN_ONLINE_NOT_INIT);
        }

        if (mCloudImageEngine == null) {
            mCloudImageEngine = new CloudImageEngineImpl();
        }
        return mCloudImageEngine;
    }

    public synchronized TrackingEngine getTrackingEngine() throws DolphinException {
        if (mInitResult.equals(InitResult.None)) {
            throw new DolphinException(DolphinException.ErrorCode.DOLPHIN_NOT_INIT);
        }

        if (mTrackingEngine == null) {
            mTrackingEngine = new LocalTrackingEngineImpl();
        }
        return mTrackingEngine;
    }

    public synchronized LoggerEngine getLogEngine() throws DolphinException {
        if (mInitResult.equals(InitResult.None)) {
            throw new DolphinException(DolphinException.ErrorCode.DOLPHIN_NOT_INIT);
        }

        // Past the init check this always throws, so no logger engine is ever returned.
        throw new DolphinException(DolphinException.ErrorCode.METHOD_UNSUPPORTED);
    }

    /**
     * 重置初始化状态，之后需重新调用{@link #init(Context, String, String, InitCallback)}才能获取引擎
     */
    public void release() {
        mInitResult = InitResult.None;
    }

    public OkHttpClient getOKHttp() {
        return mHttpClient;
    }

    private class LocalImageEngineImpl extends LocalImageEngine {
        public LocalImageEngineImpl() {
        }
    }

    /**
     * An inner class so that it can pass the outer instance's shared HTTP client to the base
     * engine.
     */
    private class CloudImageEngineImpl extends CloudImageEngine {
        public CloudImageEngineImpl() {
            super(mHttpClient);
        }
    }

    private class LocalTrackingEngineImpl extends BorderTrackingEngine {
    }

    /**
     * Selects between on-device processing and the cloud service in getOcrEngine and
     * getImageEngine; only CLOUD is tested in the init checks.
     */
    public enum EngineType{
        LOCAL,
        CLOUD
    }
}
