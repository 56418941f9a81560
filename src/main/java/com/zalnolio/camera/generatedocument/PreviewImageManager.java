/*
 * Turns camera preview frames into RGB bitmaps and hands them to an SDK tracking engine for border
 * detection. start() creates a background handler thread and builds RenderScript on it.
 * createImageReaderProxy registers this object as the frame listener on that handler, setEnabled
 * gates processing, and stop() joins the thread and frees RenderScript. onImageAvailable drops a
 * frame unless processing is enabled, RenderScript is ready, the SDK is initialized and the engine
 * is idle. Otherwise the frame's YUV planes are packed into an interleaved byte array, converted
 * to a bitmap, passed to detectBorder with the current document type, and then recycled.
 */
package com.zalnolio.camera.generatedocument;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

import com.zalnolio.camera.log.Logger;
import com.zalnolio.camera.hardware.imaging.proxy.ImageProxy;
import com.zalnolio.camera.hardware.imaging.proxy.ImageReaderFactory;
import com.zalnolio.camera.hardware.imaging.proxy.ImageReaderProxy;
import com.lenovo.device.dolphin.impl.card.AppContext;
import com.lenovo.device.dolphin.sdk.Dolphin;
import com.lenovo.device.dolphin.sdk.DolphinException;
import com.lenovo.device.dolphin.sdk.TrackingEngine;
import com.lenovo.device.dolphin.sdk.callback.TrackingListener;
import com.lenovo.device.dolphin.sdk.model.DocType;

import java.nio.ByteBuffer;
import java.util.List;

public class PreviewImageManager implements ImageReaderProxy.OnImageAvailableListener {
    private static final Logger.Tag log = new Logger.Tag("PreviewImageManager");

    private ImageReaderProxy imageReader;
    private Handler handler;
    private HandlerThread previewThread;

    /**
     * Set by start and cleared by stop, so repeated start calls do nothing until stop runs.
     */
    private boolean started;
    /**
     * Read on the frame thread and written by setEnabled from any thread, always under lock.
     */
    private boolean enabled;
    /**
     * Size of the last frame that reached the size check. Both values are reset to zero when a
     * reader is created or released.
     */
    private int previewWidth, previewHeight;
    private Object lock = new Object();

    private TrackingEngine trackingEngine;
    /**
     * Attached only when the engine is fetched in onImageAvailable, so it must be set before the
     * first processed frame after each start.
     */
    private TrackingListener trackingListener;
    private RenderScript renderScript;
    private ScriptIntrinsicYuvToRGB yuvToRgbScript;
    private DocType docType = DocType.ORDINARY_TEXT;
    /**
     * Set on the preview thread once RenderScript and the intrinsic are built. Frames that arrive
     * earlier are dropped.
     */
    private boolean renderScriptReady;

    public PreviewImageManager() {
        Logger.debug(log, "New PreviewImageManager");
        enabled = false;
        renderScriptReady = false;
    }

    /**
     * Passes the current handler, so start() must run first for frame callbacks to be posted to
     * the preview thread.
     */
    public ImageReaderProxy createImageReaderProxy(int width, int height, int format, int maxImage) {
        Logger.debug(log, "createImageReaderProxy, width " + width + ", height " + height);
        previewHeight = 0;
        previewWidth = 0;
        imageReader =
                ImageReaderFactory.create(width, height, format, maxImage);
        imageReader.setOnImageAvailableListener(this, handler);
        return imageReader;
    }

    /**
     * With no reader it only zeroes the dimensions.
     */
    public void releaseImageReaderProxy() {
        Logger.debug(log, "releaseImageReaderProxy");
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        previewHeight = 0;
        previewWidth = 0;
    }

    public void start() {
        if (!started) {
            previewThread = new HandlerThread("PreviewImageThread");
            previewThread.setPriority(Thread.NORM_PRIORITY);
            previewThread.start();
            handler = new Handler(previewThread.getLooper());

            // RenderScript is created on the preview thread itself. Because the handler runs tasks
            // in order, this finishes before any frame callback that is posted later to the same
            // handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    renderScript = RenderScript.create(AppContext.getInstance().getContext());
                    yuvToRgbScript = ScriptIntrinsicYuvToRGB.create(renderScript,
                            Element.U8_4(renderScript));
                    renderScriptReady = true;
                }
            });
            started = true;
        }
    }

    public void stop() {
        if (started) {
            // quitSafely lets frames already queued finish, and join waits for them before the
            // engine is let go and RenderScript is destroyed below.
            previewThread.quitSafely();
            try {
                previewThread.join();
                // These fields are cleared only after a successful join. The engine is fetched
                // again, with the listener attached, on the first usable frame after the next
                // start.
                trackingEngine = null;
                previewThread = null;
                handler = null;
            } catch (InterruptedException e) {
                Logger.error(log, "Exception!" + e);
            }
            started = false;
            renderScriptReady = false;
            if (renderScript != null) {
                renderScript.destroy();
                renderScript = null;
            }
            if (yuvToRgbScript != null) {
                yuvToRgbScript.destroy();
                yuvToRgbScript = null;
            }
        }
        // The document type goes back to ordinary text on every stop, even when the manager was
        // never started.
        docType = DocType.ORDINARY_TEXT;
    }

    public void setDocType(DocType docType) {
        this.docType = docType;
    }

    @Override
    public void onImageAvailable() {
        ImageProxy image = null;
        try {
            // A runtime failure is logged and leaves image null, so the frame is skipped.
            image = imageReader.acquireLatestImage();
        } catch(RuntimeException e) {
            Logger.error(log, e.getLocalizedMessage(), e.fillInStackTrace());
        }
        if (image == null) {
            return;
        }

        // We can change enable state at anytime, so need use a lock to protect it
        synchronized (lock) {
            if (!enabled) {
                image.close();
                return;
            }
        }

        // Every early return closes the image first, giving the buffer back to the reader.
        if (!renderScriptReady) {
            Logger.debug(log, "RenderScript is not init, return now");
            image.close();
            return;
        }

        if (!Dolphin.getInstance().isInited()) {
            Logger.debug(log, "Dolphin is not init, return now");
            image.close();
            return;
        }

        // The engine is fetched lazily on the first frame that passes the checks above, and the
        // listener is attached at that moment.
        if (trackingEngine == null) {
            try {
                trackingEngine = Dolphin.getInstance().getTrackingEngine();
                trackingEngine.setListener(trackingListener);
            } catch (DolphinException e) {
                Logger.error(log, "Create tracking engine failed. \n" + e.getLocalizedMessage());
                image.close();
                return;
            } catch (Exception e) {
                Logger.error(log, "Create tracking engine failed. \n" + e.getLocalizedMessage());
                image.close();
                return;
            }
        }

        // A busy engine drops the frame rather than queueing it, so detection only ever sees a
        // frame that arrived while the engine was idle.
        if (trackingEngine.isBusy()) {
            image.close();
            return;
        }

        // Dimensions come from the image, not its crop rect. A zero size is rejected before any
        // buffer is allocated.
        previewWidth  = image.getWidth();
        previewHeight = image.getHeight();
        if (previewWidth == 0 || previewHeight == 0) {
            image.close();
            return;
        }

        Bitmap bitmap;
        try {
            // Output format 2 stores all luma, then interleaves V and U. The image is closed as
            // soon as its bytes are copied, before detection runs.
            byte[] data = toYuvBytes(image, 2);
            bitmap = convertYuvToBitmap(data, previewWidth, previewHeight);
            image.close(); // close image asap
        } catch (Exception e) {
            image.close();
            Logger.error(log, "Convert YUV to RGB failed! " + e);
            return;
        }

        // A detection failure is only logged. The bitmap is recycled either way.
        try {
            trackingEngine.detectBorder(bitmap, docType);
        } catch (DolphinException e) {
            Logger.error(log, "Detect border failed! " + e);
        }
        bitmap.recycle();
    }

    public void setTrackingListener(TrackingListener listener) {
        this.trackingListener = listener;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public void setEnabled(boolean enabled) {
        synchronized (lock) {
            this.enabled = enabled;
        }
    }

    /**
     * Returns null when the RenderScript objects are absent, for example after stop. Otherwise it
     * builds a one-dimensional U8 input sized to the byte array and a w by h RGBA output, runs the
     * intrinsic, and copies the result into a new ARGB_8888 bitmap. Both allocations are then
     * destroyed, since a fresh pair is made for each frame.
     */
    private Bitmap convertYuvToBitmap(byte[] data, int w, int h) {
        Bitmap bitmap = null;
        if (renderScript == null) {
            return bitmap;
        }
        if (yuvToRgbScript == null) {
            return bitmap;
        }

        // Create YuvAllocation.
        Type.Builder yuvTypeBuilder = new Type.Builder(renderScript, Element.U8(renderScript))
                .setX(data.length);
        Type yuvType = yuvTypeBuilder.create();
        Allocation yuvAllocation = Allocation.createTyped(renderScript, yuvType,
                Allocation.USAGE_SCRIPT);
        yuvType.destroy();

        // Create rgbAllocation.
        Type.Builder rgbTypeBuilder = new Type.Builder(renderScript, Element.RGBA_8888(renderScript))
                .setX(w)
                .setY(h);
        Type rgbType = rgbTypeBuilder.create();
        Allocation rgbAllocation = Allocation.createTyped(renderScript, rgbType, Allocation
                .USAGE_SCRIPT);
        rgbType.destroy();
        // Do really convert.
        if (yuvAllocation != null && rgbAllocation != null && yuvToRgbScript != null) {
            yuvAllocation.copyFrom(data);
            yuvToRgbScript.setInput(yuvAllocation);
            yuvToRgbScript.forEach(rgbAllocation);

            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            rgbAllocation.copyTo(bitmap);
        }

        // Destroy them.
        if (yuvAllocation != null) {
            yuvAllocation.destroy();
        }
        if (rgbAllocation != null) {
            rgbAllocation.destroy();
        }
        return bitmap;
    }

    /**
     * Any other format makes toYuvBytes throw, which onImageAvailable catches and logs.
     */
    private static boolean isSupportedFormat(ImageProxy image) {
        switch (image.getFormat()) {
            case ImageFormat.YUV_420_888:
            case ImageFormat.NV21:
            case ImageFormat.YV12:
                return true;
            default:
                return false;
        }
    }

    /**
     * Get a byte array image data from an Image object.
     * @param image input Image object, with format YUV_420_888, NV21, or YV12.
     * @param outputFormat Output format of this function, can be COLOR_FormatYUV420Planar or
     *                     COLOR_FormatYUV420SemiPlanar
     */
    private static byte[] toYuvBytes(ImageProxy image, int outputFormat) {
        // Format 1 writes planar U then V. Format 2 interleaves V and U.
        if (outputFormat != 1 && outputFormat != 2) {
            throw new IllegalArgumentException("only support COLOR_FormatI420 " + "and COLOR_FormatNV21");
        }
        if (!isSupportedFormat(image)) {
            throw new RuntimeException("can't convert Image to byte array, format " + image.getFormat());
        }
        Rect crop = image.getCropRect();
        int imageFormat = image.getFormat();
        int width = crop.width();
        int height = crop.height();
        List<ImageProxy.Plane> planes = image.getPlanes();
        // Size follows the format's bits per pixel. For example, a 640 by 480 crop of YUV_420_888
        // at 12 bits gives 640*480*12/8 = 460800 bytes: 307200 of luma and 153600 of chroma.
        byte[] data = new byte[width * height * ImageFormat.getBitsPerPixel(imageFormat) / 8];
        // Scratch row sized to the luma row stride and reused for strided rows of every plane.
        byte[] rowData = new byte[planes.get(0).getRowStride()];
        int channelOffset = 0;
        int outputStride = 1;
        for (int i = 0; i < planes.size(); i++) {
            switch (i) {
                case 0:
                    channelOffset = 0;
                    outputStride = 1;
                    break;
                case 1:
                    if (outputFormat == 1) {
                        channelOffset = width * height;
                        outputStride = 1;
                    } else if (outputFormat == 2) {
                        // With format 2 at 640 by 480, U samples land at 307201, 307203 and so on,
                        // while V samples from case 2 land at 307200, 307202 and so on, so the two
                        // interleave.
                        channelOffset = width * height + 1;
                        outputStride = 2;
                    }
                    break;
                case 2:
                    if (outputFormat == 1) {
                        // V follows a quarter-size U plane. For 640 by 480 that is 640*480*1.25 =
                        // 384000.
                        channelOffset = (int) (width * height * 1.25);
                        outputStride = 1;
                    } else if (outputFormat == 2) {
                        channelOffset = width * height;
                        outputStride = 2;
                    }
                    break;
            }
            ByteBuffer buffer = planes.get(i).getBuffer();
            int rowStride = planes.get(i).getRowStride();
            int pixelStride = planes.get(i).getPixelStride();
            // Chroma planes are half width and half height, so for planes 1 and 2 both the sizes
            // and the crop offsets shift right by one.
            int widthFactor = i == 0 ? 0 : 1;
            int w = width >> widthFactor;
            int h = height >> widthFactor;
            // Set buffer as the cropping rectangle.
            buffer.position((crop.top >> widthFactor) * rowStride + (crop.left >> widthFactor) * pixelStride);
            for (int row = 0; row < h; row++) {
                int length;
                // When the source row and the output are both contiguous, the row is copied with
                // one bulk get.
                if (pixelStride == 1 && outputStride == 1) {
                    length = w;
                    buffer.get(data, channelOffset, length);
                    channelOffset += length;
                } else {
                    // use rowData to optimize, maybe get more bytes than necessary
                    // only use it if skipping occurs
                    length = (w - 1) * pixelStride + 1;
                    buffer.get(rowData, 0, length);
                    for (int col = 0; col < w; col++) {
                        data[channelOffset] = rowData[col * pixelStride];
                        channelOffset += outputStride;
                    }
                }
                // There is no skip after the last row, because the buffer may end before a full
                // row stride.
                if (row < h - 1) {
                    // skip some bytes if stride larger than width
                    buffer.position(buffer.position() + rowStride - length);
                }
            }
        }
        return data;
    }

}
