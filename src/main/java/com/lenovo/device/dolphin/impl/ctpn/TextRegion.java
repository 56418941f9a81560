package com.lenovo.device.dolphin.impl.ctpn;

import java.util.ArrayList;

/**
 * <p>data model for text detection</p>
 */
public class TextRegion {
    public String text;
    /**
     * Each entry is one point of the region outline as an Integer array.
     */
    public ArrayList<Integer[]> points;
}
