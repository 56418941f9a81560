package com.zalnolio.camera.device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * The pages of ShadowPdfRenderer: a page renders its image into the bitmap it is given.
 */
@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    private ShadowPdfRenderer document;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        this.document = Shadow.extract(renderer);
        this.index = index;
    }

    @Implementation
    protected int getWidth() {
        return document.sizes.get(index)[0];
    }

    @Implementation
    protected int getHeight() {
        return document.sizes.get(index)[1];
    }

    /** Without a transform, the page fills the destination (or its clip). */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        Rect target = destClip != null ? destClip : new Rect(0, 0, destination.getWidth(), destination.getHeight());
        Matrix matrix = new Matrix();
        Bitmap image = document.images.get(index);
        if (transform != null) {
            matrix.setScale((float) getWidth() / image.getWidth(), (float) getHeight() / image.getHeight());
            matrix.postConcat(transform);
        } else {
            matrix.setScale((float) target.width() / image.getWidth(), (float) target.height() / image.getHeight());
            matrix.postTranslate(target.left, target.top);
        }
        Canvas canvas = new Canvas(destination);
        canvas.clipRect(target);
        canvas.drawBitmap(image, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
    }

    /**
     * Closing does nothing here, so a closed page still renders, where Android throws
     * IllegalStateException.
     */
    @Implementation
    protected void close() {
    }
}
