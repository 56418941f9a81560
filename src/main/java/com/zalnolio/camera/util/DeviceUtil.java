/*
 * Reports whether the device runs Android 6.0 (API 23) or later.
 */
package com.zalnolio.camera.util;

import android.os.Build;

public class DeviceUtil {

    public static boolean isAtLeastM() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
