/*
 * Package-private holder for a list of Line objects, exposed through a getter and a setter.
 */
package com.lenovo.device.dolphin.sdk.model;

import java.util.List;

/**
 * 文本行及识别结果
 */
class Contents {
    private List<Line> mLines;

    public List<Line> getLines() {
        return mLines;
    }

    public void setLines(List<Line> lines) {
        mLines = lines;
    }
}
