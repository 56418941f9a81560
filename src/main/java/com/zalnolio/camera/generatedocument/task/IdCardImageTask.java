/*
 * Composes the front and back images of an ID card onto one white page and remembers where each
 * card was drawn. saveResult saves the single sides, then calls composeImage to draw up to two
 * bitmaps in 1890x2673 page proportions, saves the composed JPEG and recycles the sources.
 * getCardPositions and getCardSize return the layout that composeImage recorded. If nothing is
 * recorded, they derive it from the saved result file's dimensions.
 */
package com.zalnolio.camera.generatedocument.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.Size;

import com.zalnolio.camera.generatedocument.document.DocumentUtils;
import com.zalnolio.camera.log.Logger;
import com.lenovo.device.dolphin.sdk.Dolphin;
import com.lenovo.device.dolphin.sdk.ImageEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * 身份证任务：把人像面和国徽面合成到一张图片上
 */

public class IdCardImageTask extends ImageTaskSet {
    private static final Logger.Tag log = new Logger.Tag("IdCardImageTaskSet");
    /**
     * Bottom-left corner of each drawn card, in pixels of the composed image.
     */
    private List<Point> points = new ArrayList<>();
    /**
     * (0,0) means the size is not yet known.
     */
    private Size cardSize = new Size(0, 0);

    protected IdCardImageTask(Builder builder) {
        super(builder);
    }

    /**
     * 返回合成图中每张证件左下角的位置
     */
    public List<Point> getCardPositions() {
        // Computed only when composeImage has not filled points. inJustDecodeBounds reads the
        // result file's size without loading its pixels.
        if (points.size() == 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(resultPath, options);
            // If the file cannot be read, the dimensions are not positive and the empty list is
            // returned. The next call tries again.
            if (options.outWidth > 0 && options.outHeight > 0) {
                // Example: a 1890x2673 result gives 856x540 cards and a 425 gap. The first corner
                // is x=(1890-856)/2=517, y=(2673-425)/2=1124. The second corner is
                // y=(2673+425)/2+540=2089, so the cards span rows 584–1124 and 1549–2089.
                int cardWidth = options.outWidth * 856 / 1890;
                int cardHeight = options.outHeight * 540 / 2673;
                int upperLower = cardHeight * 425 / 540;
                for (int i = 0; i < 2; i++) {
                    float x = (options.outWidth - cardWidth) / 2;
                    float y;
                    if (i == 0) {
                        y = (options.outHeight - upperLower) / 2 - cardHeight + cardHeight;
                    } else {
                        y = (options.outHeight + upperLower) * i / 2 + cardHeight;
                    }
                    points.add(new Point((int) x, (int) y));
                }
            }
        }
        return points;
    }

    public Size getCardSize() {
        // Uses the same ratios as getCardPositions and stays (0,0) while the result file cannot be
        // read.
        if (cardSize.equals(new Size(0, 0))) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(resultPath, options);
            if (options.outWidth > 0 && options.outHeight > 0) {
                cardSize = new Size(options.outWidth * 856 / 1890, options.outHeight * 540 / 2673);
            }
        }
        return cardSize;
    }

    @Override
    protected ImageEngine createEngine() {
        try {
            // Returns null if the engine cannot be obtained.
            return Dolphin.getInstance().getImageEngine(Dolphin.EngineType.LOCAL);
        } catch (Exception exp) {
            Logger.error(log, "Get image engine failed, cause by \n" + exp.getLocalizedMessage());
        }
        return null;
    }

    @Override
    protected String saveResult() {
        String resultPath = null;
        if (bitmaps.size() > 0) {
            // Must run before composeImage, which pops and recycles the bitmaps it draws.
            savePortraits();
            // 合成图片
            Bitmap result = composeImage();
            // Named after the first item's source file with a _gen suffix. The method returns null
            // when there are no bitmaps.
            resultPath =
                    DocumentUtils.saveBitmap(result,
                            DocumentUtils.getFileNameWithoutExtension(items.get(0).path) + "_gen" + ".jpg");
            result.recycle();
            // Runs after composeImage has taken and recycled up to two bitmaps.
            recycleBitmaps();
        }
        return resultPath;
    }

    private void savePortraits() {
        // Saves only for one or two bitmaps: the first as _portrait and the second as _emblem.
        // With more than two, nothing is saved here.
        if (bitmaps.size() == 1) {
            DocumentUtils.saveBitmap(bitmaps.get(0),
                    DocumentUtils.getFileNameWithoutExtension(items.get(0).path) + "_portrait" + ".jpg");
        } else if (bitmaps.size() == 2) {
            DocumentUtils.saveBitmap(bitmaps.get(0),
                    DocumentUtils.getFileNameWithoutExtension(items.get(0).path) + "_portrait" + ".jpg");
            DocumentUtils.saveBitmap(bitmaps.get(1),
                    DocumentUtils.getFileNameWithoutExtension(items.get(0).path) + "_emblem" + ".jpg");
        }
    }

    private Bitmap composeImage() {
        if (bitmaps.size() == 0) return null;

        // At most two bitmaps are drawn; any extras stay in bitmaps.
        int size = bitmaps.size() <= 2 ? bitmaps.size() : 2;
        points.clear();
        Bitmap result;
        // The page is scaled from the first bitmap only. An 856x540 or 540x856 bitmap gives a
        // 1890x2673 page and a 425 gap, the same figures getCardPositions uses.
        int card_maxSide = Math.max(bitmaps.get(0).getWidth(), bitmaps.get(0).getHeight());
        int card_minSide = Math.min(bitmaps.get(0).getWidth(), bitmaps.get(0).getHeight());

        // 画布按 1890x2673 的比例，证件按 856x540 的比例，两面之间的间距按 425 的比例
        int maxSide = card_maxSide * 1890 / 856;
        int minSide = card_minSide * 2673 / 540;
        int upperLower = card_minSide * 425 / 540;
        result = Bitmap
                .createBitmap(maxSide, minSide, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        // Stored as longer side by shorter side, whatever the bitmap's orientation.
        cardSize = new Size(card_maxSide, card_minSide);
        for (int i = 0; i < size; i++) {
            // pop removes the bitmap from bitmaps, and it is recycled once drawn.
            Bitmap bitmap = bitmaps.pop();
            float x = (maxSide - bitmap.getWidth()) / 2;
            float y;
            if (i == 0) {
                // y is the card's bottom edge, and drawBitmap subtracts the height to get the top.
                // For the second card, y is half of (page height plus gap) plus the card height.
                y = (minSide - upperLower) / 2 - bitmap.getHeight() + bitmap.getHeight();
            } else {
                y = (minSide + upperLower) * i / 2 + bitmap.getHeight();
            }
            points.add(new Point((int) x, (int) y));
            canvas.drawBitmap(bitmap, x, y - bitmap.getHeight(), null);
            bitmap.recycle();
        }
        return result;
    }

}
