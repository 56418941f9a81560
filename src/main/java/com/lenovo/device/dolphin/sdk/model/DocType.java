package com.lenovo.device.dolphin.sdk.model;

/**
 * 类描述：文档处理场景类型
 */
public enum DocType {

    /**
     * 白板
     */
    WHITE_BOARD,

    /**
     * 文档
     */
    DOCUMENT,

    /**
     * 名片
     */
    BUSINESS_CARD,

    /**
     * 身份证
     */
    ID_CARD,


    /**
     * 普通文字
     */
    ORDINARY_TEXT,

    /**
     * 幻灯片
     */
    PPT,

    /**
     * 试卷
     */
    TEST_PAPER,

    /**
     * 试题
     */
    TEST_QUESTIONS,
    /**
     *其它
     */
    OTHERS,

    /**
     * Listed without a description; use it only where the engine handles it.
     */
    OCR_AUTO_ENHANCE
}
