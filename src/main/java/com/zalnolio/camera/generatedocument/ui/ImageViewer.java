/*
 * Full-screen dialog around a centred, fitted image view: setImagePath renders page 0 of a PDF
 * file into a bitmap for the view, and show opens the dialog.
 */
package com.zalnolio.camera.generatedocument.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;

import com.zalnolio.camera.log.Logger;

import java.io.File;
import java.io.IOException;

/**
 * Shows the first page of a PDF full screen.
 */
public class ImageViewer {
    private static final Logger.Tag LOG = new Logger.Tag("ImageViewer");

    private final Dialog dialog;
    private final ImageView imageView;

    public ImageViewer(Context context) {
        dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        dialog.setContentView(imageView);
    }

    public void setImagePath(String path) {
        try (PdfRenderer renderer = new PdfRenderer(
                ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY))) {
            PdfRenderer.Page page = renderer.openPage(0);
            // twice the page's size in points, for a sharp picture
            Bitmap bitmap = Bitmap.createBitmap(page.getWidth() * 2, page.getHeight() * 2, Bitmap.Config.ARGB_8888);
            // An A4 page of 595x842 points gives a 1190x1684 bitmap; it is filled white first
            // because rendering leaves unchanged any area the page doesn't paint.
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            page.close();
            imageView.setImageBitmap(bitmap);
        } catch (IOException e) {
            // A file that can't be opened leaves the view showing its earlier bitmap, if any.
            Logger.error(LOG, path + " can't be shown: " + e);
        }
    }

    public void show() {
        dialog.show();
    }
}
