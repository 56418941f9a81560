/*
 * Keeps built image task sets in a concurrent map keyed by creation time, starts or cancels them
 * by that key, and drops them when the EventBus reports success or failure. submitTask returns the
 * id that startTask, removeTask and getTask take. The instance registers with the default EventBus
 * on construction and unregisters only in finalize.
 */
package com.zalnolio.camera.generatedocument.task;

import com.zalnolio.camera.generatedocument.event.TaskEvents;
import com.zalnolio.camera.log.Logger;

import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 专门用来调度传进来的task
 */

public class ImageTaskController {
    private static final Logger.Tag log = new Logger.Tag("ImageTaskController");

    /**
     * Concurrent because the event handlers remove entries on an EventBus background thread while
     * callers add and look up.
     */
    private ConcurrentHashMap<Long, ImageTaskSet> tasks = new ConcurrentHashMap<>();

    public ImageTaskController() {
        EventBus.getDefault().register(this);
    }

    public long submitTask(ImageTaskSet.Builder builder) {
        ImageTaskSet temp = builder.build();
        // The creation time is the key, so a task built with the same time as one already held
        // replaces it.
        tasks.put(temp.getCreatedTime(), temp);
        return temp.getCreatedTime();
    }

    public void startTask(long taskId) {
        ImageTaskSet temp = tasks.get(taskId);
        if (temp != null) {
            temp.start();
        }
    }

    public void removeTask(long taskId) {
        // Removing here also cancels the task; the event handlers below only remove.
        ImageTaskSet temp = tasks.remove(taskId);
        if (temp != null) {
            temp.cancel();
        }
    }

    public ImageTaskSet getTask(long taskId) {
        return tasks.get(taskId);
    }

    /**
     * Runs on an EventBus background thread. A finished task leaves the map, so later getTask
     * calls for its id return null.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onSingleTaskSuccess(TaskEvents.SuccessEvent event) {
        long taskId = event.task.get().getCreatedTime();
        Logger.debug(log, "onSingleTaskSuccess, taskId = " + taskId + ", task map size is " + tasks.size());

        tasks.remove(taskId);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onSingleTaskFail(TaskEvents.FailedEvent event) {
        // Same removal on failure; the task is neither cancelled nor retried here.
        long taskId = event.task.get().getCreatedTime();
        Logger.debug(log, "onSingleTaskFail, taskId = " + taskId + ", task map size is " + tasks.size());
        tasks.remove(taskId);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        EventBus.getDefault().unregister(this);
    }
}
