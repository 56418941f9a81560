/*
 * Maps an SDK Language to a two-letter code: CHN_ENG gives zh, ENG gives en, and any other value
 * falls back to zh.
 */
package com.lenovo.device.dolphin.impl.card;

import com.lenovo.device.dolphin.sdk.model.Language;

public class LanguageCodes {
    public static String languageCode(Language lang) {
        String regCode = "zh";
        switch (lang) {
            case CHN_ENG:
                regCode = "zh";
                break;
            case ENG:
                regCode = "en";
                break;
            default:
                break;
        }
        return regCode;
    }
}
