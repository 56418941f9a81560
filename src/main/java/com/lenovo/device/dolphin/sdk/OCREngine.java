package com.lenovo.device.dolphin.sdk;

import android.graphics.Bitmap;

import com.lenovo.device.dolphin.sdk.model.Contact;
import com.lenovo.device.dolphin.sdk.model.OCRParams;
import com.lenovo.device.dolphin.sdk.model.OCRResult;

import java.io.File;

/**
 * Whether the work is local or cloud depends on the EngineType the engine was obtained with. Local
 * engines need the native libraries and models loaded.
 */
public interface OCREngine {

    /**
     * 同步图片文字识别
     *
     * @param image      待识别的图片Bitmap形式
     * @param ocrParams  本地识别或网络DolphinOCR识别的参数列表
     * @return  OCR文字结果{@link OCRResult}
     * @throws DolphinException
     */
    OCRResult OCR(Bitmap image, OCRParams ocrParams) throws DolphinException;

    /**
     * 同步名片识别
     *
     * @param image  图片Bitmap形式
     * @param ocrParams 识别参数
     * @return  包含图片名片中文字信息{@link Contact}对象
     * @throws DolphinException
     */
    Contact businessCardOCR(Bitmap image, OCRParams ocrParams) throws DolphinException;


    /**
     * 创建上传图片进行文字识别的任务
     *
     * @param image 上传的图片在用户手机中的路径
     * @param ocrParams 识别参数
     * @return  创建成功返回{@link DolphinTask}，失败抛出自定义类型异常{@link DolphinException}
     * @throws DolphinException
     */
    DolphinTask<OCRResult> createOCRTask(File image, OCRParams ocrParams) throws DolphinException;


    /**
     * 创建上传图片进行名片识别的任务
     *
     * @param image      上传的图片在用户手机中的路径
     * @param ocrParams  与{@link #businessCardOCR(Bitmap, OCRParams)}参数一致
     * @return  创建成功返回{@link DolphinTask}，失败抛出自定义类型异常{@link DolphinException}
     * @throws DolphinException
     */
    DolphinTask<Contact> createBusinessCardOCRTask(File image, OCRParams ocrParams) throws DolphinException;
}
