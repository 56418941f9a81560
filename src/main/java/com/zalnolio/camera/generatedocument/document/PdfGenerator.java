/*
 * Process-wide PDF writer with one background thread. generate queues a job that decodes the image
 * file, draws it centred on one A4 page and writes the PDF, named after the image with ".pdf",
 * into the download directory. Jobs run one at a time in call order, and their outcome goes to
 * onSuccess or onFailed on that worker thread, not the caller's.
 */
package com.zalnolio.camera.generatedocument.document;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.text.TextUtils;

import com.lenovo.device.dolphin.sdk.model.DocType;
import com.zalnolio.camera.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes a document image as a one-page A4 PDF in the download folder, in the background.
 */
public class PdfGenerator {
    private static final Logger.Tag logger = new Logger.Tag("PdfGenerator");
    /**
     * A4 in PostScript points.
     */
    private static final int PAGE_WIDTH = 595;
    private static final int PAGE_HEIGHT = 842;
    private static final int PAGE_MARGIN = 24;

    private static PdfGenerator instance;

    /**
     * A single thread, so PDFs are written one after another and no two callbacks run at the same
     * time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public interface Callback {
        void onSuccess(File pdf);

        void onFailed();
    }

    public static synchronized PdfGenerator getInstance() {
        if (instance == null) {
            instance = new PdfGenerator();
        }
        return instance;
    }

    /**
     * Calls back on the generator's thread.
     */
    public void generate(DocType docType, final String imagePath, final Callback callback) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // A null or empty path skips writing and reports failure.
                File pdf = TextUtils.isEmpty(imagePath) ? null : write(imagePath);
                if (pdf != null) {
                    callback.onSuccess(pdf);
                } else {
                    callback.onFailed();
                }
            }
        });
    }

    private File write(String imagePath) {
        Bitmap image = BitmapFactory.decodeFile(imagePath);
        if (image == null) {
            return null;
        }
        PdfDocument document = new PdfDocument();
        PdfDocument.Page page = document.startPage(
                new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, 1).create());
        // The image fills the page inside its margins, keeping its proportions.
        float scale = Math.min((PAGE_WIDTH - 2f * PAGE_MARGIN) / image.getWidth(),
                (PAGE_HEIGHT - 2f * PAGE_MARGIN) / image.getHeight());
        // With a 3000x4000 image the scale is min(547/3000, 794/4000) = 0.1823, giving 547x729;
        // centring then puts it at left 24, top 56.
        int width = Math.round(image.getWidth() * scale);
        int height = Math.round(image.getHeight() * scale);
        int left = (PAGE_WIDTH - width) / 2;
        int top = (PAGE_HEIGHT - height) / 2;
        Canvas canvas = page.getCanvas();
        canvas.drawBitmap(image, null, new Rect(left, top, left + width, top + height), null);
        document.finishPage(page);
        // Frees the pixel memory once the page is finished, before the file is written.
        image.recycle();

        File directory = new File(DocumentUtils.getDownloadDirectory());
        directory.mkdirs();
        // An existing PDF of the same name is replaced; if the directory can't be made, opening
        // the stream throws an IOException and null is returned.
        File pdf = new File(directory, DocumentUtils.getFileNameWithoutExtension(imagePath) + ".pdf");
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            document.writeTo(out);
            return pdf;
        } catch (IOException e) {
            Logger.error(logger, e.getLocalizedMessage());
            return null;
        } finally {
            // The document is closed whether the write worked or not.
            document.close();
        }
    }
}
