/*
 * Runnable that sends app and device metrics once for each distinct set of values. It builds a
 * JSON payload, hashes it with MD5 and compares the hex digest with the one LogFileManager stored
 * after the last successful upload; an equal hash ends the task with no repost. Otherwise it POSTs
 * the payload and, on HTTP 200, stores the new hash so that later runs skip it. With no network,
 * or after a failed or non-200 attempt, it reposts itself after
 * LogController.uploadIntervalMillis. A change of app version or OS level changes the hash and
 * leads to a new upload.
 */
package com.lenovo.device.dolphin.impl.log;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.google.gson.JsonObject;
import com.lenovo.device.dolphin.impl.card.ApiConstants;
import com.lenovo.device.dolphin.impl.card.AppContext;
import com.lenovo.device.dolphin.impl.card.TokenManager;
import com.lenovo.device.dolphin.impl.logging.LoggerImpl;
import com.lenovo.device.dolphin.sdk.Dolphin;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class StaticMetricUploader implements Runnable {
    private static final String TAG = StaticMetricUploader.class.getSimpleName();
    private static final MediaType JSON_MEDIA_TYPE = MediaType
            .parse("application/json; charset=utf-8");

    private OkHttpClient httpClient;
    private Handler handler;

    public StaticMetricUploader(Handler handler, OkHttpClient client){
        this.httpClient = client;
        this.handler = handler;
    }

    @Override
    public void run() {
        Context context = AppContext.getInstance().getContext();
        // With no network, nothing is built; the task retries after the interval.
        if (!DeviceInfoUtil.isNetworkAvailable(context)) {
            handler.postDelayed(this, LogController.uploadIntervalMillis);
        }else{
            String staticMetricJson = buildStaticMetricJson();
            String md5Value = md5Hex(staticMetricJson);
            // readStaticMetric returns null when no hash was stored, and equals(null) is false, so
            // the first run always uploads.
            if(md5Value.equals(LogFileManager.readStaticMetric())){
                LoggerImpl.getInstance().debug(TAG,"staticMetric has been uploaded ");
            }else{
                LoggerImpl.getInstance().debug(TAG,"StaticMetric-> " + staticMetricJson);
                RequestBody body = RequestBody.create(JSON_MEDIA_TYPE,staticMetricJson);
                Request request = new Request.Builder()
                        .url(LogController.statsUrl)
                        .addHeader(ApiConstants.authorizationHeader, TokenManager.getAuthHeaderValue())
                        .post(body)
                        .build();

                Response response = null;
                try {
                    response = httpClient.newCall(request).execute();
                    LoggerImpl.getInstance().debug(TAG,"StaticMetricUpload responseCode-> " + response.code());
                        String responseBody = response.body().string();
                        LoggerImpl.getInstance().debug(TAG,"StaticMetricUpload responseBody-> " + responseBody);
                    // Only 200 counts as success, and the hash is stored only in that case.
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        LogFileManager.writeStaticMetric(md5Value);
                        // Returning here skips the repost below, which ends the retry loop.
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }catch (SecurityException e){
                    LoggerImpl.getInstance().debug(TAG, "missing INTERNET permission");
                }
                // Reached after an exception or a non-200 status, so the same payload is tried
                // again later.
                handler.postDelayed(this, LogController.uploadIntervalMillis);

            }

        }


    }

    private String buildStaticMetricJson(){
        // -1 when the lookup fails, which is sent below as the string "-1".
        int versionCode = DeviceInfoUtil.getVersionCode(AppContext.getInstance().getContext());
        String versionName = DeviceInfoUtil.getVersionName(AppContext.getInstance().getContext());
        // Only writes device details to the debug log; the payload below reads Build directly.
        DeviceInfoUtil.logDeviceInfo();

        JsonObject jsonObject = new JsonObject();
        JsonObject staticMetricJsonObj = new JsonObject();
        staticMetricJsonObj.addProperty("app.versionCode",String.valueOf(versionCode));
        staticMetricJsonObj.addProperty("app.versionName",versionName);
        staticMetricJsonObj.addProperty("sdk.version",Dolphin.SDK_VERSION);
        staticMetricJsonObj.addProperty("phone.manufacturer",Build.MANUFACTURER);
        staticMetricJsonObj.addProperty("phone.brand",Build.BRAND);
        staticMetricJsonObj.addProperty("phone.model",Build.MODEL);
        // SUPPORTED_ABIS is ordered by preference, so index 0 is the device's preferred ABI.
        staticMetricJsonObj.addProperty("phone.arm",Build.SUPPORTED_ABIS[0]);
        staticMetricJsonObj.addProperty("phone.hardware",Build.HARDWARE);
        staticMetricJsonObj.addProperty("phone.os","Android");
        staticMetricJsonObj.addProperty("phone.os.version",String.valueOf(Build.VERSION.SDK_INT));
        // Nested under "metrics", so the body looks like
        // {"metrics":{"app.versionCode":"...",...}}.
        jsonObject.add("metrics",staticMetricJsonObj);
        return jsonObject.toString();
    }

    private String md5Hex(String source){
        String staticMetricMd5Value = "";
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so the hash of non-ASCII values
            // depends on that charset.
            messageDigest.update(source.getBytes());
            byte[] msgDigest = messageDigest.digest();
            StringBuilder stringBuilder = new StringBuilder();
            for (byte b:msgDigest){
                // Masking with 0xFF maps the signed byte to 0..255. For example, byte -1 becomes
                // 255 and gives "ff", where toHexString alone would give "ffffffff".
                String hexString = Integer.toHexString(b& 0xFF);
                // Pads single-digit values; for example, 10 gives "a" and then "0a", so the
                // 16-byte digest always becomes 32 hex characters.
                while (hexString.length()< 2){
                    hexString = '0' + hexString;
                }
                stringBuilder.append(hexString);
            }
            staticMetricMd5Value = stringBuilder.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return staticMetricMd5Value;
    }
}
