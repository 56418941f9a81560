/*
 * Document-processing task made by Builder, which picks IdCardImageTask for ID_CARD. start queues
 * process on one thread shared by all tasks, so tasks run one after another. process decodes each
 * item, finds its border unless the user's own is kept, enhances and rotates it, and then lets
 * saveResult store the outcome. The task then posts a SuccessEvent, or on a DolphinException or
 * RuntimeException a FailedEvent whose task holds getErrorMessage. cancel sets a volatile flag
 * that is checked before each item and before each event, so a canceled run posts nothing.
 */
package com.zalnolio.camera.generatedocument.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.lenovo.device.dolphin.sdk.Dolphin;
import com.lenovo.device.dolphin.sdk.DolphinException;
import com.lenovo.device.dolphin.sdk.ImageEngine;
import com.lenovo.device.dolphin.sdk.model.Border;
import com.lenovo.device.dolphin.sdk.model.BorderResult;
import com.lenovo.device.dolphin.sdk.model.DocType;
import com.lenovo.device.dolphin.sdk.model.InitResult;
import com.zalnolio.camera.generatedocument.document.DocumentUtils;
import com.zalnolio.camera.generatedocument.event.TaskEvents;
import com.zalnolio.camera.log.Logger;

import org.greenrobot.eventbus.EventBus;

import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 文档任务：对每张图片找边框、增强、旋转，然后保存结果，并通过 EventBus 发出成功或失败事件
 */
public class ImageTaskSet {
    private static final Logger.Tag log = new Logger.Tag("ImageTaskSet");
    /**
     * The items' borders are the user's own: no border detection.
     */
    private static final int FLAG_USER_BORDER = 2;
    /**
     * Opened from history: the result is already there.
     */
    private static final int FLAG_FROM_HISTORY = 4;
    /**
     * Static, so every task in the process shares this single thread and queued tasks wait for the
     * one running.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    protected LinkedList<TaskItem> items;
    protected LinkedList<Bitmap> bitmaps = new LinkedList<>();
    protected String resultPath;

    private final long createdTime = System.currentTimeMillis();
    private UUID uuid;
    private DocType docType;
    /**
     * Bit set of the FLAG_ values; for example, 6 holds both the user-border and the from-history
     * flag.
     */
    private int taskFlags;
    private volatile String errorMessage;
    private volatile boolean canceled;

    protected ImageTaskSet(Builder builder) {
        updateFrom(builder);
    }

    public void updateFrom(Builder builder) {
        uuid = builder.uuid;
        docType = builder.docType;
        // A new list, but holding the same TaskItem objects as the builder's, so border changes
        // made while processing show through both.
        items = new LinkedList<>(builder.items);
        taskFlags = builder.taskFlags;
    }

    /**
     * The builder gets the same TaskItem objects, so a task refreshed through updateFrom keeps its
     * UUID and its items' borders.
     */
    public Builder toBuilder() {
        Builder builder = new Builder().setUuid(uuid).setDocType(docType).setTaskFlags(taskFlags);
        builder.items.addAll(items);
        return builder;
    }

    /**
     * Runs on a worker thread and posts a SuccessEvent or a FailedEvent when done; nothing after
     * cancel().
     */
    public void start() {
        // Cleared so a canceled task can be started again.
        canceled = false;
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                process();
            }
        });
    }

    public void cancel() {
        canceled = true;
    }

    private void process() {
        errorMessage = null;
        try {
            // Everything is redone unless the task comes from history and already has a result
            // path; such a task only posts success.
            if ((taskFlags & FLAG_FROM_HISTORY) == 0 || resultPath == null) {
                // Drops bitmaps left from an earlier run before new ones are collected.
                recycleBitmaps();
                resultPath = null;
                ImageEngine engine = createEngine();
                if (engine == null) {
                    throw new DolphinException(DolphinException.ErrorCode.DOLPHIN_NOT_INIT);
                }
                for (TaskItem item : items) {
                    if (canceled) {
                        break;
                    }
                    bitmaps.add(processItem(engine, item));
                }
                // A cancel during the loop frees the pages already made and returns without an
                // event; resultPath stays null.
                if (canceled) {
                    recycleBitmaps();
                    return;
                }
                resultPath = saveResult();
                if (resultPath == null) {
                    throw new DolphinException(DolphinException.ErrorCode.IO_EXCEPTION);
                }
            }
            if (!canceled) {
                EventBus.getDefault().post(new TaskEvents.SuccessEvent(this));
            }
        } catch (DolphinException | RuntimeException e) {
            // An empty item list also ends here, because saveResult's getFirst throws on the empty
            // bitmap list.
            Logger.error(log, "task failed: " + e);
            errorMessage = e.getMessage();
            recycleBitmaps();
            if (!canceled) {
                EventBus.getDefault().post(new TaskEvents.FailedEvent(this));
            }
        }
    }

    private Bitmap processItem(ImageEngine engine, TaskItem item) throws DolphinException {
        Bitmap source = BitmapFactory.decodeFile(item.path);
        if (source == null) {
            throw new DolphinException(DolphinException.ErrorCode.IMAGE_IS_NOT_EXIST);
        }
        // Detection runs unless the user-border flag is set and the item already has a border; the
        // old suggestion is passed in, and the found border replaces both the suggestion and the
        // border used.
        if ((taskFlags & FLAG_USER_BORDER) == 0 || item.border == null) {
            BorderResult found = engine.detectBorder(source, docType, item.suggestedBorder);
            item.suggestedBorder = found.border;
            item.border = found.border;
        }
        Bitmap enhanced = engine.enhance(source, item.border, docType);
        // The source is freed once the enhanced copy exists.
        source.recycle();
        // Rotations of 0, 360 or -360 keep the enhanced bitmap; any other, for example 90, builds
        // a rotated copy and frees the enhanced one.
        if (item.rotation % 360 == 0) {
            return enhanced;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(item.rotation);
        Bitmap rotated = Bitmap.createBitmap(enhanced, 0, 0, enhanced.getWidth(), enhanced.getHeight(), matrix, true);
        enhanced.recycle();
        return rotated;
    }

    /**
     * The cloud engine once the SDK is fully initialised, the local one otherwise; null when the
     * SDK gives none.
     */
    protected ImageEngine createEngine() {
        try {
            Dolphin dolphin = Dolphin.getInstance();
            return dolphin.getImageEngine(dolphin.getInitResult() == InitResult.Completed
                    ? Dolphin.EngineType.CLOUD : Dolphin.EngineType.LOCAL);
        } catch (DolphinException exp) {
            Logger.error(log, "Get image engine failed, cause by \n" + exp.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Saves the first page next to the others in the DCIM folder; returns its path, or null.
     */
    protected String saveResult() {
        // Only the first page is saved, under a name built from the first item's path, an
        // underscore, the current milliseconds and ".jpg"; all bitmaps are freed afterwards.
        String path = DocumentUtils.saveBitmap(bitmaps.getFirst(),
                DocumentUtils.getFileNameWithoutExtension(items.get(0).path) + "_" + System.currentTimeMillis() + ".jpg");
        recycleBitmaps();
        return path;
    }

    protected void recycleBitmaps() {
        for (Bitmap bitmap : bitmaps) {
            bitmap.recycle();
        }
        bitmaps.clear();
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getResultPath() {
        return resultPath;
    }

    public void setResultPath(String resultPath) {
        this.resultPath = resultPath;
    }

    public DocType getDocType() {
        return docType;
    }

    public LinkedList<TaskItem> getItems() {
        return items;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public static class Builder {
        private UUID uuid;
        private DocType docType;
        private final LinkedList<TaskItem> items = new LinkedList<>();
        private int taskFlags;

        public Builder setUuid(UUID uuid) {
            this.uuid = uuid;
            return this;
        }

        public Builder setDocType(DocType docType) {
            this.docType = docType;
            return this;
        }

        /**
         * The task's only item.
         */
        public Builder setItem(TaskItem item) {
            // Replaces any items added before.
            items.clear();
            items.add(item);
            return this;
        }

        /**
         * One more item, such as an ID card's second side.
         */
        public Builder addItem(TaskItem item) {
            items.add(item);
            return this;
        }

        public Builder setTaskFlags(int taskFlags) {
            this.taskFlags = taskFlags;
            return this;
        }

        public ImageTaskSet build() {
            // The random UUID is kept by the built task and by any builder made from it with
            // toBuilder.
            if (uuid == null) {
                uuid = UUID.randomUUID();
            }
            return docType == DocType.ID_CARD ? new IdCardImageTask(this) : new ImageTaskSet(this);
        }
    }

    /**
     * One picture of the task: the engine's suggested border, the border used and the rotation.
     */
    public static class TaskItem {
        public String path;
        public Border suggestedBorder;
        public Border border;
        /**
         * Degrees handed to Matrix.postRotate; multiples of 360 mean no rotation.
         */
        public int rotation;

        public TaskItem(String path, Border suggestedBorder, Border border) {
            this(path, suggestedBorder, border, 0);
        }

        public TaskItem(String path, Border suggestedBorder, Border border, int rotation) {
            this.path = path;
            this.suggestedBorder = suggestedBorder;
            this.border = border;
            this.rotation = rotation;
        }
    }
}
