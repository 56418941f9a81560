/*
 * Tests four document helpers under Robolectric: PdfGenerator's failure callback, CrashHandler's
 * report file and how it hands the crash on, BorderStabilizer's matching over successive borders,
 * and LineIntersector's line crossing. generate wraps the callback API in a CompletableFuture, so
 * each test waits with a timeout. A callback that never fires makes get throw a TimeoutException
 * instead of hanging.
 */
package com.zalnolio.camera.generatedocument.document;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Environment;

import com.lenovo.device.dolphin.sdk.model.Border;
import com.lenovo.device.dolphin.sdk.model.DocType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static com.lenovo.device.dolphin.sdk.TestImages.border;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DocumentToolsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * onFailed completes with null, so a null result means the generation failed.
     */
    private static CompletableFuture<File> generate(String imagePath) {
        final CompletableFuture<File> outcome = new CompletableFuture<>();
        PdfGenerator.getInstance().generate(DocType.DOCUMENT, imagePath, new PdfGenerator.Callback() {
            @Override
            public void onSuccess(File pdf) {
                outcome.complete(pdf);
            }

            @Override
            public void onFailed() {
                outcome.complete(null);
            }
        });
        return outcome;
    }

    @Test
    public void aPdfOfNoImageOrABrokenOneFails() throws Exception {
        // An empty path and an empty file are both expected to reach onFailed.
        assertNull(generate("").get(20, TimeUnit.SECONDS));
        assertNull(generate(folder.newFile("broken.jpg").getPath()).get(20, TimeUnit.SECONDS));
    }

    @Test
    public void writesACrashReportAndHandsTheCrashOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The application is expected to install CrashHandler as the default handler when it
        // starts.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Grants read access and marks external storage mounted, the conditions under which the
        // report is expected to be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final CompletableFuture<Throwable> handedOn = new CompletableFuture<>();
        RuntimeException crash = new RuntimeException("boom", new IllegalStateException("inner"));

        // The second argument is the handler the crash is passed on to; here it records the
        // throwable instead of ending the process.
        new CrashHandler(app, (thread, throwable) -> handedOn.complete(throwable))
                .uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, handedOn.get(1, TimeUnit.SECONDS));
        File[] reports = new File(DocumentUtils.appDirectory, "crash_report").listFiles();
        // Exactly one report is expected, which assumes the crash_report folder starts empty in
        // this test.
        assertEquals(1, reports.length);
        String report = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(report.contains("Cause by: \nboom"));
        assertTrue(report.contains("IllegalStateException: inner"));
        assertTrue(report.contains("Version 1.0\t"));
    }

    /**
     * The corners run top-left, top-right, bottom-right, bottom-left in screen coordinates, with
     * sides of the given size.
     */
    private static Border square(int left, int top, int size) {
        return border(new Point(left, top), new Point(left + size, top), new Point(left + size, top + size),
                new Point(left, top + size));
    }

    @Test
    public void aBorderIsStableOnceItKeepsMatching() {
        BorderStabilizer stabilizer = new BorderStabilizer();
        // For the 100-px squares offset by 2, the two share 98*98=9604 of the 10396 pixels they
        // cover. Offset by 20, they share 8000 of 12000.
        assertFalse(stabilizer.update(square(0, 0, 100)));
        assertFalse(stabilizer.update(square(2, 2, 100))); // overlap 0.92: a match
        // update first answers true on the third border in a row that matches, while isStable
        // needs one more match.
        assertTrue(stabilizer.update(square(0, 0, 100)));
        assertFalse(stabilizer.isStable());
        stabilizer.update(square(1, 1, 100));
        assertTrue(stabilizer.isStable());

        assertFalse(stabilizer.update(square(20, 0, 100))); // overlap 0.67: starts again
        assertFalse(stabilizer.isStable());
        // A border that fails to match becomes the new last border, here the one at x=20.
        assertEquals(20, stabilizer.getLastBorder().points[0].x);
        // A border of three points is not taken as a match.
        assertFalse(stabilizer.update(border(new Point(20, 0), new Point(120, 0), new Point(120, 100))));
        stabilizer.reset();
        assertNull(stabilizer.getLastBorder());
    }

    @Test
    public void intersectsLinesAndFlagsParallelOnes() {
        LineIntersector.Segment diagonal = new LineIntersector.Segment(new Point(0, 0), new Point(10, 10));
        LineIntersector.Segment across = new LineIntersector.Segment(new Point(0, 10), new Point(10, 0));
        // y=x and y=10-x meet at (5,5).
        assertEquals(new Point(5, 5), LineIntersector.intersectPoint(diagonal, across));
        // the infinite lines meet beyond the segments
        assertEquals(new Point(20, 20), LineIntersector.intersectPoint(diagonal,
                new LineIntersector.Segment(new Point(20, 0), new Point(20, 5))));
        // (0,5)-(10,15) is y=x+5, parallel to the diagonal, so no crossing exists and both
        // coordinates come back as Integer.MIN_VALUE.
        assertEquals(new Point(Integer.MIN_VALUE, Integer.MIN_VALUE), LineIntersector.intersectPoint(diagonal,
                new LineIntersector.Segment(new Point(0, 5), new Point(10, 15))));
    }
}
