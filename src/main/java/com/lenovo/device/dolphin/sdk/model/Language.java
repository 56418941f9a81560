/*
 * Lists the OCR languages; OCRParams uses CHN_ENG unless set otherwise.
 */
package com.lenovo.device.dolphin.sdk.model;

public enum Language {

    /**
     * 中英混合
     */
    CHN_ENG,
    ENG,
    POR,
    GER,
    ITA,
    SPA,
    RUS,
    JAP
}
