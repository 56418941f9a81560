/*
 * Carries one document between the history manager and its callers: the record fields, the page
 * list that is stored as a file, and two extra paths for paper types. Each page keeps its image
 * paths, borders and a rotation, and Gson serializes it under fixed keys.
 */
package com.zalnolio.camera.generatedocument.database;

import com.google.gson.annotations.SerializedName;
import com.lenovo.device.dolphin.sdk.model.Border;
import com.lenovo.device.dolphin.sdk.model.DocType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * 文档信息。
 *
 * 包含文档的页面列表, 以及试卷类文档的两部分路径。
 */
public class DocumentInfo {

    public UUID id;
    public String title;
    public String directory;
    public DocType docType;
    public Date date;
    public List<PageInfo> pages;
    /**
     * Set only for the test paper and test question types; after a read from the history, both
     * stay null for any other type.
     */
    public String primaryPath;
    public String secondaryPath;

    public DocumentInfo(UUID id, String title, String directory, DocType type, Date date) {
        this.id = id;
        this.title = title;
        this.directory = directory;
        this.docType = type;
        this.date = date;
        this.pages = new ArrayList<>();
    }

    public static class PageInfo {

        public PageInfo(String initPath, String enhancePath, Border bound, Border cropBound, int rotate) {
            originalPath = initPath;
            enhancedPath = enhancePath;
            suggestedBorder = bound;
            cropBorder = cropBound;
            rotateDegree = rotate;
        }

        /**
         * The page files hold these keys, not the field names, so renaming a field is harmless,
         * but changing a key stops older files from filling that field.
         */
        @SerializedName("original")
        public String originalPath;

        @SerializedName("enhance")
        public String enhancedPath;

        @SerializedName("suggestBorder")
        public Border suggestedBorder;

        @SerializedName("cropBorder")
        public Border cropBorder;

        @SerializedName("requestRotateDegree")
        public int rotateDegree;

    }

}
