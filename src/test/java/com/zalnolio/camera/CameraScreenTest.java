package com.zalnolio.camera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lenovo.device.dolphin.sdk.InitState;
import com.lenovo.device.dolphin.sdk.model.DocType;
import com.lenovo.device.dolphin.sdk.model.InitResult;
import com.zalnolio.camera.app.ModeRegistry;
import com.zalnolio.camera.capability.CaptureCapabilities;
import com.zalnolio.camera.captureintent.CaptureIntentModule;
import com.zalnolio.camera.generatedocument.activity.ArgusMultiPagesActivity;
import com.zalnolio.camera.generatedocument.activity.ArgusResultActivity;
import com.zalnolio.camera.generatedocument.activity.Screens;
import com.zalnolio.camera.generatedocument.document.DocumentUtils;
import com.zalnolio.camera.generatedocument.state.StateMachine;
import com.zalnolio.camera.generatedocument.task.IdCardImageTask;
import com.zalnolio.camera.generatedocument.task.ImageTaskSet;
import com.zalnolio.camera.generatedocument.task.MultiImageManager;
import com.zalnolio.camera.hardware.config.CameraInfoSource;
import com.zalnolio.camera.module.CameraModule;
import com.zalnolio.camera.module.ModuleRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import static com.lenovo.device.dolphin.sdk.TestImages.pageImage;
import static com.lenovo.device.dolphin.sdk.TestImages.write;
import static com.zalnolio.camera.generatedocument.activity.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The image manager belongs to the StateMachine singleton and keeps its pages across tests, so
     * setUp empties it.
     */
    private final MultiImageManager pages = (MultiImageManager) StateMachine.getInstance().getImageManager();
    private ActivityController<CameraActivity> controller;
    private Bitmap shown;

    @Before
    public void setUp() throws Exception {
        Screens.setUpDevice();
        // the lens sees a 400x300 photo of a page
        System.setProperty("camera.scene", write(pageImage(), folder.newFile("scene.png")).getPath());
        pages.reset();
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("camera.scene");
        if (controller != null) {
            // Destroying the screen releases the camera before the next test builds another.
            controller.pause().stop().destroy();
        }
        // theOverlayOutlinesThePageOnlyBehindTheLicence sets LocalOnly; this keeps it from
        // reaching the next test.
        InitState.set(InitResult.None);
    }

    /** Starts the screen, and grants the permissions that it asks for, as a user does. */
    private CameraActivity open(Intent intent) {
        CameraActivity activity = start(intent);
        idle();
        return activity;
    }

    /** As open, but the camera is still opening. */
    private CameraActivity start(Intent intent) {
        controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        CameraActivity activity = controller.get();
        AlertDialog agreement = ShadowAlertDialog.getLatestAlertDialog();
        if (agreement != null && agreement.isShowing()) { // the first start
            // The camera permission is requested only after agreeing (see
            // theFirstStartAsksForTheAgreementBeforeTheCamera).
            agreement.findViewById(R.id.agree).performClick();
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The camera must be the first permission asked for.
        assertTrue(request.requestedPermissions[0].equals(Manifest.permission.CAMERA));
        // Consumes the permission screen so later getNextStartedActivity calls see only what the
        // screen itself starts.
        shadowOf(activity).getNextStartedActivity(); // the system's permission screen
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // An all-zero result array means every permission is PERMISSION_GRANTED, which is 0.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        return activity;
    }

    private static CameraModule module(CameraActivity activity) {
        // Reads the private module field; the module class shows which capture path is in use.
        return ReflectionHelpers.getField(activity, "module");
    }

    private static void shoot(Activity activity) {
        activity.findViewById(R.id.shutter_button).performClick();
        idle();
    }

    private static String count(Activity activity) {
        return ((TextView) activity.findViewById(R.id.thumbnail_num)).getText().toString();
    }

    @Test
    public void startsThePhotoModeOnTheBackCameraWithItsFlash() {
        CameraActivity activity = open(null);
        CameraModule module = module(activity);
        assertEquals(CaptureModule.class, module.getClass());
        assertEquals(0, ((CaptureModule) module).getCameraId());
        CaptureCapabilities capabilities = module.getCapabilities();
        assertTrue(capabilities.isCameraAvailable());
        assertTrue(capabilities.isFlashAvailable());
        assertTrue(capabilities.isAutoFlash());
        assertFalse(capabilities.isHdrEnabled());

        controller.pause();
        // Pausing closes the camera; -1 means no camera is open.
        assertEquals(-1, ((CaptureModule) module).getCameraId());
        assertFalse(module.getCapabilities().isCameraAvailable());
    }

    @Test
    public void eachShotIsAPageOfTheScene() {
        CameraActivity activity = open(null);
        shoot(activity);
        assertEquals(1, pages.size());
        String photo = pages.getItem(0).getItems().getFirst().path;
        assertTrue(photo.startsWith(DocumentUtils.getDcimDirectory()));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo, size);
        // The saved photo keeps the scene's 400x300 size.
        assertEquals(400, size.outWidth);
        assertEquals(300, size.outHeight);
        assertEquals(DocType.ORDINARY_TEXT, pages.getItem(0).getDocType());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.thumbnail_layout).getVisibility());
        assertEquals("1", count(activity));
        assertFalse(module(activity).isCapturing());

        shoot(activity);
        assertEquals("2", count(activity));
    }

    @Test
    public void aTapAsTheCameraOpensTakesNothingAndLeavesTheShutterWorking() {
        CameraActivity activity = start(null);
        CaptureModule module = (CaptureModule) module(activity);
        // Runs main-looper tasks one at a time, up to 100, only until the camera id is set, so the
        // shutter is pressed before the session is ready; open() would run past that.
        for (int i = 0; i < 100 && module.getCameraId() == -1; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        shoot(activity); // the camera is open, its session not yet ready
        assertEquals(0, pages.size());
        shoot(activity);
        assertEquals(1, pages.size());
    }

    @Test
    public void withNoCamera2CameraThePhotoModuleTakesThePictures() throws Exception {
        ShadowCameraManager cameras = Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(Context.CAMERA_SERVICE));
        // With camera "0" removed no camera2 camera is left, so the screen falls back to
        // PhotoModule.
        cameras.removeCamera("0");
        CameraActivity activity = open(null);
        assertEquals(PhotoModule.class, module(activity).getClass());
        shoot(activity);
        assertEquals(1, pages.size());
        assertEquals("1", count(activity));
    }

    @Test
    public void theFilmstripDeletesAPageOnlyAfterConfirming() {
        CameraActivity activity = open(null);
        shoot(activity);
        shoot(activity);
        File first = new File(pages.getItem(0).getItems().getFirst().path);
        String last = pages.getItem(1).getItems().getFirst().path;
        activity.findViewById(R.id.thumbnail_layout).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.filmstrip).getVisibility());
        assertEquals("2/2", ((TextView) activity.findViewById(R.id.pageNum)).getText().toString());

        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(0);
        activity.findViewById(R.id.delete).performClick();
        // The negative button cancels: the page and its file stay.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(2, pages.size());
        assertTrue(first.exists());

        activity.findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The deletion is checked only after idle(), since the file and the count change after the
        // click returns.
        idle();
        assertEquals(1, pages.size());
        assertFalse(first.exists());
        assertEquals("1", count(activity));
        // the page that is left is shown under its own name
        assertEquals(DocumentUtils.getFileNameWithoutExtension(last),
                ((TextView) activity.findViewById(R.id.title)).getText().toString());

        activity.findViewById(R.id.back).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.filmstrip).getVisibility());
    }

    @Test
    public void completeOpensTheResultOfOnePageAndTheGridOfMore() {
        CameraActivity activity = open(null);
        assertNotNull("the button has the platform's look", activity.findViewById(R.id.complete).getBackground());
        activity.findViewById(R.id.complete).performClick();
        // With no pages, complete opens nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        shoot(activity);
        String photo = pages.getItem(0).getItems().getFirst().path;
        activity.findViewById(R.id.complete).performClick();
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArgusResultActivity.class.getName(), result.getComponent().getClassName());
        ImageTaskSet task = StateMachine.getInstance().getTaskController()
                .getTask(result.getLongExtra("singleImageTaskId", -1));
        assertEquals(photo, task.getItems().getFirst().path);
        // A single page is handed to a task and leaves the manager; with two or more the pages
        // stay and the grid opens.
        assertEquals(0, pages.size());

        shoot(activity);
        shoot(activity);
        activity.findViewById(R.id.complete).performClick();
        Intent grid = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArgusMultiPagesActivity.class.getName(), grid.getComponent().getClassName());
        assertEquals(DocType.ORDINARY_TEXT, grid.getSerializableExtra("docType"));
        assertEquals(2, pages.size());
    }

    @Test
    public void anIdCardIsTwoShotsInOneTask() {
        // Type 0 is the ID card (see theTypeSwitchSetsTheShotsTypeAndItsGuide); commit() writes at
        // once, before the screen reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences(CameraActivity.DOC_TYPE_SCOPE, Context.MODE_PRIVATE)
                .edit().putInt(CameraActivity.DOC_TYPE_KEY, 0).commit();
        CameraActivity activity = open(null);
        shoot(activity);
        // The first side alone opens nothing; the second shot completes the card.
        assertNull(shadowOf(activity).getNextStartedActivity());
        shoot(activity);
        Intent result = shadowOf(activity).getNextStartedActivity();
        ImageTaskSet card = StateMachine.getInstance().getTaskController()
                .getTask(result.getLongExtra("singleImageTaskId", -1));
        assertTrue(card instanceof IdCardImageTask);
        assertEquals(2, card.getItems().size());
        assertFalse(card.getItems().get(0).path.equals(card.getItems().get(1).path));
        assertEquals(0, pages.size());
    }

    @Test
    public void anotherAppsCaptureIntentGetsThePicture() throws Exception {
        File output = folder.newFile("taken.jpg");
        // The picture must be written to this file; its width of 400 shows it is the scene.
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        CameraActivity activity = open(capture);
        assertEquals(CaptureIntentModule.class, module(activity).getClass());
        shoot(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        byte[] jpeg = Files.readAllBytes(output.toPath());
        assertEquals(400, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        // A capture for another app adds no page.
        assertEquals(0, pages.size());

        // an intent that asks for no picture falls back to the photo mode
        ModeRegistry modes = new ModeRegistry();
        ModuleRegistry.setupModules(activity, modes, new CameraInfoSource(activity));
        CameraModule fallback = modes.getModeEntry(activity.getResources().getInteger(R.integer.camera_mode_capture_intent))
                .createModule(activity, new Intent(Intent.ACTION_VIEW));
        assertEquals(PhotoModule.class, fallback.getClass());
    }

    /**
     * The border view as the screen shows it: the screen draws the view again only when the view
     * has asked to be redrawn, and shows what it drew last otherwise.
     */
    private Bitmap drawn(Activity activity) {
        View view = activity.findViewById(R.id.border_view);
        // The flag is cleared before drawing, so an invalidate during the draw still causes the
        // next call to redraw.
        if (shown == null || shadowOf(view).wasInvalidated()) {
            shadowOf(view).clearWasInvalidated();
            // The bitmap takes the view's size at the time of drawing.
            shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(shown));
        }
        return shown;
    }

    /** Whether the border's colour is drawn within a few pixels of the point. */
    private static boolean outlinedNear(Bitmap drawn, int x, int y) {
        int line = RuntimeEnvironment.getApplication().getColor(R.color.borderview_border);
        for (int dy = -6; dy <= 6; dy++) {
            for (int dx = -6; dx <= 6; dx++) {
                int px = Math.max(0, Math.min(drawn.getWidth() - 1, x + dx));
                int py = Math.max(0, Math.min(drawn.getHeight() - 1, y + dy));
                if (drawn.getPixel(px, py) == line) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int count(Bitmap drawn, int colour) {
        int count = 0;
        for (int y = 0; y < drawn.getHeight(); y++) {
            for (int x = 0; x < drawn.getWidth(); x++) {
                if (drawn.getPixel(x, y) == colour) {
                    count++;
                }
            }
        }
        return count;
    }

    private static boolean outlinesThePage(Bitmap drawn) {
        int[][] corners = {{128, 96}, {510, 96}, {510, 382}, {128, 382}};
        for (int[] corner : corners) {
            // For corner (128, 96): x = (480 - 96) w / 480 = 0.8 w and y = 128 h / 640 = 0.2 h.
            if (!outlinedNear(drawn, (480 - corner[1]) * drawn.getWidth() / 480, corner[0] * drawn.getHeight() / 640)) {
                return false;
            }
        }
        return true;
    }

    /** Lets the camera's frames run for a second. */
    private static void watch() throws Exception {
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            idle();
        }
    }

    @Test
    public void theOverlayOutlinesThePageOnlyBehindTheLicence() throws Exception {
        final CameraActivity activity = open(null);
        watch();
        // Before the licence is set, no border is drawn at all.
        assertEquals(0, count(drawn(activity), activity.getColor(R.color.borderview_border)));

        // The 640x480 frames hold the page at (128, 96)-(510, 382); the sensor is turned by 90
        // degrees, so a frame's (x, y) shows at ((480 - y) w / 480, x h / 640). The outline is
        // dashed until the border keeps still, and solid then.
        InitState.set(InitResult.LocalOnly);
        // Waits until all four corners are outlined, dashed or solid.
        Screens.idleUntil(() -> outlinesThePage(drawn(activity)));
        // A further second lets the border keep still, so the outline is solid for the count
        // below.
        watch();
        Bitmap drawn = drawn(activity);
        int w = drawn.getWidth();
        int h = drawn.getHeight();
        // The frame's top edge y = 96 shows as a vertical line at x = 0.8 w; its middle is near
        // half height.
        assertTrue(outlinedNear(drawn, (480 - 96) * w / 480, h / 2));
        // The page's middle holds no line.
        assertFalse(outlinedNear(drawn, w / 2, h / 2));
        int line = activity.getColor(R.color.borderview_border);
        // The solid outline's pixel count is the upper bound for the dashed one below.
        int solid = count(drawn, line);

        // the lens turns to an empty grey field
        String scene = System.getProperty("camera.scene");
        System.clearProperty("camera.scene");
        // Waits until no outline is left.
        Screens.idleUntil(() -> count(drawn(activity), line) == 0);

        // and back to the page, which is outlined dashed until it keeps still again
        System.setProperty("camera.scene", scene);
        int outlined = 0;
        // Runs one task at a time and counts after each, for up to 10 s, so the first drawn
        // outline is caught while it is still dashed.
        for (long end = System.currentTimeMillis() + 10000; outlined == 0 && System.currentTimeMillis() < end; ) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
                outlined = count(drawn(activity), line);
            }
        }
        // Dashes cover fewer pixels than the solid line.
        assertTrue(outlined > 0 && outlined < solid);
    }

    /** Taps the switch's type of that name once it stands still. */
    private static void choose(Activity activity, String type) {
        // A tap while the switch moves is dropped, so it must stand still first, and again before
        // the result is read.
        Screens.settle(activity);
        tap(activity, type);
        Screens.settle(activity);
    }

    private static void tap(Activity activity, String type) {
        ViewGroup types = (ViewGroup) activity.findViewById(R.id.camera_scroller);
        for (int i = 0; i < types.getChildCount(); i++) {
            // Clicks every child whose label matches, not just the first.
            if (type.contentEquals(((TextView) types.getChildAt(i)).getText())) {
                types.getChildAt(i).performClick();
            }
        }
    }

    private static int storedType() {
        // -1 when no type has been stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences(CameraActivity.DOC_TYPE_SCOPE,
                Context.MODE_PRIVATE).getInt(CameraActivity.DOC_TYPE_KEY, -1);
    }

    @Test
    public void theTypeSwitchSetsTheShotsTypeAndItsGuide() throws Exception {
        CameraActivity activity = open(null);
        assertEquals(0, count(drawn(activity), Color.WHITE)); // ordinary text has no guide

        choose(activity, "Test paper");
        assertEquals(6, storedType());
        // a swipe back to the type before it, then a tap on the paper, centres the paper again
        View modes = activity.findViewById(R.id.modeswitch);
        View scroller = activity.findViewById(R.id.camera_scroller);
        int paperScroll = scroller.getScrollX();
        int x = modes.getWidth() / 2;
        int y = modes.getHeight() / 2;
        // A 200 px drag to the right moves the switch to the type before Test paper, stored as 3.
        Screens.touch(modes, MotionEvent.ACTION_DOWN, new Point(x, y));
        Screens.touch(modes, MotionEvent.ACTION_MOVE, new Point(x + 100, y));
        Screens.touch(modes, MotionEvent.ACTION_MOVE, new Point(x + 200, y));
        Screens.touch(modes, MotionEvent.ACTION_UP, new Point(x + 200, y));
        Screens.settle(activity);
        assertEquals(3, storedType());
        choose(activity, "Test paper");
        assertEquals(6, storedType());
        // a swipe rounds its step and a tap truncates it, so they may part by a pixel
        assertTrue(Math.abs(paperScroll - scroller.getScrollX()) <= 1);
        shoot(activity);
        assertEquals(DocType.TEST_PAPER, pages.getItem(0).getDocType());
        assertTrue(count(drawn(activity), Color.WHITE) > 0); // the paper's frame and its tip

        // a tap while the switch still moves is let go, and the next tap on that type takes it
        tap(activity, "Document");
        tap(activity, "Slides");
        choose(activity, "Slides");
        assertEquals(4, storedType());

        choose(activity, "ID card");
        assertEquals(0, storedType());
        Bitmap portrait = drawn(activity);
        // The ID card guide's centre colour for the first side; after one shot the guide changes
        // and none of that colour is left.
        int portraitColour = portrait.getPixel(portrait.getWidth() / 2, portrait.getHeight() / 2);
        shoot(activity);
        Bitmap emblem = drawn(activity);
        assertFalse(portraitColour == emblem.getPixel(emblem.getWidth() / 2, emblem.getHeight() / 2));
        assertEquals(0, count(emblem, portraitColour));
    }

    @Test
    public void aPinchResizesTheQuestionMask() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences(CameraActivity.DOC_TYPE_SCOPE, Context.MODE_PRIVATE)
                .edit().putInt(CameraActivity.DOC_TYPE_KEY, 7).commit();
        CameraActivity activity = open(null);
        int masked = masked(drawn(activity));
        assertTrue(masked > 0);

        View border = activity.findViewById(R.id.border_view);
        int x = border.getWidth() / 2;
        int y = border.getHeight() / 2;
        // The pointer index 1 is shifted into the action, so this is the second finger going down;
        // the fingers start 100 px apart and then move to 200.
        pinch(border, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y - 50, y + 50);
        pinch(border, MotionEvent.ACTION_MOVE, x, y - 100, y + 100);
        assertTrue(masked(drawn(activity)) < masked); // the bands moved apart
    }

    /** The pixels of the mask's bands, drawn in #b045484b. */
    private static int masked(Bitmap drawn) {
        int count = 0;
        for (int y = 0; y < drawn.getHeight(); y++) {
            if (Math.abs(Color.alpha(drawn.getPixel(0, y)) - 0xb0) <= 2) {
                count++;
            }
        }
        return count;
    }

    private static void pinch(View view, int action, int x, int top, int bottom) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = x;
        at[0].y = top;
        at[1].x = x;
        at[1].y = bottom;
        long now = SystemClock.uptimeMillis();
        // Two pointers; meta state, buttons, device, edges, source and flags are 0, and x and y
        // precision are 1.
        MotionEvent event = MotionEvent.obtain(now, now, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // obtain() takes the event from a pool; recycle returns it.
        event.recycle();
    }

    private static final String PAGES = "http://policy.example/smartscanner/";

    private static void assertPolicy(AlertDialog dialog, String title, String page, boolean asking) {
        assertTrue(dialog.isShowing());
        assertEquals(title, ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        // An asking dialog shows agree and disagree; a view-only one shows only close.
        assertEquals(asking, dialog.findViewById(R.id.agree).getVisibility() == View.VISIBLE);
        assertEquals(asking, dialog.findViewById(R.id.disagree).getVisibility() == View.VISIBLE);
        assertEquals(!asking, dialog.findViewById(R.id.close).getVisibility() == View.VISIBLE);
        assertEquals(PAGES + page, shadowOf((WebView) dialog.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void theFirstStartAsksForTheAgreementBeforeTheCamera() {
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        AlertDialog agreement = ShadowAlertDialog.getLatestAlertDialog();
        assertPolicy(agreement, "User agreement", "Smart_Scanner_User_Agreement.html", true);
        // No permission is requested before the agreement is accepted.
        assertNull(shadowOf(controller.get()).getLastRequestedPermission());
        agreement.findViewById(R.id.agree).performClick();
        assertFalse(agreement.isShowing());
        assertNotNull(shadowOf(controller.get()).getLastRequestedPermission());
        controller.pause().stop().destroy();

        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        // The second start shows no new dialog and asks for permissions at once: the agreement is
        // remembered.
        assertSame(agreement, ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(shadowOf(controller.get()).getLastRequestedPermission());
    }

    @Test
    public void disagreeingClosesTheScreen() {
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.disagree).performClick();
        assertTrue(controller.get().isFinishing());
        // Disagreeing finishes the screen without requesting any permission.
        assertNull(shadowOf(controller.get()).getLastRequestedPermission());
    }

    @Test
    public void theAgreementAndThePrivacyPolicyOpenFromTheScreen() {
        CameraActivity activity = open(null);
        activity.findViewById(R.id.agreement).performClick();
        AlertDialog agreement = ShadowAlertDialog.getLatestAlertDialog();
        assertPolicy(agreement, "User agreement", "Smart_Scanner_User_Agreement.html", false);
        agreement.findViewById(R.id.close).performClick();
        assertFalse(agreement.isShowing());

        activity.findViewById(R.id.privacy).performClick();
        assertPolicy(ShadowAlertDialog.getLatestAlertDialog(), "Privacy policy", "Smart_Scanner_Privacy_Policy.html", false);
    }
}
