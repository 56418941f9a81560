package com.lenovo.device.dolphin.authentication;

import android.content.Context;

/**
 * Stand-in for the SDK's licence check, which is the maker's native code and can't be had here.
 * It always refuses: no local licence, and no token.
 */
public class NativeAuthen {

    public static void setContext(Context context, int logLevel) {
    }

    public static boolean isLocalAvaliable() {
        return false;
    }

    public static String initToken(String ak, String sk) {
        return null;
    }
}
