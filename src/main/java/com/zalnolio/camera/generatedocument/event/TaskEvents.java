package com.zalnolio.camera.generatedocument.event;

import com.zalnolio.camera.generatedocument.task.ImageTaskSet;

import java.lang.ref.WeakReference;

/**
 * Events posted on the default EventBus about document tasks and pages.
 */
public class TaskEvents {

    /**
     * Subscribers read the task through a weak reference; the event itself keeps the task alive
     * until every subscriber has had it.
     */
    public static class TaskEvent {
        /**
         * Read with get(), which returns null once the task is gone; GridViewLayout skips the
         * event then.
         */
        public final WeakReference<ImageTaskSet> task;
        private final ImageTaskSet delivered;

        TaskEvent(ImageTaskSet task) {
            this.task = new WeakReference<>(task);
            // This strong reference lives as long as the event does, so get() cannot return null
            // while a subscriber holds the event.
            this.delivered = task;
        }
    }

    /**
     * The task saved its result.
     */
    public static class SuccessEvent extends TaskEvent {
        public SuccessEvent(ImageTaskSet task) {
            super(task);
        }
    }

    /**
     * The task failed; its error message says why.
     */
    public static class FailedEvent extends TaskEvent {
        public FailedEvent(ImageTaskSet task) {
            super(task);
        }
    }

    /**
     * A page of the multi-page grid was clicked.
     */
    public static class ProgressEvent {
        public final int value;

        public ProgressEvent(int value) {
            this.value = value;
        }
    }

    /**
     * On this event GridViewLayout sets the select button's text back and hides the select bar.
     */
    public static class CancelEvent {
    }

    /**
     * The ID card side being captured: 0 the portrait, 1 the emblem.
     */
    public static class PageEvent {
        public int index;
    }

    public static class DocTypeChanged {
    }
}
