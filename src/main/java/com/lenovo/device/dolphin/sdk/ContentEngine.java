package com.lenovo.device.dolphin.sdk;

import java.io.File;

/**
 * Cloud-only engine. Dolphin hands it out only after init has reached InitResult.Completed.
 */
public interface ContentEngine {

    /**
     * 创建上传图片任务
     *
     * @param image     被上传的图片在用户手机中的路径
     * @return  创建成功返回{@link DolphinTask}，失败抛出自定义类型异常{@link DolphinException}
     */
    DolphinTask<String> createUploadTask(File image) throws DolphinException;
}
