/*
 * Runs image tasks end to end under Robolectric. Photos of a test page are written as JPEGs and
 * tasks are built with ImageTaskSet.Builder, then submitted and started through the StateMachine's
 * task controller. Each outcome is read from the EventBus through TaskEventsRecorder. tearDown
 * unregisters the recorder and sets InitState back to None, so no later test starts with the
 * licence check passed. The tests cover the refusal, a document result, a canceled waiting task,
 * ID-card composition, and the multi-page manager's ordering and paper building.
 */
package com.zalnolio.camera.generatedocument.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lenovo.device.dolphin.sdk.InitState;
import com.lenovo.device.dolphin.sdk.model.DocType;
import com.lenovo.device.dolphin.sdk.model.InitResult;
import com.zalnolio.camera.generatedocument.database.DocumentInfo;
import com.zalnolio.camera.generatedocument.document.DocumentUtils;
import com.zalnolio.camera.generatedocument.event.TaskEvents;
import com.zalnolio.camera.generatedocument.state.StateMachine;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import static com.lenovo.device.dolphin.sdk.TestImages.PAGE;
import static com.lenovo.device.dolphin.sdk.TestImages.assertCorners;
import static com.lenovo.device.dolphin.sdk.TestImages.pageImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DocumentTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Registered fresh for each test and unregistered after it, so events from one test never
     * reach another's queue.
     */
    private TaskEventsRecorder events;

    @Before
    public void setUp() {
        events = TaskEventsRecorder.register();
    }

    @After
    public void tearDown() throws Exception {
        events.unregister();
        // Restores the unlicensed state that the first run in the document test expects to be
        // refused under.
        InitState.set(InitResult.None);
    }

    /**
     * The file name matters, since result names are built from it (b_..., id_gen.jpg).
     */
    private String photo(String name) throws Exception {
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            pageImage().compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file.getPath();
    }

    /** Submits and starts the task as the screens do, and gives the event it ends with. */
    private TaskEvents.TaskEvent run(ImageTaskSet.Builder builder) throws Exception {
        Thread.sleep(2); // tasks are keyed by their creation time
        ImageTaskController controller = StateMachine.getInstance().getTaskController();
        // submitTask gives the id that startTask needs; the outcome arrives as one event, waited
        // for for up to 30 seconds.
        long id = controller.submitTask(builder);
        controller.startTask(id);
        return events.next(30);
    }

    @Test
    public void aDocumentTaskSavesItsResultBehindTheLicenceCheck() throws Exception {
        ImageTaskSet.Builder builder = new ImageTaskSet.Builder().setDocType(DocType.DOCUMENT)
                .setItem(new ImageTaskSet.TaskItem(photo("b.jpg"), null, null, 90));

        TaskEvents.TaskEvent refused = run(builder);
        // With InitState not set, the task fails and posts a FailedEvent whose error message names
        // the missing initialisation.
        assertTrue(refused instanceof TaskEvents.FailedEvent);
        assertEquals("[DOLPHIN_NOT_INIT] ", refused.task.get().getErrorMessage());

        // The same builder is reused; only the licence state differs between the two runs.
        InitState.set(InitResult.LocalOnly);
        TaskEvents.TaskEvent done = run(builder);
        assertTrue(done instanceof TaskEvents.SuccessEvent);
        ImageTaskSet task = done.task.get();
        // The result goes to the DCIM directory under the photo's base name plus an underscore and
        // a suffix.
        assertTrue(task.getResultPath().startsWith(DocumentUtils.getDcimDirectory() + "/b_"));
        assertCorners(PAGE, task.getItems().getFirst().border);
        Bitmap result = BitmapFactory.decodeFile(task.getResultPath());
        assertEquals(180, result.getWidth()); // the 240x180 page, turned by 90 degrees
        assertEquals(240, result.getHeight());
        assertNull(task.getErrorMessage());
    }

    @Test
    public void aCanceledTaskPostsNothing() throws Exception {
        InitState.set(InitResult.LocalOnly);
        ImageTaskSet.Builder builder = new ImageTaskSet.Builder().setDocType(DocType.DOCUMENT)
                .setItem(new ImageTaskSet.TaskItem(photo("c.jpg"), null, null));
        // Two tasks built from one builder, so they compete for the same work.
        ImageTaskSet running = builder.build();
        ImageTaskSet canceled = builder.build();
        running.start();
        canceled.start(); // waits for the running task
        canceled.cancel();
        assertSame(running, events.next(30).task.get());
        // Only the running task posts; a three-second wait that yields null shows the canceled
        // task posted nothing.
        assertNull(events.next(3));
    }

    @Test
    public void anIdCardTaskComposesBothSides() throws Exception {
        InitState.set(InitResult.LocalOnly);
        // The first item is the front of the card and the second the back.
        TaskEvents.TaskEvent done = run(new ImageTaskSet.Builder().setDocType(DocType.ID_CARD)
                .setItem(new ImageTaskSet.TaskItem(photo("id.jpg"), null, null))
                .addItem(new ImageTaskSet.TaskItem(photo("back.jpg"), null, null)));

        IdCardImageTask task = (IdCardImageTask) done.task.get();
        String base = DocumentUtils.getDcimDirectory() + "/id";
        // The composed image is named id_gen.jpg, and the portrait and emblem crops are written
        // beside it.
        assertEquals(base + "_gen.jpg", task.getResultPath());
        assertTrue(new File(base + "_portrait.jpg").isFile());
        assertTrue(new File(base + "_emblem.jpg").isFile());
        Bitmap composed = BitmapFactory.decodeFile(task.getResultPath());
        // Integer arithmetic: 240*1890/856 = 453600/856 = 529, and 180*2673/540 = 481140/540 =
        // 891.
        assertEquals(240 * 1890 / 856, composed.getWidth());
        assertEquals(180 * 2673 / 540, composed.getHeight());
        // The card size takes the page width of 240, with one position for each of the two sides.
        assertEquals(240, task.getCardSize().getWidth());
        assertEquals(2, task.getCardPositions().size());
    }

    @Test
    public void theMultiPageManagerKeepsItsPagesInOrder() throws Exception {
        MultiImageManager manager = (MultiImageManager) StateMachine.getInstance().getImageManager();
        // The manager comes from the StateMachine singleton and keeps its pages between uses, so
        // it is emptied first.
        manager.reset();
        ImageTaskSet[] tasks = new ImageTaskSet[3];
        for (int i = 0; i < 3; i++) {
            tasks[i] = new ImageTaskSet.Builder().setDocType(DocType.TEST_PAPER)
                    .setItem(new ImageTaskSet.TaskItem("page" + i + ".jpg", null, null)).build();
            tasks[i].setResultPath("result" + i + ".jpg");
            manager.addItem(tasks[i]);
        }
        // Moving index 0 to 2 turns [t0,t1,t2] into [t1,t2,t0]; removing index 1 then takes t2 and
        // leaves [t1,t0].
        manager.moveItem(0, 2);
        assertSame(tasks[1], manager.getItem(0));
        assertSame(tasks[0], manager.getItem(2));
        assertSame(tasks[2], manager.removeItem(1));
        // An index past the end gives null, not an exception.
        assertNull(manager.getItem(5));

        manager.setSubjectName("Class 3");
        // The paper takes its id from the first page's task (t1), the subject name as primaryPath,
        // and the pages in list order, so page 1 is t0.
        DocumentInfo paper = manager.buildPaper();
        assertEquals(tasks[1].getUuid(), paper.id);
        assertEquals(DocType.TEST_PAPER, paper.docType);
        assertEquals("Class 3", paper.primaryPath);
        assertEquals(2, paper.pages.size());
        assertEquals("result0.jpg", paper.pages.get(1).enhancedPath);
        assertEquals("page0.jpg", paper.pages.get(1).originalPath);

        manager.reset();
        assertEquals(0, manager.size());
        // With no pages left, there is no paper to build.
        assertNull(manager.buildPaper());
    }
}
