/*
 * Holds the display settings for one PopupMenu row; PopupMenu reads them straight from the public
 * fields when it builds the row.
 */
package com.zalnolio.camera.generatedocument.ui.widget;

import android.graphics.Color;
import android.util.TypedValue;

/**
 * Popup menu item.
 *
 */
public class PopupMenuItem {

    public int iconRes = -1;
    public boolean clickable = true;
    public String text;
    public int textColor = Color.BLACK;
    public float textSize = 15.0f;
    public int textSizeUnit = TypedValue.COMPLEX_UNIT_SP;

    public PopupMenuItem(int iconRes, String text, Object textColor) {
        this.iconRes = iconRes;
        this.text = text;
        // An Integer is taken as a color value, a String is parsed as a color such as "#FF0000",
        // and any other type or an unparsable string falls back to black.
        try {
            if (textColor instanceof Integer) {
                this.textColor = (int) textColor;
            } else if (textColor instanceof String) {
                this.textColor = Color.parseColor((String) textColor);
            } else {
                this.textColor = Color.BLACK;
            }
        } catch (Exception e) {
            this.textColor = Color.BLACK;
        }

    }

}
