/*
 * Hosts the camera mode and turns its shots into document tasks. onCreate builds the views, picks
 * the capture-intent mode or the default mode from the intent's action, and hands the module the
 * preference store. The agreement flag then gates the permission request, and its answer starts
 * SDK initialisation and activates the module. Each JPEG reaches onPictureTaken through the
 * CameraHost interface and is saved under DCIM. By the stored document type it either pairs with
 * another shot as an ID card or joins the page list held by the state machine, and complete then
 * submits one page or starts all of them.
 */
package com.zalnolio.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.a.a.e;
import com.lenovo.device.dolphin.sdk.Dolphin;
import com.lenovo.device.dolphin.sdk.DolphinException;
import com.lenovo.device.dolphin.sdk.callback.InitCallback;
import com.lenovo.device.dolphin.sdk.model.DocType;
import com.lenovo.device.dolphin.sdk.model.InitResult;
import com.zalnolio.camera.app.AppComponents;
import com.zalnolio.camera.app.CameraHost;
import com.zalnolio.camera.app.ModeRegistry;
import com.zalnolio.camera.generatedocument.PreviewImageManager;
import com.zalnolio.camera.generatedocument.activity.ArgusHistoryActivity;
import com.zalnolio.camera.generatedocument.activity.ArgusMultiPagesActivity;
import com.zalnolio.camera.generatedocument.activity.ArgusResultActivity;
import com.zalnolio.camera.generatedocument.document.DocumentUtils;
import com.zalnolio.camera.generatedocument.event.TaskEvents;
import com.zalnolio.camera.generatedocument.state.StateMachine;
import com.zalnolio.camera.generatedocument.task.ImageTaskSet;
import com.zalnolio.camera.generatedocument.task.MultiImageManager;
import com.zalnolio.camera.generatedocument.ui.modeswitch.ModeSwitchView;
import com.zalnolio.camera.generatedocument.ui.multipage.CompleteButton;
import com.zalnolio.camera.generatedocument.ui.policy.PolicyDialog;
import com.zalnolio.camera.generatedocument.ui.preview.BorderView;
import com.zalnolio.camera.generatedocument.ui.preview.FilmstripView;
import com.zalnolio.camera.generatedocument.ui.thumbnail.ThumbnailLayout;
import com.zalnolio.camera.hardware.config.CameraInfoSource;
import com.zalnolio.camera.log.Logger;
import com.zalnolio.camera.module.CameraModule;
import com.zalnolio.camera.module.ModuleRegistry;
import com.zalnolio.camera.settings.PreferenceStore;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The camera screen: asks for the user's agreement at the first start and for the permissions,
 * initialises the SDK, and runs the camera mode the screen was started for. Each shot becomes a
 * page of the document type chosen on the switch; done opens the pages' result.
 */
public class CameraActivity extends Activity implements CameraHost {
    private static final Logger.Tag LOG = new Logger.Tag("CameraActivity");
    /**
     * Matched in onRequestPermissionsResult, so only this request's answer starts the SDK and the
     * module.
     */
    private static final int REQUEST_PERMISSIONS = 1;
    private static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    /**
     * Where the document type of the next shots is stored, as its code.
     */
    public static final String DOC_TYPE_SCOPE = "default_scope";
    /**
     * Read with 1 as the default both when the switch is set up and in currentDocType, and written
     * only when the switch changes, so a fresh install starts on code 1.
     */
    public static final String DOC_TYPE_KEY = "pref_recognized_tag_key";
    /**
     * Whether the user agreed to the user agreement: 1 once agreed.
     */
    private static final String AGREED_KEY = "pref_user_agreed";
    /**
     * The longer side of the thumbnail.
     */
    private static final int THUMBNAIL_SIZE = 128;

    /**
     * Shows the SDK initialisation outcome, alongside a toast.
     */
    private TextView mStatus;
    private TextureView preview;
    private BorderView borderView;
    /**
     * Given to the module through getPreviewImageManager; the type switch keeps its document type
     * current.
     */
    private final PreviewImageManager previewImageManager = new PreviewImageManager();
    private ThumbnailLayout thumbnailLayout;
    private FilmstripView filmstripView;
    private CameraModule module;
    private PreferenceStore store;
    /**
     * Owned by the state machine singleton, not by this activity; the cast requires that manager
     * to be a MultiImageManager.
     */
    private final MultiImageManager pages = (MultiImageManager) StateMachine.getInstance().getImageManager();
    /**
     * The portrait side of the ID card being taken, until the emblem side is.
     */
    private ImageTaskSet.TaskItem idCardPortrait;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_activity);
        mStatus = (TextView) findViewById(R.id.status);
        preview = (TextureView) findViewById(R.id.preview);
        borderView = (BorderView) findViewById(R.id.border_view);
        // The border view maps borders onto the preview's on-screen rectangle and the display
        // rotation, so both are refreshed on every layout change; the rotation constant times 90
        // gives degrees, e.g. ROTATION_90 (1) gives 90.
        preview.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                borderView.setPreviewRect(new RectF(left, top, right, bottom));
                borderView.setDisplayOrientation(getWindowManager().getDefaultDisplay().getRotation() * 90);
            }
        });
        thumbnailLayout = (ThumbnailLayout) findViewById(R.id.thumbnail_layout);
        filmstripView = (FilmstripView) findViewById(R.id.filmstrip);
        store = AppComponents.getInstance().getPreferenceStore();

        ModeRegistry modes = new ModeRegistry();
        ModuleRegistry.setupModules(this, modes, new CameraInfoSource(this));
        // An image-capture intent gets the mode named by the resource; any other start gets the
        // registry's default mode.
        int modeId = MediaStore.ACTION_IMAGE_CAPTURE.equals(getIntent().getAction())
                ? getResources().getInteger(R.integer.camera_mode_capture_intent) : modes.getDefaultModeId();
        module = modes.getModeEntry(modeId).createModule(this, getIntent());
        module.init(this, true, false);
        // The module reads its settings from the same store that holds the agreement flag and the
        // document type.
        module.setSettings(store);
        module.setPreferences(new e.g());
        ((ShutterButton) findViewById(R.id.shutter_button)).setOnShutterButtonListener(module);

        setUpDocTypeSwitch();
        thumbnailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Border outlines are paused while the filmstrip shows, opened on the last page,
                // and resumed in onHidden.
                borderView.suspend();
                filmstripView.showTasks(pages.getItems(), pages.size() - 1);
            }
        });
        filmstripView.setCallback(new FilmstripView.FilmstripListener() {
            @Override
            public void onHidden() {
                borderView.resume();
            }

            @Override
            public void onTaskRemoved(ImageTaskSet task) {
                // A page removed in the filmstrip changes the thumbnail and the count, so both are
                // redrawn.
                showPages();
            }
        });
        ((CompleteButton) findViewById(R.id.complete)).addListener(new CompleteButton.OnCompleteListener() {
            @Override
            public void onComplete() {
                complete();
            }
        });
        findViewById(R.id.history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(CameraActivity.this, ArgusHistoryActivity.class));
            }
        });
        findViewById(R.id.agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPolicy(1);
            }
        });
        findViewById(R.id.privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPolicy(2);
            }
        });
        // Until the flag is 1 the agreement dialog comes first, and the permissions, SDK
        // initialisation and the module's activation all wait for the user to agree.
        if (store.getInt(DOC_TYPE_SCOPE, AGREED_KEY, 0) == 1) {
            requestPermissions(PERMISSIONS, REQUEST_PERMISSIONS);
        } else {
            showPolicy(0);
        }
    }

    /**
     * The user agreement to agree to (0), or the agreement (1) or the privacy policy (2) to read.
     * Agreeing goes on to the camera, and disagreeing closes the screen.
     */
    private void showPolicy(int type) {
        final PolicyDialog policy = new PolicyDialog(this);
        policy.setType(type);
        policy.setListener(new PolicyDialog.ButtonListener() {
            @Override
            public void onButtonClick(int id) {
                // The dialog is dismissed on any button; ids other than agree and disagree only
                // close it.
                policy.dismiss();
                if (id == R.id.agree) {
                    // Storing the flag makes later starts skip the dialog and go straight to the
                    // permission request.
                    store.setInt(DOC_TYPE_SCOPE, AGREED_KEY, 1);
                    requestPermissions(PERMISSIONS, REQUEST_PERMISSIONS);
                } else if (id == R.id.disagree) {
                    finish();
                }
            }
        });
        policy.show();
    }

    /**
     * The switch of the next shots' document type, which the border view's guides follow.
     */
    private void setUpDocTypeSwitch() {
        ModeSwitchView docTypes = (ModeSwitchView) findViewById(R.id.modeswitch);
        // The switch offers the codes DocumentUtils supports and starts on the stored code, or 1
        // when none is stored.
        docTypes.setModeList(DocumentUtils.getSupportedTypeCodes());
        docTypes.setCurrentMode(store.getInt(DOC_TYPE_SCOPE, DOC_TYPE_KEY, 1));
        docTypes.setOnStateChangeListener(new ModeSwitchView.OnStateChangeListener() {
            @Override
            public void onModeChanged(int code) {
                store.setInt(DOC_TYPE_SCOPE, DOC_TYPE_KEY, code);
                // Subscribers learn of the change by event, and the preview tracking is given the
                // new type directly.
                EventBus.getDefault().post(new TaskEvents.DocTypeChanged());
                previewImageManager.setDocType(DocumentUtils.toDocType(code));
                // For code 0, any stored first side is dropped and side 0 is announced, so a card
                // begun before the switch can't be finished by a later shot.
                if (code == 0) {
                    idCardPortrait = null;
                    postIdCardSide(0);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSIONS) {
            // The SDK is initialised before the module goes active, and neither happens until the
            // permission dialog has been answered.
            initDolphin();
            module.setActive(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwarded unchanged to the module, as are pause and destroy.
        module.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        module.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        module.onDestroy();
    }

    private void initDolphin() {
        // The key strings come from resources. Both callbacks go through showOutcome, which moves
        // the work to the UI thread, so they may run on any thread.
        Dolphin.getInstance().init(this, getString(R.string.dolphin_ak), getString(R.string.dolphin_sk),
                new InitCallback() {
                    @Override
                    public void onSuccess(InitResult result) {
                        showOutcome(getString(R.string.dolphin_init_success, result));
                    }

                    @Override
                    public void onError(DolphinException e) {
                        showOutcome(getString(R.string.dolphin_init_failed, e.getMessage()));
                    }
                });
    }

    private void showOutcome(final String text) {
        // runOnUiThread runs the update at once when already on the UI thread and posts it
        // otherwise, since views and toasts must be touched there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStatus.setText(text);
                Toast.makeText(CameraActivity.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public TextureView getPreviewView() {
        return preview;
    }

    @Override
    public PreviewImageManager getPreviewImageManager() {
        return previewImageManager;
    }

    @Override
    public BorderView getBorderView() {
        return borderView;
    }

    /**
     * The type of the next shots: the code stored by the type switch, ordinary text when none is.
     */
    public DocType currentDocType() {
        // Read from the store each time, so a shot uses whatever type the switch holds at that
        // moment.
        return DocumentUtils.toDocType(store.getInt(DOC_TYPE_SCOPE, DOC_TYPE_KEY, 1));
    }

    @Override
    public void onPictureTaken(byte[] jpeg) {
        // The millisecond part of the timestamp keeps two shots in the same second from sharing a
        // file name.
        File photo = new File(DocumentUtils.getDcimDirectory(),
                "IMG_" + DocumentUtils.formatCurrentTime("yyyyMMdd_HHmmss_SSS") + ".jpg");
        // The directory may not exist before the first shot; mkdirs does nothing when it already
        // does.
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(jpeg);
        } catch (IOException e) {
            Logger.error(LOG, "the photo can't be saved", e);
            return;
        }
        DocumentUtils.insertToMediaStore(this, photo.getPath());
        ImageTaskSet.TaskItem item = new ImageTaskSet.TaskItem(photo.getPath(), null, null);
        DocType docType = currentDocType();
        // An ID card takes two shots. The first is kept as the portrait side and side 1 is
        // announced. The second builds one task of portrait then emblem, resets to side 0 and
        // opens its result at once, never touching the page list.
        if (docType == DocType.ID_CARD) {
            if (idCardPortrait == null) {
                idCardPortrait = item;
                postIdCardSide(1);
            } else {
                ImageTaskSet.Builder card = new ImageTaskSet.Builder().setDocType(docType)
                        .setItem(idCardPortrait).addItem(item);
                idCardPortrait = null;
                postIdCardSide(0);
                openResult(card);
            }
            return;
        }
        // Every other type makes one single-photo task per shot, appended to the page list, and
        // the thumbnail then shows the newest.
        pages.addItem(new ImageTaskSet.Builder().setDocType(docType).setItem(item).build());
        showPages();
    }

    /**
     * The ID card side that the next shot takes: 0 the portrait, 1 the emblem.
     */
    private static void postIdCardSide(int index) {
        TaskEvents.PageEvent event = new TaskEvents.PageEvent();
        event.index = index;
        EventBus.getDefault().post(event);
    }

    /**
     * The last page's photo and the page count, or nothing when there is no page.
     */
    private void showPages() {
        // With no pages the thumbnail and its count are hidden; this also covers a list emptied by
        // complete or by the filmstrip.
        if (pages.size() == 0) {
            thumbnailLayout.setVisibility(View.GONE);
            thumbnailLayout.hideNumber();
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The newest page's first photo stands for the whole list.
        String path = pages.getItems().getLast().getItems().getFirst().path;
        // The bounds-only pass reads just the size, so the sample size can be chosen before any
        // pixels are decoded.
        BitmapFactory.decodeFile(path, options);
        // A 4000x3000 photo gives 4000/128 = 31, which the decoder rounds down to the power of two
        // 16, for about 250x188; photos under 128 pixels give 0, which is raised to 1.
        options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / THUMBNAIL_SIZE);
        options.inJustDecodeBounds = false;
        Bitmap thumbnail = BitmapFactory.decodeFile(path, options);
        // The EXIF rotation goes along because the decoded pixels aren't rotated.
        thumbnailLayout.showThumbnail(thumbnail, DocumentUtils.getExifRotation(path));
        thumbnailLayout.setNumber(pages.size());
    }

    private void complete() {
        // One page is taken out, the list is reset, and it opens as a single result. Two or more
        // pages start processing together and open the multi-page screen with the first page's
        // type. With no pages, nothing happens.
        if (pages.size() == 1) {
            ImageTaskSet page = pages.getItem(0);
            pages.reset();
            showPages();
            openResult(page.toBuilder());
        } else if (pages.size() > 1) {
            pages.startAll();
            Intent intent = new Intent(this, ArgusMultiPagesActivity.class);
            intent.putExtra("docType", pages.getItem(0).getDocType());
            startActivity(intent);
        }
    }

    /**
     * The result screen, on a task it starts itself.
     */
    private void openResult(ImageTaskSet.Builder task) {
        // The task goes to the state machine's controller, and the returned id goes in the intent
        // under singleImageTaskId.
        long id = StateMachine.getInstance().getTaskController().submitTask(task);
        startActivity(new Intent(this, ArgusResultActivity.class).putExtra("singleImageTaskId", id));
    }
}
