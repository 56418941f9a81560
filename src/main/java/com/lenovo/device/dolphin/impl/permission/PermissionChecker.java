package com.lenovo.device.dolphin.impl.permission;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Static helpers that combine a permission check with the app-op check for that permission, so a
 * caller gets one result code.
 */
public final class PermissionChecker {

    /**
     * Checks the permission for the calling process and its own package, using the same rules as
     * checkOp.
     */
    public static int checkPermission(Context context,
                                      String permission) {
        return checkOp(context, permission, Process.myPid(), Process.myUid(),
                context.getPackageName());
    }

    /**
     * Checks whether a given data access operation is allowed for a package.
     *
     * @param context Context
     * @param permission The permission to check.
     * @param pid The process id for which we are checking.
     * @param uid The user id for which we are checking.
     * @param packageName The package name for which we are checking. If null, it is queried via
     *                    PackageManager.
     *
     * @return {@link PackageManager#PERMISSION_GRANTED} if the permission is granted and its app op
     *         is allowed (or the permission has no app op).
     *         {@link PackageManager#PERMISSION_DENIED} if the permission is not granted or no
     *         package belongs to the <code>uid</code>.
     *         -2 if the permission is granted but its app op is not allowed.
     */
    public static int checkOp(Context context, String permission, int pid,
                              int uid, String packageName) {
        // A denied permission returns before any app op is noted, so no op is recorded for a
        // refused permission.
        if (context.checkPermission(permission, pid, uid) == PackageManager.PERMISSION_DENIED) {
            return PackageManager.PERMISSION_DENIED;
        }

        String op = PermissionAppOps.toAppOpName(permission);
        // A permission with no op counts as granted once the check above passed. Before M this is
        // always the case, because toAppOpName returns null there.
        if (op == null) { // permission does not have associated op, ignore
            return PackageManager.PERMISSION_GRANTED;
        }
        // If the package name is null, use the first package assigned to the UID passed in.
        if (packageName == null) {
            // When a uid is shared by several packages, only the first package returned is used
            // for the op check.
            String[] packageNames = context.getPackageManager().getPackagesForUid(uid);
            if (packageNames != null && packageNames.length > 0) {
                packageName = packageNames[0];
            } else {
                // well, this uid does not exist
                return PackageManager.PERMISSION_DENIED;
            }
        }

        final int opMode = PermissionAppOps.noteProxyOp(context, op, packageName);
        // Any mode other than MODE_ALLOWED counts as refused, ignored or errored alike, and is
        // reported as -2. That keeps it apart from PERMISSION_DENIED.
        return opMode != AppOpsManager.MODE_ALLOWED ? -2 : PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Source-only marker for the int result codes of checkOp. It is not kept at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PermissionResult {
    }
}
