/*
 * Builds a send intent for one image, several images, or a text, and lists the apps that can
 * receive it, leaving out this app itself. buildShare or buildShareMultiple must run first: each
 * replaces the stored intent and refills targets. The order of targets matches the returned
 * ShareTarget list index by index, so a position picked from that list can be passed to
 * startTarget, which launches the chosen activity with a copy of the intent. On Android N and
 * later, images go out as FileProvider content URIs with read and write grants; earlier versions
 * get plain file URIs.
 */
package com.zalnolio.camera.generatedocument.ui.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.zalnolio.camera.log.Logger;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ShareHelper {
    public static final String[] SHARE_PACKAGES = new String[]{
            "com.tencent.mm",
            "com.tencent.mobileqq",
            "com.sina.weibo"
    };
    private static final Logger.Tag LOG = new Logger.Tag("Share");

    private Context context;

    public ShareHelper(Context context) {
        this.context = context;
    }

    private Intent shareIntent;
    /**
     * Resolved activities kept parallel to the list returned by the latest query; cleared on each
     * query.
     */
    private List<ResolveInfo> targets = new ArrayList<>();

    /**
     * pos must be an index into the list from the latest build call; a position outside it makes
     * the list throw. Launch failures are logged, not thrown.
     */
    public void startTarget(int pos) {
        ResolveInfo resolveInfo = targets.get(pos);
        if (resolveInfo != null) {
            ComponentName resolveName = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo
                    .activityInfo.name);
            // Copied so that setting the component leaves the stored intent unchanged for later
            // picks.
            Intent it = new Intent(shareIntent);
            it.setComponent(resolveName);
            try {
                context.startActivity(it);
            } catch (Throwable t) {
                Logger.error(LOG, t.toString());
            }
        }
    }

    /**
     * For Image, content is a file path; for Text, it is the text itself.
     */
    public List<ShareTarget> buildShare(ShareType type, String content) {
        shareIntent = new Intent(Intent.ACTION_SEND);
        switch (type) {
            case Image:
                shareIntent.setType("image/*");
                File file = new File(content);
                Uri imageUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The authority must match a provider declared by the app, and the file must
                    // lie under one of that provider's configured paths, or getUriForFile throws.
                    imageUri = FileProvider.getUriForFile(context, "com.zalnolio.camera.fileprovider", file);
                    shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    imageUri = Uri.fromFile(file);
                }
                
                Logger.info(LOG, imageUri.toString());
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                break;
            case Text:
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, content);
                break;
        }

        return queryTargets();
    }

    /**
     * Every path becomes one URI in a single EXTRA_STREAM list, sent in one intent.
     */
    public List<ShareTarget> buildShareMultiple(ShareType type, ArrayList<String> imagePaths) {
        shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        switch (type) {
            case Image:
                shareIntent.setType("image/*");
                ArrayList<Uri> imageUris = new ArrayList<>();
                for (int i = 0; i < imagePaths.size(); i++) {
                    File file = new File(imagePaths.get(i));
                    Uri imageUri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        imageUri = FileProvider.getUriForFile(context, "com.zalnolio.camera.fileprovider", file);
                    } else {
                        imageUri = Uri.fromFile(file);
                    }
                    Logger.info(LOG, imageUri.toString());
                    imageUris.add(imageUri);
                }

                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);

                // The grant flags are added once for the whole intent and cover every URI in the
                // list.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                break;
        }

        return queryTargets();
    }

    private List<ShareTarget> queryTargets() {
        PackageManager pm = context.getPackageManager();

        // With flags 0, activities are not limited to those in the default category.
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(shareIntent, 0);
        targets.clear();
        List<ShareTarget> targetList = new ArrayList<>();
        for (ResolveInfo info : resolveInfos) {
            // Package names are compared ignoring case, so this app never appears as its own share
            // target.
            if (!info.activityInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
                ShareTarget item = new ShareTarget(info.activityInfo.packageName, info.loadLabel(pm), info.loadIcon
                        (pm));
                targetList.add(item);
                targets.add(info);
            }
        }

        return targetList;
    }

    public enum ShareType {Image, Text}

    /**
     * Holds a label and icon loaded at query time, for display in a share grid.
     */
    public static class ShareTarget implements Serializable {
        private String packageName;
        private CharSequence label;
        private Drawable icon;

        ShareTarget(String packageName, CharSequence label, Drawable icon) {
            this.packageName = packageName;
            this.label = label;
            this.icon = icon;
        }

        public CharSequence getLabel() {
            return label;
        }

        public Drawable getIcon() {
            return icon;
        }

        @Override
        public String toString() {
            return "ShareItem{" +
                    "pkgName='" + packageName + '\'' +
                    ", appName=" + label +
                    ", appIcon=" + icon +
                    '}';
        }
    }
}
