/*
 * Draws a crop outline over whatever lies beneath this view. It dims the whole view, cuts the
 * polygon given to setBorder out of that dimming, and outlines the polygon in a colour chosen by
 * whether it is convex. It then marks each corner with a filled dot and a ring. setBorder and
 * clearBorder request a redraw, while the colour setters and setBlockDraw only take effect at the
 * next draw. Every pass shares one Paint, so each pass sets its own style, colour and transfer
 * mode.
 */
package com.zalnolio.camera.generatedocument.ui.crop;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import com.zalnolio.camera.R;
import com.zalnolio.camera.log.Logger;
import com.lenovo.device.dolphin.sdk.model.Border;

public class ImageCropBorder extends View {

    private static final Logger.LoggerEx logger = new Logger.LoggerEx("ImageCropBorder");

    private Paint paint;

    private boolean borderLocked;
    private final boolean lockedFlag = false;

    private int overlayAlpha = 30;
    private int borderConvexLineColor;
    private int borderConcaveLineColor;
    private int circleRingColor;
    private int circleCenterColor;
    private int strokeWidth = 5;
    private Border border;
    private boolean convex = true;

    public ImageCropBorder(Context context) {
        this(context, null);
    }

    public ImageCropBorder(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources res = getResources();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(res.getDimension(R.dimen.face_circle_stroke));
    }

    public void setBorder(Border border, boolean convex) {
        // border.toString() runs before any check, so a null border throws here; clearBorder is
        // the way to remove the outline.
        Logger.debug(logger, "setBorder() - borderPoint = " + border.toString());
        // While borderLocked is set, the incoming border and convex flag are dropped, and the
        // shape already shown stays.
        if (!borderLocked) {
            this.border = border;
            this.convex = convex;
            invalidate();
        }
    }

    public void setBlockDraw(boolean blockDraw) {
        this.blockDraw = blockDraw;
    }

    /**
     * Volatile, so a value written on another thread is seen by the next onDraw; while true,
     * nothing of the border is drawn.
     */
    private volatile boolean blockDraw;


    public void setBorderConvexLineColor(int borderConvexLineColor) {
        this.borderConvexLineColor = borderConvexLineColor;
    }

    public void setBorderConcaveLineColor(int borderConcaveLineColor) {
        this.borderConcaveLineColor = borderConcaveLineColor;
    }

    public void setCircleRingColor(int circleRingColor) {
        this.circleRingColor = circleRingColor;
    }

    public void setCircleCenterColor(int circleCenterColor) {
        this.circleCenterColor = circleCenterColor;
    }

    public void clearBorder() {
        border = null;
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        if (blockDraw) {
            super.onDraw(canvas);
            return;
        }
        if (null == border) {
            super.onDraw(canvas);
            return;
        }

        // dim the surrounding view
        canvas.drawARGB(overlayAlpha, 0, 0, 0);
        // clear the dimming inside the border polygon
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // CLEAR makes the pixels under the filled polygon transparent, so the dimming is undone
        // inside the border.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        Path path = new Path();
        // Points are joined in array order, so they must run around the outline; index 0 is read
        // unconditionally, so an empty array throws.
        for (int i = 0; i < border.points.length; i++) {
            if (i == 0) {
                path.moveTo(border.points[0].x, border.points[0].y);
            } else {
                path.lineTo(border.points[i].x, border.points[i].y);
            }
        }
        path.lineTo(border.points[0].x, border.points[0].y);
        path.close();
        canvas.drawPath(path, paint);


        if (convex) {
            paint.setColor(borderConvexLineColor);
        } else {
            paint.setColor(borderConcaveLineColor);
        }
        // The style and transfer mode must be reset here, or the outline would clear pixels
        // instead of painting its colour.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setXfermode(null);
        canvas.drawPath(path, paint);

        paint.setColor(circleCenterColor);
        paint.setStyle(Paint.Style.FILL);
        // Dots are filled first and rings stroked afterwards at the same radius, so each ring's
        // stroke lies on top of its dot's edge.
        for (int i = 0; i < border.points.length; i++) {
            canvas.drawCircle(border.points[i].x, border.points[i].y, 30, paint);
        }

        paint.setColor(circleRingColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        for (int i = 0; i < border.points.length; i++) {
            canvas.drawCircle(border.points[i].x, border.points[i].y, 30, paint);
        }

        super.onDraw(canvas);

    }
}
