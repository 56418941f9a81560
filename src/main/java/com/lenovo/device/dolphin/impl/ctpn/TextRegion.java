package com.lenovo.device.dolphin.impl.ctpn;

import java.util.ArrayList;

/**
 * <p>data model for text detection</p>
 */
public class TextRegion {
    public String text;
    /**
     * Each entry is one text box, its four corners as x1,y1,...,x4,y4.
     */
    public ArrayList<Integer[]> points;
}
