package com.lenovo.device.dolphin.sdk;

import android.graphics.Bitmap;

import com.lenovo.device.dolphin.sdk.callback.TrackingListener;
import com.lenovo.device.dolphin.sdk.model.DocType;

/**
 * Results arrive through the listener, not as return values.
 */
public interface TrackingEngine {

    /**
     * 检测图像的边界
     *
     * @param imageData 要检测的图像
     * @param docType 图像的类型
     * @throws DolphinException
     */
    void detectBorder(Bitmap imageData, DocType docType) throws DolphinException;


    /**
     * 设置图像跟踪结果监听器
     *
     * @param trackingListener
     */
    void setListener(TrackingListener trackingListener);


    /**
     * 判断是否忙碌中
     *
     * @return 返回true表示正在进行图像边界识别，否则为false
     */
    boolean isBusy();
}
