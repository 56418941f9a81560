/*
 * Tests the local image engine and the tracking engine, with Dolphin set to LocalOnly in setUp and
 * back to None in tearDown. It covers border detection and enhancement, each called directly and
 * as a task through execute() or enqueue(). It also covers frame dropping on the tracking worker
 * and the ErrorCode that each bad input or unsupported method raises.
 */
package com.lenovo.device.dolphin.impl.logging;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.lenovo.device.dolphin.sdk.Dolphin;
import com.lenovo.device.dolphin.sdk.DolphinException.ErrorCode;
import com.lenovo.device.dolphin.sdk.ImageEngine;
import com.lenovo.device.dolphin.sdk.InitState;
import com.lenovo.device.dolphin.sdk.Outcomes.Results;
import com.lenovo.device.dolphin.sdk.TrackingEngine;
import com.lenovo.device.dolphin.sdk.callback.TrackingListener;
import com.lenovo.device.dolphin.sdk.model.Border;
import com.lenovo.device.dolphin.sdk.model.BorderResult;
import com.lenovo.device.dolphin.sdk.model.DocType;
import com.lenovo.device.dolphin.sdk.model.InitResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.lenovo.device.dolphin.sdk.Outcomes.assertError;
import static com.lenovo.device.dolphin.sdk.TestImages.*;

@RunWith(RobolectricTestRunner.class)
public class LocalImageEngineTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ImageEngine engine;

    @Before
    public void setUp() throws Exception {
        // The state must be set before the engine is fetched, since getImageEngine checks it;
        // otherwise the call fails with DOLPHIN_NOT_INIT.
        InitState.set(InitResult.LocalOnly);
        engine = Dolphin.getInstance().getImageEngine(Dolphin.EngineType.LOCAL);
    }

    @After
    public void tearDown() throws Exception {
        InitState.set(InitResult.None);
    }

    @Test
    public void detectsTheBorderOfAPage() throws Exception {
        BorderResult found = engine.detectBorder(pageImage(), DocType.DOCUMENT, null);
        assertTrue(found.isBorderDetected);
        assertCorners(PAGE, found.border);

        // With nothing found, isBorderDetected is false and the border falls back to the four
        // corners of the whole 400x300 frame.
        BorderResult none = engine.detectBorder(plainImage(), DocType.DOCUMENT, null);
        assertFalse(none.isBorderDetected);
        assertCorners(new Point[]{new Point(0, 0), new Point(399, 0), new Point(399, 299), new Point(0, 299)},
                none.border);
    }

    @Test
    public void borderDetectTaskRunsAndEnqueues() throws Exception {
        File file = write(pageImage(), folder.newFile("page.png"));
        BorderResult found = (BorderResult) engine.createBorderDetectTask(file, DocType.DOCUMENT, null).execute();
        assertCorners(PAGE, found.border);

        Results results = new Results();
        engine.createBorderDetectTask(file, DocType.DOCUMENT, null).enqueue(results, "tag");
        assertCorners(PAGE, ((BorderResult) results.take()).border);
    }

    @Test
    public void enhanceTakesThePageOutUpright() throws Exception {
        Bitmap enhanced = engine.enhance(pageImage(), border(PAGE), DocType.DOCUMENT);
        assertEquals(240, enhanced.getWidth());
        assertEquals(180, enhanced.getHeight());
        // The top-left output pixel has the page fill colour, so no background shows at the corner
        // of the cut.
        assertEquals(Color.rgb(240, 240, 235), enhanced.getPixel(0, 0));

        // a 200x140 page turned by 10 degrees
        Bitmap turned = plainImage();
        Canvas canvas = new Canvas(turned);
        // Rotates 10 degrees about (200, 150), the centre of the 400x300 frame, so the 200x140
        // rectangle drawn next lands tilted in the middle.
        canvas.rotate(10, 200, 150);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(240, 240, 235));
        canvas.drawRect(100, 80, 300, 220, paint);
        Bitmap page = engine.enhance(turned, engine.detectBorder(turned, DocType.DOCUMENT, null).border, DocType.DOCUMENT);
        // Width over height must stay within 0.05 of 200/140, about 1.43, so the tilt is taken out
        // without stretching the page.
        assertEquals(200f / 140, page.getWidth() / (float) page.getHeight(), 0.05);
        int w = page.getWidth() - 1, h = page.getHeight() - 1;
        // Checks a point 2 px in from each corner for red above 200, close to the page's 240, so
        // every corner of the output lands on the page.
        for (int[] corner : new int[][]{{2, 2}, {w - 2, 2}, {w - 2, h - 2}, {2, h - 2}}) {
            assertTrue(Color.red(page.getPixel(corner[0], corner[1])) > 200);
        }

        File file = write(pageImage(), folder.newFile("page.png"));
        Bitmap fromFile = (Bitmap) engine.createEnhanceTask(file, border(PAGE), DocType.DOCUMENT).execute();
        assertEquals(240, fromFile.getWidth());

        Results results = new Results();
        engine.createEnhanceTask(file, border(PAGE), DocType.DOCUMENT).enqueue(results, null);
        assertEquals(180, ((Bitmap) results.take()).getHeight());
    }

    @Test
    public void trackingReportsBordersOnItsWorkerAndDropsFramesWhileBusy() throws Exception {
        TrackingEngine tracking = Dolphin.getInstance().getTrackingEngine();
        final BlockingQueue<Object[]> borders = new LinkedBlockingQueue<>();
        tracking.setListener(new TrackingListener() {
            @Override
            public void onBorderDetected(Border border) {
                borders.add(new Object[]{border, Thread.currentThread().getName()});
            }
        });

        // The first frame makes the engine busy at once, so the second, sent straight after, is
        // expected to be dropped rather than queued.
        tracking.detectBorder(pageImage(), DocType.DOCUMENT);
        assertTrue(tracking.isBusy());
        tracking.detectBorder(plainImage(), DocType.DOCUMENT);
        Object[] first = borders.poll(20, TimeUnit.SECONDS);
        assertCorners(PAGE, (Border) first[0]);
        // Listener calls arrive on the engine's worker thread, named dolphin-createTrackingTask,
        // not on the caller's thread.
        assertEquals("dolphin-createTrackingTask", first[1]);
        // The 300 ms wait gives a queued frame time to show up; an empty queue afterwards shows
        // the frame sent while busy was discarded.
        Thread.sleep(300);
        assertTrue("a frame sent while busy was handled", borders.isEmpty());

        tracking.detectBorder(plainImage(), DocType.DOCUMENT);
        // Once idle, the engine handles a plain frame and reports a border with no points, unlike
        // the image engine's full-frame fallback.
        assertEquals(0, ((Border) borders.poll(20, TimeUnit.SECONDS)[0]).points.length);
    }

    @Test
    public void rejectsWhatItCannotWorkOn() throws Exception {
        final File file = write(pageImage(), folder.newFile("page.png"));
        final Bitmap recycled = pageImage();
        recycled.recycle();
        // newFile creates a zero-byte file, which raises IMAGE_IS_NOT_EXIST just like a missing
        // path.
        final File empty = folder.newFile("empty.png");
        final TrackingEngine tracking = Dolphin.getInstance().getTrackingEngine();

        assertError(ErrorCode.PARAMETER_IS_NULL, () -> engine.detectBorder(null, DocType.DOCUMENT, null));
        assertError(ErrorCode.PARAMETER_IS_NULL, () -> engine.createEnhanceTask(file, null, DocType.DOCUMENT));
        assertError(ErrorCode.IMAGE_IS_NOT_EXIST,
                () -> engine.createBorderDetectTask(new File(folder.getRoot(), "missing.png"), DocType.DOCUMENT, null));
        assertError(ErrorCode.IMAGE_IS_NOT_EXIST,
                () -> engine.createBorderDetectTask(empty, DocType.DOCUMENT, null));
        // Four identical corners at the origin enclose no area and raise BORDER_IS_INVALID.
        assertError(ErrorCode.BORDER_IS_INVALID, () -> engine.enhance(pageImage(),
                border(new Point(0, 0), new Point(0, 0), new Point(0, 0), new Point(0, 0)), DocType.DOCUMENT));
        assertError(ErrorCode.BITMAP_IS_RECYCLED, () -> engine.detectBorder(recycled, DocType.DOCUMENT, null));
        assertError(ErrorCode.UNSUPPORTED_DOCTYPE, () -> engine.detectBorder(pageImage(), DocType.OTHERS, null));
        assertError(ErrorCode.UNSUPPORTED_DOCTYPE, () -> tracking.detectBorder(pageImage(), DocType.OCR_AUTO_ENHANCE));
        // The local engine offers neither document-type detection nor arch removal; both raise
        // METHOD_UNSUPPORTED.
        assertError(ErrorCode.METHOD_UNSUPPORTED, () -> engine.detectDocType(pageImage()));
        assertError(ErrorCode.METHOD_UNSUPPORTED, () -> engine.createDocTyeDetectTask(file));
        assertError(ErrorCode.METHOD_UNSUPPORTED, () -> engine.createArchRemoveTask(file));

        // With no init at all, the local getters raise DOLPHIN_NOT_INIT rather than the
        // DOLPHIN_ONLINE_NOT_INIT that the cloud getters give.
        InitState.set(InitResult.None);
        assertError(ErrorCode.DOLPHIN_NOT_INIT, () -> Dolphin.getInstance().getImageEngine(Dolphin.EngineType.LOCAL));
        assertError(ErrorCode.DOLPHIN_NOT_INIT, () -> Dolphin.getInstance().getTrackingEngine());
    }
}
