package com.lenovo.device.dolphin.sdk.model;

/**
 * 类描述：OCR识别场景类型
 */
public enum OCRScene {
    /**
     * 身份证识别
     */
    ID_CARD,
    /**
     * 名片识别
     */
    BUSINESS_CARD,
    /**
     * 普通场景
     */
    NORMAL,
}
