/*
 * Tests the local OCR engine under LocalOnly init. It covers plain text with and without a
 * limiting rect, line-by-line reading of given text-line regions, and business-card parsing after
 * local border detection and enhancement. It also checks the ErrorCode raised for bad parameters
 * or inputs; a helper builds OCRParams from a language and an engine mode.
 */
package com.lenovo.device.dolphin.impl.logging;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.lenovo.device.dolphin.impl.ctpn.TextRegion;
import com.lenovo.device.dolphin.sdk.Dolphin;
import com.lenovo.device.dolphin.sdk.DolphinException.ErrorCode;
import com.lenovo.device.dolphin.sdk.ImageEngine;
import com.lenovo.device.dolphin.sdk.InitState;
import com.lenovo.device.dolphin.sdk.OCREngine;
import com.lenovo.device.dolphin.sdk.Outcomes.Results;
import com.lenovo.device.dolphin.sdk.model.BorderResult;
import com.lenovo.device.dolphin.sdk.model.Contact;
import com.lenovo.device.dolphin.sdk.model.DocType;
import com.lenovo.device.dolphin.sdk.model.InitResult;
import com.lenovo.device.dolphin.sdk.model.Language;
import com.lenovo.device.dolphin.sdk.model.OCRParams;
import com.lenovo.device.dolphin.sdk.model.OCRResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

import static com.lenovo.device.dolphin.sdk.Outcomes.assertError;
import static com.lenovo.device.dolphin.sdk.TestImages.assertCorners;
import static com.lenovo.device.dolphin.sdk.TestImages.textImage;
import static com.lenovo.device.dolphin.sdk.TestImages.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocalOcrTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private OCREngine ocr;

    @Before
    public void setUp() throws Exception {
        InitState.set(InitResult.LocalOnly);
        ocr = Dolphin.getInstance().getOcrEngine(Dolphin.EngineType.LOCAL);
    }

    @After
    public void tearDown() throws Exception {
        InitState.set(InitResult.None);
    }

    /**
     * Only the language and engine mode are set, and the rest keep OCRParams' defaults. In these
     * tests ENG is read with mode 1 and CHN_ENG with 0 or 1, while ENG with 0 and CHN_ENG with 2
     * raise OCR_PARAMETER_ERROR.
     */
    private static OCRParams params(Language language, int engineMode) {
        OCRParams params = new OCRParams();
        params.setOCRLanguage(language);
        params.setEngineMode(engineMode);
        return params;
    }

    @Test
    public void readsEnglishText() throws Exception {
        // the wide gap parts two paragraphs
        OCRResult result = ocr.OCR(textImage("HELLO WORLD", "", "SCANNED PAGE", "LAST LINE"), params(Language.ENG, 1));
        // The empty line appears in neither the text nor the content: four drawn lines give three
        // Line entries.
        assertEquals("HELLO WORLD\nSCANNED PAGE\nLAST LINE", result.getText());
        assertEquals(3, result.getContent().size());

        OCRParams inRect = params(Language.CHN_ENG, 0);
        // A band from y 100 to 220 takes in only the second line, so only SCANNED PAGE is read.
        inRect.setRect(new Rect(0, 100, 900, 220));
        assertEquals("SCANNED PAGE", ocr.OCR(textImage("HELLO WORLD", "SCANNED PAGE"), inRect).getText());
    }

    @Test
    public void readsEachTextLineRegionInTurn() throws Exception {
        TextRegion region = new TextRegion();
        region.points = new ArrayList<>();
        // Each region is four x,y corners, clockwise from top-left; this one spans y 20 to 105 and
        // the next spans y 110 to 195.
        region.points.add(new Integer[]{20, 20, 880, 20, 880, 105, 20, 105});
        region.points.add(new Integer[]{20, 110, 880, 110, 880, 195, 20, 195});
        OCRParams params = params(Language.CHN_ENG, 1);
        params.setCTPNRegion(region);

        File file = write(textImage("FIRST LINE", "SECOND LINE"), folder.newFile("lines.png"));
        Results results = new Results();
        ocr.createOCRTask(file, params).enqueue(results, null);
        OCRResult result = (OCRResult) results.take();
        assertEquals(2, result.getContent().size());
        assertEquals("SECOND LINE", result.getContent().get(1).getText());
        // The second line's rect top is 110, the top of its region, so line rects are given in
        // whole-image coordinates.
        assertEquals(110, result.getContent().get(1).getRect().top);
    }

    /** A card with the name large above the title, then a phone number and an email. */
    private static Bitmap card() {
        // A 900x400 white card; the name is drawn at 64 px with its baseline at y 100, and every
        // other line at 40 px.
        Bitmap card = Bitmap.createBitmap(900, 400, Bitmap.Config.ARGB_8888);
        card.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(card);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(64);
        canvas.drawText("John Smith", 40, 100, paint);
        paint.setTextSize(40);
        canvas.drawText("Manager", 40, 170, paint);
        canvas.drawText("Tel 010 8888 6666", 40, 270, paint);
        canvas.drawText("john.smith@example.com", 40, 340, paint);
        return card;
    }

    @Test
    public void readsABusinessCardThatFillsThePicture() throws Exception {
        Bitmap card = card();
        ImageEngine images = Dolphin.getInstance().getImageEngine(Dolphin.EngineType.LOCAL);
        BorderResult found = images.detectBorder(card, DocType.BUSINESS_CARD, null);
        // A card that fills the picture is detected as the whole frame, corners (0,0) to
        // (899,399).
        assertCorners(new Point[]{new Point(0, 0), new Point(899, 0), new Point(899, 399), new Point(0, 399)},
                found.border);
        Contact contact = ocr.businessCardOCR(images.enhance(card, found.border, DocType.BUSINESS_CARD), null);
        assertEquals("John Smith", contact.getName());
        assertEquals(1, contact.getPhones().size());
        // Only digits are compared, and only their ending, so a prefix added in front of
        // 01088886666 still passes.
        assertTrue(contact.getPhones().get(0).phone.replaceAll("\\D", "").endsWith("01088886666"));
        assertEquals("john.smith@example.com", contact.getEmails().get(0).email);

        File file = write(card, folder.newFile("card.png"));
        Results results = new Results();
        // The task reads straight from the file, with no separate detect and enhance step in this
        // test.
        ocr.createBusinessCardOCRTask(file, null).enqueue(results, null);
        assertEquals("john.smith@example.com", ((Contact) results.take()).getEmails().get(0).email);

        // the name reader's narrowed characters don't reach the next read
        assertEquals("Revenue grew by 12 percent",
                ocr.OCR(textImage("Revenue grew by 12 percent"), params(Language.CHN_ENG, 0)).getText());
    }

    @Test
    public void rejectsWhatItCannotRead() throws Exception {
        assertError(ErrorCode.OCR_PARAMETER_ERROR, () -> ocr.OCR(textImage("TEXT"), params(Language.ENG, 0)));
        assertError(ErrorCode.OCR_PARAMETER_ERROR, () -> ocr.OCR(textImage("TEXT"), params(Language.CHN_ENG, 2)));
        assertError(ErrorCode.PARAMETER_IS_NULL, () -> ocr.OCR(null, new OCRParams()));
        assertError(ErrorCode.PARAMETER_IS_NULL, () -> ocr.businessCardOCR(null, null));
        assertError(ErrorCode.IMAGE_IS_NOT_EXIST,
                () -> ocr.createOCRTask(new File(folder.getRoot(), "missing.png"), new OCRParams()));
        // A zero-byte file counts as missing, just like a path that does not exist.
        assertError(ErrorCode.IMAGE_IS_NOT_EXIST,
                () -> ocr.createBusinessCardOCRTask(folder.newFile("empty.png"), null));
    }
}
