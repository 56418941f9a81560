package com.lenovo.device.dolphin.sdk;

import com.lenovo.device.dolphin.sdk.callback.DolphinCallback;

/**
 * A task can run once, either through enqueue or execute. The TASK_IS_CONSUMED and
 * TASK_IS_CANCELED codes mark a reuse or a cancelled run.
 */
public interface DolphinTask<T> {

    /**
     * 执行异步任务
     * @param callback
     * @throws DolphinException
     */
    void enqueue(DolphinCallback<T> callback, Object tag) throws DolphinException;

    /**
     * 执行同步任务
     * @return  任务输出一般为Bitmap或Contact,OCRResult之类的对象
     * @throws DolphinException
     */
    T execute() throws DolphinException;


    /**
     * 取消任务
     */
    void cancel();

    /**
     * 查询任务是否已取消
     * @return
     */
    boolean isCanceled();
}
