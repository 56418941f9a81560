package com.zalnolio.camera.device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import dalvik.system.CloseGuard;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's PDF writer behind PdfDocument, which the Robolectric host lacks: each
 * page is drawn into a bitmap, and the document is written as a PDF with one JPEG image a page.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    /** Bitmap pixels a PDF point. */
    static final int SCALE = 2;

    @RealObject
    private PdfDocument realDocument;
    private final List<Bitmap> pages = new ArrayList<>();
    private Bitmap current;

    /**
     * Android throws IllegalStateException when a page is started while another is open or after
     * close; here a new bitmap is simply begun, and any unfinished one is lost.
     */
    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        current = Bitmap.createBitmap(pageInfo.getPageWidth() * SCALE, pageInfo.getPageHeight() * SCALE,
                Bitmap.Config.ARGB_8888);
        current.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(current);
        canvas.scale(SCALE, SCALE);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
    }

    /**
     * The page passed in is ignored and the most recently started bitmap is filed, where Android
     * throws IllegalStateException if it is not the current page.
     */
    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        pages.add(current);
        current = null;
    }

    /**
     * Android writes the drawing as PDF content, so text and vector shapes stay as such; here each
     * page is one JPEG picture at SCALE pixels a point, so a reader finds no text in it.
     */
    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        PdfWriter writer = new PdfWriter();
        StringBuilder kids = new StringBuilder();
        int objects = 2 + 3 * pages.size();
        for (int i = 0; i < pages.size(); i++) {
            kids.append(3 + 3 * i).append(" 0 R ");
        }
        writer.object(1, "<< /Type /Catalog /Pages 2 0 R >>");
        writer.object(2, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        for (int i = 0; i < pages.size(); i++) {
            int page = 3 + 3 * i;
            Bitmap bitmap = pages.get(i);
            int width = bitmap.getWidth() / SCALE;
            int height = bitmap.getHeight() / SCALE;
            writer.object(page, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "]"
                    + " /Resources << /XObject << /Im0 " + (page + 1) + " 0 R >> >> /Contents " + (page + 2) + " 0 R >>");
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            writer.stream(page + 1, "/Type /XObject /Subtype /Image /Width " + bitmap.getWidth() + " /Height "
                    + bitmap.getHeight() + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode",
                    jpeg.toByteArray());
            writer.stream(page + 2, "", ("q " + width + " 0 0 " + height + " 0 0 cm /Im0 Do Q")
                    .getBytes(StandardCharsets.US_ASCII));
        }
        writer.finish(objects, out);
    }

    @Implementation
    protected void close() {
        for (Bitmap page : pages) {
            page.recycle();
        }
        pages.clear();
        ((CloseGuard) ReflectionHelpers.getField(realDocument, "mCloseGuard")).close();
    }

    /** Objects, in number order, with the cross-reference table that locates them. */
    private static class PdfWriter {
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        private final List<Integer> offsets = new ArrayList<>();

        PdfWriter() {
            write("%PDF-1.4\n");
        }

        void object(int number, String dictionary) {
            offsets.add(body.size());
            write(number + " 0 obj\n" + dictionary + "\nendobj\n");
        }

        void stream(int number, String entries, byte[] data) {
            offsets.add(body.size());
            write(number + " 0 obj\n<< " + entries + " /Length " + data.length + " >>\nstream\n");
            body.write(data, 0, data.length);
            write("\nendstream\nendobj\n");
        }

        void finish(int objects, OutputStream out) throws IOException {
            int xref = body.size();
            write("xref\n0 " + (objects + 1) + "\n0000000000 65535 f \n");
            for (int offset : offsets) {
                write(String.format("%010d 00000 n \n", offset));
            }
            write("trailer\n<< /Size " + (objects + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
            body.writeTo(out);
        }

        private void write(String text) {
            byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
            body.write(bytes, 0, bytes.length);
        }
    }
}
