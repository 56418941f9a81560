package com.lenovo.device.dolphin.nativestub;

/**
 * Part of the stand-in for the maker's native image engine: finds a page as the region whose
 * colour differs from the colour along the image's edges, and takes a page out of the image.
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
        int[] corners = {tl[0], tl[1], tr[0], tr[1], br[0], br[1], bl[0], bl[1]};
        // What fills less than half of its outline is the print on a page that fills the picture.
        if (samples * step * step * 2 < area(corners)) {
            return new int[]{0, 0, width - 1, 0, width - 1, height - 1, 0, height - 1};
        }
        return corners;
    }

    private static double area(int[] corners) {
        double twice = 0;
        for (int i = 0; i < corners.length; i += 2) {
            int next = (i + 2) % corners.length;
            twice += (double) corners[i] * corners[next + 1] - (double) corners[next] * corners[i + 1];
        }
        return Math.abs(twice) / 2;
    }

    /**
     * Takes the quadrilateral (four x,y pairs clockwise from top-left) out of the image as an
     * upright rectangle, corners to corners, whose sides are as long as the quadrilateral's longer
     * opposite sides. Answers the width, the height, then the rectangle's pixels.
     */
    public static int[] rectify(int[] argb, int width, int height, int[] corners) {
        double x0 = corners[0], y0 = corners[1], x1 = corners[2], y1 = corners[3];
        double x2 = corners[4], y2 = corners[5], x3 = corners[6], y3 = corners[7];
        int outWidth = (int) Math.round(Math.max(Math.hypot(x1 - x0, y1 - y0), Math.hypot(x2 - x3, y2 - y3))) + 1;
        int outHeight = (int) Math.round(Math.max(Math.hypot(x3 - x0, y3 - y0), Math.hypot(x2 - x1, y2 - y1))) + 1;
        // the projective map of the unit square onto the quadrilateral
        double dx1 = x1 - x2, dx2 = x3 - x2, dx3 = x0 - x1 + x2 - x3;
        double dy1 = y1 - y2, dy2 = y3 - y2, dy3 = y0 - y1 + y2 - y3;
        double det = dx1 * dy2 - dx2 * dy1;
        double g = (dx3 * dy2 - dx2 * dy3) / det;
        double h = (dx1 * dy3 - dx3 * dy1) / det;
        double a = x1 - x0 + g * x1, b = x3 - x0 + h * x3;
        double d = y1 - y0 + g * y1, e = y3 - y0 + h * y3;
        int[] out = new int[2 + outWidth * outHeight];
        out[0] = outWidth;
        out[1] = outHeight;
        for (int j = 0; j < outHeight; j++) {
            double v = j / (double) Math.max(1, outHeight - 1);
            for (int i = 0; i < outWidth; i++) {
                double u = i / (double) Math.max(1, outWidth - 1);
                double w = g * u + h * v + 1;
                int x = (int) Math.round((a * u + b * v + x0) / w);
                int y = (int) Math.round((d * u + e * v + y0) / w);
                out[2 + j * outWidth + i] = argb[clamp(y, height) * width + clamp(x, width)];
            }
        }
        return out;
    }

    private static int clamp(int value, int size) {
        return Math.max(0, Math.min(size - 1, value));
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
