package com.zalnolio.camera.generatedocument.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lenovo.device.dolphin.sdk.Dolphin;
import com.lenovo.device.dolphin.sdk.InitState;
import com.lenovo.device.dolphin.sdk.model.InitResult;
import com.zalnolio.camera.R;
import com.zalnolio.camera.device.LegacyMediaStore;
import com.zalnolio.camera.device.Sensor;
import com.zalnolio.camera.device.ShadowPrintManager;
import com.zalnolio.camera.generatedocument.document.DocumentUtils;
import com.zalnolio.camera.generatedocument.state.StateMachine;
import com.zalnolio.camera.generatedocument.task.ImageTaskSet;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static com.lenovo.device.dolphin.sdk.TestImages.pageImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The host's part for the screens: the device's media store, pictures and the engine behind the licence. */
public final class Screens {
    /**
     * Controllers of the screens opened by the current test; tearDown ends them and empties the
     * list.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    private Screens() {
    }

    /** Starts a screen, which {@link #tearDown()} ends. */
    public static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        // setup() takes the screen through create, start, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller;
    }

    /** Ends the screens that a test opened and puts the SDK back behind its licence check. */
    public static void tearDown() throws Exception {
        for (ActivityController<?> controller : opened) {
            // Ending each screen lets it release what it holds before the next test.
            controller.pause().stop().destroy();
        }
        opened.clear();
        // Work posted while the screens were destroyed runs before the licence state is reset.
        idle();
        // None is the running program's state, in which the licence check refuses.
        InitState.set(InitResult.None);
    }

    /**
     * The device comes first, then the licence state that lets the engine run in tests.
     */
    public static void setUpHost() throws Exception {
        setUpDevice();
        InitState.set(InitResult.LocalOnly);
    }

    /**
     * The device's media store and back camera, and, as on a device, one external storage for the
     * whole process, where the app first took its paths from, holding the public folders.
     */
    public static void setUpDevice() {
        Sensor.addBackCamera(RuntimeEnvironment.getApplication());
        // The parent of the app directory serves as both the external storage and its public
        // folders, so every path the app derives lands under one root.
        Path storage = new File(DocumentUtils.appDirectory).getParentFile().toPath();
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        // Results are inserted into the media store, so its provider must be registered.
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
    }

    /** A photo of a page, as the camera saves it. */
    public static String photo(String name) throws Exception {
        // The photo is written to the app's external files folder as a JPEG at quality 95.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            pageImage().compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file.getPath();
    }

    /** Submits the task as the camera does and opens the result screen on it. */
    public static ActivityController<ArgusResultActivity> openResult(ImageTaskSet.Builder builder) throws Exception {
        // The pause also keeps two tasks submitted back to back in one test from getting the same
        // id.
        Thread.sleep(2); // tasks are keyed by their creation time
        long id = StateMachine.getInstance().getTaskController().submitTask(builder);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArgusResultActivity.class)
                .putExtra("singleImageTaskId", id);
        // The SDK is held busy until the screen is up, so that the task can't end before the
        // screen subscribes to its events.
        synchronized (Dolphin.getInstance()) {
            return open(ArgusResultActivity.class, intent);
        }
    }

    /** Lets a second pass, and draws the screen, so that its animations end. */
    public static void settle(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, since a bitmap of width or height 0 can't be
        // created.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One finger's event at that point of the view. */
    public static void touch(View view, int action, Point at) {
        long now = SystemClock.uptimeMillis();
        // Coordinates are in the view's own space, and the meta state is 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, at.x, at.y, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled after dispatch, so a view must not keep it.
        event.recycle();
    }

    /** An app that takes images, as a gallery or a messenger on the device. */
    public static ComponentName installImageApp() {
        ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.Share");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(gallery);
        // The filter answers both single and multiple image sends in the default category.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addAction(Intent.ACTION_SEND_MULTIPLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // The literal type can't be malformed, so this is only reached if that changes.
            throw new AssertionError(e);
        }
        packages.addIntentFilterForActivity(gallery, filter);
        return gallery;
    }

    /** The share panel is open: choosing the app hands it the images through the FileProvider. */
    public static List<Uri> assertSharedWith(Activity activity, ComponentName app) {
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        // The share panel is the window added last.
        View panel = windows.getViews().get(windows.getViews().size() - 1);
        ViewPager pages = panel.findViewById(R.id.viewpager);
        // The first pager page builds the grid of targets, and the installed app must be its only
        // entry.
        GridView targets = (GridView) pages.getAdapter().instantiateItem(pages, 0);
        assertEquals(1, targets.getAdapter().getCount());
        targets.performItemClick(null, 0, 0);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(app, sent.getComponent());
        // A multiple send carries a list of streams, and a single send carries one stream.
        List<Uri> images = Intent.ACTION_SEND_MULTIPLE.equals(sent.getAction())
                ? sent.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)
                : Collections.singletonList(sent.<Uri>getParcelableExtra(Intent.EXTRA_STREAM));
        for (Uri image : images) {
            assertEquals("com.zalnolio.camera.fileprovider", image.getAuthority());
        }
        // The receiving app can read the provider's files only through this grant.
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Choosing a target closes the panel.
        assertFalse(windows.getViews().contains(panel));
        return images;
    }

    /** The menu is open: its first item prints, and the print service writes one page. */
    public static void assertPrintsFromTheMenu(Activity activity) throws Exception {
        // The menu is the latest popup window, and its first row must read "Print".
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup items = menu.getContentView().findViewById(R.id.ll_main);
        assertEquals("Print", ((TextView) items.getChildAt(0).findViewById(R.id.tv_text)).getText().toString());
        items.getChildAt(0).performClick();
        idle();
        ShadowPrintManager printer = Shadow.extract(activity.getSystemService(Context.PRINT_SERVICE));
        // Printing finishes off the main thread, so this waits for exactly one printed file.
        idleUntil(() -> printer.getPrinted().size() == 1);
        try (PdfRenderer printed = new PdfRenderer(ParcelFileDescriptor.open(printer.getPrinted().get(0),
                ParcelFileDescriptor.MODE_READ_ONLY))) {
            assertEquals(1, printed.getPageCount());
        }
    }

    /** Runs the main thread until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) throws Exception {
        // At most 300 rounds of 50 ms, about 15 s plus looper time; the last looper run below lets
        // a condition met at the very end still pass.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
