/*
 * Holds one recognised unit's text, id and a flat list of corner coordinates, turning the list
 * into a Rect on demand and a Rect back into the list. Line appends Words and reads their
 * rectangles to decide how many spaces go between them.
 */
package com.lenovo.device.dolphin.sdk.model;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * 类描述：OCR 识别单元
 */
public class Word {

    /**
     * getText gives it trimmed, or null when it was never set.
     */
    private String text;
    private String id;
    /**
     * Alternating x,y values; getRect needs this list filled, with at least one pair and an even
     * count.
     */
    private List<Integer> boundingBox;

    public Word() {
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text == null ? null : text.trim();
    }

    public void setText(String t) {
        text = t;
    }

    public Rect getRect() {

        int minX = boundingBox.get(0);
        int maxX = boundingBox.get(0);

        int minY = boundingBox.get(1);
        int maxY = boundingBox.get(1);

        // Each pass reads an x, then after the extra i++ its y, keeping the min and max of each;
        // four corners of a tilted box give the rectangle enclosing it.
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

        // Stored clockwise from top-left, so getRect on the result gives back r whenever r has
        // left<=right and top<=bottom.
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
}
