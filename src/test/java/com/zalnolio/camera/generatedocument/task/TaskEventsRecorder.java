/*
 * Records the task outcomes that the default EventBus delivers, one SuccessEvent or FailedEvent at
 * a time, in arrival order. A test thread can then wait for each one. register must come before
 * the task starts, and unregister after the test, so that later posts no longer reach this queue.
 */
package com.zalnolio.camera.generatedocument.task;

import com.zalnolio.camera.generatedocument.event.TaskEvents;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Records the task events posted on the default EventBus. */
public class TaskEventsRecorder {
    /**
     * A blocking queue, because events may be added on a posting thread while the test thread
     * waits in next.
     */
    private final BlockingQueue<TaskEvents.TaskEvent> events = new LinkedBlockingQueue<>();

    public static TaskEventsRecorder register() {
        TaskEventsRecorder recorder = new TaskEventsRecorder();
        EventBus.getDefault().register(recorder);
        return recorder;
    }

    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onSuccess(TaskEvents.SuccessEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onFailed(TaskEvents.FailedEvent event) {
        events.add(event);
    }

    /** The next event, or null when none comes within the time. */
    public TaskEvents.TaskEvent next(int seconds) throws InterruptedException {
        // Waits up to the given seconds and takes the oldest event first.
        return events.poll(seconds, TimeUnit.SECONDS);
    }
}
