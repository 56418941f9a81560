package com.lenovo.device.dolphin.impl.permission;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;

public final class PermissionAppOps {

    /**
     * Given a Android runtime permission, return the app op associated with it,
     * or null if the permission is not a runtime permission or does not have an
     * associated app op.
     *
     * @param permission The permission.
     *
     * @return The app op associated with the permission or null.
     */
    public static String toAppOpName(String permission) {
        // Permission to op translation was added in M.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Returns null for permissions that have no app op, and callers treat that as "no op
            // to check".
            return AppOpsManager.permissionToOp(permission);
        }
        return null;
    }

    /**
     * Given an app op that is associated with a Android runtime permission,
     * note that the app op is going to be exercised by the calling package.
     *
     * @param context The context to operate with.
     * @param op The op to note.
     * @param proxiedPackageName The proxied package name to use.
     *
     * @return The app op note result.
     */
    public static int noteProxyOp(Context context, String op,
                                  String proxiedPackageName) {
        // Op was added in M.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // noteProxyOp records the op against the proxied package, so every call here counts as
            // a use of the op, not just a query.
            return context.getSystemService(AppOpsManager.class).noteProxyOp(op,
                    proxiedPackageName);
        } else {
            // Below M the op is reported as ignored
            return AppOpsManager.MODE_IGNORED;
        }
    }
}
