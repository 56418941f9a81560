/*
 * Shows a photo for manual document cropping: the image is decoded to fit the screen, a
 * four-corner border from the caller is mapped onto it, and the user drags corners, pans the
 * image, turns it in 90° steps and picks a document type before saving. loadImage must come first;
 * it records the image size and EXIF orientation, then posts message 200, which decodes and shows
 * the bitmap and then posts 210 to map and draw the border. Touch handling edits cropBorder in
 * view coordinates, redraws it and updates a close-up crop in keepOutView. On save, the grabbed
 * corners are mapped back to image coordinates, merged into the received border and handed to the
 * CropCallback with the type and rotation.
 */
package com.zalnolio.camera.generatedocument.ui.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalnolio.camera.R;
import com.zalnolio.camera.log.Logger;
import com.zalnolio.camera.generatedocument.document.DocumentUtils;
import com.zalnolio.camera.generatedocument.ui.modeswitch.ModeSwitchView;
import com.lenovo.device.dolphin.sdk.model.Border;
import com.lenovo.device.dolphin.sdk.model.DocType;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

public class ImageCropLayout extends LinearLayout implements View.OnClickListener,ModeSwitchView.OnStateChangeListener{

    private static final Logger.Tag LOG = new Logger.Tag("ImageCropLayout");

    private String imagePath;
    private Bitmap croppedBitmap;
    private Rect layoutRect;
    /**
     * Border received in loadImage, in image pixel coordinates of the upright frame (raw width and
     * height swapped for EXIF 90 and 270, as toViewBorder and toImageBorder treat it); save writes
     * grabbed corners into it in place.
     */
    private Border originalBorder;
    /**
     * Border as drawn, in display coordinates; the touch handlers change it and save maps it back
     * to image coordinates.
     */
    private Border cropBorder;
    private DocType docType;
    /**
     * imageWidth and imageHeight are the raw file size from loadImage; rotation is the user's
     * extra turn, kept to 0, 90, 180 or 270; exifOrientation is the raw EXIF tag value.
     */
    private int imageWidth, imageHeight, rotation, exifOrientation;
    /**
     * downX and downY hold the last accepted touch point, so pans are applied as deltas;
     * activePoint is the grabbed corner's index, or -1 when the image itself is being dragged.
     */
    private int downX, downY, activePoint = -1;
    private RelativeLayout displayLayout;
    private RecycledImageView imageView;
    private ImageCropBorder imageCropBorder;
    private CircleImageView keepOutView;
    private ModeSwitchView modeSwitchView;
    private Button saveButton;
    private Button rotateButton;
    private CropCallback cropCallback;
    /**
     * Bit i set means corner i was grabbed since loadImage; save copies only those corners from
     * the edited border. Example: grabbing corners 0 and 2 gives binary 101, which is 5.
     */
    private int movedPointMask = 0;

    /**
     * Created with no looper argument, so messages 200 and 210 run on the looper of the thread
     * that constructs this view.
     */
    private Handler handler = new CropHandler(this);

    private static class CropHandler extends Handler{

        /**
         * A weak reference, so queued messages do not keep the layout reachable; once it is
         * collected, messages fall through to the default Handler behaviour.
         */
        private final WeakReference<ImageCropLayout> layoutRef;

        public CropHandler(ImageCropLayout layout) {
            layoutRef = new WeakReference<ImageCropLayout>(layout);
        }

        @Override
        public void handleMessage(Message msg) {
            if(layoutRef != null && layoutRef.get() != null){
                dispatch(msg, layoutRef.get());
            }else{
                super.handleMessage(msg);
            }
        }

        /**
         * Message 200 needs displayLayout measured, which is why loadImage posts it through
         * displayLayout.post; 210 goes through imageView.post so toViewBorder reads the image
         * view's bounds after it has been laid out with the new bitmap.
         */
        private void dispatch(Message msg, final ImageCropLayout layout) {
            switch (msg.what) {
                // decode and show the image, then draw the border once it is laid out
                case 200: {
                    final Bitmap bitmap = layout.decodeScaledBitmap(layout.imagePath,
                            layout.displayLayout.getMeasuredWidth(), layout.displayLayout.getMeasuredHeight());
                    // Setting a new bitmap makes RecycledImageView recycle the one it showed
                    // before.
                    layout.imageView.setImageBitmap(bitmap);
                    layout.imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            layout.handler.sendEmptyMessage(210);
                        }
                    });
                    break;
                }
                // map the border onto the view and draw it
                case 210: {
                    // toViewBorder ignores the user rotation; that holds here because loadImage
                    // reset rotation to 0 before posting 200.
                    layout.cropBorder = layout.toViewBorder(layout.originalBorder);
                    layout.imageCropBorder.setBorder(layout.cropBorder,
                            layout.isConvex(layout.cropBorder.points));
                    // Must come after setBorder, because the snapshot it copies includes the
                    // drawn border.
                    layout.captureMagnifier();
                    break;
                }
            }
        }
    }

    /**
     * Receives the result of a save: the received border with grabbed corners replaced, the chosen
     * type and the user rotation in degrees.
     */
    public interface CropCallback {
        void onCropDone(Border border, DocType docType, int rotation);
    }

    /**
     * Inflates the crop layout into this view, sets the border colours from resources and
     * registers this view as listener for both buttons and the mode switch.
     */
    public ImageCropLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        View view = LayoutInflater.from(context).inflate(R.layout.camera_argus_imagecrop, null);
        addView(view);
        displayLayout = (RelativeLayout) view.findViewById(R.id.crop_dispaly);
        imageView = (RecycledImageView) view.findViewById(R.id.crop_imageview);
        imageCropBorder = (ImageCropBorder) findViewById(R.id.crop_border);
        keepOutView = (CircleImageView) view.findViewById(R.id.crop_keepout);
        modeSwitchView = (ModeSwitchView) view.findViewById(R.id.modeswitch);
        saveButton = (Button) findViewById(R.id.btn_save);
        rotateButton = (Button) findViewById(R.id.btn_rotate);
        cropBorder = new Border();
        imageCropBorder.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        imageCropBorder.setBorderConvexLineColor(getResources().getColor(R.color.imagecrop_borderline_convex));
        imageCropBorder.setBorderConcaveLineColor(getResources().getColor(R.color.imagecrop_borderline_concave));
        imageCropBorder.setCircleRingColor(getResources().getColor(R.color.imagecrop_circlering));
        imageCropBorder.setCircleCenterColor(getResources().getColor(R.color.imagecrop_circlecenter));
        saveButton.setOnClickListener(this);
        rotateButton.setOnClickListener(this);
        modeSwitchView.setOnStateChangeListener(this);
    }

    public void setCropCallback(CropCallback cropCallback) {
        this.cropCallback = cropCallback;
    }

    /**
     * Must be called before any touch, rotate or save, since it sets imagePath, originalBorder and
     * the image size that decoding and mapping read; the bitmap itself is decoded later on the
     * handler.
     */
    public void loadImage(String path, Border border, DocType docType) {
        this.imagePath = path;
        this.originalBorder = border;
        this.docType = docType;

        // modes 0 and 6 are not offered here
        List<Integer> docTypes = DocumentUtils.getSupportedTypeCodes();
        // Both codes must be in the list: indexOf returns -1 for a missing one and remove(-1)
        // throws. Passing an int index selects List.remove(int), which removes by position.
        docTypes.remove(docTypes.indexOf(Integer.valueOf(0)));
        docTypes.remove(docTypes.indexOf(Integer.valueOf(6)));
        modeSwitchView.setModeList(docTypes);

        modeSwitchView.setCurrentMode(DocumentUtils.toDocTypeCode(docType));
        // A new image starts with no grabbed corners and no user rotation.
        movedPointMask = 0;
        this.rotation = 0;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the header size without allocating pixels; decodeScaledBitmap later uses
            // this size to choose the sample size.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);
            imageWidth = options.outWidth;
            imageHeight = options.outHeight;
            ExifInterface exifInterface = new ExifInterface(imagePath);
            // A missing tag yields 0, which orientationToDegrees treats as no turn.
            exifOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            // Posted so the decode runs after displayLayout has been measured, since
            // decodeScaledBitmap fits to its measured size.
            displayLayout.post(new Runnable() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(200);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the three rotation tag values to degrees; every other value, including 0 and the
     * mirrored ones, gives 0.
     */
    private int orientationToDegrees(int orientation) {
        int deg = 0;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                deg = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                deg = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                deg = 270;
                break;
        }
        return deg;
    }

    /**
     * Clears only what ImageCropBorder draws; cropBorder keeps its points, so touch handling still
     * sees them.
     */
    public void resetBorder() {
        imageCropBorder.clearBorder();
    }

    /**
     * Dropping layoutRect lets the next layout place the image view at its default position
     * instead of the last panned one.
     */
    public void clear() {
        keepOutView.setImageBitmap(null);
        imageView.setImageBitmap(null);
        modeSwitchView.reset();
        layoutRect = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_rotate: {
                // Keeps rotation within 0 to 270: 270 + 90 = 360 becomes 0.
                rotation += 90;
                rotation = rotation % 360;
                // The old bounds are saved before the new bitmap changes them, because
                // transformBorder needs both the old and the new rectangle.
                final int l = imageView.getLeft();
                final int t = imageView.getTop();
                final int w = imageView.getWidth();
                final int h = imageView.getHeight();
                // The bitmap is decoded again from the file with the updated rotation, rather than
                // by rotating the bitmap already shown. The turned image is laid out afresh, not
                // at the position the user dragged the old one to.
                layoutRect = null;
                croppedBitmap = decodeScaledBitmap(imagePath,
                        displayLayout.getMeasuredWidth(), displayLayout.getMeasuredHeight());
                imageView.setImageBitmap(croppedBitmap);
                // Posted so the new bounds are read after the image view has been laid out with
                // the turned bitmap.
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        final int ll = imageView.getLeft();
                        final int tt = imageView.getTop();
                        final int ww = imageView.getWidth();
                        final int hh = imageView.getHeight();
                        // Turns the border 90° clockwise along with the image, from the old
                        // rectangle into the new one.
                        cropBorder = transformBorder(cropBorder, l, t, w, h, ll, tt, ww, hh);
                        imageCropBorder.setBorder(cropBorder, isConvex(cropBorder.points));
                    }
                });
                break;
            }
            case R.id.btn_save: {
                // Every corner is mapped back to image coordinates, but only those whose bit is
                // set in movedPointMask replace the received values; the others keep their exact
                // input coordinates instead of ones that passed through two integer-truncating
                // mappings. Math.pow(2, i) equals 1 << i, so mask 5 copies corners 0 and 2.
                Border imageBorder = toImageBorder(cropBorder);
                for (int i = 0; i < imageBorder.points.length; i++) {
                    if ((movedPointMask & ((int) Math.pow(2, i))) != 0) {
                        originalBorder.points[i] = imageBorder.points[i];
                    }
                }
                Logger.debug(LOG, "onClick: mFinalBorder    " + originalBorder.toString());
                // setCropCallback must have been called before save; originalBorder is changed in
                // place before being passed on.
                cropCallback.onCropDone(originalBorder, docType, rotation);
                break;
            }
        }
    }

    @Override
    public void onModeChanged(int viewType) {
        // Only stored here; the chosen type is reported when saving.
        docType = DocumentUtils.toDocType(viewType);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        int min = (getMeasuredWidth() < getMeasuredHeight()) ? getMeasuredWidth() : getMeasuredHeight();
        layoutParams.width = min / 4;
        layoutParams.height = min / 4;
        layoutParams.setMargins(0, min / 12, 0, 0);
        keepOutView.setLayoutParams(layoutParams);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (layoutRect != null && !layoutRect.isEmpty()) {
            imageView.layout(layoutRect.left, layoutRect.top, layoutRect.right, layoutRect.bottom);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Until cropBorder has a points array, every event is refused, so onTouchEvent and
        // isConvex never index a null array.
        if (cropBorder.points == null) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                // block moves below the top of the mode switch
                if (ev.getY() > modeSwitchView.getTop()) {
                    return false;
                }
                break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getX();
                downY = (int) event.getY();
                // A touch within 75 pixels of a corner on both axes, a square rather than a
                // circle, grabs it. The loop does not stop at the first match: every corner in
                // range gets its bit set and the last one becomes activePoint.
                if (cropBorder.isValid()) {
                    for (int i = 0; i < cropBorder.points.length; i++) {
                        if (Math.abs(downX - cropBorder.points[i].x) > 75
                                || Math.abs(downY - cropBorder.points[i].y) > 75) {
                            continue;
                        }
                        activePoint = i;
                        movedPointMask |= ((int) Math.pow(2, activePoint));
                        // offset is half the horizontal margin between display and image view and
                        // also half the side of the close-up crop; the corner must lie more than
                        // offset from every display edge so the square around it fits inside the
                        // snapshot.
                        int offset = (displayLayout.getWidth() - imageView.getWidth()) / 2;
                        if (cropBorder.points[i].x < displayLayout.getWidth() - offset
                                && cropBorder.points[i].x > offset
                                && cropBorder.points[i].y < displayLayout.getHeight() - offset
                                && cropBorder.points[i].y > offset) {

                            keepOutView.setVisibility(View.VISIBLE);
                            drawMagnifier(cropBorder.points[i].x, cropBorder.points[i].y);
                        } else {
                            keepOutView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Releasing always ends corner dragging; the save button stays clickable only
                // while the corners form a convex shape.
                if (activePoint != -1) {
                    keepOutView.setVisibility(View.INVISIBLE);
                }
                activePoint = -1;
                if (isConvex(cropBorder.points)) {
                    saveButton.setClickable(true);
                    saveButton.setBackgroundResource(R.drawable.argus_complete_enable_ic);
                } else {
                    saveButton.setClickable(false);
                    saveButton.setBackgroundResource(R.drawable.argus_complete_disable_ic);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int x = (int) event.getX();
                int y = (int) event.getY();
                if (activePoint >= 0) {
                    // The corner jumps to the finger position itself, not by the drag delta.
                    cropBorder.points[activePoint].x = x;
                    cropBorder.points[activePoint].y = y;
                    imageCropBorder.setBorder(cropBorder, isConvex(cropBorder.points));
                    drawMagnifier(x, y);
                } else {
                    // No corner grabbed: the image view is panned by the delta since the last
                    // accepted point.
                    int l = imageView.getLeft() + x - downX;
                    int t = imageView.getTop() + y - downY;
                    int r = imageView.getRight() + x - downX;
                    int b = imageView.getBottom() + y - downY;
                    boolean isTop;
                    boolean isLeft;
                    // The image may slide at most three quarters of its width past the left or
                    // right edge and a quarter of its height past the top or bottom; for an
                    // 800-wide view, l at -600 or below hits the limit. isLeft and isTop are true
                    // only while that axis stays within its limit.
                    if (l <= -imageView.getWidth() * 0.75) {
                        l = (int) (-imageView.getWidth() * 0.75);
                        r = l + imageView.getWidth();
                        isLeft = false;
                    } else if (r >= displayLayout.getMeasuredWidth() + imageView.getWidth() * 0.75) {
                        r = (int) (displayLayout.getMeasuredWidth() + imageView.getWidth() * 0.75);
                        l = r - imageView.getWidth();
                        isLeft = false;
                    } else {
                        isLeft = true;
                    }
                    if (t <= -imageView.getHeight() * 0.25) {
                        t = (int) (-imageView.getHeight() * 0.25);
                        b = t + imageView.getHeight();
                        isTop = false;
                    } else if (b >= displayLayout.getMeasuredHeight() + imageView.getHeight() * 0.25) {
                        b = (int) (displayLayout.getMeasuredHeight() + imageView.getHeight() * 0.25);
                        t = b - imageView.getHeight();
                        isTop = false;
                    } else {
                        isTop = true;
                    }
                    // A move that hits either limit is dropped whole: the clamped values are not
                    // applied and downX and downY stay, so the next move is measured from the last
                    // accepted point.
                    if (isTop && isLeft) {
                        imageView.layout(l, t, r, b);
                        // Stored so onLayout keeps this position across relayouts.
                        layoutRect = new Rect(l, t, r, b);
                        // The border shifts by the same delta, so it stays on the same image
                        // pixels.
                        cropBorder = translateBorder(x - downX, y - downY, cropBorder);
                        imageCropBorder.setBorder(cropBorder, isConvex(cropBorder.points));
                        downX = x;
                        downY = y;
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Seeds keepOutView with a square of side 2·offset cut from the centre of a snapshot of
     * displayLayout, so it has content before any corner is grabbed. The snapshot uses RGB_565,
     * two bytes per pixel, and is recycled once the crop is made.
     */
    private void captureMagnifier() {
        Bitmap canvasBitmap = Bitmap.createBitmap(displayLayout.getWidth(), displayLayout.getHeight(), Bitmap.Config.RGB_565);
        Canvas cacheCanvas = new Canvas(canvasBitmap);
        displayLayout.draw(cacheCanvas);
        int offset = (displayLayout.getWidth() - imageView.getWidth()) / 2;
        Bitmap magnifierBitmap = Bitmap.createBitmap(canvasBitmap,
                displayLayout.getWidth() / 2 - offset,
                displayLayout.getHeight() / 2 - offset,
                offset * 2, offset * 2);
        keepOutView.setImageBitmap(magnifierBitmap);
        canvasBitmap.recycle();
    }

    /**
     * Requires activePoint >= 0 and four corners. The two edges meeting at the active corner and
     * its handle circle are drawn onto the snapshot in the current convex or concave colour;
     * (activePoint - 1 + 4) % 4 and (activePoint + 1) % 4 give the neighbours, e.g. 3 and 1 for
     * corner 0.
     */
    private void drawMagnifier(int x, int y) {
        Bitmap canvasBitmap = Bitmap.createBitmap(displayLayout.getWidth(), displayLayout.getHeight(), Bitmap.Config.RGB_565);
        Canvas cacheCanvas = new Canvas(canvasBitmap);
        displayLayout.draw(cacheCanvas);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        if (isConvex(cropBorder.points)) {
            paint.setColor(getResources().getColor(R.color.imagecrop_borderline_convex));
        } else {
            paint.setColor(getResources().getColor(R.color.imagecrop_borderline_concave));
        }
        paint.setStrokeWidth(2);
        cacheCanvas.drawLine(
                cropBorder.points[(activePoint - 1 + 4) % 4].x,
                cropBorder.points[(activePoint - 1 + 4) % 4].y,
                cropBorder.points[activePoint].x,
                cropBorder.points[activePoint].y, paint);
        cacheCanvas.drawLine(
                cropBorder.points[activePoint].x,
                cropBorder.points[activePoint].y,
                cropBorder.points[(activePoint + 1) % 4].x,
                cropBorder.points[(activePoint + 1) % 4].y, paint);
        paint.setColor(getResources().getColor(R.color.imagecrop_circlecenter));
        paint.setStyle(Paint.Style.FILL);
        cacheCanvas.drawCircle(cropBorder.points[activePoint].x, cropBorder.points[activePoint].y, 10, paint);
        paint.setColor(getResources().getColor(R.color.imagecrop_circlering));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        cacheCanvas.drawCircle(cropBorder.points[activePoint].x, cropBorder.points[activePoint].y, 10, paint);

        int offset = (displayLayout.getWidth() - imageView.getWidth()) / 2;
        // The square centred on (x, y) is cut only when it lies fully inside the snapshot, since
        // createBitmap would go out of bounds otherwise; outside that area the close-up is hidden.
        if (x < displayLayout.getWidth() - offset && x > offset
                && y < displayLayout.getHeight() - offset && y > offset) {

            keepOutView.setVisibility(View.VISIBLE);
            Bitmap magnifierBitmap = Bitmap.createBitmap(canvasBitmap,
                    x - offset, y - offset, offset * 2, offset * 2);
            keepOutView.setImageBitmap(magnifierBitmap);
        } else {
            keepOutView.setVisibility(View.INVISIBLE);
        }
        canvasBitmap.recycle();
    }

    /**
     * Decodes the file, turns it by the EXIF angle plus the user rotation and scales it to fill
     * 87.5% of the limiting side of maxWidth × maxHeight, keeping its aspect ratio. Needs the
     * image size from loadImage.
     */
    private Bitmap decodeScaledBitmap(String path, int maxWidth, int maxHeight) {
        Matrix matrix = new Matrix();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // Files 4096 pixels or more on either side are decoded at half size, a quarter of the
        // pixels.
        options.inSampleSize = (imageHeight >= 4096 || imageWidth >= 4096) ? 2 : 1;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        float imgWidth = bitmap.getWidth();
        float imgHeight = bitmap.getHeight();
        float viewRatio = ((float) maxWidth / (float) maxHeight);
        // Total turn, e.g. EXIF 90 plus user 270 gives 0.
        int orientation = (rotation + orientationToDegrees(exifOrientation)) % 360;
        matrix.setRotate(orientation);
        // Each case rotates about the origin, shifts the result back into positive coordinates,
        // then scales. For 90 and 270 the shown width is the bitmap height, so the ratio is height
        // over width. Example at 0°: view 1000×1600 (ratio 0.625), bitmap 2000×1500 (ratio 1.33)
        // is width-limited, giving 875×656 and scale 0.4375 on both axes.
        switch (orientation) {
            case 90:
                // After a 90° turn x becomes -y, spanning -imgHeight to 0; adding imgHeight brings
                // it back to 0 to imgHeight.
                matrix.postTranslate(imgHeight, 0);
                float imgRatio1 = (float) imgHeight / imgWidth;
                float width1 = 0, height1 = 0;
                if (imgRatio1 > viewRatio) {
                    width1 = (float) (maxWidth * 0.875);
                    height1 = width1 / imgRatio1;
                } else {
                    height1 = (float) (maxHeight * 0.875);
                    width1 = height1 * imgRatio1;
                }
                matrix.postScale(width1 / imgHeight, height1 / imgWidth);
                break;
            case 180:
                // A 180° turn negates both axes, so both are shifted back.
                matrix.postTranslate(imgWidth, imgHeight);
                float imgRatio2 = (float) imgWidth / imgHeight;
                float width2 = 0, height2 = 0;
                if (imgRatio2 > viewRatio) {
                    width2 = (float) (maxWidth * 0.875);
                    height2 = width2 / imgRatio2;
                } else {
                    height2 = (float) (maxHeight * 0.875);
                    width2 = height2 * imgRatio2;
                }
                matrix.postScale(width2 / imgWidth, height2 / imgHeight);
                break;
            case 270:
                // After a 270° turn y becomes -x, spanning -imgWidth to 0.
                matrix.postTranslate(0, imgWidth);
                float imgRatio3 = (float) imgHeight / imgWidth;
                float width3 = 0, height3 = 0;
                if (imgRatio3 > viewRatio) {
                    width3 = (float) (maxWidth * 0.875);
                    height3 = width3 / imgRatio3;
                } else {
                    height3 = (float) (maxHeight * 0.875);
                    width3 = height3 * imgRatio3;
                }
                matrix.postScale(width3 / imgHeight, height3 / imgWidth);
                break;
            default:
                matrix.postTranslate(0, 0);
                float imgRatio = (float) imgWidth / imgHeight;
                float width = 0, height = 0;
                if (imgRatio > viewRatio) {
                    width = (float) (maxWidth * 0.875);
                    height = width / imgRatio;
                } else {
                    height = (float) (maxHeight * 0.875);
                    width = height * imgRatio;
                }
                matrix.postScale(width / imgWidth, height / imgHeight);
                break;
        }
        Bitmap dstBitmap = Bitmap.createBitmap(bitmap, 0, 0, (int) imgWidth, (int) imgHeight, matrix, false);
        // createBitmap may return the source itself; only a distinct result lets the source be
        // recycled.
        if (!dstBitmap.equals(bitmap)) {
            bitmap.recycle();
        }
        return dstBitmap;
    }

    /**
     * Scales and shifts border points from image pixels into view coordinates without rotating
     * them, so the border is taken as already in the upright frame, whose size for EXIF 90 and 270
     * is the raw size swapped. Example: raw 4000×3000 with EXIF 90 gives a 3000×4000 frame; a
     * 656×875 view at (172, 100) maps (3000, 0) to (828, 100).
     */
    private Border toViewBorder(Border border) {
        Matrix matrix = new Matrix();
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_180: {
                matrix.setScale(
                        (float) imageView.getWidth() / (float) imageWidth,
                        (float) imageView.getHeight() / (float) imageHeight);
                matrix.postTranslate(imageView.getLeft(), imageView.getTop());
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_90: {
                matrix.setScale(
                        (float) imageView.getWidth() / (float) imageHeight,
                        (float) imageView.getHeight() / (float) imageWidth);
                matrix.postTranslate(imageView.getLeft(), imageView.getTop());
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_270: {
                matrix.setScale(
                        (float) imageView.getWidth() / (float) imageHeight,
                        (float) imageView.getHeight() / (float) imageWidth);
                matrix.postTranslate(imageView.getLeft(), imageView.getTop());
                break;
            }
            default: {
                matrix.setScale(
                        (float) imageView.getWidth() / (float) imageWidth,
                        (float) imageView.getHeight() / (float) imageHeight);
                matrix.postTranslate(imageView.getLeft(), imageView.getTop());
                break;
            }
        }
        // Points are flattened into x,y pairs for mapPoints and truncated back to ints afterwards.
        float src[] = new float[border.points.length * 2];
        for (int i = 0; i < border.points.length; i++) {
            src[i * 2] = border.points[i].x;
            src[i * 2 + 1] = border.points[i].y;
        }
        float dst[] = new float[src.length];
        matrix.mapPoints(dst, 0, src, 0, dst.length >> 1);

        Point[] points = new Point[border.points.length];
        for (int i = 0; i < points.length; i++) {
            points[i] = new Point((int) dst[i * 2], (int) dst[i * 2 + 1]);
        }
        Border result = new Border();
        result.points = points;
        return result;
    }

    /**
     * Returns a new border shifted by (x, y); the input border is left unchanged.
     */
    private Border translateBorder(int x, int y, Border border) {
        Matrix matrix = new Matrix();
        matrix.setTranslate(x, y);
        float src[] = new float[border.points.length * 2];
        for (int i = 0; i < border.points.length; i++) {
            src[i * 2] = border.points[i].x;
            src[i * 2 + 1] = border.points[i].y;
        }

        float dst[] = new float[src.length];
        matrix.mapPoints(dst, 0, src, 0, dst.length >> 1);
        Point[] points = new Point[border.points.length];
        for (int i = 0; i < points.length; i++) {
            points[i] = new Point((int) dst[i * 2], (int) dst[i * 2 + 1]);
        }
        Border result = new Border();
        result.points = points;
        return result;
    }

    /**
     * Maps a border from the old image rectangle to the new one after a 90° clockwise turn: move
     * to the old origin, rotate, shift by the old height, stretch the h0×w0 result to w×h, then
     * move to the new origin. Example: the old top-left corner ends at (l + w, t), the new
     * top-right.
     */
    private Border transformBorder(Border border, int l0, int t0, int w0, int h0, int l, int t, int w, int h) {
        Matrix matrix = new Matrix();
        matrix.setTranslate(-l0, -t0);
        matrix.postRotate(90);
        matrix.postTranslate(h0, 0);
        matrix.postScale((float) w / (float) h0, (float) h / (float) w0);
        matrix.postTranslate(l, t);
        float src[] = new float[border.points.length * 2];
        for (int i = 0; i < border.points.length; i++) {
            src[i * 2] = border.points[i].x;
            src[i * 2 + 1] = border.points[i].y;
        }

        float dst[] = new float[src.length];
        matrix.mapPoints(dst, 0, src, 0, dst.length >> 1);
        Point[] points = new Point[border.points.length];
        for (int i = 0; i < points.length; i++) {
            points[i] = new Point((int) dst[i * 2], (int) dst[i * 2 + 1]);
        }
        Border result = new Border();
        result.points = points;
        return result;
    }

    /**
     * Reverses the display mapping: removes the view offset, undoes the user rotation with a turn
     * of 360 - rotation, scales to the upright frame (raw size swapped for EXIF 90 and 270) and
     * shifts the result back into positive coordinates. The result lies in the same frame
     * toViewBorder reads, so its corners can replace those of originalBorder.
     */
    private Border toImageBorder(Border border) {
        Matrix matrix = new Matrix();
        matrix.setTranslate(-imageView.getLeft(), -imageView.getTop());
        int bitmapWidth, bitmapHeight;
        switch (orientationToDegrees(exifOrientation)) {
            case 90:
            case 270:
                bitmapWidth = imageHeight;
                bitmapHeight = imageWidth;
                break;
            case 0:
            case 180:
                bitmapWidth = imageWidth;
                bitmapHeight = imageHeight;
                break;
            default:
                bitmapWidth = bitmapHeight = 0;
                break;
        }
        int degrees = rotation % 360;
        matrix.postRotate(360 - degrees);
        switch (degrees) {
            case 90: {
                matrix.postScale(
                        (float) bitmapHeight / (float) imageView.getWidth(),
                        (float) bitmapWidth / (float) imageView.getHeight());
                matrix.postTranslate(0, bitmapHeight);
                break;
            }
            case 180: {
                matrix.postScale(
                        (float) bitmapWidth / (float) imageView.getWidth(),
                        (float) bitmapHeight / (float) imageView.getHeight());
                matrix.postTranslate(bitmapWidth, bitmapHeight);
                break;
            }
            case 270: {
                matrix.postScale(
                        (float) bitmapHeight / (float) imageView.getWidth(),
                        (float) bitmapWidth / (float) imageView.getHeight());
                matrix.postTranslate(bitmapWidth, 0);
                break;
            }
            default: {
                matrix.postScale(
                        (float) bitmapWidth / (float) imageView.getWidth(),
                        (float) bitmapHeight / (float) imageView.getHeight());
                matrix.postTranslate(0, 0);
                break;
            }
        }

        float src[] = new float[border.points.length * 2];
        for (int i = 0; i < border.points.length; i++) {
            src[i * 2] = border.points[i].x;
            src[i * 2 + 1] = border.points[i].y;
        }

        float dst[] = new float[src.length];
        matrix.mapPoints(dst, 0, src, 0, dst.length >> 1);

        Point[] points = new Point[border.points.length];
        for (int i = 0; i < points.length; i++) {
            points[i] = new Point((int) dst[i * 2], (int) dst[i * 2 + 1]);
        }
        Border result = new Border();
        result.points = points;
        return result;
    }

    /**
     * check if the border is convex
     */
    private boolean isConvex(Point[] points) {
        // Fewer than four points are accepted without any test.
        if (points.length < 4) {
            return true;
        }
        boolean flag = false;
        int size = points.length;
        // For each run of three consecutive corners, wrapping at the end, the z-part of the cross
        // product of the two edges is taken; the shape is convex only when every sign matches the
        // first, and zero counts as not positive. Example: square (0,0), (10,0), (10,10), (0,10)
        // gives -100 at every corner, so true.
        for (int i = 0; i < size; ++i) {
            double dx1 = points[(i + 2) % size].x - points[(i + 1) % size].x;
            double dy1 = points[(i + 2) % size].y - points[(i + 1) % size].y;
            double dx2 = points[(i + 1) % size].x - points[i].x;
            double dy2 = points[(i + 1) % size].y - points[i].y;
            double cross = dx1 * dy2 - dx2 * dy1;
            if (i == 0)
                flag = (cross > 0);
            else {
                if (flag != (cross > 0))
                    return false;
            }
        }
        return true;
    }
}
