/*
 * Carries the settings for an OCR request, with defaults of local CTPN on, language CHN_ENG, PRINT
 * text, no positions in results, engine mode 1 and page segmentation mode 3, and no region or
 * rectangle. Each getter returns what its setter last stored, with no checks on the value.
 * hasSetRegion reports whether a non-empty rectangle was supplied, and setOCRScene ignores its
 * argument.
 */
package com.lenovo.device.dolphin.sdk.model;

import android.graphics.Rect;

import com.lenovo.device.dolphin.impl.ctpn.TextRegion;

public class OCRParams {
    private boolean mUseLocalCTPN = true;
    private Language mOCRLanguage = Language.CHN_ENG;
    private TextType mTextType = TextType.PRINT;
    private boolean mResultContainPos = false;//By default OCR result won't contain line pos
    /**
     * Null until setCTPNRegion is called; hasSetRegion looks only at mRect, not at this field.
     */
    private TextRegion mCTPNRegion = null;
    private int mEngineMode = 1;
    private int mPageSegMode = 3;
    /**
     * Null until setRect is called, which hasSetRegion treats as no region.
     */
    private Rect mRect;

    public boolean useLocalCTPN() {
        return mUseLocalCTPN;
    }

    public void setUseLocalCTPN(boolean useLocalCTPN) {
        this.mUseLocalCTPN = useLocalCTPN;
    }


    public Language getOCRLanguage() {
        return mOCRLanguage;
    }

    public void setOCRLanguage(Language lang) {
        this.mOCRLanguage = lang;
    }

    public TextType getTextType() {
        return mTextType;
    }

    public void setTextType(TextType textType) {
        this.mTextType = textType;
    }

    public boolean isResultContainPos() {
        return mResultContainPos;
    }

    public void setResultContainPos(boolean contain) {
        this.mResultContainPos = contain;
    }

    /**
     * @hide
     */
    public Rect getRect() {
        return mRect;
    }

    /**
     * @hide
     */
    public void setRect(Rect rect) {
        this.mRect = rect;
    }

    public int getPageSegMode() {
        return mPageSegMode;
    }

    public void setPageSegMode(int pageSegMode) {
        mPageSegMode = pageSegMode;
    }

    public int getEngineMode() {
        return mEngineMode;
    }

    public void setEngineMode(int engineMode) {
        mEngineMode = engineMode;
    }

    /**
     * @hide
     */
    public TextRegion getCTPNRegion() {
        return mCTPNRegion;
    }

    /**
     * @hide
     */
    public void setCTPNRegion(TextRegion CTPNRegion) {
        this.mCTPNRegion = CTPNRegion;
    }

    public boolean hasSetRegion() {
        // An empty Rect, where left>=right or top>=bottom, counts as unset; for example (5,5,5,20)
        // gives false.
        if (getRect() != null && !getRect().isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * 设置 OCR 识别场景，目前不产生任何效果
     *
     * @param scene 识别场景
     * @hide
     */
    public void setOCRScene(OCRScene scene) {
    }
}
