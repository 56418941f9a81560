/*
 * Holds one line of text with its rectangle, set directly or copied from a Line. When copied, the
 * text is Line's trimmed text and the rectangle is derived from Line's bounding box at copy time.
 */
package com.lenovo.device.dolphin.sdk.model;

import android.graphics.Rect;

/**
 * 类描述：ocr识别每行结果
 */
public class ContactLine {
    private String text;
    private Rect rect;

    public ContactLine(String text, Rect rect) {
        this.text = text;
        this.rect = rect;
    }

    public ContactLine(Line line) {
        this.text = line.getText();
        this.rect = line.getRect();
    }

    public String getText() {
        return text;
    }

    public Rect getRect() {
        return rect;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setRect(Rect rect) {
        this.rect = rect;
    }
}
