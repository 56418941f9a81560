/*
 * Keeps the history of generated documents in two tables plus one file per document. A record row
 * holds title, date, directory and type. An optional paper row holds two paths for the test paper
 * and test question types. A page list file holds the pages, and the record stores its path. init
 * makes one process-wide instance and getInstance hands it out, and every method shares the same
 * DAO session and file codec. Inserts and updates save the page file first and then the rows;
 * reads rebuild a DocumentInfo from the record, the file, and the paper row when there is one.
 */
package com.zalnolio.camera.generatedocument.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.zalnolio.camera.log.Logger;
import com.zalnolio.camera.generatedocument.document.DocumentUtils;
import com.lenovo.device.dolphin.impl.card.AppContext;
import com.lenovo.device.dolphin.sdk.model.DocType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 历史记录的管理类。
 *
 * 该类封装了对历史记录的操作, 包括记录新文档, 读取、更新和删除现有文档。
 *
 */
public class DocumentHistoryManager {

    private static final Logger.Tag logger = new Logger.Tag("HistoryService");

    /**
     * Set once by init and read by getInstance; both are synchronized on the class, so concurrent
     * first calls still create only one instance.
     */
    private static DocumentHistoryManager instance = null;

    /**
     * 初始化文档管理器实例。
     *
     * <p>该方法须在 {@link #getInstance()} 之前调用, 重复调用不会重新创建实例。
     *
     * @param appContext 应用程序上下文。
     */
    public synchronized static void init(@NonNull Context appContext) {
        if (instance == null) {
            instance = new DocumentHistoryManager(appContext);
        }
    }

    /**
     * 通过该静态方法获取文档管理器实例。
     *
     * <p>在 {@link #init(Context)} 尚未被调用的情况下调用该方法会抛出异常。
     * <p>使用前, 推荐确认文档管理器实例已被初始化, 避免抛出异常。
     *
     * @return 文档管理器的实例引用。
     *
     * @throws IllegalStateException 当实例尚未初始化的情况下被调用抛出。
     */
    public synchronized static DocumentHistoryManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("HistoryService was not initialized.");
        }
        return instance;
    }

    private DocumentDaoSession daoSession;

    /**
     * Saves a page list to a file named from the document id and reads a list back from a path;
     * record rows hold that path, not the list.
     */
    private CacheFileUtil pageListCodec;

    private DocumentHistoryManager(@NonNull Context appContext) {
        DocumentOpenHelper openHelper = new DocumentOpenHelper(appContext, "com.zalnolio.camera.db");
        // Opening the database writable can run DocumentOpenHelper's upgrade, which migrates
        // existing rows before the session is built.
        SQLiteDatabase db = openHelper.getWritableDatabase();
        daoSession = new DocumentDaoMaster(db).createSession();
        pageListCodec = new CacheFileUtil();
    }

    public UUID insertDocument(DocumentInfo document) throws IOException {
        // The page file is written before any row so that the record can store its path; if saving
        // throws, no row is written.
        String jsonPath = pageListCodec.saveToFile(document.id.toString(), document.pages);

        RecordEntity doc = new RecordEntity(null, document.id, document.title, document.date,
                document.directory, jsonPath, document.docType);
        // With a null key the DAO assigns the row id itself; the other methods find rows by uuid,
        // not by this key.
        daoSession.getRecordDao().insertOrReplace(doc);

        // Only the two paper types get a paper row; for any other type primaryPath and
        // secondaryPath are not stored.
        if (document.docType == DocType.TEST_PAPER || document.docType == DocType.TEST_QUESTIONS) {
            PaperEntity paperInfo = new PaperEntity(null, document.id, document.primaryPath, document.secondaryPath);
            daoSession.getPaperDao().insertOrReplace(paperInfo);
        }
        return document.id;
    }

    public DocumentInfo getDocument(UUID id) throws IOException {
        // unique() returns null when no row has this uuid, and the next line then throws, so the
        // document must exist; hasDocument tells whether it does.
        RecordEntity doc = daoSession.getRecordDao().queryBuilder().where(
                RecordDao.Properties.uuid.eq(id)).build().unique();
        DocumentInfo info = new DocumentInfo(doc.getUuid(), doc.getTitle(), doc.getDirectory(),
                doc.getDocType(), doc.getDate());
        info.pages = pageListCodec.readFromFile(doc.getPagesJson());
        // hasPaperInfo and the query below each read the paper table; without a paper row the two
        // paths stay null.
        if (hasPaperInfo(info.id)) {
            PaperEntity paperInfo = daoSession.getPaperDao().queryBuilder().where(
                    PaperDao.Properties.uuid.eq(info.id)).build().unique();
            info.primaryPath = paperInfo.getPrimaryPath();
            info.secondaryPath = paperInfo.getSecondaryPath();
        }
        return info;
    }

    public List<DocumentInfo> listDocuments() throws IOException {
        List<DocumentInfo> documents = new ArrayList<>();
        // Rows come newest first, sorted by date descending. An IOException while reading any one
        // page file ends the whole listing.
        for (RecordEntity doc : daoSession.getRecordDao().queryBuilder().orderDesc(RecordDao.Properties.date).build().list()) {
            DocumentInfo info = new DocumentInfo(doc.getUuid(), doc.getTitle(), doc.getDirectory(),
                    doc.getDocType(), doc.getDate());
            info.pages = pageListCodec.readFromFile(doc.getPagesJson());
            if (hasPaperInfo(info.id)) {
                PaperEntity paperInfo = daoSession.getPaperDao().queryBuilder().where(
                        PaperDao.Properties.uuid.eq(info.id)).build().unique();
                info.primaryPath = paperInfo.getPrimaryPath();
                info.secondaryPath = paperInfo.getSecondaryPath();
            }
            documents.add(info);
        }

        return documents;
    }

    public List<DocumentInfo> listDocumentsByType(DocType type) throws IOException {
        List<DocumentInfo> documents = new ArrayList<>();
        // The type column holds the constant's name, so the filter compares it with the
        // converter's string.
        for (RecordEntity doc : daoSession.getRecordDao().queryBuilder().where(
                RecordDao.Properties.type.eq((new DocTypeConverter()).docTypeToString(type)))
                .orderDesc(RecordDao.Properties.date).build().list()) {
            DocumentInfo info = new DocumentInfo(doc.getUuid(), doc.getTitle(), doc.getDirectory(),
                    doc.getDocType(), doc.getDate());
            info.pages = pageListCodec.readFromFile(doc.getPagesJson());
            if (hasPaperInfo(info.id)) {
                PaperEntity paperInfo = daoSession.getPaperDao().queryBuilder().where(
                        PaperDao.Properties.uuid.eq(info.id)).build().unique();
                info.primaryPath = paperInfo.getPrimaryPath();
                info.secondaryPath = paperInfo.getSecondaryPath();
            }
            documents.add(info);
        }
        return documents;
    }

    public void deleteDocument(UUID id) {
        RecordEntity doc = daoSession.getRecordDao().queryBuilder().where(RecordDao.Properties.uuid.eq(id)).build().unique();
        if (doc != null) {

            String file = doc.getPagesJson();
            try {
                // The page file must be read before it is deleted below, because only it holds the
                // image paths.
                List<DocumentInfo.PageInfo> pageInfos = pageListCodec.readFromFile(file);
                for (DocumentInfo.PageInfo pageInfo : pageInfos) {
                    // The enhanced image is removed through DocumentUtils; the original image is
                    // deleted directly, and only if it is still on disk.
                    DocumentUtils.deleteImageFile(AppContext.getInstance().getContext(), pageInfo.enhancedPath);
                    //查找未加工图片
                    File initFile = new File(pageInfo.originalPath);
                    if (initFile.exists()) {
                        initFile.delete();
                    }
                }
            } catch (IOException e) {
                // A failed read only skips the image cleanup; the page file and the rows below are
                // still removed.
                e.printStackTrace();
            }

            new File(file).delete();
            daoSession.getRecordDao().delete(doc);
            if (hasPaperInfo(id)) {
                PaperEntity paperInfo = daoSession.getPaperDao().queryBuilder().where(
                        PaperDao.Properties.uuid.eq(id)).build().unique();
                daoSession.getPaperDao().delete(paperInfo);
            }
        }
    }

    public UUID updateDocument(DocumentInfo documentInfo) throws IOException {
        // Rewrites the page file for this id first, then uses the returned path to find the
        // record.
        String pagesJson = pageListCodec.saveToFile(documentInfo.id.toString(), documentInfo.pages);
        // The record is found by page file path, not by uuid, so this relies on saving the same id
        // giving the path that was stored at insert; with no match, unique() returns null and the
        // setters below throw.
        RecordEntity doc = daoSession.getRecordDao().queryBuilder().where(
                RecordDao.Properties.jsonFilePath.eq(pagesJson)).build().unique();
        doc.setTitle(documentInfo.title);
        doc.setDocType(documentInfo.docType);
        doc.setDirectory(documentInfo.directory);
        doc.setDate(documentInfo.date);
        doc.setPagesJson(pagesJson);
        daoSession.getRecordDao().update(doc);

        // Keeps the paper table in step with the new type in three cases: if it was a paper type
        // and still is, the paths are updated; if it was and no longer is, the row is deleted; if
        // it was not and now is, a row is inserted.
        if (hasPaperInfo(documentInfo.id)) {//db 中之前已经存在PAPER类型
            PaperEntity paperInfo = daoSession.getPaperDao().queryBuilder().where(
                    PaperDao.Properties.uuid.eq(documentInfo.id)).build().unique();
            //修改文件后一定要查看是否还是PAPER类型
            if (documentInfo.docType == DocType.TEST_QUESTIONS || documentInfo.docType == DocType.TEST_PAPER) {
                paperInfo.setPrimaryPath(documentInfo.primaryPath);
                paperInfo.setSecondaryPath(documentInfo.secondaryPath);
                daoSession.getPaperDao().update(paperInfo);
            } else {
                daoSession.getPaperDao().delete(paperInfo);
            }
        } else {//db 中之前没有PAPER type
            if (documentInfo.docType == DocType.TEST_QUESTIONS || documentInfo.docType == DocType.TEST_PAPER) {
                PaperEntity paperInfo = new PaperEntity(null, documentInfo.id,
                        documentInfo.primaryPath, documentInfo.secondaryPath);
                daoSession.getPaperDao().insertOrReplace(paperInfo);
            }
        }

        return documentInfo.id;
    }

    public boolean hasDocument(UUID id) {
        // True when a record row has this uuid; unique() throws instead when more than one row
        // matches.
        RecordEntity doc = daoSession.getRecordDao().queryBuilder().where(RecordDao.Properties.uuid.eq(id)).build().unique();
        return doc != null;
    }

    public boolean hasPaperInfo(UUID id) {
        PaperEntity paperInfo = daoSession.getPaperDao().queryBuilder().where(
                PaperDao.Properties.uuid.eq(id)).build().unique();
        return paperInfo != null;
    }

}
