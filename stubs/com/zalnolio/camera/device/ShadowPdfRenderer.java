package com.zalnolio.camera.device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the device's PDF renderer behind PdfRenderer, which the Robolectric host lacks. It
 * reads the PDFs that ShadowPdfDocument writes: each page's size and its one JPEG image.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    private static final Pattern PAGE = Pattern.compile("/MediaBox \\[0 0 (\\d+) (\\d+)\\]");
    private static final Pattern IMAGE = Pattern.compile("/Filter /DCTDecode /Length (\\d+) >>\nstream\n");

    @RealObject
    private PdfRenderer realRenderer;
    private ParcelFileDescriptor input;
    final List<int[]> sizes = new ArrayList<>();
    final List<Bitmap> images = new ArrayList<>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        byte[] pdf;
        try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) {
            pdf = in.readAllBytes();
        }
        String text = new String(pdf, StandardCharsets.ISO_8859_1);
        Matcher page = PAGE.matcher(text);
        while (page.find()) {
            sizes.add(new int[]{Integer.parseInt(page.group(1)), Integer.parseInt(page.group(2))});
        }
        Matcher image = IMAGE.matcher(text);
        while (image.find()) {
            images.add(BitmapFactory.decodeByteArray(pdf, image.end(), Integer.parseInt(image.group(1))));
        }
        if (!text.startsWith("%PDF") || sizes.isEmpty() || sizes.size() != images.size()) {
            throw new IOException("not a PDF that this stand-in reads");
        }
    }

    @Implementation
    protected int getPageCount() {
        return sizes.size();
    }

    /**
     * No check is made that the index is in range or that no other page is open; Android throws
     * IllegalArgumentException and IllegalStateException for those.
     */
    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer),
                ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        input.close();
    }
}
