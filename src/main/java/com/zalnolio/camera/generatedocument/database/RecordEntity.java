/*
 * Row model for the record table, with one row per saved document, read and written through the
 * record DAO by the history manager. It is the flat form of DocumentInfo, without the pages and
 * the paper paths.
 */
package com.zalnolio.camera.generatedocument.database;

import com.lenovo.device.dolphin.sdk.model.DocType;

import java.util.Date;
import java.util.UUID;

/***
 <w><b>RecordDao功能</b></w>
 <li>DocumentInfo表字段模型
 </li>
 */
public class RecordEntity {

    private Long id;

    /**
     * Used for lookups by get, delete and has; the numeric id is only the row key.
     */
    private UUID uuid;
    private String title;
    private Date date;
    private String directory;

    /**
     * Holds the path of the page list file, not the JSON itself; updateDocument also finds rows by
     * this value.
     */
    private String pagesJson;
    /**
     * Stored as its constant name; rows migrated without a type get OTHERS.
     */
    private DocType docType;

    public RecordEntity(Long id, UUID uuid, String title, Date date,
                        String directory, String pagesJson, DocType docType) {
        this.id = id;
        this.uuid = uuid;
        this.title = title;
        this.date = date;
        this.directory = directory;
        this.pagesJson = pagesJson;
        this.docType = docType;
    }

    public RecordEntity() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public UUID getUuid() {
        return this.uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getDate() {
        return this.date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getDirectory() {
        return this.directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public String getPagesJson() {
        return this.pagesJson;
    }

    public void setPagesJson(String pagesJson) {
        this.pagesJson = pagesJson;
    }

    public DocType getDocType() {
        return this.docType;
    }

    public void setDocType(DocType docType) {
        this.docType = docType;
    }

}
