package com.zalnolio.camera.generatedocument.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A progress overlay that takes the touches meant for the views under it while it shows.
 */
public class ArgusLoadingView extends FrameLayout {

    public ArgusLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clickable, so touches stop here instead of reaching the views underneath while it is
        // visible.
        setClickable(true);
        addView(new ProgressBar(context), new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
