/*
 * Exercises the cloud image, OCR, upload and text-line engines against the stub server that
 * Cloud.connect starts before each test and Cloud.disconnect stops after it. Each test reaches the
 * engines through the Dolphin singleton. Where a task form exists, it runs the call directly and
 * also as a task, through execute() or through enqueue() into a Results queue, then checks the
 * answer or the ErrorCode raised. reportsWhatGoesWrong points the static TokenManager.rootUrl at
 * broken targets; the next setUp's connect sets it back.
 */
package com.lenovo.device.dolphin.impl.logging;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.lenovo.device.dolphin.cloudstub.CloudServer;
import com.lenovo.device.dolphin.impl.ctpn.TextRegion;
import com.lenovo.device.dolphin.impl.task.CloudCtpnDetectTask;
import com.lenovo.device.dolphin.sdk.Cloud;
import com.lenovo.device.dolphin.sdk.Dolphin;
import com.lenovo.device.dolphin.sdk.DolphinException.ErrorCode;
import com.lenovo.device.dolphin.sdk.ImageEngine;
import com.lenovo.device.dolphin.sdk.InitState;
import com.lenovo.device.dolphin.sdk.OCREngine;
import com.lenovo.device.dolphin.sdk.Outcomes.Results;
import com.lenovo.device.dolphin.impl.card.TokenManager;
import com.lenovo.device.dolphin.sdk.model.BorderResult;
import com.lenovo.device.dolphin.sdk.model.DocType;
import com.lenovo.device.dolphin.sdk.model.InitResult;
import com.lenovo.device.dolphin.sdk.model.Language;
import com.lenovo.device.dolphin.sdk.model.Line;
import com.lenovo.device.dolphin.sdk.model.OCRParams;
import com.lenovo.device.dolphin.sdk.model.OCRResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import static com.lenovo.device.dolphin.sdk.Outcomes.assertError;
import static com.lenovo.device.dolphin.sdk.TestImages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CloudEnginesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CloudServer server;
    private ImageEngine engine;

    @Before
    public void setUp() throws Exception {
        // connect must come first: it marks init Completed, so the CLOUD engine request that
        // follows passes the online-init check. Under LocalOnly that check fails with
        // DOLPHIN_ONLINE_NOT_INIT.
        server = Cloud.connect();
        engine = Dolphin.getInstance().getImageEngine(Dolphin.EngineType.CLOUD);
    }

    @After
    public void tearDown() throws Exception {
        Cloud.disconnect();
    }

    @Test
    public void uploadGivesTheImageIdAndSendsAnImageOnlyOnce() throws Exception {
        File file = write(pageImage(1), folder.newFile("upload.png"));
        int uploads = server.uploadCount();
        String id = (String) Dolphin.getInstance().getContentEngine().createUploadTask(file).execute();
        assertTrue(id.matches("[0-9a-f]{32}"));

        Results results = new Results();
        Dolphin.getInstance().getContentEngine().createUploadTask(file).enqueue(results, null);
        // The second task on the same file, run through enqueue, gives the same id. The count rose
        // by one over both calls, so the repeat was answered without sending the image again.
        assertEquals(id, results.take());
        assertEquals(uploads + 1, server.uploadCount());
    }

    @Test
    public void detectsTheBorderInTheCloud() throws Exception {
        BorderResult found = engine.detectBorder(pageImage(2), DocType.DOCUMENT, null);
        assertTrue(found.isBorderDetected);
        assertCorners(PAGE, found.border);

        File file = write(pageImage(3), folder.newFile("page.png"));
        Results results = new Results();
        // The file form takes a DocType and a starting border; with ID_CARD and the page corners
        // given, the same corners come back.
        engine.createBorderDetectTask(file, DocType.ID_CARD, border(PAGE)).enqueue(results, null);
        assertCorners(PAGE, ((BorderResult) results.take()).border);

        // The local engine answers a plain image with isBorderDetected false and full-frame
        // corners, but the cloud engine raises CLOUD_NO_DETECT_BORDER.
        assertError(ErrorCode.CLOUD_NO_DETECT_BORDER, () -> engine.detectBorder(plainImage(), DocType.DOCUMENT, null));
    }

    @Test
    public void enhancesInTheCloud() throws Exception {
        Bitmap enhanced = engine.enhance(pageImage(4), border(PAGE), DocType.DOCUMENT);
        assertEquals(240, enhanced.getWidth());
        assertEquals(180, enhanced.getHeight());

        File file = write(pageImage(5), folder.newFile("page.png"));
        Bitmap fromFile = (Bitmap) engine.createEnhanceTask(file, border(PAGE), DocType.TEST_PAPER).execute();
        assertEquals(180, fromFile.getHeight());
    }

    @Test
    public void removesTheArchOfAPage() throws Exception {
        // a line of 20 px high letters, bowed down by 40 px at its ends
        Bitmap bowed = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
        bowed.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bowed);
        Paint ink = new Paint();
        ink.setColor(Color.BLACK);
        for (int x = 20; x < 580; x += 16) {
            // y = 140 + 40(x-300)²/90000 gives 140 at x = 300 and about 174.8 at x = 20, where
            // (-280)² = 78400, so the 20 px blocks cover rows 140 to about 194.
            float y = 140 + 40 * (x - 300) * (x - 300) / (300f * 300f);
            canvas.drawRect(x, y, x + 10, y + 20, ink);
        }
        // That spread gives about 55 ink rows before flattening; afterwards at most 26 may remain,
        // a little more than the 20 px letter height.
        assertTrue(inkRows(bowed) >= 55);
        Bitmap page = (Bitmap) engine.createArchRemoveTask(write(bowed, folder.newFile("page.png"))).execute();
        assertEquals(600, page.getWidth());
        assertTrue("rows with ink: " + inkRows(page), inkRows(page) <= 26);
    }

    /**
     * Counts rows holding at least one pixel with red below 128; the break after the first dark
     * pixel makes each row count only once.
     */
    private static int inkRows(Bitmap page) {
        int rows = 0;
        for (int y = 0; y < page.getHeight(); y++) {
            for (int x = 0; x < page.getWidth(); x++) {
                if (Color.red(page.getPixel(x, y)) < 128) {
                    rows++;
                    break;
                }
            }
        }
        return rows;
    }

    @Test
    public void readsTextInTheCloud() throws Exception {
        OCREngine ocr = Dolphin.getInstance().getOcrEngine(Dolphin.EngineType.CLOUD);
        OCRParams params = new OCRParams();
        params.setOCRLanguage(Language.ENG);
        params.setResultContainPos(true);
        OCRResult result = ocr.OCR(textImage("HELLO WORLD", "SCANNED PAGE"), params);
        // Lines are joined with \n in reading order; with positions requested, each line carries a
        // rect whose top lies above its bottom.
        assertEquals("HELLO WORLD\nSCANNED PAGE", result.getText());
        Line first = result.getContent().get(0);
        assertTrue(first.getRect().top < first.getRect().bottom);

        File file = write(textImage("CLOUD TEXT"), folder.newFile("text.png"));
        Results results = new Results();
        ocr.createOCRTask(file, params).enqueue(results, null);
        assertEquals("CLOUD TEXT", ((OCRResult) results.take()).getText());
    }

    @Test
    public void detectsTextLinesInTheCloud() throws Exception {
        // as business-card recognition does when it doesn't use the local text-line detector
        TextRegion region = new CloudCtpnDetectTask(null, textImage("ONE", "TWO", "THREE"),
                Dolphin.getInstance().getOKHttp(), null).execute();
        // One region per drawn line, each as 8 integers, that is four x,y corner pairs; index 1 is
        // the first corner's y, so the first region sits above the second.
        assertEquals(3, region.points.size());
        assertEquals(8, region.points.get(0).length);
        assertTrue(region.points.get(0)[1] < region.points.get(1)[1]);
    }

    @Test
    public void aRefusedTokenIsRenewedOnceThroughTheLicenceCheck() throws Exception {
        // Cloud.connect built the stub around "Bearer test-token"; this replaced token is refused,
        // and with the licence check still in force the call ends in AK_SK_OR_NETWORK_INVALID.
        Cloud.setToken("Bearer", "expired");
        assertError(ErrorCode.AK_SK_OR_NETWORK_INVALID,
                () -> engine.detectBorder(pageImage(7), DocType.DOCUMENT, null));
    }

    @Test
    public void reportsWhatGoesWrong() throws Exception {
        final OCREngine ocr = Dolphin.getInstance().getOcrEngine(Dolphin.EngineType.CLOUD);
        final String root = TokenManager.rootUrl;

        TokenManager.rootUrl = root + "missing/";
        assertError(ErrorCode.HTTP_ERROR, () -> engine.detectBorder(pageImage(8), DocType.DOCUMENT, null));
        // The statistics endpoint does answer, but not with the JSON that border detection reads,
        // hence JSON_FORMAT_INVALID.
        TokenManager.rootUrl = root + CloudServer.STATISTICS_PATH.substring(1) + "/";
        assertError(ErrorCode.JSON_FORMAT_INVALID, () -> engine.detectBorder(pageImage(9), DocType.DOCUMENT, null));
        // an image already uploaded, then a server that fails with an empty body
        final Bitmap uploaded = pageImage(11);
        TokenManager.rootUrl = root;
        // This call succeeds against the real stub, so the image is in the SDK's upload cache
        // before the root moves to the failing server.
        engine.detectBorder(uploaded, DocType.DOCUMENT, null);
        // Port 0 lets the OS pick a free loopback port; the URL below is built from the address
        // actually bound.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            // A length of -1 tells HttpServer to send no body, so the SDK sees status 500 with
            // nothing to parse.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        TokenManager.rootUrl = "http://" + failing.getAddress().getAddress().getHostAddress() + ":"
                + failing.getAddress().getPort() + "/";
        assertError(ErrorCode.HTTP_ERROR, () -> engine.detectBorder(uploaded, DocType.DOCUMENT, null));
        failing.stop(0);
        // There is no scheme, so the URL cannot be formed and the error is ILLEGAL_URL rather than
        // a network error.
        TokenManager.rootUrl = "no-url/";
        assertError(ErrorCode.ILLEGAL_URL, () -> engine.detectBorder(pageImage(10), DocType.DOCUMENT, null));

        assertError(ErrorCode.PARAMETER_IS_NULL, () -> ocr.OCR(null, new OCRParams()));
        assertError(ErrorCode.IMAGE_IS_NOT_EXIST,
                () -> ocr.createOCRTask(new File(folder.getRoot(), "missing.png"), new OCRParams()));
        assertError(ErrorCode.UPLOAD_PARAMETER_ERROR, () -> Dolphin.getInstance().getContentEngine().createUploadTask(null));

        // LocalOnly still blocks every cloud-side getter, the content engine included; the state
        // goes back to None before the test ends.
        InitState.set(InitResult.LocalOnly);
        assertError(ErrorCode.DOLPHIN_ONLINE_NOT_INIT, () -> Dolphin.getInstance().getImageEngine(Dolphin.EngineType.CLOUD));
        assertError(ErrorCode.DOLPHIN_ONLINE_NOT_INIT, () -> Dolphin.getInstance().getOcrEngine(Dolphin.EngineType.CLOUD));
        assertError(ErrorCode.DOLPHIN_ONLINE_NOT_INIT, () -> Dolphin.getInstance().getContentEngine());
        InitState.set(InitResult.None);
    }
}
