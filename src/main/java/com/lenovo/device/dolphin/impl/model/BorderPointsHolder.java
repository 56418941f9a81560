package com.lenovo.device.dolphin.impl.model;

import android.graphics.Point;

import com.google.gson.annotations.SerializedName;

/**
 * Holder for the border points, serialized as {@code borderPoints}.
 */
public class BorderPointsHolder {

  /**
   * Keeps the JSON key fixed even if the field is renamed.
   */
  @SerializedName("borderPoints")
  public Point[] borderPoints;

  public Point[] getBorderPoints() {
    return borderPoints;
  }

  public void setBorderPoints(Point[] borderPoints) {
    this.borderPoints = borderPoints;
  }
}
