/*
 * Copies device identity from android.os.Build into static fields at class load and offers helpers
 * that query the Context for network state and the host package's version. logDeviceInfo joins the
 * Build fields into one debug line. The uploaders call isNetworkAvailable before each network
 * attempt, and the static-metric payload uses the version helpers.
 */
package com.lenovo.device.dolphin.impl.log;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.lenovo.device.dolphin.impl.logging.LoggerImpl;

import java.util.Arrays;

class DeviceInfoUtil {

    private static final String TAG = DeviceInfoUtil.class.getSimpleName();
    /**
     * These copies are taken once when the class initializes. Reassigning them changes only what
     * logDeviceInfo prints, not the values StaticMetricUploader reads straight from Build.
     */
    public static String device = Build.DEVICE;
    public static String product = Build.PRODUCT;
    public static String brand = Build.BRAND;
    public static String model = Build.MODEL;
    public static String board = Build.BOARD;
    public static String manufacturer = Build.MANUFACTURER;
    public static int sdkInt = Build.VERSION.SDK_INT;
    public static String [] supportedAbis = Build.SUPPORTED_ABIS;
    public static String hardware = Build.HARDWARE;
    public static String buildId = Build.ID;
    public static String bootloader = Build.BOOTLOADER;

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // When there is no active network this is null, which counts as unavailable; a network
        // that is still connecting counts as available.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    public static int getVersionCode(Context context) {
        // Stays -1 when the package lookup throws NameNotFoundException.
        int versionCode=-1;
        try {
            versionCode = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static String getVersionName(Context context) {
        // Stays null when the package lookup fails.
        String versionName=null;
        try {
            versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static void logDeviceInfo(){
        // Arrays.toString renders the ABI list as "[a, b]" rather than the array's identity
        // string.
        String deviceInfo = "device: " + device + ", product: " + product +
                ", brand: " + brand + ", model: " + model +
                ", board: " + board + ", manufacture: " + manufacturer +
                ", osVersion: " + sdkInt + ", hardware: " + hardware +
                ", id: " + buildId + ", bootloader: " + bootloader +
                ", supportABIs: " + Arrays.toString(supportedAbis);
        LoggerImpl.getInstance().debug(TAG,deviceInfo);
    }
}
