/*
 * Tests the document history store under Robolectric against a real SQLite file and the media
 * store. The first test builds two documents whose files live in a temporary folder and inserts
 * them through the DocumentHistoryManager singleton. It then checks reading back, listing order,
 * filtering by type, updating, and the files that deleting removes. The second test writes a
 * version-1 database by hand and resets the singleton by reflection before calling init again. It
 * then opens the history screen to check that the old record and its paper data come through the
 * upgrade.
 */
package com.zalnolio.camera.generatedocument.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.device.dolphin.sdk.model.Border;
import com.lenovo.device.dolphin.sdk.model.DocType;
import com.zalnolio.camera.R;
import com.zalnolio.camera.device.LegacyMediaStore;
import com.zalnolio.camera.generatedocument.activity.ArgusHistoryActivity;
import com.zalnolio.camera.generatedocument.document.DocumentUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DocumentHistoryTest {
    /**
     * A fresh folder per test, deleted afterwards, so every path a document points to is new and
     * unique.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // document() puts each result directory in the media store through the content resolver,
        // so a provider must answer under MediaStore.AUTHORITY before any document is built.
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
    }

    /**
     * Builds an unsaved document titled from its type and date, with one page whose first path is
     * a new empty file and whose second is the document directory. The page uses the same border
     * for both borders, with a rotation of 90.
     */
    private DocumentInfo document(DocType type, long date) throws Exception {
        DocumentInfo doc = new DocumentInfo(UUID.randomUUID(), type + " " + date,
                folder.newFile().getPath(), type, new Date(date));
        Border border = new Border();
        // A rectangle from (1,2) to (9,8); the third corner's y of 8 is what the read-back check
        // compares after the round trip.
        border.points = new Point[]{new Point(1, 2), new Point(9, 2), new Point(9, 8), new Point(1, 8)};
        doc.pages.add(new DocumentInfo.PageInfo(folder.newFile().getPath(), doc.directory, border, border, 90));
        // the result screen puts each result in the media store
        DocumentUtils.insertToMediaStore(RuntimeEnvironment.getApplication(), doc.directory);
        return doc;
    }

    @Test
    public void storesListsUpdatesAndDeletesDocuments() throws Exception {
        // the application set the store up, as it does for every screen
        DocumentHistoryManager history = DocumentHistoryManager.getInstance();
        // Dated 2000 and 3000 ms, so the card is the newer of the two, which the newest-first
        // check below relies on.
        DocumentInfo paper = document(DocType.TEST_PAPER, 2000);
        // Only the paper gets class and subject names, so hasPaperInfo is expected true for it and
        // false for the card.
        paper.primaryPath = "Class 3";
        paper.secondaryPath = "Maths";
        DocumentInfo card = document(DocType.ID_CARD, 3000);
        history.insertDocument(paper);
        history.insertDocument(card);

        // The rotation and border-point checks show that page rows, with their borders, come back
        // from the store and not just the record.
        DocumentInfo stored = history.getDocument(paper.id);
        assertEquals(paper.title, stored.title);
        assertEquals("Maths", stored.secondaryPath);
        assertEquals(90, stored.pages.get(0).rotateDegree);
        assertEquals(8, stored.pages.get(0).cropBorder.points[2].y);
        assertTrue(history.hasPaperInfo(paper.id));
        assertFalse(history.hasPaperInfo(card.id));

        // Documents are found by id and not by fixed positions or a list size.
        List<DocumentInfo> all = history.listDocuments();
        int cardIndex = indexOf(all, card.id);
        assertTrue(cardIndex >= 0 && cardIndex < indexOf(all, paper.id)); // newest first
        // count is 1 or 0, so these check membership: the paper appears under TEST_PAPER and not
        // under ID_CARD.
        assertEquals(1, count(history.listDocumentsByType(DocType.TEST_PAPER), paper.id));
        assertEquals(0, count(history.listDocumentsByType(DocType.ID_CARD), paper.id));

        stored.title = "renamed";
        // Moving the paper to DOCUMENT is expected to drop its paper info on update, as the
        // hasPaperInfo check below asserts.
        stored.docType = DocType.DOCUMENT;
        history.updateDocument(stored);
        assertEquals("renamed", history.getDocument(paper.id).title);
        assertFalse(history.hasPaperInfo(paper.id));

        // Paths are read before the delete, since the document can't be fetched afterwards.
        File original = new File(card.pages.get(0).originalPath);
        File result = new File(card.directory);
        history.deleteDocument(card.id);
        assertFalse(history.hasDocument(card.id));
        assertTrue(history.hasDocument(paper.id));
        assertFalse(original.exists());
        assertFalse(result.exists());
        // Deleting is expected to remove the row, the original image, the result directory and a
        // file named by the id under databasePath; the other document stays.
        assertFalse(new File(DocumentUtils.databasePath,
                card.id.toString()).exists());
    }

    /**
     * Linear search by id, giving -1 when the id is absent.
     */
    private static int indexOf(List<DocumentInfo> documents, UUID id) {
        for (int i = 0; i < documents.size(); i++) {
            if (documents.get(i).id.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    private static int count(List<DocumentInfo> documents, UUID id) {
        return indexOf(documents, id) >= 0 ? 1 : 0;
    }

    /**
     * Builds the old store with raw SQL, then checks that the upgraded store keeps the record,
     * shows it on screen and fills the new fields.
     */
    @Test
    public void anUpgradeFromVersionOneKeepsTheRecordsAndTheHistoryShowsThem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File store = context.getDatabasePath("com.zalnolio.camera.db");
        // Removes any store left from an earlier run so the version-1 tables are created from
        // nothing.
        SQLiteDatabase.deleteDatabase(store);
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(store, null);
        v1.execSQL("CREATE TABLE \"RECORD\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT, \"UUID\" TEXT,"
                + " \"NAME\" TEXT NOT NULL, \"DATE\" INTEGER NOT NULL, \"THUMBNAIL_PATH\" TEXT NOT NULL,"
                + " \"JSON_FILE_PATH\" TEXT NOT NULL)");
        ContentValues row = new ContentValues();
        row.put("UUID", "7a1b2c3d-0000-0000-0000-000000000001");
        row.put("NAME", "kept");
        row.put("DATE", 5L);
        row.put("THUMBNAIL_PATH", folder.newFile("kept.jpg").getPath());
        // The record's JSON path is the file CacheFileUtil writes for the name "kept" with an
        // empty page list.
        row.put("JSON_FILE_PATH", new CacheFileUtil().saveToFile("kept", new ArrayList<>()));
        v1.insert("RECORD", null, row);
        v1.execSQL("CREATE TABLE \"PAPER\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT, \"UUID\" TEXT,"
                + " \"CLASS_NAME\" TEXT NOT NULL, \"SUBJECT_NAME\" TEXT NOT NULL)");
        // The PAPER row carries the same UUID as the RECORD row, which is what links the class and
        // subject to the record.
        v1.execSQL("INSERT INTO \"PAPER\" (\"UUID\", \"CLASS_NAME\", \"SUBJECT_NAME\") VALUES (?, ?, ?)",
                new Object[]{"7a1b2c3d-0000-0000-0000-000000000001", "Class 1", "Science"});
        // Marks the file as schema version 1, so the next open sees an older version than the
        // current one.
        v1.setVersion(1);
        v1.close();

        // the app starts again on the old store
        Field instance = DocumentHistoryManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the private static instance makes init open the store again instead of reusing
        // the manager from before.
        instance.set(null, null);
        DocumentHistoryManager.init(context);
        // setup() runs the activity through create, start and resume, so the list is filled before
        // it is read.
        ActivityController<ArgusHistoryActivity> history = Robolectric.buildActivity(ArgusHistoryActivity.class).setup();
        ListView list = history.get().findViewById(R.id.lv_history_file);
        assertEquals(1, list.getAdapter().getCount());
        View kept = list.getAdapter().getView(0, null, list);
        assertEquals("kept", ((TextView) kept.findViewById(R.id.tv_title)).getText().toString());
        DocumentInfo upgraded = DocumentHistoryManager.getInstance().listDocuments().get(0);
        // An upgraded record is expected to come out as OTHERS, with the old class name as its
        // primaryPath.
        assertEquals(DocType.OTHERS, upgraded.docType);
        assertEquals("Class 1", upgraded.primaryPath);
        // Ends the activity's lifecycle so it is not left running after the test.
        history.pause().stop().destroy();
    }
}
