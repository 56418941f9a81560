package com.zalnolio.camera.generatedocument.ui.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view cut to the circle inside its bounds, such as the crop tool's magnifier.
 */
public class CircleImageView extends ImageView {
    private final Path circle = new Path();

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rebuilt on each draw so the circle follows size changes: 200x120 gives radius 60 about
        // (100, 60).
        circle.reset();
        circle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // Clipped before super draws, so only the image inside the circle shows.
        canvas.clipPath(circle);
        super.onDraw(canvas);
    }
}
