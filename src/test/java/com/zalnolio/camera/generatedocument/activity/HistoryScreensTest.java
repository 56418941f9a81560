/*
 * Drives the history list, the multi-page grid and the single-page viewer under Robolectric
 * against documents written straight into the shared DocumentHistoryManager. Each test stores its
 * documents with store, which writes real page images to disk, then opens screens through
 * Screens.open so that Screens.tearDown can destroy them afterwards. setUp wipes every stored
 * document and resets the MultiImageManager held by the StateMachine singleton, because both
 * outlive a single test. Grid gestures are synthesised as raw MotionEvents at cell centres, and
 * the main looper is idled explicitly after each step whose effects are posted.
 */
package com.zalnolio.camera.generatedocument.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.device.dolphin.sdk.model.DocType;
import com.zalnolio.camera.R;
import com.zalnolio.camera.generatedocument.database.DocumentHistoryManager;
import com.zalnolio.camera.generatedocument.database.DocumentInfo;
import com.zalnolio.camera.generatedocument.document.DocumentUtils;
import com.zalnolio.camera.generatedocument.state.StateMachine;
import com.zalnolio.camera.generatedocument.task.MultiImageManager;
import com.zalnolio.camera.generatedocument.ui.multipage.DragGridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import static com.lenovo.device.dolphin.sdk.TestImages.pageImage;
import static com.zalnolio.camera.generatedocument.activity.Screens.idle;
import static com.zalnolio.camera.generatedocument.activity.Screens.idleUntil;
import static com.zalnolio.camera.generatedocument.activity.Screens.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryScreensTest {
    /**
     * The process-wide instance, the same one the screens read and write, so assertions on it see
     * exactly what a screen stored.
     */
    private final DocumentHistoryManager history = DocumentHistoryManager.getInstance();

    @Before
    public void setUp() throws Exception {
        // setUpHost adds the back camera, points external storage at the app directory's parent,
        // installs the media store and sets the SDK to LocalOnly; Screens.tearDown sets it back to
        // None.
        Screens.setUpHost();
        // Removing every leftover document keeps counts exact, such as the 3 rows and "All (3)" in
        // the first test; without it documents from earlier tests in the same process would show
        // up in the list.
        for (DocumentInfo old : history.listDocuments()) {
            history.deleteDocument(old.id);
        }
        ((MultiImageManager) StateMachine.getInstance().getImageManager()).reset();
    }

    @After
    public void tearDown() throws Exception {
        // Pauses, stops and destroys every controller opened through Screens.open, drains the main
        // looper and restores InitResult.None.
        Screens.tearDown();
    }

    /** Stores a document of processed pages, as the result screen stores one. */
    private DocumentInfo store(DocType type, String title, long date, int pages) throws Exception {
        // A random id keeps each document's file names distinct; the date is in milliseconds and
        // is what the list is expected to order by, largest first.
        DocumentInfo doc = new DocumentInfo(UUID.randomUUID(), title, null, type, new Date(date));
        for (int i = 0; i < pages; i++) {
            // Each page gets an original photo and a separate result image, both named after the
            // id and page index, so page i can be told apart by its enhancedPath in the reorder
            // and delete checks.
            String photo = Screens.photo(doc.id + "_" + i + ".jpg");
            String result = DocumentUtils.saveBitmap(pageImage(i), doc.id + "_" + i + "_result.jpg");
            doc.pages.add(new DocumentInfo.PageInfo(photo, result, null, null, 0));
        }
        // directory takes the first page's result path, so pages must be at least 1 or get(0)
        // throws.
        doc.directory = doc.pages.get(0).enhancedPath;
        // Only test papers get a class and subject, which the list shows in tv_class and
        // tv_subject.
        if (type == DocType.TEST_PAPER) {
            doc.primaryPath = "Class 1";
            doc.secondaryPath = "Science";
        }
        history.insertDocument(doc);
        return doc;
    }

    /**
     * Drains the main looper after setup so that the list adapter is filled before any row is
     * read.
     */
    private static ArgusHistoryActivity openHistory() {
        ArgusHistoryActivity activity = Screens.open(ArgusHistoryActivity.class, null).get();
        idle();
        return activity;
    }

    /**
     * Builds a fresh row view from the adapter instead of taking a child of the ListView, so the
     * row need not be laid out or on screen.
     */
    private static View row(ArgusHistoryActivity activity, int position) {
        ListView list = activity.findViewById(R.id.lv_history_file);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listsFiltersAndDeletesTheStoredDocuments() throws Exception {
        // Dates 1000, 3000 and 2000 are stored out of order, so row 0 being Exam and row 1 Meeting
        // shows the list sorts newest first.
        store(DocType.DOCUMENT, "Letter", 1000, 1);
        DocumentInfo paper = store(DocType.TEST_PAPER, "Exam", 3000, 2);
        store(DocType.WHITE_BOARD, "Meeting", 2000, 1);
        ArgusHistoryActivity activity = openHistory();
        ListView list = activity.findViewById(R.id.lv_history_file);
        assertEquals(3, list.getAdapter().getCount());
        View newest = row(activity, 0);
        assertEquals("Exam", text(newest, R.id.tv_title));
        assertEquals("Test paper", text(newest, R.id.tv_type));
        // "(2)" is the page count of the two-page Exam document.
        assertEquals("(2)", text(newest, R.id.tv_size));
        assertEquals("Class 1", text(newest, R.id.tv_class));
        assertEquals("Science", text(newest, R.id.tv_subject));
        // The date is compared through the same formatter and pattern, so the check holds in any
        // time zone.
        assertEquals(DocumentUtils.formatDate(new Date(3000), "yyyy/MM/dd HH:mm:ss"), text(newest, R.id.tv_date));
        assertNotNull(((ImageView) newest.findViewById(R.id.iv_image)).getDrawable());
        assertEquals("Meeting", text(row(activity, 1), R.id.tv_title));

        // The type header opens a popup whose entries carry a type name and its count; the test
        // paper entry is found by its label instead of an assumed position.
        activity.findViewById(R.id.ll_type).performClick();
        ListView types = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.lv_course);
        // Stays -1 if no entry reads "Test paper (1)", which would make the item click below fail.
        int paperType = -1;
        for (int i = 0; i < types.getAdapter().getCount(); i++) {
            if ("Test paper (1)".equals(types.getAdapter().getItem(i))) {
                paperType = i;
            }
        }
        assertEquals("All (3)", types.getAdapter().getItem(0));
        // Choosing the entry narrows the list to the single test paper and writes that label into
        // the header.
        types.performItemClick(null, paperType, paperType);
        assertEquals("Test paper (1)", ((TextView) activity.findViewById(R.id.tv_type)).getText().toString());
        assertEquals(1, list.getAdapter().getCount());

        // Row 0 is now the only row, the test paper; deletion waits for the positive button, and
        // the idle lets the posted removal run before the store, files and counts are checked.
        row(activity, 0).findViewById(R.id.iv_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(history.hasDocument(paper.id));
        // The second page's result file is checked so that the removal covers every page, not only
        // the first.
        assertFalse(new File(paper.pages.get(1).enhancedPath).exists());
        assertEquals(0, list.getAdapter().getCount());
        // The filter stays on test papers and its count drops to 0.
        assertEquals("Test paper (0)", ((TextView) activity.findViewById(R.id.tv_type)).getText().toString());

        // The back button finishes the history screen.
        activity.findViewById(R.id.iv_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTestPaperWithoutASubjectKeepsItsClass() throws Exception {
        DocumentInfo paper = store(DocType.TEST_PAPER, "Exam", 3000, 1);
        // The subject is blanked and written back before the screen opens; opening the list is
        // expected to fill in the "Add subject" label while leaving the stored class alone.
        paper.secondaryPath = "";
        history.updateDocument(paper);
        openHistory();
        DocumentInfo kept = history.getDocument(paper.id);
        assertEquals("Class 1", kept.primaryPath);
        assertEquals("Add subject", kept.secondaryPath);
    }

    @Test
    public void opensSinglePageDocumentsOnTheResultScreenAndOthersInTheGrid() throws Exception {
        // Letter has one page and Book three; with dates 1000 and 2000 Book is row 0 and Letter
        // row 1.
        DocumentInfo letter = store(DocType.DOCUMENT, "Letter", 1000, 1);
        DocumentInfo book = store(DocType.DOCUMENT, "Book", 2000, 3);
        ArgusHistoryActivity activity = openHistory();

        // Row 1 is the single-page Letter, which goes to the result screen.
        row(activity, 1).findViewById(R.id.ll_history).performClick();
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArgusResultActivity.class.getName(), result.getComponent().getClassName());
        // The started intent is then launched for real: the result screen opens on the stored
        // document with its loading view already gone and its title taken from the store.
        ArgusResultActivity shown = Screens.open(ArgusResultActivity.class, result).get();
        assertEquals(View.GONE, shown.findViewById(R.id.loadingView).getVisibility());
        assertEquals("Letter", ((TextView) shown.findViewById(R.id.title)).getText().toString());

        // Row 0 is the three-page Book, which goes to the grid.
        row(activity, 0).findViewById(R.id.ll_history).performClick();
        Intent grid = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArgusMultiPagesActivity.class.getName(), grid.getComponent().getClassName());
        // Opening the grid loads the book's pages into the shared MultiImageManager in stored
        // order, so item 2's result path equals stored page 2's enhancedPath.
        MultiImageManager pages = (MultiImageManager) StateMachine.getInstance().getImageManager();
        assertEquals(3, pages.size());
        assertEquals(book.pages.get(2).enhancedPath, pages.getItem(2).getResultPath());
    }

    /** Opens the grid on a stored document, as the history screen opens it. */
    private ActivityController<ArgusMultiPagesActivity> openGrid(DocumentInfo doc) {
        // Opens row 0, which is the newest stored document; every caller stores just one, so it is
        // always doc.
        ArgusHistoryActivity activity = openHistory();
        row(activity, 0).findViewById(R.id.ll_history).performClick();
        return Screens.open(ArgusMultiPagesActivity.class, shadowOf(activity).getNextStartedActivity());
    }

    /**
     * getChildAt counts from the first visible cell, hence the shift by getFirstVisiblePosition; a
     * position that is not on screen gives null and a NullPointerException.
     */
    private static Point centre(DragGridView grid, int position) {
        View cell = grid.getChildAt(position - grid.getFirstVisiblePosition());
        return new Point(cell.getLeft() + cell.getWidth() / 2, cell.getTop() + cell.getHeight() / 2);
    }

    /**
     * DOWN and UP at the same point with no looper time between them, so the grid sees a tap
     * rather than a long press.
     */
    private static void tap(DragGridView grid, int position) {
        touch(grid, MotionEvent.ACTION_DOWN, centre(grid, position));
        touch(grid, MotionEvent.ACTION_UP, centre(grid, position));
    }

    @Test
    public void theGridOpensReordersAndSelectsPages() throws Exception {
        DocumentInfo book = store(DocType.DOCUMENT, "Book", 2000, 3);
        ArgusMultiPagesActivity activity = openGrid(book).get();
        DragGridView grid = activity.findViewById(R.id.dragGridView);
        // All three cells are laid out, which centre relies on.
        assertEquals(3, grid.getChildCount());

        // Outside edit mode a tap opens the single-page viewer with the tapped index, here 1, as
        // the position extra.
        tap(grid, 1);
        idle();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArgusSinglePageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(1, page.getIntExtra("position", -1));

        // Holding cell 0 for a second of looper time, then moving to cell 2 and releasing, drags
        // page 0 to the end: order [0,1,2] becomes [1,2,0], so stored page 2 is old page 0 and
        // stored page 0 is old page 1.
        touch(grid, MotionEvent.ACTION_DOWN, centre(grid, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a long press
        touch(grid, MotionEvent.ACTION_MOVE, centre(grid, 2));
        touch(grid, MotionEvent.ACTION_UP, centre(grid, 2));
        idle();
        DocumentInfo stored = history.getDocument(book.id);
        assertEquals(book.pages.get(0).enhancedPath, stored.pages.get(2).enhancedPath);
        assertEquals(book.pages.get(1).enhancedPath, stored.pages.get(0).enhancedPath);
        // The reordered document is saved without losing its title.
        assertEquals("Book", stored.title);

        // select toggles edit mode, in which a tap checks a cell instead of opening the viewer.
        activity.findViewById(R.id.select).performClick();
        assertTrue(grid.isEditMode());
        tap(grid, 1);
        assertTrue(grid.isItemChecked(1));
        assertFalse(grid.isItemChecked(0));
        // Leaving edit mode clears every check and puts the label back to Select.
        activity.findViewById(R.id.select).performClick();
        idle();
        assertFalse(grid.isEditMode());
        assertFalse(grid.isItemChecked(1));
        assertEquals("Select", ((TextView) activity.findViewById(R.id.select)).getText().toString());

        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSlideAlongOneAxisBeforeTheLongPressMovesNoPage() throws Exception {
        DocumentInfo book = store(DocType.DOCUMENT, "Book", 2000, 3);
        DragGridView grid = openGrid(book).get().findViewById(R.id.dragGridView);
        // The finger first slides four touch slops along x only, well past the slop, before the
        // long-press delay runs out; the later move to cell 2 is then expected to reorder nothing.
        Point down = centre(grid, 0);
        int slop = ViewConfiguration.get(grid.getContext()).getScaledTouchSlop();
        touch(grid, MotionEvent.ACTION_DOWN, down);
        touch(grid, MotionEvent.ACTION_MOVE, new Point(down.x + 4 * slop, down.y));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the long press
        touch(grid, MotionEvent.ACTION_MOVE, centre(grid, 2));
        touch(grid, MotionEvent.ACTION_UP, centre(grid, 2));
        idle();
        DocumentInfo stored = history.getDocument(book.id);
        // Every page keeps its stored position.
        for (int i = 0; i < 3; i++) {
            assertEquals(book.pages.get(i).enhancedPath, stored.pages.get(i).enhancedPath);
        }
    }

    @Test
    public void theGridDeletesTheCheckedPagesAfterAsking() throws Exception {
        DocumentInfo book = store(DocType.DOCUMENT, "Book", 2000, 3);
        ArgusMultiPagesActivity activity = openGrid(book).get();
        DragGridView grid = activity.findViewById(R.id.dragGridView);
        activity.findViewById(R.id.select).performClick();
        // With nothing checked, delete is expected to show no dialog, so the latest alert dialog
        // is still null.
        activity.findViewById(R.id.delete).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // nothing checked

        // Pages 0 and 2 are checked, leaving page 1.
        tap(grid, 0);
        tap(grid, 2);
        activity.findViewById(R.id.delete).performClick();
        // Cancelling the confirmation keeps all three cells.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(3, grid.getAdapter().getCount());

        // The checks survive the cancel, so the second delete confirms the same two pages.
        activity.findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // One page remains, edit mode ends, and the store keeps only old page 1; both result and
        // original files of the removed pages are gone while the kept page's file stays.
        assertEquals(1, grid.getAdapter().getCount());
        assertFalse(grid.isEditMode());
        DocumentInfo stored = history.getDocument(book.id);
        assertEquals(1, stored.pages.size());
        assertEquals(book.pages.get(1).enhancedPath, stored.pages.get(0).enhancedPath);
        assertFalse(new File(book.pages.get(0).enhancedPath).exists());
        assertFalse(new File(book.pages.get(2).originalPath).exists());
        assertTrue(new File(book.pages.get(1).enhancedPath).exists());
    }

    @Test
    public void theGridSharesTheCheckedPages() throws Exception {
        DocumentInfo book = store(DocType.DOCUMENT, "Book", 2000, 3);
        ArgusMultiPagesActivity activity = openGrid(book).get();
        DragGridView grid = activity.findViewById(R.id.dragGridView);
        // Registers one activity taking image sends, so the share panel offers exactly one target.
        ComponentName gallery = Screens.installImageApp();
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        // The number of attached windows before sharing lets the test show that share with nothing
        // checked opens no panel.
        int shown = windows.getViews().size();
        activity.findViewById(R.id.select).performClick();
        activity.findViewById(R.id.share).performClick();
        assertEquals(shown, windows.getViews().size()); // nothing checked

        tap(grid, 0);
        tap(grid, 2);
        activity.findViewById(R.id.share).performClick();
        // assertSharedWith picks the only target and returns the sent stream URIs; two checked
        // pages give two URIs in grid order, so index 1 names page 2's result file.
        List<Uri> shared = Screens.assertSharedWith(activity, gallery);
        assertEquals(2, shared.size());
        assertTrue(shared.get(1).getPath().endsWith(new File(book.pages.get(2).enhancedPath).getName()));
    }

    @Test
    public void thePageViewerSwipesRecropsSharesAndPrints() throws Exception {
        DocumentInfo book = store(DocType.DOCUMENT, "Book", 2000, 3);
        ArgusMultiPagesActivity grid = openGrid(book).get();
        // The viewer is opened straight on position 1; opening the grid first has loaded the
        // book's pages into the shared manager.
        Intent open = new Intent(grid, ArgusSinglePageActivity.class).putExtra("position", 1);
        ArgusSinglePageActivity viewer = Screens.open(ArgusSinglePageActivity.class, open).get();
        TextView pageNum = viewer.findViewById(R.id.pageNum);
        // Page numbers are shown 1-based over the count: position 1 of 3 shows 2/3, and moving the
        // pager to item 2 shows 3/3.
        assertEquals("2/3", pageNum.getText().toString());
        ((ViewPager) viewer.findViewById(R.id.viewPager)).setCurrentItem(2);
        assertEquals("3/3", pageNum.getText().toString());

        // Edit opens the crop layer on the current page, index 2; after a rotate and save the test
        // waits for the loading view to hide.
        viewer.findViewById(R.id.edit).performClick();
        View crop = viewer.findViewById(R.id.cropLayout);
        idle();
        crop.findViewById(R.id.btn_rotate).performClick();
        crop.findViewById(R.id.btn_save).performClick();
        idleUntil(() -> viewer.findViewById(R.id.loadingView).getVisibility() == View.GONE);
        DocumentInfo stored = history.getDocument(book.id);
        // The recropped page gets a new result path and a rotation of 90, while the title and page
        // count are kept.
        assertFalse(book.pages.get(2).enhancedPath.equals(stored.pages.get(2).enhancedPath));
        assertEquals(90, stored.pages.get(2).rotateDegree);
        assertEquals("Book", stored.title);
        assertEquals(3, stored.pages.size());

        // The share and print checks run on the viewer the same way as on the result screen.
        ComponentName gallery = Screens.installImageApp();
        viewer.findViewById(R.id.share).performClick();
        Screens.assertSharedWith(viewer, gallery);
        viewer.findViewById(R.id.threeDots).performClick();
        Screens.assertPrintsFromTheMenu(viewer);

        viewer.findViewById(R.id.back).performClick();
        assertTrue(viewer.isFinishing());
    }
}
