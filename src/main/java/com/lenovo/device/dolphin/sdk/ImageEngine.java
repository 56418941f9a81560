package com.lenovo.device.dolphin.sdk;

import android.graphics.Bitmap;

import com.lenovo.device.dolphin.sdk.model.Border;
import com.lenovo.device.dolphin.sdk.model.BorderResult;
import com.lenovo.device.dolphin.sdk.model.DocType;

import java.io.File;

/**
 * Synchronous methods block the calling thread. The create* methods only build a task, which then
 * still has to be run.
 */
public interface ImageEngine {

    /**
     * 通过已知图片的边界和类型, 同步剪切图片并增强
     *
     * @param image   待增强的图片Bitmap形式
     * @param border  边界
     * @param docType 图片类型
     * @return  增强后的图片Bitmap
     * @throws DolphinException
     */
    Bitmap enhance(Bitmap image, Border border, DocType docType) throws DolphinException;


    /**
     * 同步检测图片边界信息
     *
     * @param image   图片
     * @param docType 图片类型
     * @param storedBorder 已有的边界
     * @return  边界检测结果{@link BorderResult}
     * @throws DolphinException
     */
    BorderResult detectBorder(Bitmap image, DocType docType, Border storedBorder) throws DolphinException;


    /**
     * 同步检测图片类型
     *
     * @param image  图片Bitmap形式
     * @return  图片的类型信息{@link DocType}
     * @throws DolphinException
     */
    DocType detectDocType(Bitmap image) throws DolphinException;


    /**
     * 创建图片边界检测任务，需要图片的类型
     * @param image   待上传的图片
     * @param imageBorder  图片的边界信息
     * @param docType   图片类型
     * @return  创建成功返回{@link DolphinTask}，失败抛出自定义类型异常{@link DolphinException}
     */
    DolphinTask<BorderResult> createBorderDetectTask(File image, DocType docType, Border imageBorder) throws DolphinException;


    /**
     * 创建图片类型检测任务
     * @param image   待上传的图片在用户手机中的路径
     * @return  创建成功返回{@link DolphinTask}，失败抛出自定义类型异常{@link DolphinException}
     */
    DolphinTask<DocType> createDocTyeDetectTask(File image) throws DolphinException;


    /**
     * 创建图片增强任务
     *
     * @param image     图片在用户手机中的路径
     * @param imageBorder 边界
     * @param docType 图片类型
     * @return  创建成功返回{@link DolphinTask}，失败抛出自定义类型异常{@link DolphinException}
     */
    DolphinTask<Bitmap> createEnhanceTask(File image, Border imageBorder, DocType docType) throws DolphinException;


    /**
     * 创建任务, 拱形校正
     *
     * @param src 上传的图片在用户手机中的路径
     * @return 返回的是创建任务，需要同步或异步执行
     * @throws DolphinException
     */
    DolphinTask<Bitmap> createArchRemoveTask(File src) throws DolphinException;
}
