/*
 * Computes an ImageView's matrix from two parts: baseMatrix fits the drawable to the view by the
 * scale type, and userMatrix holds the user's zoom and pan on top of it. getImageMatrix joins
 * them, with the base applied first. The attacher makes itself the view's touch listener and feeds
 * each event to a scale detector and a gesture detector, whose callbacks change userMatrix and
 * then call applyMatrix. applyMatrix pulls the image back into place before handing the matrix to
 * the view. updateMatrix needs a laid-out view and a drawable; without them the fit stays the
 * identity.
 */
package com.zalnolio.camera.generatedocument.ui.singlepage;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

/**
 * Drives an ImageView's matrix: the image is fitted to the view by its scale type, and the user
 * zooms with a pinch or a double tap and pans with a drag. Taps and long presses go to the click
 * listeners set here.
 */
public class MatrixAttacher implements View.OnTouchListener {
    /**
     * The zoom over the fitted image is kept between 1 and this value.
     */
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    private final ImageView imageView;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix userMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private ScaleType scaleType = ScaleType.FIT_CENTER;
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;

    public MatrixAttacher(ImageView imageView) {
        this.imageView = imageView;
        imageView.setOnTouchListener(this);
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (clickListener != null) {
                    clickListener.onClick(MatrixAttacher.this.imageView);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (longClickListener != null) {
                    longClickListener.onLongClick(MatrixAttacher.this.imageView);
                }
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap toggles: any zoom above the fitted size goes back to 1, otherwise
                // the image zooms to 2.
                setScale(getScale() > 1f ? 1f : DOUBLE_TAP_SCALE, true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Scroll distances are the old position minus the new one, so they are negated to
                // move the image with the finger.
                userMatrix.postTranslate(-dx, -dy);
                applyMatrix();
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                float scale = getScale() * factor;
                // Clamps the result to the range 1 to 4. For example, at 3.5 with a factor of 1.5
                // the result would be 5.25, so the factor becomes 4 / 3.5 ≈ 1.14 and the zoom
                // lands on exactly 4.
                if (scale < 1f || scale > MAX_SCALE) {
                    factor = Math.max(1f, Math.min(MAX_SCALE, scale)) / getScale();
                }
                userMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Both detectors see every event. Returning true keeps the view receiving the rest of a
        // gesture after its down event.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        updateMatrix();
    }

    /**
     * Returns the same Matrix object on every call and overwrites it each time, so a caller that
     * keeps it sees later changes.
     */
    public Matrix getImageMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(userMatrix);
        return drawMatrix;
    }

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    public void setLongClickListener(View.OnLongClickListener listener) {
        longClickListener = listener;
    }

    /**
     * The zoom on top of the fitted image, about the view's centre.
     */
    public void setScale(float scale, boolean animate) {
        // Turns the target into a factor relative to the current zoom; for example, going from 2
        // to 1 gives 0.5, applied about the view's centre.
        float factor = scale / getScale();
        userMatrix.postScale(factor, factor, imageView.getWidth() / 2f, imageView.getHeight() / 2f);
        applyMatrix();
    }

    /**
     * Fits the image to the view again and drops the user's zoom.
     */
    public void updateMatrix() {
        Drawable drawable = imageView.getDrawable();
        // The fit uses the area inside the padding.
        int viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
        int viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
        // Both matrices are reset, so a new drawable, size or scale type drops the user's zoom and
        // pan. When the size or drawable is unknown, they stay the identity.
        baseMatrix.reset();
        userMatrix.reset();
        if (drawable != null && viewWidth > 0 && viewHeight > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            RectF image = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF view = new RectF(0, 0, viewWidth, viewHeight);
            if (scaleType == ScaleType.CENTER_CROP) {
                // Scales so that the image covers the view and centres the overflow. For example,
                // a 400x300 image in a 1000x500 view gets max(2.5, 1.67) = 2.5, which makes it
                // 1000x750 and shifts it by (0, -125).
                float scale = Math.max(view.width() / image.width(), view.height() / image.height());
                baseMatrix.postScale(scale, scale);
                baseMatrix.postTranslate((view.width() - image.width() * scale) / 2,
                        (view.height() - image.height() * scale) / 2);
            } else {
                // FIT_XY, FIT_START and FIT_END map to their ScaleToFit modes; any other scale
                // type is treated as FIT_CENTER.
                baseMatrix.setRectToRect(image, view, scaleType == ScaleType.FIT_XY ? Matrix.ScaleToFit.FILL
                        : scaleType == ScaleType.FIT_START ? Matrix.ScaleToFit.START
                        : scaleType == ScaleType.FIT_END ? Matrix.ScaleToFit.END : Matrix.ScaleToFit.CENTER);
            }
        }
        applyMatrix();
    }

    /**
     * The zoom relative to the fitted image, read from userMatrix alone.
     */
    private float getScale() {
        float[] values = new float[9];
        userMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Keeps a zoomed image over the view, and a fitted one centred.
     */
    private void applyMatrix() {
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            // Maps the drawable's bounds through the full matrix to find where the image lies in
            // the view. The correcting shift goes into userMatrix, and the joined matrix is then
            // rebuilt for the view.
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            getImageMatrix().mapRect(rect);
            userMatrix.postTranslate(shift(rect.left, rect.right, imageView.getWidth()),
                    shift(rect.top, rect.bottom, imageView.getHeight()));
        }
        imageView.setImageMatrix(getImageMatrix());
    }

    /**
     * An image no larger than the view is centred: with a view of 1000 and an image spanning
     * 100..700, the shift is (1000-600)/2-100 = 100. A larger image has any gap at an edge closed:
     * for 100..2100 the shift is -100, and for -1500..500 it is 500, giving -1000..1000.
     */
    private static float shift(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        return start > 0 ? -start : end < size ? size - end : 0;
    }
}
