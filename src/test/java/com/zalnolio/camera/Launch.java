package com.zalnolio.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lenovo.device.dolphin.sdk.TestImages;
import com.lenovo.device.dolphin.sdk.model.DocType;
import com.zalnolio.camera.generatedocument.activity.ArgusHistoryActivity;
import com.zalnolio.camera.generatedocument.activity.ArgusResultActivity;
import com.zalnolio.camera.generatedocument.activity.Screens;
import com.zalnolio.camera.generatedocument.state.StateMachine;
import com.zalnolio.camera.generatedocument.task.ImageTaskSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is the host. Launches a screen of the app, agrees to the user agreement
 * and grants the permissions as a user would, prints the view tree and writes a screenshot to
 * target/screenshot.png.
 * Run with: mvn -q test -Dtest=Launch [-Dscreen=camera|result|history]
 * The result screen is opened on a photo of a page, as the camera opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        // These are granted on the application before any activity is built, so permission checks
        // made during setup already pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CAMERA);
        Screens.setUpDevice();

        Activity activity;
        switch (System.getProperty("screen", "camera")) {
            case "result":
                activity = Robolectric.buildActivity(ArgusResultActivity.class, resultIntent()).setup().get();
                break;
            case "history":
                activity = Robolectric.buildActivity(ArgusHistoryActivity.class).setup().get();
                break;
            default:
                activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
                // the user agrees to the user agreement that the first start asks for
                ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.agree).performClick();
                // This is null when the activity asked for no permission, and then there is
                // nothing to answer.
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                if (request != null) {
                    // A fresh int array is all zeros, and PackageManager.PERMISSION_GRANTED is 0,
                    // so every requested permission comes back granted.
                    int[] granted = new int[request.requestedPermissions.length];
                    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                }
        }
        // Let the app's background work post its results to the main thread.
        for (int i = 0; i < 50; i++) {
            // Fifty rounds of 100 ms give background threads about five seconds of wall time, and
            // each idle then runs what they posted to the main looper.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        print(root, "");
        // The decor view must be laid out by now, because a zero width or height makes
        // createBitmap throw.
        Bitmap screenshot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screenshot));
        // The path is relative to the working directory, which under Maven is the project root.
        // The target directory must already exist or the stream fails to open.
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    /** A photo of a page handed to the result screen as the camera hands it on. */
    private static Intent resultIntent() throws Exception {
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "page.jpg");
        // The host may not have a DCIM directory yet.
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            TestImages.pageImage().compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The page is submitted as a task first, and the result screen is handed only the task id.
        long id = StateMachine.getInstance().getTaskController().submitTask(new ImageTaskSet.Builder()
                .setDocType(DocType.DOCUMENT).setItem(new ImageTaskSet.TaskItem(photo.getPath(), null, null)));
        return new Intent(RuntimeEnvironment.getApplication(), ArgusResultActivity.class)
                .putExtra("singleImageTaskId", id);
    }

    private static void print(View view, String indent) {
        // Hidden and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String id = view.getId() != View.NO_ID ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
