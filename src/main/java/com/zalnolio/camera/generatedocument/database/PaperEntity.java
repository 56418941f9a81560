/*
 * Row model for the paper table: one row for each test paper or test question document, linked to
 * its record by uuid and holding the paths of the document's two parts.
 */
package com.zalnolio.camera.generatedocument.database;

import java.util.UUID;

/***
 <w><b>PaperDao功能</b></w>
 <li>专门用户保存 test_paper/questions的两部分pages
 </li>
 */
public class PaperEntity {

    private Long id;

    private UUID uuid;

    private String primaryPath;

    private String secondaryPath;

    public PaperEntity(Long id, UUID uuid, String primaryPath, String secondaryPath) {
        // A null id lets the DAO assign the key on insert; the history manager passes null each
        // time and matches rows by uuid.
        this.id = id;
        this.uuid = uuid;
        this.primaryPath = primaryPath;
        this.secondaryPath = secondaryPath;
    }

    public PaperEntity() {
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

    public String getPrimaryPath() {
        return this.primaryPath;
    }

    public void setPrimaryPath(String primaryPath) {
        this.primaryPath = primaryPath;
    }

    public String getSecondaryPath() {
        return this.secondaryPath;
    }

    public void setSecondaryPath(String secondaryPath) {
        this.secondaryPath = secondaryPath;
    }

}
