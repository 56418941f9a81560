/*
 * An ImageView that takes ownership of bitmaps passed to setImageBitmap: replacing one with a
 * different non-null bitmap recycles the old one, and finalize recycles whatever is still shown.
 */
package com.zalnolio.camera.generatedocument.ui.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RecycledImageView extends ImageView {

    public RecycledImageView(Context context) {
        super(context);
    }

    public RecycledImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RecycledImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RecycledImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        Bitmap oldBitmap = null;
        // Assumes any current drawable is a BitmapDrawable; passing the same bitmap again does
        // nothing, and null clears the view without recycling.
        BitmapDrawable oldDrawable = (BitmapDrawable) getDrawable();
        if (oldDrawable != null && bitmap != null) {
            oldBitmap = oldDrawable.getBitmap();
            if (bitmap.equals(oldBitmap)) {
                return;
            }
        }
        super.setImageBitmap(bitmap);
        // The old bitmap is recycled only after the new one is set, so the view no longer
        // references it.
        if (oldBitmap != null) {
            oldBitmap.recycle();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        BitmapDrawable oldDrawable = (BitmapDrawable) getDrawable();
        if (oldDrawable != null) {
            Bitmap oldBitmap = oldDrawable.getBitmap();
            if (oldBitmap != null) {
                oldBitmap.recycle();
            }
        }
    }
}
