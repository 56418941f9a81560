/*
 * Finds where the infinite lines through two segments cross, writing each line as A x + B y = C
 * and solving the pair by Cramer's rule. intersect() returns double coordinates, or negative
 * infinity for both coordinates when the lines are parallel. intersectPoint() wraps it, turns that
 * case into Integer.MIN_VALUE for both coordinates, and otherwise truncates to int.
 */
package com.zalnolio.camera.generatedocument.document;

import android.graphics.Point;

/**
 * Helper class to compute the intersection of two lines.
 */
public class LineIntersector {

    /**
     * Point with double coordinates
     */
    public static class DoublePoint {
        double x;
        double y;

        public DoublePoint(double x, double y) {
            this.x = x;
            this.y = y;
        }

        public DoublePoint(Point point) {
            this.x = point.x;
            this.y = point.y;
        }

        @Override
        public String toString() {
            return String.format("{%f, %f}", x, y);
        }
    }

    public static class Segment {
        DoublePoint start;
        DoublePoint end;

        public Segment(Point start, Point end) {
            this.start = new DoublePoint(start);
            this.end = new DoublePoint(end);
        }
    }

    /**
     * The crossing may lie outside both segments. Example: (0,0)-(2,2) and (0,2)-(2,0) give A1 2,
     * B1 -2, C1 0, A2 -2, B2 -2, C2 -4 and delta -8, so x = -8 / -8 = 1 and y = -8 / -8 = 1.
     */
    public static DoublePoint intersect(Segment segment1, Segment segment2) {
        double A1 = segment1.end.y - segment1.start.y;
        double B1 = segment1.start.x - segment1.end.x;
        double C1 = A1 * segment1.start.x + B1 * segment1.start.y;

        double A2 = segment2.end.y - segment2.start.y;
        double B2 = segment2.start.x - segment2.end.x;
        double C2 = A2 * segment2.start.x + B2 * segment2.start.y;

        double delta = A1 * B2 - A2 * B1;

        // lines are parallel
        if (Math.abs(delta) < 1e-323) {
            return new DoublePoint(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
        }

        double x = (B2 * C1 - B1 * C2) / delta;
        double y = (A1 * C2 - A2 * C1) / delta;

        return new DoublePoint(x, y);
    }

    public static Point intersectPoint(Segment segment1, Segment segment2) {
        DoublePoint result = intersect(segment1, segment2);
        if (result.x == Double.NEGATIVE_INFINITY && result.y == Double.NEGATIVE_INFINITY) {
            return new Point(Integer.MIN_VALUE, Integer.MIN_VALUE);
        } else {
            // Casting truncates toward zero, so (1.9, -0.5) becomes (1, 0).
            return new Point((int) result.x, (int) result.y);
        }
    }
}
