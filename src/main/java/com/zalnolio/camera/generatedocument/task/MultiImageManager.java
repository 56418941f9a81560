/*
 * Keeps an ordered list of image task sets that can be added, removed, reordered and started, plus
 * class, subject and extra names. buildPaper turns the list into a DocumentInfo. The first task
 * supplies the document's identity and type, and each task adds one page in list order. reset
 * cancels all tasks and restores the default names.
 */
package com.zalnolio.camera.generatedocument.task;

import com.zalnolio.camera.R;
import com.zalnolio.camera.generatedocument.database.DocumentInfo;
import com.zalnolio.camera.log.Logger;
import com.lenovo.device.dolphin.impl.card.AppContext;
import com.lenovo.device.dolphin.sdk.model.DocType;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;

/**
 * 按顺序管理多张图片的任务，并据此生成文档信息
 */
public class MultiImageManager implements ImageManager {
    private static final Logger.Tag log = new Logger.Tag("MultiImageManagerImpl");
    private LinkedList<ImageTaskSet> items = new LinkedList<>();

    private String className;
    private String subjectName;
    private String extraName;

    public MultiImageManager() {
        initNames();
    }

    @Override
    public ImageTaskSet getItem(int position) {
        // An out-of-range position is logged and gives null instead of throwing.
        ImageTaskSet temp = null;
        try {
            temp = items.get(position);
        } catch (IndexOutOfBoundsException exp) {
            Logger.error(log, exp.getLocalizedMessage());
        }
        return temp;
    }

    @Override
    public ImageTaskSet removeItem(int position) {
        ImageTaskSet temp = null;
        try {
            temp = items.remove(position);
        } catch (IndexOutOfBoundsException exp) {
            Logger.error(log, exp.getLocalizedMessage());
        }
        return temp;
    }

    @Override
    public void reset() {
        // Every held task is cancelled before the list is cleared, then the names return to their
        // defaults.
        for (ImageTaskSet temp : items) {
            temp.cancel();
        }
        items.clear();
        initNames();
    }

    @Override
    public boolean addItem(ImageTaskSet item) {
        return items.add(item);
    }

    @Override
    public boolean moveItem(int from, int to) {
        // Unlike getItem, an invalid index throws here. Adjacent swaps carry the item to its
        // target: moving 0 to 2 in [A,B,C,D] gives [B,A,C,D], then [B,C,A,D]. The final set writes
        // A where it already is, and the method always returns true.
        ImageTaskSet temp = items.get(from);

        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(items, i, i + 1);
            }
        } else if (from > to) {
            for (int i = from; i > to; i--) {
                Collections.swap(items, i, i - 1);
            }
        }
        items.set(to, temp);
        return true;
    }

    @Override
    public int size() {
        return items.size();
    }

    /**
     * Returns the live list, so changes made through it change this manager.
     */
    public LinkedList<ImageTaskSet> getItems() {
        return items;
    }

    @Override
    public void startAll() {
        for (ImageTaskSet task : items) {
            task.start();
        }
    }

    public void setClassName(String className) {
        // null is ignored, so the current or default name stays.
        if (className != null) {
            this.className = className;
        }
    }

    public void setSubjectName(String subjectName) {
        if (subjectName != null) {
            this.subjectName = subjectName;
        }
    }

    public void setExtraName(String extraName) {
        if (extraName != null) {
            this.extraName = extraName;
        }
    }

    public DocumentInfo buildPaper() {
        // Remains null, and is returned as null, when there are no items.
        DocumentInfo info = null;
        for (int i = 0; i < items.size(); i++) {
            ImageTaskSet task = items.get(i);
            if (i == 0) {
                info = new DocumentInfo(task.getUuid(), className, task.getResultPath(), task.getDocType(), new Date
                        ());
                // For test questions and test papers, the primary and secondary paths take the
                // subject and extra names in place of the values the constructor set.
                if (info.docType == DocType.TEST_QUESTIONS || info.docType == DocType.TEST_PAPER) {
                    info.primaryPath = subjectName;
                    info.secondaryPath = extraName;
                }
            }
            // Only the first TaskItem of each task becomes a page. getFirst throws if a task has
            // no items.
            ImageTaskSet.TaskItem item = task.getItems().getFirst();
            DocumentInfo.PageInfo pageInfo = new DocumentInfo.PageInfo(item.path,
                    task.getResultPath(), item.suggestedBorder, item.border, item.rotation);
            info.pages.add(pageInfo);
        }
        return info;
    }

    private void initNames() {
        // The default class name is empty, and the subject and extra names come from string
        // resources. This needs AppContext to hold a context whenever the manager is constructed
        // or reset.
        className = "";
        subjectName = AppContext.getInstance().getContext().getResources().getString(R.string.dialog_edit_spinner_class_add);
        extraName = AppContext.getInstance().getContext().getResources().getString(R.string.dialog_edit_spinner_subject_add);
    }
}
