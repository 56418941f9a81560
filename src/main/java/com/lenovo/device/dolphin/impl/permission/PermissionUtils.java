/*
 * Reports whether the app holds a permission. It returns true below Android M, where nothing is
 * checked. On M and later, the check used depends on the app's target SDK.
 */
package com.lenovo.device.dolphin.impl.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lenovo.device.dolphin.impl.logging.LoggerImpl;

public class PermissionUtils {

	public static boolean isPermissionGranted(Context context, String permission){
		boolean granted = true;
		int targetSdkVersion = context.getApplicationInfo().targetSdkVersion;
		LoggerImpl.getInstance().info("PermissionUtils",
				"targetSdkVersion is " + targetSdkVersion + "Build.VERSION.SDK_INT is " + Build.VERSION.SDK_INT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (targetSdkVersion >= Build.VERSION_CODES.M) {
				granted = (context.checkSelfPermission(permission)
						== PackageManager.PERMISSION_GRANTED);
			} else {
				// Apps that target below M get their permissions at install time, so their app op
				// must also be allowed. A -2 result counts as not granted.
				granted = (PermissionChecker.checkPermission(context,
						permission) == PackageManager.PERMISSION_GRANTED);
			}
		}
		return granted;
	}
}
