/*
 * Averages character width over OCR words: the summed rectangle widths are divided by the summed
 * text lengths and truncated to an int, or 0 is returned when there are no characters.
 */
package com.lenovo.device.dolphin.impl.card;

import com.lenovo.device.dolphin.sdk.model.Word;

import java.util.List;

public class TextMetrics {

    public static int averageCharWidth(List<Word> words) {
        float total_word_width = 0;
        int total_word_chars = 0;
        for (Word w : words) {
            total_word_width += w.getRect().width();
            // A word with null text adds its width but no characters, which raises the average.
            total_word_chars += w.getText() == null ? 0 : w.getText().length();
        }
        return total_word_chars > 0 ? (int) (total_word_width / total_word_chars) : 0;
    }
}
