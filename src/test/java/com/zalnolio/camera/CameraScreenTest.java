package com.zalnolio.camera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.lenovo.device.dolphin.sdk.model.DocType;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final MultiImageManager pages = (MultiImageManager) StateMachine.getInstance().getImageManager();
    private ActivityController<CameraActivity> controller;

    @Before
    public void setUp() throws Exception {
        Screens.setUpDevice();
        // the lens sees a 400x300 photo of a page
        System.setProperty("camera.scene", write(pageImage(), folder.newFile("scene.png")).getPath());
        pages.reset();
    }

    @After
    public void tearDown() {
        System.clearProperty("camera.scene");
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Starts the screen, and grants the permissions that it asks for, as a user does. */
    private CameraActivity open(Intent intent) {
        controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        CameraActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(request.requestedPermissions[0].equals(Manifest.permission.CAMERA));
        shadowOf(activity).getNextStartedActivity(); // the system's permission screen
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        idle();
        return activity;
    }

    private static CameraModule module(CameraActivity activity) {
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
    public void withNoCamera2CameraThePhotoModuleTakesThePictures() throws Exception {
        ShadowCameraManager cameras = Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(Context.CAMERA_SERVICE));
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
        File last = new File(pages.getItem(1).getItems().getFirst().path);
        activity.findViewById(R.id.thumbnail_layout).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.filmstrip).getVisibility());
        assertEquals("2/2", ((TextView) activity.findViewById(R.id.pageNum)).getText().toString());

        activity.findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(2, pages.size());
        assertTrue(last.exists());

        activity.findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, pages.size());
        assertFalse(last.exists());
        assertEquals("1", count(activity));

        activity.findViewById(R.id.back).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.filmstrip).getVisibility());
    }

    @Test
    public void completeOpensTheResultOfOnePageAndTheGridOfMore() {
        CameraActivity activity = open(null);
        activity.findViewById(R.id.complete).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        shoot(activity);
        String photo = pages.getItem(0).getItems().getFirst().path;
        activity.findViewById(R.id.complete).performClick();
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArgusResultActivity.class.getName(), result.getComponent().getClassName());
        ImageTaskSet task = StateMachine.getInstance().getTaskController()
                .getTask(result.getLongExtra("singleImageTaskId", -1));
        assertEquals(photo, task.getItems().getFirst().path);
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
        RuntimeEnvironment.getApplication().getSharedPreferences(CameraActivity.DOC_TYPE_SCOPE, Context.MODE_PRIVATE)
                .edit().putInt(CameraActivity.DOC_TYPE_KEY, 0).commit();
        CameraActivity activity = open(null);
        shoot(activity);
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
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        CameraActivity activity = open(capture);
        assertEquals(CaptureIntentModule.class, module(activity).getClass());
        shoot(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        byte[] jpeg = Files.readAllBytes(output.toPath());
        assertEquals(400, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        assertEquals(0, pages.size());

        // an intent that asks for no picture falls back to the photo mode
        ModeRegistry modes = new ModeRegistry();
        ModuleRegistry.setupModules(activity, modes, new CameraInfoSource(activity));
        CameraModule fallback = modes.getModeEntry(activity.getResources().getInteger(R.integer.camera_mode_capture_intent))
                .createModule(activity, new Intent(Intent.ACTION_VIEW));
        assertEquals(PhotoModule.class, fallback.getClass());
    }
}
