/*
 * An ImageView that hands its image transformation to a MatrixAttacher. The view itself is kept in
 * ScaleType.MATRIX, while the requested scale type, the image matrix and the click and long-click
 * listeners all live in the attacher. Each new drawable, resource or URI, and each frame size
 * change, makes the attacher recompute its matrix.
 */
package com.zalnolio.camera.generatedocument.ui.singlepage;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    /**
     * Holds a scale type requested while matrixAttacher is still null; initMatrixAttacher applies
     * it once and then clears it.
     */
    private ScaleType pendingScaleType;

    private MatrixAttacher matrixAttacher;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public PhotoView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);

        initMatrixAttacher();
    }

    private void initMatrixAttacher() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        matrixAttacher = new MatrixAttacher(this);

        // ImageView draws with its image matrix only in MATRIX mode, so the base class is pinned
        // there and the user-facing scale type goes to the attacher instead; calling super skips
        // the override below.
        super.setScaleType(ScaleType.MATRIX);

        if (pendingScaleType != null) {
            setScaleType(pendingScaleType);
            pendingScaleType = null;
        }
    }

    @Override
    public ScaleType getScaleType() {
        return matrixAttacher.getScaleType();
    }

    @Override
    public Matrix getImageMatrix() {
        return matrixAttacher.getImageMatrix();
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener l) {
        matrixAttacher.setLongClickListener(l);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        matrixAttacher.setClickListener(l);
    }

    /**
     * Before the attacher exists, the value is only remembered in pendingScaleType.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        if (matrixAttacher == null) {
            pendingScaleType = scaleType;
        } else {
            matrixAttacher.setScaleType(scaleType);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (matrixAttacher != null) {
            matrixAttacher.updateMatrix();
        }
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        if (matrixAttacher != null) {
            matrixAttacher.updateMatrix();
        }
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        if (matrixAttacher != null) {
            matrixAttacher.updateMatrix();
        }
    }

    /**
     * The matrix is recomputed only when the bounds actually changed, since the fitted matrix
     * depends on the view size.
     */
    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        if (changed) {
            matrixAttacher.updateMatrix();
        }
        return changed;
    }

    /**
     * Does nothing until the attacher exists; otherwise forwards the scale with true as the second
     * argument.
     */
    public void setScale(float scale) {
        if (matrixAttacher != null) {
            matrixAttacher.setScale(scale, true);
        }
    }
}
