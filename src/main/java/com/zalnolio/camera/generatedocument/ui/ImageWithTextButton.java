package com.zalnolio.camera.generatedocument.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A button with its icon over its label: the icon is the view's top drawable.
 */
public class ImageWithTextButton extends TextView {

    public ImageWithTextButton(Context context, AttributeSet attrs) {
        // Nothing added to TextView; the look comes from the layout attributes.
        super(context, attrs);
    }
}
