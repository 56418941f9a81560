/*
 * Draws a PercentProgressView configured by XML attributes into a 400x40 bitmap and compares
 * pixels with a layout worked out in the test. The layout runs as a filled bar, then a 10-px text
 * margin, the percent text, and the back colour to the end. A progress of 30 of 60 gives "50%".
 * The bar's length is found by taking the text and margin from 400 and halving the rest for 50%.
 * For example, text 40 px wide gives (400-40-10)/2 = 175.
 */
package com.zalnolio.camera.generatedocument.ui.upgrade;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zalnolio.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PercentProgressViewTest {

    @Test
    public void drawsThePercentAtTheEndOfTheFilledPart() {
        AttributeSet xml = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.progress, "30")
                .addAttribute(R.attr.total, "60")
                .addAttribute(R.attr.fillColor, "#ff0000ff")
                .addAttribute(R.attr.backColor, "#ff00ff00")
                .addAttribute(R.attr.strokeWidth, "8px")
                .addAttribute(R.attr.textMargin, "10px")
                .addAttribute(R.attr.textSize, "20px")
                .build();
        PercentProgressView bar = new PercentProgressView(RuntimeEnvironment.getApplication(), xml);
        bar.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 400, 40);
        Bitmap drawn = Bitmap.createBitmap(400, 40, Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(drawn));

        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setTextSize(20);
        text.setColor(Color.BLUE);
        float textWidth = text.measureText("50%");
        float filled = (400 - textWidth - 10) / 2;
        // Samples the middle of the filled part at half the height, where the fill colour is
        // expected.
        assertEquals(Color.BLUE, drawn.getPixel((int) filled / 2, 20));
        // Samples the middle of the space left after the bar, margin and text, where the back
        // colour is expected.
        assertEquals(Color.GREEN, drawn.getPixel((int) (filled + 10 + textWidth + (400 - filled - 10 - textWidth) / 2), 20));
        // the text, as "50%" draws in the fill colour
        Bitmap expected = Bitmap.createBitmap(400, 40, Bitmap.Config.ARGB_8888);
        // The text starts half the margin past the bar, with its baseline lowered by half its
        // ascent-plus-descent from the middle so that it is centred vertically.
        new Canvas(expected).drawText("50%", filled + 5, Math.abs((text.descent() + text.ascent()) / 2) + 20, text);
        // Compares the text area column by column, one pixel in from each end, over the full
        // height.
        for (int x = (int) filled + 6; x < filled + 4 + textWidth; x++) {
            for (int y = 0; y < 40; y++) {
                assertEquals(expected.getPixel(x, y), drawn.getPixel(x, y));
            }
        }
    }
}
