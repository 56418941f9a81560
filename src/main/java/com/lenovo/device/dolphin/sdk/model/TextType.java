/*
 * Lists the three text kinds OCRParams can request, PRINT by default.
 */
package com.lenovo.device.dolphin.sdk.model;

public enum TextType {

    /**
     * 印刷体（默认值）
     */
    PRINT,
    /**
     * 手写体
     */
    HANDWRITING,


    /**
     * 场景文本
     */
    SCENETEXT,
}
