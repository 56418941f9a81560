package com.lenovo.device.dolphin.nativestub;

/**
 * Part of the stand-in for the maker's native image engine: finds a page as the region whose
 * colour differs from the colour along the image's edges.
 */
public final class PageFinder {
    /** Sum of the channel differences from which a pixel counts as part of the page. */
    private static final int COLOUR_DISTANCE = 96;
    /** Share of the image, in percent, that the page must at least cover. */
    private static final int MIN_AREA_PERCENT = 1;

    private PageFinder() {
    }

    /**
     * Returns the page's four corners, clockwise from top-left, as x,y pairs, or null when nothing
     * stands out from the edge colour.
     */
    public static int[] findPage(int[] argb, int width, int height) {
        int edge = edgeColour(argb, width, height);
        int step = Math.max(1, Math.max(width, height) / 512);
        long samples = 0;
        int[] tl = null, tr = null, br = null, bl = null;
        for (int y = 0; y < height; y += step) {
            for (int x = 0; x < width; x += step) {
                if (distance(argb[y * width + x], edge) < COLOUR_DISTANCE) {
                    continue;
                }
                samples++;
                if (tl == null || x + y < tl[0] + tl[1]) tl = new int[]{x, y};
                if (br == null || x + y > br[0] + br[1]) br = new int[]{x, y};
                if (tr == null || x - y > tr[0] - tr[1]) tr = new int[]{x, y};
                if (bl == null || x - y < bl[0] - bl[1]) bl = new int[]{x, y};
            }
        }
        if (samples * step * step * 100 < (long) width * height * MIN_AREA_PERCENT) {
            return null;
        }
        return new int[]{tl[0], tl[1], tr[0], tr[1], br[0], br[1], bl[0], bl[1]};
    }

    /** The bounding box of x,y pairs as left, top, right, bottom (inclusive), clamped to the image. */
    public static int[] bounds(int[] points, int width, int height) {
        int left = width - 1, top = height - 1, right = 0, bottom = 0;
        for (int i = 0; i + 1 < points.length; i += 2) {
            left = Math.min(left, points[i]);
            right = Math.max(right, points[i]);
            top = Math.min(top, points[i + 1]);
            bottom = Math.max(bottom, points[i + 1]);
        }
        return new int[]{Math.max(0, left), Math.max(0, top), Math.min(width - 1, right), Math.min(height - 1, bottom)};
    }

    private static int edgeColour(int[] argb, int width, int height) {
        long r = 0, g = 0, b = 0, n = 0;
        for (int x = 0; x < width; x++) {
            for (int pixel : new int[]{argb[x], argb[(height - 1) * width + x]}) {
                r += (pixel >> 16) & 0xFF; g += (pixel >> 8) & 0xFF; b += pixel & 0xFF; n++;
            }
        }
        for (int y = 0; y < height; y++) {
            for (int pixel : new int[]{argb[y * width], argb[y * width + width - 1]}) {
                r += (pixel >> 16) & 0xFF; g += (pixel >> 8) & 0xFF; b += pixel & 0xFF; n++;
            }
        }
        return (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
    }

    private static int distance(int a, int b) {
        return Math.abs(((a >> 16) & 0xFF) - ((b >> 16) & 0xFF))
                + Math.abs(((a >> 8) & 0xFF) - ((b >> 8) & 0xFF))
                + Math.abs((a & 0xFF) - (b & 0xFF));
    }
}
