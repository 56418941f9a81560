/*
 * Renders watermark text onto a transparent bitmap sized to match a photo, drawing one or two
 * centred lines positioned from edge points and the picture height. A single shared instance holds
 * a 20sp black anti-aliased text paint built from the first context passed to getInstance; release
 * clears that instance so the next call builds a fresh one.
 */
package com.zalnolio.camera.generatedocument.ui.watermark;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Size;
import android.util.TypedValue;

import com.zalnolio.camera.log.Logger;

import java.util.List;

/**
 * water mark synthetic tool
 */

public class WaterMarkUtil {
    private static final Logger.Tag logger = new Logger.Tag("WaterMarkUtil");
    // The context
    private final Context context;

    // The watermark paint
    private final Paint textPaint;

    private WaterMarkUtil(Context context) {
        this.context = context;
        float mWatermarkSize = 20.0f;
        int mWatermarkColor = Color.BLACK;
        // The 20sp size is converted with the display metrics of the context that created the
        // instance.
        mWatermarkSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, mWatermarkSize,
                context.getResources().getDisplayMetrics());
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(mWatermarkSize);
        textPaint.setColor(mWatermarkColor);
        textPaint.setDither(true);
        textPaint.setFilterBitmap(true);
    }

    private static WaterMarkUtil instance;

    // A single instance of WaterMarkUtil
    public static WaterMarkUtil getInstance(Context context) {
        // Built lazily; contexts passed on later calls are ignored until release runs.
        if (instance == null) {
            instance = new WaterMarkUtil(context);
        }
        return instance;
    }

    /**
     * @param waterMark   Watermark content
     * @param bitmapWidth bitmap width
     */
    public Bitmap createWaterMarkBitmap(String waterMark, int bitmapWidth, int bitmapHeight, List<Point> points, Size size) {
        // The caller owns the returned bitmap, draws it over the photo, then recycles it.
        Bitmap desBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(desBitmap);
        // background color
        canvas.drawColor(Color.TRANSPARENT);

        Rect bounds = new Rect();
        String yourText = "---" + waterMark + "---";
        // Bounds are tight glyph bounds of the text including the dashes, and are used for
        // centring and vertical offset.
        textPaint.getTextBounds(yourText, 0, yourText.length(), bounds);

        int textWidth = bounds.width();
        int textHeight = bounds.height();

        // An empty point list yields a fully transparent overlay. points must be non-null, and
        // size is read only when at least one point exists.
        if (points.size() > 0) {
            // Integer arithmetic: a picture height of 1080 gives 175 * 1080 / 540 = 350. With edge
            // y 900 and text height 40, the baseline lands at 590, and x is (bitmapWidth -
            // textWidth) / 2.
            int yScale1 = 175 * size.getHeight() / 540;
            Point edgePoint1 = points.get(0);
            int startY = edgePoint1.y - yScale1 + textHeight;
            canvas.drawText(yourText, (bitmapWidth - textWidth) / 2, startY, textPaint);

            if (points.size() > 1) {
                // The second line uses a larger offset: 270 * 1080 / 540 = 540 for the same
                // height.
                int yScale2 = 270 * size.getHeight() / 540;
                Point edgePoint2 = points.get(1);
                startY = edgePoint2.y - yScale2 + textHeight;
                canvas.drawText(yourText, (bitmapWidth - textWidth) / 2, startY, textPaint);
            }
        }

        // The canvas is discarded after this, so the saved state is never restored.
        canvas.save();
        return desBitmap;
    }

    /**
     * Releases the single instance
     */
    public void release() {
        // Only the static reference is cleared; any holder of this object can still use its paint.
        if (instance != null) {
            instance = null;
        }
    }

}
