/*
 * Represents a text line whose text is built by appending Words, with spaces inserted in
 * proportion to the gap between neighbouring word boxes. Its position is kept as a flat list of
 * corner coordinates; getRect folds that list into an axis-aligned Rect, and setRect writes a Rect
 * back as four corners. setText replaces the built text, but later addWords calls still append to
 * it.
 */
package com.lenovo.device.dolphin.sdk.model;

import android.graphics.Rect;

import com.lenovo.device.dolphin.impl.card.TextMetrics;

import java.util.ArrayList;
import java.util.List;

/**
 * 类描述：文本行
 *
 */
public class Line {

    private StringBuilder text = new StringBuilder();
    private String id;
    /**
     * Alternating x,y values; getRect needs at least one pair and an even count.
     */
    private List<Integer> boundingBox;
    private List<Word> words = new ArrayList<>();

    public Rect getRect() {

        int minX = boundingBox.get(0);
        int maxX = boundingBox.get(0);

        int minY = boundingBox.get(1);
        int maxY = boundingBox.get(1);

        // Each pass reads an x, then after the extra i++ its y; for [0,0,10,2,8,5] the result is
        // left 0, top 0, right 10, bottom 5.
        for (int i = 2; i < boundingBox.size(); i++) {
            if (boundingBox.get(i) < minX) {
                minX = boundingBox.get(i);
            }
            if (boundingBox.get(i) > maxX) {
                maxX = boundingBox.get(i);
            }

            i++;
            if (boundingBox.get(i) < minY) {
                minY = boundingBox.get(i);
            }
            if (boundingBox.get(i) > maxY) {
                maxY = boundingBox.get(i);
            }
        }
        Rect rect = new Rect();
        rect.left = minX;
        rect.top = minY;
        rect.right = maxX;
        rect.bottom = maxY;

        return rect;
    }

    public void setRect(Rect r) {
        int minx = r.left;
        int miny = r.top;

        int maxx = r.right;
        int maxy = r.bottom;

        // Corners go top-left, top-right, bottom-right, bottom-left, so getRect returns the same
        // rectangle for a Rect with left<=right and top<=bottom.
        List<Integer> bounding = new ArrayList<>();
        bounding.add(minx);
        bounding.add(miny);
        bounding.add(maxx);
        bounding.add(miny);
        bounding.add(maxx);
        bounding.add(maxy);
        bounding.add(minx);
        bounding.add(maxy);

        boundingBox = bounding;
    }
    public String getText() {
        return text.toString().trim();
    }

    public void setText(String t) {
        this.text = new StringBuilder(t);
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void addWords(Word word) {
        if (words.size() > 0) {
            // The average comes from the words already held, before the new word is added.
            int avg = TextMetrics.averageCharWidth(words);

            // Skipped when the average is not positive, which also avoids dividing by zero.
            if (avg > 0) {
                Word lastWord = words.get(words.size() - 1);

                // 按与上一个词的间距补充空格
                int width = word.getRect().left - lastWord.getRect().right;
                // Integer division floors the count; a gap of 25 with average 10 adds 2 spaces,
                // and overlapping boxes give zero or a negative count, so none.
                int space = width / avg;

                for (int j = 0; j < space; j++) {
                    text.append(" ");
                }
            }
        }

        words.add(word);
        // A word with null text is still stored and counts for spacing later words, but adds no
        // characters.
        if (word.getText() != null)
            text.append(word.getText());
    }

    public List<Word> getWords() {
        return words;
    }
}
