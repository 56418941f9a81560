package com.zalnolio.camera.device;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's print service, which the Robolectric host lacks: a print job is laid
 * out on A4 and written to a PDF file, as a printer's spooler would, and the file is kept.
 */
@Implements(PrintManager.class)
public class ShadowPrintManager {
    private final List<File> printed = new ArrayList<>();

    /** The PDFs of the jobs printed so far. */
    public synchronized List<File> getPrinted() {
        return new ArrayList<>(printed);
    }

    @Implementation
    protected PrintJob print(String printJobName, final PrintDocumentAdapter adapter, PrintAttributes attributes) {
        // The printJobName and attributes passed in are ignored: every job is laid out on this
        // fixed A4, 300 dpi, margin-free colour page, where Android's print dialog would let the
        // user choose.
        final PrintAttributes page = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("spool", "spool", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .build();
        try {
            final File spool = File.createTempFile("print", ".pdf");
            adapter.onStart();
            adapter.onLayout(null, page, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
                @Override
                public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                    write(adapter, spool);
                }
            }, null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Returns null, where Android's PrintManager normally returns a PrintJob.
        return null;
    }

    private void write(final PrintDocumentAdapter adapter, final File spool) {
        try {
            final ParcelFileDescriptor out = ParcelFileDescriptor.open(spool,
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE);
            adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, out, new CancellationSignal(),
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override
                        public void onWriteFinished(PageRange[] pages) {
                            synchronized (ShadowPrintManager.this) {
                                printed.add(spool);
                            }
                            adapter.onFinish();
                        }
                    });
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
