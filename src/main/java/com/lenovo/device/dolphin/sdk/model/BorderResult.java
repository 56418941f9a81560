/*
 * Pairs a detection flag with the Border it describes.
 */
package com.lenovo.device.dolphin.sdk.model;

public class BorderResult {
    public boolean isBorderDetected;
    public Border border;
}
