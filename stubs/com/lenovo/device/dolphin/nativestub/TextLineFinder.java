package com.lenovo.device.dolphin.nativestub;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-ins for the maker's text-line detector (CTPN, local and in the cloud): finds
 * lines of text as bands of rows that hold dark pixels.
 */
public final class TextLineFinder {
    /** Luminance below which a pixel counts as ink. */
    private static final int DARK = 110;
    /** Blank rows that still count as inside one line, such as under the dot of an i. */
    private static final int MAX_GAP = 3;
    private static final int MIN_HEIGHT = 6;
    private static final int PADDING = 4;

    private TextLineFinder() {
    }

    /**
     * Returns one box a line, top to bottom, as its four corners clockwise from top-left:
     * x1,y1,x2,y2,x3,y3,x4,y4.
     */
    public static List<int[]> findLines(int[] argb, int width, int height) {
        List<int[]> lines = new ArrayList<>();
        int top = -1, bottom = -1, left = width, right = -1;
        for (int y = 0; y <= height; y++) {
            int rowLeft = width, rowRight = -1;
            for (int x = 0; y < height && x < width; x++) {
                if (isDark(argb[y * width + x])) {
                    rowLeft = Math.min(rowLeft, x);
                    rowRight = x;
                }
            }
            if (rowRight >= 0) {
                if (top < 0) {
                    top = y;
                }
                bottom = y;
                left = Math.min(left, rowLeft);
                right = Math.max(right, rowRight);
            } else if (top >= 0 && (y - bottom > MAX_GAP || y == height)) {
                if (bottom - top + 1 >= MIN_HEIGHT) {
                    int l = Math.max(0, left - PADDING), t = Math.max(0, top - PADDING);
                    int r = Math.min(width - 1, right + PADDING), b = Math.min(height - 1, bottom + PADDING);
                    lines.add(new int[]{l, t, r, t, r, b, l, b});
                }
                top = -1;
                left = width;
                right = -1;
            }
        }
        return lines;
    }

    private static boolean isDark(int pixel) {
        int luminance = (((pixel >> 16) & 0xFF) * 299 + ((pixel >> 8) & 0xFF) * 587 + (pixel & 0xFF) * 114) / 1000;
        return luminance < DARK;
    }
}
