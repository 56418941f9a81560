/*
 * Checks how CardParser reads phone numbers. A helper wraps one text line in an OCRResult, passes
 * that result as both arguments of parseContact, and returns the contact's phones. The test then
 * compares their digits and type.
 */
package com.lenovo.device.dolphin.impl.card;

import android.graphics.Rect;

import com.lenovo.device.dolphin.sdk.model.Contact;
import com.lenovo.device.dolphin.sdk.model.ContactPhone;
import com.lenovo.device.dolphin.sdk.model.Line;
import com.lenovo.device.dolphin.sdk.model.OCRResult;
import com.lenovo.device.dolphin.sdk.model.PhoneType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CardParserTest {

    /** The card's phones as the parser reads them from one line that both readings agree on. */
    private static List<ContactPhone> phones(String text) throws Exception {
        Line line = new Line();
        line.setText(text);
        line.setRect(new Rect(10, 10, 400, 40));
        List<Line> lines = new ArrayList<>();
        lines.add(line);
        OCRResult result = new OCRResult();
        result.setContent(lines);
        Contact contact = CardParser.parseContact(result, result);
        return contact.getPhones();
    }

    @Test
    public void readsTheNumbersOfALandline() throws Exception {
        // The second case expects "0755/12345678-9" to give "12345678,,9": the part before the
        // slash is dropped and the extension follows two commas.
        ContactPhone fax = phones("Fax 010-12345678").get(0);
        // Separators are removed, so "010-12345678" comes back as the eleven digits 01012345678,
        // and the leading "Fax" sets the type to FAX.
        assertEquals("01012345678", fax.phone);
        assertEquals(PhoneType.FAX, fax.type);

        // a full number after a short area code, with an extension
        assertEquals("12345678,,9", phones("0755/12345678-9").get(0).phone);
    }
}
