/*
 * Draws overlays on a camera preview: a quadrilateral for a detected document border, plus one of
 * several guides chosen by an integer mode read from the preference store. The guides are paper
 * corner marks with a tip label, a pinch-adjustable dimming mask, or an ID-card image. The preview
 * area arrives through setPreviewRect, and all drawing is placed inside that rectangle. setBorder
 * and clearBorder replace the stored border and invalidate; onDraw then paints the border first
 * and the guide over it. While attached, the view listens on the default EventBus so page and
 * document-type events can switch the shown image or reset the pinch offset.
 */
package com.zalnolio.camera.generatedocument.ui.preview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Size;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.zalnolio.camera.R;
import com.zalnolio.camera.app.AppComponents;
import com.zalnolio.camera.app.OrientationUtils.Orientation;
import com.zalnolio.camera.log.Logger;
import com.zalnolio.camera.generatedocument.document.DocumentUtils;
import com.zalnolio.camera.generatedocument.event.TaskEvents;
import com.zalnolio.camera.settings.PreferenceStore;
import com.zalnolio.camera.ui.LayoutListeners;
import com.lenovo.device.dolphin.sdk.model.Border;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Draws the detected document border and the capture guides over the preview.
 */
public class BorderView extends View implements LayoutListeners.RectListener {
    private static final Logger.Tag TAG = new Logger.Tag("BorderView");
    /**
     * borderPaint strokes only the border quad. overlayPaint is shared by every guide method, and
     * each method leaves its color, style, path effect and alignment as its last draw set them, so
     * callers must set what they need before drawing.
     */
    private Paint borderPaint, overlayPaint;
    private Border border;
    /**
     * Size and rotation of the frame the border was detected in; drawBorder hands them to
     * DocumentUtils.transformBorder to map the points into the preview rectangle. clearBorder sets
     * all three to zero.
     */
    private int borderSourceWidth, borderSourceHeight, borderRotation;
    /**
     * While true, setBorder drops every new border without redrawing; clearBorder is not affected
     * and still empties the view.
     */
    private boolean suspended;

    private PreferenceStore settings;
    private int orientation;
    /**
     * Decides landscape (90 or 270) versus portrait for the guide layout and the pinch axis, and
     * which way the tip text runs along its path.
     */
    private int displayOrientation;
    private boolean mirror;
    /**
     * Alpha of the black wash laid over the whole canvas each time a border is actually drawn.
     */
    private int overlayAlpha = 30;
    /**
     * Border stroke width in drawBorder; overlayPaint strokes at twice this, and the corner marks
     * extend their horizontal strokes by this much so they cover the corner where the thicker
     * vertical stroke ends.
     */
    private int strokeWidth = 5;
    /**
     * startDistance is the last two-finger spacing on the pinch axis; offsetDistance is the
     * spacing change summed since the last reset, and drawMask moves each mask edge by half of it.
     */
    private float startDistance = 0f;
    private float offsetDistance = 0f;


    /**
     * Set from PageEvent.index; drawIdImage draws the portrait for 0, the emblem for 1 and nothing
     * otherwise.
     */
    private int imageType;
    /**
     * Reused for every guide and text path; each drawing step resets it before building its own
     * path.
     */
    private Path guidePath;
    private Bitmap portraitBitmap, emblemBitmap;
    /**
     * Holds a copy of the rectangle given to setPreviewRect. It stays empty until then, which
     * makes drawIdImage return without drawing.
     */
    private final RectF previewRect = new RectF();


    public BorderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources resources = getResources();

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        // This stroke width is only the start value; drawBorder sets strokeWidth on borderPaint
        // before every draw.
        borderPaint.setStrokeWidth(resources.getDimension(R.dimen.face_circle_stroke));

        overlayPaint = new Paint();
        overlayPaint.setAntiAlias(true);
        overlayPaint.setColor(Color.WHITE);
        overlayPaint.setStrokeWidth(strokeWidth * 2);
        // Text size is given in scaled pixels, so tip labels follow the user's font scale.
        overlayPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                getResources().getDisplayMetrics()));
        guidePath = new Path();
        // The field is still at its default here, so a new view always fetches the shared
        // preference store.
        if (settings == null) {
            settings = AppComponents.getInstance().getPreferenceStore();
        }
        // Both bitmaps are decoded once per view with default options and are kept until finalize
        // recycles them.
        BitmapFactory.Options options = new BitmapFactory.Options();
        portraitBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.argus_idcard_portait, options);
        emblemBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.argus_idcard_emblen, options);
    }

    public BorderView(Context context) {
        super(context);

    }

    @Override
    protected void finalize() throws Throwable {
        // Each bitmap is recycled and then nulled, so a second run over the same fields does
        // nothing.
        if (emblemBitmap != null) {
            emblemBitmap.recycle();
            emblemBitmap = null;
        }
        if (portraitBitmap != null) {
            portraitBitmap.recycle();
            portraitBitmap = null;
        }
        super.finalize();
    }

    /**
     * Sets the border.
     *
     * @param border         the detected border
     * @param sourceWidth    the source width where the border detection was applied
     * @param sourceHeight   the source height where the border detection was applied
     * @param sourceRotation the source rotation
     * @param isGreen        whether the border is drawn as a solid line instead of a dashed one
     */
    public void setBorder(Border border, int sourceWidth, int sourceHeight,
                          int sourceRotation, boolean isGreen) {
        // When suspended, nothing changes: the old border, its paint settings and the current
        // frame all stay as they were.
        if (!suspended) {
            this.border = border;
            this.borderSourceHeight = sourceHeight;
            this.borderSourceWidth = sourceWidth;
            this.borderRotation = sourceRotation;

            // Solid for a green border, otherwise a 16 on, 24 off dash; the color comes from the
            // same resource either way.
            if (isGreen) {
                borderPaint.setPathEffect(null);
            } else {
                borderPaint.setPathEffect(new DashPathEffect(new float[]{16, 24}, 0));
            }
            borderPaint.setColor(getResources().getColor(R.color.borderview_border, null));
            invalidate();
        }
    }

    public void setDisplayOrientation(int orientation) {
        Logger.info(TAG, "setDisplayOrientation() - orientation = " + orientation);
        // Only a real change triggers a redraw, since isLandscape and the text paths depend on
        // this value.
        if (orientation != this.displayOrientation) {
            this.displayOrientation = orientation;
            this.invalidate();
        }
        Logger.debug(TAG, "mDisplayOrientation=" + orientation);
    }

    public void setOrientation(int orientation, boolean animation) {
        this.orientation = orientation;
        Logger.debug(TAG, "mOrientation=" + this.orientation);

        invalidate();
    }

    public void setMirror(boolean mirror) {
        // Only stores the flag; no redraw is requested.
        this.mirror = mirror;
        Logger.debug(TAG, "mMirror=" + mirror);
    }
    /**
     * Clears the border.
     */
    public void clearBorder() {
        // Zero sizes and rotation go with the null border; drawBorder skips drawing whenever
        // border is null.
        this.border = null;
        this.borderSourceHeight = 0;
        this.borderSourceWidth = 0;
        this.borderRotation = 0;
        invalidate();
    }


    /**
     * Sets suspended state, when suspended, the border will not update.
     */
    public void suspend() {
        this.suspended = true;
    }

    /**
     * Lets the border update again.
     */
    public void resume() {
        this.suspended = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The two @Subscribe handlers receive events only between this register and the matching
        // unregister on detach.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The border goes first so guides, mask and tip text are painted over the border and its
        // wash.
        drawBorder(canvas);
        drawGuide(canvas);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are consumed only in mode 7, where a pinch moves the mask; in every other mode
        // the default View handling runs.
        int recognized = settings.getInt("default_scope", "pref_recognized_tag_key");
        if (recognized != 7) {
            return super.onTouchEvent(event);
        }
        // Returning true for ACTION_DOWN keeps Android sending this view the gesture's later
        // pointer and move events.
        boolean handled = true;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                break;

            case MotionEvent.ACTION_MOVE:
                // Only exactly two fingers change the offset; with one or three pointers a move is
                // ignored.
                if (event.getPointerCount() == 2) {
                    float distance;
                    if (isLandscape()) {
                        distance = Math.abs(event.getX(0) - event.getX(1));
                    } else {
                        distance = Math.abs(event.getY(0) - event.getY(1));
                    }
                    // Each move adds the spacing change since the previous event. Spacing 200
                    // growing to 260 adds 60 to offsetDistance, and startDistance becomes 260 so
                    // the next move measures from there.
                    offsetDistance = offsetDistance + distance - startDistance;
                    startDistance = distance;
                    invalidate();
                }
                Logger.verbose(TAG, "mOffsetDistance:" + offsetDistance);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // Setting the baseline when the second finger lands makes the first move measure
                // from the current spacing, not from a spacing left over from an earlier gesture.
                if (event.getPointerCount() == 2) {
                    if (isLandscape()) {
                        startDistance = Math.abs(event.getX(0) - event.getX(1));
                    } else {
                        startDistance = Math.abs(event.getY(0) - event.getY(1));
                    }
                }

                break;
            default:
                handled = super.onTouchEvent(event);
                break;
        }
        return handled;

    }

    private void drawGuide(Canvas canvas) {
        // The mode is read on each draw, so a changed preference shows as soon as the view is
        // invalidated.
        int recognized = settings.getInt("default_scope", "pref_recognized_tag_key");
        if (recognized == 6) {
            // Length of each corner mark, one fifteenth of the preview width: 72 for a 1080-wide
            // preview.
            float length = previewRect.width() / 15.0f;
            if (isLandscape()) {
                // First fits the reference proportions to the full preview width. If that is
                // taller than the preview, it fits to the height instead, then shrinks to 95%. For
                // 1920 by 1080, the width fit is about 2856 high, so the height fit gives roughly
                // 689 by 1026.
                double scale = previewRect.width() / 3009.0f;
                int paperWidth = (int) (3009.0 * scale);
                int paperHeight = (int) (scale * 4476.0);
                int guideWidth;
                int guideHeight;
                if (paperHeight > previewRect.height()) {
                    double heightScale = previewRect.height() / 4476.0f;
                    guideWidth = (int) ((int) (3009.0 * heightScale) * 0.95);
                    guideHeight = (int) ((int) (heightScale * 4476.0) * 0.95);
                } else {
                    guideWidth = (int) (paperWidth * 0.95);
                    guideHeight = (int) (paperHeight * 0.95);
                }
                // The offsets are half the free space on each axis, so the guide is centered in
                // the preview.
                drawHorizontalPaper(canvas, new Size(guideWidth, guideHeight),
                        (previewRect.width() - guideWidth) / 2.0f,
                        (previewRect.height() - guideHeight) / 2.0f, length);
            } else {
                // Portrait sizing goes through getPaperSize with the current mode, which here is
                // always 6.
                Size size = getPaperSize(recognized);
                drawVerticalPaper(canvas, size, (previewRect.width() - size.getWidth()) / 2.0f,
                        (previewRect.height() - size.getHeight()) / 2.0f, length);
            }
        } else if (recognized == 7) {
            drawMask(canvas);
        } else if (recognized == 0) {
            drawIdImage(canvas);
        }
    }

    private void drawMask(Canvas canvas) {
        if (isLandscape()) {
            // The right band starts a quarter of the width in from the right edge and moves
            // outward by half the offset. It is clamped to stay between one twentieth and nine
            // twentieths of the width from that edge; the left band mirrors this. For width 1000
            // and offset 0 the clear band is 250 to 750. Offset 400 widens it to 50 to 950, and
            // offset -400 narrows it to its limit of 450 to 550.
            float xMoveRight = Math.min((previewRect.right) - previewRect.width() / 4 + offsetDistance / 2,
                    (previewRect.right) - previewRect.width() / 20);
            xMoveRight = Math.max(xMoveRight,
                    (previewRect.right) - previewRect.width() * 9 / 20);

            float xMoveLeft = Math.max(previewRect.left + previewRect.width() / 4 - offsetDistance / 2,
                    previewRect.left + previewRect.width() / 20);
            xMoveLeft = Math.min(xMoveLeft,
                    previewRect.left + previewRect.width() * 9 / 20);
            // The two dimmed bands cover everything outside the clear band, top to bottom.
            overlayPaint.setColor(Color.parseColor("#b045484b"));
            canvas.drawRect((float) previewRect.left, (float) previewRect.top,
                    xMoveLeft, (float) previewRect.bottom, overlayPaint);
            canvas.drawRect(xMoveRight, (float) previewRect.top,
                    (float) previewRect.right, (float) previewRect.bottom, overlayPaint);


        } else {

            // Same clamping as the landscape branch, applied to the top and bottom bands along the
            // height.
            float yMoveDown = Math.min((previewRect.bottom) - previewRect.height() / 4 + offsetDistance / 2,
                    (previewRect.bottom) - previewRect.height() / 20);
            yMoveDown = Math.max(yMoveDown,
                    (previewRect.bottom) - previewRect.height() * 9 / 20);

            float yMoveUp = Math.max(previewRect.top + previewRect.height() / 4 - offsetDistance / 2,
                    previewRect.top + previewRect.height() / 20);
            yMoveUp = Math.min(yMoveUp,
                    previewRect.top + previewRect.height() * 9 / 20);

            overlayPaint.setColor(Color.parseColor("#b045484b"));
            canvas.drawRect((float) previewRect.left, (float) previewRect.top,
                    (float) previewRect.right, yMoveUp, overlayPaint);
            canvas.drawRect((float) previewRect.left, yMoveDown,
                    (float) previewRect.right, (float) previewRect.bottom, overlayPaint);

            // Pill behind the tip text: its width is the measured text width plus 45 and its
            // height is 90, centered in the preview. A 500 corner radius rounds both ends fully.
            overlayPaint.setColor(Color.parseColor("#8045484b"));
            canvas.drawRoundRect(previewRect.left + ((previewRect.width() - overlayPaint.measureText(getResources().getString(R.string.argus_test_questions_tips))) / 2) - 22.5f,
                    previewRect.top + ((previewRect.height() - 45) / 2) - 22.5f,
                    previewRect.right - ((previewRect.width() - overlayPaint.measureText(getResources().getString(R.string.argus_test_questions_tips))) / 2) + 22.5f,
                    previewRect.bottom - ((previewRect.height() - 45) / 2) + 22.5f, 500, 500, overlayPaint);

            overlayPaint.setColor(Color.WHITE);
            overlayPaint.setTextAlign(Paint.Align.CENTER);
            // The text follows a full-width horizontal line whose baseline is 22.5 below the
            // preview's vertical center; center alignment places the text in the middle of that
            // line.
            guidePath.reset();
            guidePath.moveTo(previewRect.left, previewRect.top + ((previewRect.height() - 45) / 2) + 45);
            guidePath.lineTo(previewRect.right, previewRect.top + ((previewRect.height() - 45) / 2) + 45);
            canvas.drawTextOnPath(getResources().getString(R.string.argus_test_questions_tips), guidePath, 0f, 0f, overlayPaint);
        }
    }

    private boolean isLandscape() {
        // Only the 90 and 270 display orientations count as landscape; every other value is
        // treated as portrait.
        return Orientation.fromValue(displayOrientation) == Orientation.CLOCKWISE_90 ||
                Orientation.fromValue(displayOrientation) == Orientation.CLOCKWISE_270;
    }

    @Override
    public void setPreviewRect(RectF previewRect) {
        // No invalidate here, so a new rectangle shows on the next redraw that something else
        // requests.
        this.previewRect.set(previewRect);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleEvent(TaskEvents.PageEvent event) {
        // Picks the image drawIdImage shows: 0 is the portrait, 1 is the emblem, and any other
        // value shows nothing.
        imageType = event.index;
        invalidate();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecognizeChanged(TaskEvents.DocTypeChanged event) {
        // The mode read here is the one now stored. Leaving mask mode clears both pinch values so
        // the mask opens at its default band when mode 7 returns.
        int recognized = settings.getInt("default_scope", "pref_recognized_tag_key");
        // Outside the mask mode the pinch offset is reset.
        if (recognized != 7) {
            startDistance = 0f;
            offsetDistance = 0f;
        }
        invalidate();
    }


    private void drawIdImage(Canvas canvas) {
        // wI is the shorter side and hI the longer one, so the image is sized from the short side
        // in either orientation.
        final float wI = Math.min(previewRect.width(), previewRect.height());
        final float hI = Math.max(previewRect.width(), previewRect.height());
        if (wI < 0.001f || hI < 0.001f/*not ready to draw */) {
            return;
        }
        // The placement depends on whether the preview's long-to-short ratio is nearer 16:9 or
        // square. 1080 by 1920 (1.78) is nearer 16:9, so the image sits a fifth of the free height
        // from the top. 1080 by 1440 (1.33) is nearer 1, so the image is centered.
        final float canvasRatio = hI / wI;
        // The image keeps the portrait bitmap's aspect ratio; the fixed ratio is used only when
        // that bitmap is null.
        final float ratioID = portraitBitmap != null ? (float) portraitBitmap.getHeight() /
                (float) portraitBitmap.getWidth() : 1.5495392f;
        float ratioCrop = 0.80f;
        // The image spans 80% of the short side: 864 wide for a 1080-wide preview.
        float wR_Preview = wI * ratioCrop;
        float hR_Preview = wR_Preview * ratioID;
        RectF dst;
        if (Math.abs(canvasRatio - 16 / 9f) > Math.abs(canvasRatio - 1.0f)) {
            float left = (previewRect.left + (wI - wR_Preview) / 2);
            float top = (previewRect.top + (hI - hR_Preview) / 2);
            float right = left + wR_Preview;
            float bottom = top + hR_Preview;
            dst = new RectF(left, top, right, bottom);
        } else {
            float left = (previewRect.left + (wI - wR_Preview) / 2);
            float top = (previewRect.top + (hI - hR_Preview) / 5);
            float right = left + wR_Preview;
            float bottom = top + hR_Preview;
            dst = new RectF(left, top, right, bottom);
        }
        // Both images share one destination rectangle sized from the portrait bitmap's ratio.
        switch (imageType) {
            case 0:

                canvas.drawBitmap(portraitBitmap, null, dst, null);
                break;
            case 1:
                canvas.drawBitmap(emblemBitmap, null, dst, null);
                break;
            default:
                break;
        }

    }

    private Size getPaperSize(int recognized) {
        // Sizes stay 0 for any mode without a case, so the default yields an empty size.
        int rWidth = 0, rHeight = 0;
        switch (recognized) {
            case 0: {
                // Each case scales a reference size so its width becomes a set fraction of the
                // preview width, keeping the reference aspect ratio. The fraction is 0.4375 for
                // modes 0 and 5 and 0.45 for modes 1 to 4, so a 1080-wide preview gives about 486
                // by 687 in mode 1. Truncation to int can lose a pixel.
                double scale = previewRect.width() * 0.4375 / 1345.0;
                rWidth = (int) (1345.0 * scale);
                rHeight = (int) (scale * 868.0);
                break;
            }
            case 1:
            case 3:
            case 4: {
                double scale = previewRect.width() * 0.45 / 2100.0;
                rWidth = (int) (2100.0 * scale);
                rHeight = (int) (scale * 2970.0);
                break;
            }
            case 2: {
                double scale = previewRect.width() * 0.45 / 2100.0;
                rWidth = (int) (2100.0 * scale);
                rHeight = (int) (scale * 2970.0);
                break;
            }
            case 5: {
                double scale = previewRect.width() * 0.4375 / 890.0;
                rWidth = (int) (890.0 * scale);
                rHeight = (int) (scale * 540.0);
                break;
            }
            case 6: {
                // Fits the reference width to the full preview, then shrinks to 85%. If the fitted
                // height exceeds the preview, it fits the 3009 by 4476 proportions to the height
                // instead, also at 85%.
                double scale = previewRect.width() / 2100.0f;
                int paperWidth = (int) (2100.0 * scale);
                int paperHeight = (int) (scale * 2970.0);
                if (paperHeight > previewRect.height()) {
                    double heightScale = previewRect.height() / 4476.0f;
                    rWidth = (int) ((int) (3009.0 * heightScale) * 0.85);
                    rHeight = (int) ((int) (heightScale * 4476.0) * 0.85);
                    break;
                }
                rWidth = (int) (paperWidth * 0.85);
                rHeight = (int) (paperHeight * 0.85);
                break;
            }
            default:
                break;
        }
        return new Size(rWidth, rHeight);
    }

    private void drawVerticalPaper(Canvas canvas, Size size, double x, double y, float dis) {

        // The names follow the rotated paper, not the screen. pLeftTop is the screen's top-right
        // corner, pRightTop its bottom-right, pRightBottom its bottom-left and pLeftBottom its
        // top-left; each is inset by x and y from the preview edges.
        Point pLeftTop = new Point((int) (previewRect.right - x), (int) (previewRect.top + y));
        Point pRightTop = new Point((int) (previewRect.right - x), (int) (previewRect.bottom - y));
        Point pRightBottom = new Point((int) (previewRect.left + x), (int) (previewRect.bottom - y));
        Point pLeftBottom = new Point((int) (previewRect.left + x), (int) (previewRect.top + y));

        // Builds the four corner brackets. Horizontal strokes of length dis run along the top and
        // bottom edges, then vertical strokes of length dis run along the side edges, all in one
        // solid path.
        guidePath.reset();
        guidePath.moveTo(pLeftBottom.x - strokeWidth, pLeftBottom.y);
        guidePath.lineTo(pLeftBottom.x + dis, pLeftTop.y);
        guidePath.moveTo(pLeftTop.x + strokeWidth, pLeftBottom.y);
        guidePath.lineTo(pLeftTop.x - dis, pLeftTop.y);
        guidePath.moveTo(pRightTop.x + strokeWidth, pRightTop.y);
        guidePath.lineTo(pRightTop.x - dis, pRightBottom.y);
        guidePath.moveTo(pRightBottom.x - strokeWidth, pRightTop.y);
        guidePath.lineTo(pRightBottom.x + dis, pRightBottom.y);

        guidePath.moveTo(pLeftTop.x, pLeftTop.y + dis);
        guidePath.lineTo(pLeftTop.x, pLeftTop.y);
        guidePath.moveTo(pRightTop.x, pRightTop.y);
        guidePath.lineTo(pRightTop.x, pRightTop.y - dis);
        guidePath.moveTo(pRightBottom.x, pRightBottom.y - dis);
        guidePath.lineTo(pRightBottom.x, pRightBottom.y);
        guidePath.moveTo(pLeftBottom.x, pLeftBottom.y);
        guidePath.lineTo(pLeftBottom.x, pLeftBottom.y + dis);

        overlayPaint.setStyle(Paint.Style.STROKE);
        overlayPaint.setPathEffect(null);
        canvas.drawPath(guidePath, overlayPaint);

        // Dashed lines run down the left and right edges, stopping three mark lengths short of
        // each corner so they do not reach the solid brackets.
        guidePath.reset();
        guidePath.moveTo(pLeftTop.x, pLeftTop.y + dis * 3);
        guidePath.lineTo(pRightTop.x, pRightTop.y - dis * 3);
        guidePath.moveTo(pLeftBottom.x, pLeftBottom.y + dis * 3);
        guidePath.lineTo(pRightBottom.x, pRightBottom.y - dis * 3);
        overlayPaint.setPathEffect(new DashPathEffect(new float[]{16, 24}, 0));
        canvas.drawPath(guidePath, overlayPaint);

        guidePath.reset();

        // In display orientation 0 the text path runs left to right, 22.5 below the middle.
        // Otherwise it runs right to left, 22.5 above the middle, so the label turns upside down
        // along with the screen.
        if (Orientation.fromValue(displayOrientation) == Orientation.CLOCKWISE_0) {
            guidePath.moveTo(pLeftBottom.x, pLeftBottom.y
                    + (pRightBottom.y - pLeftBottom.y) / 2 + 22.5f);
            guidePath.lineTo(pRightTop.x, pLeftTop.y
                    + (pRightTop.y - pLeftTop.y) / 2 + 22.5f);
        } else {
            guidePath.moveTo(pLeftTop.x, pLeftTop.y
                    + (pRightTop.y - pLeftTop.y) / 2 - 22.5f);
            guidePath.lineTo(pLeftBottom.x, pLeftBottom.y
                    + (pRightBottom.y - pLeftBottom.y) / 2 - 22.5f);
        }
        overlayPaint.setTextAlign(Paint.Align.CENTER);
        overlayPaint.setStyle(Paint.Style.FILL);
        overlayPaint.setPathEffect(null);
        // Pill behind the label: the measured text width plus 45, centered between the side edges,
        // and 110 tall, centered on the vertical middle.
        RectF textRect = new RectF(
                (pRightTop.x - pRightBottom.x -
                        overlayPaint.measureText(getResources().getString(R.string.argus_test_paper_vertical_tips))) / 2 + pLeftBottom.x - 22.5f,
                (pRightBottom.y + pLeftBottom.y) / 2.0f - 55,
                pRightTop.x - ((pRightTop.x - pLeftBottom.x -
                        overlayPaint.measureText(getResources().getString(R.string.argus_test_paper_vertical_tips))) / 2 - 22.5f),
                (pRightBottom.y + pLeftBottom.y) / 2.0f + 55);

        // The pill is drawn before the text so the text lands on top; the color is reset to white
        // because overlayPaint is shared.
        overlayPaint.setColor(Color.parseColor("#8045484b"));
        canvas.drawRoundRect(textRect, 500, 500, overlayPaint);
        overlayPaint.setColor(getResources().getColor(android.R.color.white, null));
        canvas.drawTextOnPath(getResources().getString(R.string.argus_test_paper_vertical_tips), guidePath, 0f, 0f, overlayPaint);
    }

    private void drawHorizontalPaper(Canvas canvas, Size size, double x, double y, float dis) {
        // Here the names match the screen corners, each inset by x from the sides and y from the
        // top and bottom.
        Point pRightTop = new Point((int) (previewRect.right - x), (int) (previewRect.top + y));
        Point pRightBottom = new Point((int) (previewRect.right - x), (int) (previewRect.bottom - y));
        Point pLeftBottom = new Point((int) (previewRect.left + x), (int) (previewRect.bottom - y));
        Point pLeftTop = new Point((int) (previewRect.left + x), (int) (previewRect.top + y));

        // Same corner-bracket scheme as the portrait guide: horizontal strokes extended by
        // strokeWidth, then vertical strokes of length dis.
        guidePath.reset();
        guidePath.moveTo(pLeftTop.x - strokeWidth, pLeftTop.y);
        guidePath.lineTo(pLeftTop.x + dis, pRightTop.y);
        guidePath.moveTo(pRightTop.x + strokeWidth, pLeftTop.y);
        guidePath.lineTo(pRightTop.x - dis, pRightTop.y);
        guidePath.moveTo(pRightBottom.x + strokeWidth, pRightBottom.y);
        guidePath.lineTo(pRightBottom.x - dis, pLeftBottom.y);
        guidePath.moveTo(pLeftBottom.x - strokeWidth, pRightBottom.y);
        guidePath.lineTo(pLeftBottom.x + dis, pLeftBottom.y);

        guidePath.moveTo(pRightTop.x, pRightTop.y);
        guidePath.lineTo(pRightTop.x, pRightTop.y + dis);
        guidePath.moveTo(pRightBottom.x, pRightBottom.y);
        guidePath.lineTo(pRightTop.x, pRightBottom.y - dis);
        guidePath.moveTo(pLeftBottom.x, pLeftBottom.y);
        guidePath.lineTo(pLeftTop.x, pLeftBottom.y - dis);
        guidePath.moveTo(pLeftTop.x, pLeftTop.y);
        guidePath.lineTo(pLeftTop.x, pLeftTop.y + dis);
        overlayPaint.setStyle(Paint.Style.STROKE);
        overlayPaint.setPathEffect(null);
        canvas.drawPath(guidePath, overlayPaint);

        // A single dashed line crosses the guide horizontally at its vertical middle.
        guidePath.reset();
        guidePath.moveTo(pLeftBottom.x, pLeftTop.y
                + (pLeftBottom.y - pLeftTop.y) / 2);
        guidePath.lineTo(pRightBottom.x, pRightTop.y
                + (pRightBottom.y - pRightTop.y) / 2);
        overlayPaint.setPathEffect(new DashPathEffect(new float[]{16, 24}, 0));
        canvas.drawPath(guidePath, overlayPaint);

        guidePath.reset();

        // At 90 the vertical text path runs bottom to top, 22.5 right of center; otherwise it runs
        // top to bottom, 22.5 left of center. This flips the reading direction with the rotation.
        if (Orientation.fromValue(displayOrientation) == Orientation.CLOCKWISE_90) {
            guidePath.moveTo((pRightBottom.x + pLeftBottom.x) / 2 + 22.5f, pRightBottom.y);
            guidePath.lineTo((pLeftTop.x + pRightTop.x) / 2 + 22.5f, pLeftTop.y);
        } else {
            guidePath.moveTo((pLeftTop.x + pRightTop.x) / 2 - 22.5f, pLeftTop.y);
            guidePath.lineTo((pRightBottom.x + pLeftBottom.x) / 2 - 22.5f, pRightBottom.y);
        }
        overlayPaint.setTextAlign(Paint.Align.CENTER);
        overlayPaint.setStyle(Paint.Style.FILL);
        // Pill rotated to match the vertical label: 110 wide around the guide's horizontal center
        // and the text width plus 45 tall, centered vertically.
        RectF textRect = new RectF((pLeftTop.x + pRightTop.x) / 2.0f - 55,
                (pLeftBottom.y - pLeftTop.y -
                        overlayPaint.measureText(getResources().getString(R.string.argus_test_paper_horizontal_tips))) / 2 + pLeftTop.y - 22.5f,
                (pRightTop.x + pLeftTop.x) / 2.0f + 55,
                pLeftBottom.y + 22.5f - ((pLeftBottom.y - pLeftTop.y -
                        overlayPaint.measureText(getResources().getString(R.string.argus_test_paper_horizontal_tips))) / 2));

        overlayPaint.setColor(Color.parseColor("#8045484b"));
        canvas.drawRoundRect(textRect, 500, 500, overlayPaint);
        overlayPaint.setColor(getResources().getColor(android.R.color.white, null));
        canvas.drawTextOnPath(getResources().getString(R.string.argus_test_paper_horizontal_tips), guidePath, 0f, 0f, overlayPaint);
    }

    /**
     * Draws the border.
     *
     * @param canvas the canvas on which the border will be drawn
     */
    private void drawBorder(Canvas canvas) {
        // A border needs at least two points. transformBorder maps them from the detection frame
        // into preview coordinates, offset by the preview's left and top.
        if (border != null && border.points.length >= 2) {
            Border mirrorBorder = DocumentUtils.transformBorder(border, borderSourceWidth, borderSourceHeight,
                    borderRotation, (int) previewRect.width(), (int) previewRect.height(),
                    0, (int) previewRect.left, (int) previewRect.top);
            // If any point but the last lies within 5 pixels of the preview's right or bottom
            // edge, the whole frame's border and wash are skipped. For a right edge at 1080, a
            // point at x 1076 triggers this.
            for (int i = 0; i < mirrorBorder.points.length - 1; i++) {
                if (Math.abs(mirrorBorder.points[i].x - previewRect.right) <= 5 ||
                        Math.abs(mirrorBorder.points[i].y - previewRect.bottom) <= 5) {
                    return;
                }
            }
            // The wash is painted only when the border is drawn, so it appears and disappears with
            // the border.
            canvas.drawARGB(overlayAlpha, 0, 0, 0);
            Path path = new Path();
            path.moveTo((mirrorBorder.points[0].x), (mirrorBorder.points[0].y));
            for (int i = 1; i < mirrorBorder.points.length; i++) {
                path.lineTo((mirrorBorder.points[i].x), (mirrorBorder.points[i].y));
            }
            // The path returns to the first point and is closed, so the last edge is drawn.
            path.lineTo((mirrorBorder.points[0].x), (mirrorBorder.points[0].y));
            path.close();
            // Style, width and transfer mode are set again on each draw so the border always uses
            // strokeWidth, whatever the constructor set.
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(strokeWidth);
            borderPaint.setXfermode(null);
            canvas.drawPath(path, borderPaint);

        }
    }
}
