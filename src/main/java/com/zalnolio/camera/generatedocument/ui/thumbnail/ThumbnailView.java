/*
 * Draws a bitmap as a rounded square. setThumbnail shrinks and center-crops the input to a 48dp
 * square, builds an anti-aliased paint whose shader maps and rotates that bitmap into the square,
 * then invalidates. onDraw paints only once a paint exists, so the view stays blank until the
 * first square bitmap arrives.
 */
package com.zalnolio.camera.generatedocument.ui.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.ThumbnailUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class ThumbnailView extends View {

    private Paint paint;

    public ThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (paint != null) {
            // Measured width is used for both extents, so the drawn area is always a square with a
            // 15 px corner radius.
            canvas.drawRoundRect(0, 0, getMeasuredWidth(), getMeasuredWidth(), 15, 15, paint);
        }
    }

    private void buildShader(Bitmap bitmap, int rotation) {
        // Non-square or null input leaves the paint unchanged, so the previous image (or nothing)
        // keeps being drawn.
        if (bitmap == null || bitmap.getWidth() != bitmap.getHeight()) {
            return;
        }

        BitmapShader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // 48dp in pixels, for example 144 px at a density of 3. This must match the size used in
        // setThumbnail.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());


        RectF bitmapRectF = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF shaderRectF = new RectF(0, 0, px, px);

        Matrix matrix = new Matrix();
        matrix.setRectToRect(bitmapRectF, shaderRectF, Matrix.ScaleToFit.FILL);
        // preRotate acts on source coordinates before the scale mapping, so the image turns about
        // its own centre and then fills the square.
        matrix.preRotate(rotation, bitmapRectF.width() / 2.0f,  bitmapRectF.height() / 2.0f);
        bitmapShader.setLocalMatrix(matrix);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(bitmapShader);
    }

    public void setThumbnail(Bitmap thumbnail, int rotation) {
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
        // extractThumbnail scales and center-crops to px by px. The squareness check catches any
        // result that still differs.
        Bitmap originBitmap = ThumbnailUtils.extractThumbnail(thumbnail, px, px);
        if (originBitmap.getWidth() != originBitmap.getHeight()) {
            originBitmap = cropToSquare(originBitmap);
        }
        buildShader(originBitmap,rotation);
        invalidate();
    }


    private Bitmap cropToSquare(Bitmap originBitmap) {
        Bitmap bitmap;
        int width = originBitmap.getWidth();
        int height = originBitmap.getHeight();
        if (width >= height) {
            // Takes a centred square. For 200x120 the x offset is 100 - 60 = 40, giving a 120x120
            // region.
            bitmap = Bitmap.createBitmap(originBitmap, width / 2 - height / 2, 0, height, height);
        } else {
            bitmap = Bitmap.createBitmap(originBitmap, 0, height / 2 - width / 2, width, width);
        }

        return bitmap;
    }
}
