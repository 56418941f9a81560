/*
 * Decides whether a stream of detected four-point borders has settled, by comparing each new
 * border with a stored reference copy through the overlap of their bounding rectangles. update()
 * is called once per detection: the first call only stores the reference, each later match raises
 * a counter, and a mismatch resets the counter and replaces the reference. getLastBorder() exposes
 * the reference, isStable() reads the counter with its own threshold, and reset() clears both so
 * the next update() starts over.
 */
package com.zalnolio.camera.generatedocument.document;

import android.graphics.Point;
import android.graphics.Rect;
import android.support.annotation.NonNull;

import com.zalnolio.camera.log.Logger;
import com.lenovo.device.dolphin.sdk.model.Border;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helper class to judge if a returned border is stable, that is, from several continuous calls,
 * the returned borders are similar.
 */
public class BorderStabilizer {
    private static final Logger.Tag logger = new Logger.Tag("BorderStableComputer");

    /**
     * Number of consecutive matches since the reference was last replaced by a mismatch or a
     * reset.
     */
    private AtomicInteger matchCount = new AtomicInteger(0);
    private Border lastBorder;
    /**
     * Minimum overlap ratio for two borders to count as the same; a ratio of exactly 0.85 still
     * matches.
     */
    private float similarityThreshold = 0.85f;

    public boolean update(@NonNull Border newBorder) {
        boolean isStable = false;
        if (lastBorder != null) {
            Logger.debug(logger, lastBorder + "; \t" + newBorder);
            if (matchesLastBorder(newBorder)) {
                matchCount.getAndIncrement();
                // Every fifth match the reference is refreshed to the newest border, so a border
                // that drifts slowly is compared against a recent position rather than the first
                // one.
                if (matchCount.get() % 5 == 0) {
                    copyBorder(newBorder);
                }
                Logger.debug(logger, "border match: mMatchCount " + matchCount.get());
                // Trace from an empty state: the first call stores the border, the second call
                // that matches gives a count of 1 and false, and the third gives 2 and true.
                isStable = matchCount.get() >= 2;
            } else {
                matchCount.set(0);
                copyBorder(newBorder);
                Logger.debug(logger, "border doesn't match: mMatchCount " + matchCount.get());
            }
        } else {
            matchCount.set(0);
            copyBorder(newBorder);
        }
        return isStable;
    }

    /**
     * Stores a deep copy with new Point objects, so later changes to the caller's border do not
     * move the reference.
     */
    private void copyBorder(@NonNull Border border) {
        lastBorder = new Border();
        lastBorder.points = new Point[border.points.length];
        for (int i = 0; i < border.points.length; i++) {
            lastBorder.points[i] = new Point(border.points[i]);
        }
    }

    public Border getLastBorder() {
        return lastBorder;
    }

    public boolean isStable() {
        return matchCount.get() >= 3;
    }

    public void reset() {
        matchCount.set(0);
        lastBorder = null;
    }

    private boolean matchesLastBorder(@NonNull Border newBorder) {
        // Borders with no points, or with a different number of points, never match.
        if (lastBorder == null
                || newBorder.points.length == 0
                || lastBorder.points.length == 0
                || lastBorder.points.length != newBorder.points.length) return false;

        Rect borderRects[] = {toBoundingRect(lastBorder.points), toBoundingRect(newBorder.points)};
        double ratio = computeOverlapRatio(borderRects);
        Logger.debug(logger, "got ratio " + ratio);

        return !(ratio < similarityThreshold);
    }

    /**
     * Treats points 0 and 1 as the top edge and points 3 and 2 as the bottom edge. Anything but
     * exactly four points yields an empty rectangle, which gives an overlap ratio of 0.
     */
    private Rect toBoundingRect(Point[] points) {
        Rect bounding;
        if (points == null || points.length != 4) {
            bounding = new Rect(0, 0, 0, 0);
        } else {
            final int left = Math.min(points[0].x, points[3].x);
            final int right = Math.max(points[1].x, points[2].x);
            final int top = Math.min(points[0].y, points[1].y);
            final int bottom = Math.max(points[3].y, points[2].y);
            bounding = new Rect(left, top, right, bottom);
        }
        return bounding;
    }

    /**
     * Computes intersection over union of the rectangles. Example: (0,0,10,10) and (1,0,11,10)
     * give w 9, h 10, overlap 90 and total area 200, so the ratio is 90 / (200 - 90) ≈ 0.82, below
     * the threshold. With two rectangles the overlap is subtracted once, and rectangles that do
     * not overlap give 0.
     */
    private double computeOverlapRatio(Rect[] rects) {
        int[] left = new int[rects.length];
        int[] right = new int[rects.length];
        int[] top = new int[rects.length];
        int[] bottom = new int[rects.length];
        double[] area = new double[rects.length];
        double totalArea = 0;
        for (int i = 0; i < rects.length; i++) {
            left[i] = rects[i].left;
            right[i] = rects[i].right;
            top[i] = rects[i].top;
            bottom[i] = rects[i].bottom;
            area[i] = rects[i].width() * rects[i].height();
            totalArea += area[i];
        }

        double result = 0;
        int w = minOf(right) - maxOf(left);
        if (w > 0) {
            int h = minOf(bottom) - maxOf(top);
            if (h > 0) {
                int overlapArea = w * h;
                result = ((double) overlapArea) / (totalArea - overlapArea * (rects.length - 1));
            }
        }

        return result;
    }

    private int minOf(int[] array) {
        int min = array[0];
        for (int i = 1; i < array.length; i++) {
            if (array[i] < min)
                min = array[i];
        }
        return min;
    }

    private int maxOf(int[] array) {
        int max = array[0];
        for (int i = 1; i < array.length; i++) {
            if (array[i] > max)
                max = array[i];
        }
        return max;
    }
}
