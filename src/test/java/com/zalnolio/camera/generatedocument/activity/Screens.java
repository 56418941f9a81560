package com.zalnolio.camera.generatedocument.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.lenovo.device.dolphin.sdk.Dolphin;
import com.lenovo.device.dolphin.sdk.InitState;
import com.lenovo.device.dolphin.sdk.model.InitResult;
import com.zalnolio.camera.device.LegacyMediaStore;
import com.zalnolio.camera.generatedocument.document.DocumentUtils;
import com.zalnolio.camera.generatedocument.state.StateMachine;
import com.zalnolio.camera.generatedocument.task.ImageTaskSet;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static com.lenovo.device.dolphin.sdk.TestImages.pageImage;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The host's part for the screens: the device's media store, pictures and the engine behind the licence. */
public final class Screens {
    private Screens() {
    }

    public static void setUpHost() throws Exception {
        // As on a device: one external storage for the whole process, where the app first took
        // its paths from, holding the public folders.
        Path storage = new File(DocumentUtils.appDirectory).getParentFile().toPath();
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        InitState.set(InitResult.LocalOnly);
    }

    /** A photo of a page, as the camera saves it. */
    public static String photo(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            pageImage().compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file.getPath();
    }

    /** Submits the task as the camera does and opens the result screen on it. */
    public static ActivityController<ArgusResultActivity> openResult(ImageTaskSet.Builder builder) throws Exception {
        Thread.sleep(2); // tasks are keyed by their creation time
        long id = StateMachine.getInstance().getTaskController().submitTask(builder);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArgusResultActivity.class)
                .putExtra("singleImageTaskId", id);
        // The SDK is held busy until the screen is up, so that the task can't end before the
        // screen subscribes to its events.
        synchronized (Dolphin.getInstance()) {
            return Robolectric.buildActivity(ArgusResultActivity.class, intent).setup();
        }
    }

    /** Lets a second pass, and draws the screen, so that its animations end. */
    public static void settle(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
