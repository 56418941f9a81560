/*
 * Exercises the result screen from a freshly submitted processing task through to the history
 * store, renaming, deletion, PDF output, sharing, printing and watermarking. Each test builds a
 * one-photo ImageTaskSet under the field uuid and opens the screen with Screens.openResult, which
 * submits the task and opens the screen while holding the Dolphin instance's lock. showResult then
 * waits with idleUntil for the loading view to hide, after which the test checks what
 * DocumentHistoryManager stored under that id. setUpHost sets the SDK's init state to LocalOnly so
 * recognition runs; tearDown destroys the opened screens and sets it back to None.
 */
package com.zalnolio.camera.generatedocument.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lenovo.device.dolphin.sdk.InitState;
import com.lenovo.device.dolphin.sdk.model.DocType;
import com.lenovo.device.dolphin.sdk.model.InitResult;
import com.zalnolio.camera.R;
import com.zalnolio.camera.generatedocument.database.DocumentHistoryManager;
import com.zalnolio.camera.generatedocument.database.DocumentInfo;
import com.zalnolio.camera.generatedocument.document.DocumentUtils;
import com.zalnolio.camera.generatedocument.task.ImageTaskSet;
import com.zalnolio.camera.generatedocument.ui.singlepage.PhotoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.UUID;

import static com.zalnolio.camera.generatedocument.activity.Screens.idleUntil;
import static com.zalnolio.camera.generatedocument.activity.Screens.openResult;
import static com.zalnolio.camera.generatedocument.activity.Screens.photo;
import static com.zalnolio.camera.generatedocument.activity.Screens.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ResultScreenTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own id, which every store
     * lookup in that test uses.
     */
    private final UUID uuid = UUID.randomUUID();

    @Before
    public void setUp() throws Exception {
        Screens.setUpHost();
    }

    @After
    public void tearDown() throws Exception {
        Screens.tearDown();
    }

    /**
     * A one-page task of the given type whose photo file is named after uuid; a second call in the
     * same test reuses the same id.
     */
    private ImageTaskSet.Builder document(DocType type) throws Exception {
        return new ImageTaskSet.Builder().setUuid(uuid).setDocType(type)
                .setItem(new ImageTaskSet.TaskItem(photo(uuid + ".jpg"), null, null));
    }

    private static boolean loading(ArgusResultActivity activity) {
        return activity.findViewById(R.id.loadingView).getVisibility() == View.VISIBLE;
    }

    /**
     * The loading view must be visible right after opening, since openResult holds the SDK busy
     * until the screen is up; idleUntil then polls up to 300 times with 50 ms sleeps, about 15
     * seconds, for it to hide.
     */
    private ArgusResultActivity showResult(DocType type) throws Exception {
        final ArgusResultActivity activity = openResult(document(type)).get();
        assertTrue(loading(activity));
        idleUntil(() -> !loading(activity));
        return activity;
    }

    @Test
    public void showsTheResultAndStoresItInHistory() throws Exception {
        ArgusResultActivity activity = showResult(DocType.DOCUMENT);
        assertNotNull(((PhotoView) activity.findViewById(R.id.photo_view)).getDrawable());
        // The finished task is expected to store a one-page DOCUMENT with a default title starting
        // "Document ".
        DocumentInfo stored = DocumentHistoryManager.getInstance().getDocument(uuid);
        assertEquals(DocType.DOCUMENT, stored.docType);
        assertTrue(stored.title.startsWith("Document "));
        assertEquals(1, stored.pages.size());

        InitState.set(InitResult.None); // as the running program, whose licence check refuses
        // The second task reuses uuid and is expected to end with the engine's not-initialised
        // error in the description instead of a picture.
        final ArgusResultActivity refused = openResult(document(DocType.DOCUMENT)).get();
        idleUntil(() -> !loading(refused));
        assertEquals("Not recognised: [DOLPHIN_NOT_INIT] ",
                ((TextView) refused.findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void recropsAndStoresTheNewResultUnderTheSameDocument() throws Exception {
        final ArgusResultActivity activity = showResult(DocType.DOCUMENT);
        // The stored result path before recropping, kept to show the save writes a new file.
        String first = DocumentHistoryManager.getInstance().getDocument(uuid).directory;

        activity.findViewById(R.id.edit).performClick();
        View crop = activity.findViewById(R.id.cropLayout);
        assertEquals(View.VISIBLE, crop.getVisibility());
        // With a condition already true, idleUntil skips its loop and just drains the looper once,
        // letting the crop image lay out.
        idleUntil(() -> true);
        // the user pans the page a little, then turns it
        ImageView image = crop.findViewById(R.id.crop_imageview);
        // The page starts wider than tall.
        assertTrue(image.getWidth() > image.getHeight());
        int x = image.getLeft() + image.getWidth() / 2;
        int y = image.getTop() + image.getHeight() / 2;
        // A 10-pixel diagonal drag from the image centre pans the page.
        touch(crop, MotionEvent.ACTION_DOWN, new Point(x, y));
        touch(crop, MotionEvent.ACTION_MOVE, new Point(x + 10, y + 10));
        touch(crop, MotionEvent.ACTION_UP, new Point(x + 10, y + 10));
        crop.findViewById(R.id.btn_rotate).performClick();
        Screens.settle(activity); // the type scroller ends its move to the current type
        // After one quarter turn the image view's sides swap, so the wide page now lays out tall.
        assertTrue("the turned page keeps its old frame", image.getHeight() > image.getWidth());
        ViewGroup types = (ViewGroup) crop.findViewById(R.id.camera_scroller);
        // The Whiteboard entry is found by its label among the scroller's children and clicked, so
        // the save uses the new type.
        for (int i = 0; i < types.getChildCount(); i++) {
            if ("Whiteboard".contentEquals(((TextView) types.getChildAt(i)).getText())) {
                types.getChildAt(i).performClick();
            }
        }
        crop.findViewById(R.id.btn_save).performClick();
        // Save hides the crop layer at once, before processing reruns.
        assertEquals(View.GONE, crop.getVisibility());
        idleUntil(() -> !loading(activity));

        DocumentInfo stored = DocumentHistoryManager.getInstance().getDocument(uuid);
        // A new result path, the 90-degree turn and the new type are stored, and the id still has
        // one entry rather than a second document.
        assertNotEquals(first, stored.directory);
        assertEquals(90, stored.pages.get(0).rotateDegree);
        assertEquals(DocType.WHITE_BOARD, stored.docType);
        assertEquals(1, DocumentHistoryManager.getInstance().listDocuments().stream()
                .filter(d -> d.id.equals(uuid)).count());
    }

    private static TextView text(ArgusResultActivity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    @Test
    public void renamesTheDocumentAndEditsATestPaper() throws Exception {
        ArgusResultActivity activity = showResult(DocType.DOCUMENT);
        // Tapping the title opens the rename dialog; OK writes the name to both the title view and
        // the store.
        activity.findViewById(R.id.title).performClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.et_name)).setText("Receipt");
        rename.findViewById(R.id.btn_ok).performClick();
        assertEquals("Receipt", text(activity, R.id.title).getText().toString());
        assertEquals("Receipt", DocumentHistoryManager.getInstance().getDocument(uuid).title);

        UUID paper = UUID.randomUUID();
        // A separate test paper under its own id; the wait is on the store holding it rather than
        // on the loading view.
        final ArgusResultActivity exam = openResult(new ImageTaskSet.Builder().setUuid(paper)
                .setDocType(DocType.TEST_PAPER).setItem(new ImageTaskSet.TaskItem(photo("exam.jpg"), null, null))).get();
        idleUntil(() -> DocumentHistoryManager.getInstance().hasDocument(paper));
        exam.findViewById(R.id.title).performClick();
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) edit.findViewById(R.id.et_name)).setText("Midterm");
        ((Spinner) edit.findViewById(R.id.spin_class)).setSelection(2);
        ((Spinner) edit.findViewById(R.id.spin_subject)).setSelection(1);
        // Drains the looper so that posted spinner selection callbacks run before OK; selections 2
        // and 1 are then expected to store "Class 2" and "Maths".
        idleUntil(() -> true);
        edit.findViewById(R.id.btn_ok).performClick();
        DocumentInfo stored = DocumentHistoryManager.getInstance().getDocument(paper);
        assertEquals("Midterm", stored.title);
        assertEquals("Class 2", stored.primaryPath);
        assertEquals("Maths", stored.secondaryPath);
    }

    @Test
    public void deletesTheDocumentWithItsFilesAfterTheConfirmation() throws Exception {
        ArgusResultActivity activity = showResult(DocType.DOCUMENT);
        DocumentInfo stored = DocumentHistoryManager.getInstance().getDocument(uuid);
        activity.findViewById(R.id.delete).performClick();
        // Confirming deletion removes the stored document, its result and original files, and
        // finishes the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertFalse(DocumentHistoryManager.getInstance().hasDocument(uuid));
        assertFalse(new File(stored.directory).exists());
        assertFalse(new File(stored.pages.get(0).originalPath).exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void writesAndShowsThePdf() throws Exception {
        ArgusResultActivity activity = showResult(DocType.DOCUMENT);
        // Waits for a dialog to be up and showing, whose content's first child is an image with a
        // drawable, and for the download folder to hold at least one file.
        activity.findViewById(R.id.pdf).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        assertNotNull(((ImageView) content.getChildAt(0)).getDrawable());
        assertTrue(new File(DocumentUtils.getDownloadDirectory()).list().length > 0);

        // Deleting the stored result image makes the next PDF attempt fail, which is expected to
        // end in the failure toast.
        new File(DocumentHistoryManager.getInstance().getDocument(uuid).directory).delete();
        activity.findViewById(R.id.pdf).performClick();
        idleUntil(() -> "PDF generate failed!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void sharesTheImageWithTheAppChosen() throws Exception {
        // The receiving app is installed before the screen opens.
        ComponentName gallery = Screens.installImageApp();
        ArgusResultActivity activity = showResult(DocType.DOCUMENT);
        activity.findViewById(R.id.share).performClick();
        Screens.assertSharedWith(activity, gallery);
    }

    @Test
    public void printsFromTheMenu() throws Exception {
        ArgusResultActivity activity = showResult(DocType.DOCUMENT);
        activity.findViewById(R.id.threeDots).performClick();
        Screens.assertPrintsFromTheMenu(activity);
    }

    @Test
    public void addsRemovesAndSavesAWatermarkOnAnIdCard() throws Exception {
        // An ID card document, whose stored result is decoded before any watermark as the
        // baseline.
        ArgusResultActivity activity = showResult(DocType.ID_CARD);
        String result = DocumentHistoryManager.getInstance().getDocument(uuid).directory;
        Bitmap plain = BitmapFactory.decodeFile(result);
        activity.findViewById(R.id.watermark).performClick();
        typeWatermark("COPY");
        // The toggle reads "Remove watermark" once text is added and "Add watermark" once removed;
        // clicking it again asks for the text again.
        TextView toggle = text(activity, R.id.tb_watermark);
        assertEquals("Remove watermark", toggle.getText().toString());
        toggle.performClick();
        assertEquals("Add watermark", toggle.getText().toString());
        toggle.performClick();
        typeWatermark("COPY");

        // Confirming and accepting hides the watermark layer and rewrites the result file, so its
        // pixels no longer match the baseline.
        activity.findViewById(R.id.tb_confirm).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertEquals(View.GONE, activity.findViewById(R.id.watermarkLayout).getVisibility());
        assertFalse(plain.sameAs(BitmapFactory.decodeFile(result)));
    }

    /**
     * Fills the latest dialog's text field, accepts it, then idles so the posted work runs.
     */
    private static void typeWatermark(String text) {
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) input.findViewById(R.id.edit_modification)).setText(text);
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
    }
}
