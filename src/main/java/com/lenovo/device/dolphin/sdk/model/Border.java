/*
 * Holds a set of border points and reports whether any of them lies off the origin.
 */
package com.lenovo.device.dolphin.sdk.model;

import android.graphics.Point;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class Border {
    @SerializedName("points")
    public Point[] points;

    /**
     * Returns false for a null or empty array, or when every point is (0,0); for example
     * [(0,0),(3,0)] is valid.
     */
    public boolean isValid() {
        if (points != null) {
            for (int i = 0; i < points.length; i++) {
                if (points[i].x != 0 || points[i].y != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "Border{" +
                "points=" + Arrays.toString(points) +
                '}';
    }
}
