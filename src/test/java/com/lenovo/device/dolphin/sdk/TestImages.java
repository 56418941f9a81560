package com.lenovo.device.dolphin.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;

import com.lenovo.device.dolphin.sdk.model.Border;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Images the tests draw, and checks on what the engines find in them. */
public final class TestImages {
    /** The corners of pageImage()'s 240x180 page, clockwise from top-left. */
    public static final Point[] PAGE = {new Point(80, 60), new Point(319, 60), new Point(319, 239), new Point(80, 239)};

    private TestImages() {
    }

    /** A light page on a dark 400x300 background; seed makes the image differ from others. */
    public static Bitmap pageImage(int seed) {
        // drawRect's right and bottom are exclusive, so the page covers x 80..319 and y 60..239,
        // the PAGE corners.
        Bitmap bitmap = plainImage();
        Paint paint = new Paint();
        paint.setColor(Color.rgb(240, 240, 235));
        new Canvas(bitmap).drawRect(80, 60, 320, 240, paint);
        // Only the low 8 bits of seed are used, so seeds 256 apart give the same image; the
        // default 40 matches the background there.
        bitmap.setPixel(0, 0, Color.rgb(40, 40, seed & 0xFF));
        return bitmap;
    }

    public static Bitmap pageImage() {
        return pageImage(40);
    }

    public static Bitmap plainImage() {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 40, 40));
        return bitmap;
    }

    /** Black text on white, one line each. */
    public static Bitmap textImage(String... lines) {
        // 90 px per line plus a 40 px margin, with baselines at 80, 170, 260…; e.g. two lines give
        // a 900x220 image.
        Bitmap bitmap = Bitmap.createBitmap(900, 90 * lines.length + 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(48);
        paint.setTypeface(Typeface.SANS_SERIF);
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], 40, 90 * i + 80, paint);
        }
        return bitmap;
    }

    public static File write(Bitmap bitmap, File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality value, so the file decodes to exactly these
            // pixels.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    public static Border border(Point... points) {
        Border border = new Border();
        border.points = points;
        return border;
    }

    public static void assertCorners(Point[] expected, Border border) {
        // The border must hold exactly four points.
        assertEquals(4, border.points.length);
        for (int i = 0; i < 4; i++) {
            // Corners are matched by index, so the order matters; each coordinate may differ by up
            // to 2 px.
            assertTrue("corner " + i + ": " + border, Math.abs(expected[i].x - border.points[i].x) <= 2
                    && Math.abs(expected[i].y - border.points[i].y) <= 2);
        }
    }
}
