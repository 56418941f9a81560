package com.lenovo.device.dolphin.sdk.model;

import java.util.List;

/**
 * 文字识别结果：按行排列的文本
 */
public class OCRResult {
    /**
     * Created once and never replaced; get and set delegate to it.
     */
    private final Contents mContents = new Contents();

    public List<Line> getContent() {
        return mContents.getLines();
    }

    public void setContent(List<Line> lines) {
        mContents.setLines(lines);
    }

    /**
     * All line texts, one line each, so runs of CJK text don't merge across lines.
     */
    public String getText() {
        // Null content gives "", and lines "a", "b" give "a\nb" with no trailing newline.
        StringBuilder builder = new StringBuilder();
        if (getContent() != null) {
            for (Line line : getContent()) {
                if (builder.length() > 0) {
                    builder.append('\n');
                }
                builder.append(line.getText());
            }
        }
        return builder.toString();
    }
}
