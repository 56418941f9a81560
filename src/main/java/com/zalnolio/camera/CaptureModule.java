/*
 * Drives the back camera through camera2 for the host screen. openCamera finds the back camera,
 * prepares a JPEG reader at the largest JPEG size and collects the preview targets: the host's
 * texture plus a tracking reader at the smallest YUV size. The open callback then builds a session
 * over those targets and the JPEG surface, and the configured session repeats a preview request on
 * the targets alone. Borders found in the frames come back through the preview image manager and
 * are drawn on the main thread; a shutter press captures one still into the JPEG reader, and
 * closeCamera undoes all of it.
 */
package com.zalnolio.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import com.a.a.a.a.g;
import com.lenovo.device.dolphin.sdk.callback.TrackingListener;
import com.lenovo.device.dolphin.sdk.model.Border;
import com.zalnolio.camera.app.CameraHost;
import com.zalnolio.camera.generatedocument.PreviewImageManager;
import com.zalnolio.camera.generatedocument.document.BorderStabilizer;
import com.zalnolio.camera.log.Logger;
import com.zalnolio.camera.module.BaseCameraModule;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The photo mode on the camera2 API: the back camera's preview on the screen, with the document
 * outlined on it as the preview's frames show it, and a still JPEG on the shutter.
 */
public class CaptureModule extends BaseCameraModule {
    private static final Logger.Tag LOG = new Logger.Tag("CaptureModule");

    /**
     * Camera, session and JPEG callbacks and border drawing are all delivered on the main looper
     * through this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraManager cameraManager;
    private CameraCharacteristics characteristics;
    private CameraDevice camera;
    private CameraCaptureSession session;
    private ImageReader jpegReader;
    private PreviewImageManager previewImages;
    /**
     * Judges from successive borders whether the document has kept still; it is reset whenever a
     * frame shows none.
     */
    private final BorderStabilizer stabilizer = new BorderStabilizer();
    /**
     * The preview's targets: the screen's surface, and what else watches the frames.
     */
    private final List<Surface> previewTargets = new ArrayList<>();

    public CaptureModule(CameraHost host) {
        super(host);
    }

    @Override
    protected void openCamera(SurfaceTexture texture) {
        cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            // Without a back-facing camera the module stays closed and only logs.
            String cameraId = backCamera();
            if (cameraId == null) {
                Logger.error(LOG, "no back camera");
                return;
            }
            characteristics = cameraManager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap outputs = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size size = pickSize(outputs.getOutputSizes(ImageFormat.JPEG), true);
            // At most two images may be held at once; each is closed as soon as its bytes are
            // copied, so the reader doesn't run out.
            jpegReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.JPEG, 2);
            jpegReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    // A JPEG image has a single plane, so the first plane's buffer holds the whole
                    // file; it is copied out because the buffer goes away with image.close().
                    Image image = reader.acquireNextImage();
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    byte[] jpeg = new byte[buffer.remaining()];
                    buffer.get(jpeg);
                    image.close();
                    onPictureTaken(jpeg);
                }
            }, handler);
            // Both preview targets must be in the list before the device arrives, since
            // createSession copies this list.
            previewTargets.add(new Surface(texture));
            trackDocuments(pickSize(outputs.getOutputSizes(ImageFormat.YUV_420_888), false));
            cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice device) {
                    // If isOpen() reports false by the time the device arrives, the device is
                    // closed at once and no session is made.
                    if (!isOpen()) {
                        device.close();
                        return;
                    }
                    camera = device;
                    createSession();
                }

                @Override
                public void onDisconnected(CameraDevice device) {
                    // A disconnected device is closed; no reopen is tried.
                    device.close();
                }

                @Override
                public void onError(CameraDevice device, int error) {
                    Logger.error(LOG, "camera error " + error);
                    device.close();
                }
            }, handler);
        } catch (CameraAccessException | SecurityException e) {
            // SecurityException covers a missing camera permission; either failure leaves the
            // module without a camera.
            Logger.error(LOG, "the camera can't be opened", e);
        }
    }

    private String backCamera() throws CameraAccessException {
        for (String id : cameraManager.getCameraIdList()) {
            Integer facing = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                return id;
            }
        }
        return null;
    }

    /**
     * The largest of the sizes, or with false the smallest.
     */
    private static Size pickSize(Size[] sizes, boolean largest) {
        // Expects at least one size. With true a size wins only when strictly larger, so ties keep
        // the earlier one; with false it wins when not larger, so ties take the later one. For
        // 640x480, 1920x1080, 320x240, true gives 1920x1080 and false gives 320x240.
        Size found = sizes[0];
        for (Size size : sizes) {
            long area = (long) size.getWidth() * size.getHeight();
            if (largest == area > (long) found.getWidth() * found.getHeight()) {
                found = size;
            }
        }
        return found;
    }

    /**
     * The preview's frames of this size also go to the document tracking, whose borders the host
     * outlines: solid once they keep still.
     */
    private void trackDocuments(Size frame) {
        previewImages = host.getPreviewImageManager();
        previewImages.start();
        // Tracking starts on the document type the activity's switch currently holds.
        previewImages.setDocType(activity.currentDocType());
        // The tracking reader holds up to two frames, and its surface joins the preview targets.
        previewTargets.add(previewImages.createImageReaderProxy(frame.getWidth(), frame.getHeight(),
                ImageFormat.YUV_420_888, 2).getSurface());
        previewImages.setTrackingListener(new TrackingListener() {
            @Override
            public void onBorderDetected(final Border border) {
                // Borders may be reported off the main thread, so drawing is posted to the
                // handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showBorder(border);
                    }
                });
            }
        });
        previewImages.setEnabled(true);
    }

    private void showBorder(Border border) {
        // A border posted before closeCamera can run after it; with previewImages cleared, it is
        // ignored.
        if (previewImages == null) {
            return;
        }
        if (border.points != null && border.points.length > 0) {
            // The preview size and the sensor orientation let the border view map frame
            // coordinates onto the screen; the stabilizer's answer comes last.
            host.getBorderView().setBorder(border, previewImages.getPreviewWidth(), previewImages.getPreviewHeight(),
                    characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION), stabilizer.update(border));
        } else {
            // An empty border clears the outline and restarts the stabilizer, so stillness is
            // measured afresh.
            host.getBorderView().clearBorder();
            stabilizer.reset();
        }
    }

    private void createSession() {
        List<Surface> outputs = new ArrayList<>(previewTargets);
        // The JPEG surface must be among the session's outputs for takePicture to target it,
        // although the preview request leaves it out.
        outputs.add(jpegReader.getSurface());
        try {
            camera.createCaptureSession(outputs, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession configured) {
                    session = configured;
                    startPreview();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession failed) {
                    Logger.error(LOG, "the camera session can't be configured");
                }
            }, handler);
        } catch (CameraAccessException e) {
            Logger.error(LOG, "the camera session can't be created", e);
        }
    }

    private void startPreview() {
        try {
            CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // Only the preview targets are repeated; JPEGs come only from the single capture in
            // takePicture.
            for (Surface target : previewTargets) {
                request.addTarget(target);
            }
            // Auto flash is used only where the camera reports a flash unit; otherwise plain auto
            // exposure is used.
            request.set(CaptureRequest.CONTROL_AE_MODE, aeMode());
            session.setRepeatingRequest(request.build(), null, handler);
        } catch (CameraAccessException e) {
            Logger.error(LOG, "the preview can't start", e);
        }
    }

    private boolean hasFlash() {
        return Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
    }

    private int aeMode() {
        return hasFlash() ? CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH : CaptureRequest.CONTROL_AE_MODE_ON;
    }

    @Override
    protected void takePicture() {
        // Before the session is configured, a press still completes, with null bytes.
        if (session == null) {
            onPictureTaken(null);
            return;
        }
        try {
            CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            request.addTarget(jpegReader.getSurface());
            request.set(CaptureRequest.CONTROL_AE_MODE, aeMode());
            // The JPEG is rotated by the sensor's mounting angle, e.g. 90 for a sensor mounted at
            // 90 degrees.
            request.set(CaptureRequest.JPEG_ORIENTATION, characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION));
            // The result reaches onPictureTaken through the JPEG reader's listener, not through a
            // capture callback.
            session.capture(request.build(), null, handler);
        } catch (CameraAccessException e) {
            Logger.error(LOG, "the picture can't be taken", e);
            // A failed request still answers the press, with null bytes.
            onPictureTaken(null);
        }
    }

    @Override
    protected void closeCamera() {
        // Tracking is torn down first, and clearing previewImages also turns late border posts
        // into no-ops.
        if (previewImages != null) {
            previewImages.setEnabled(false);
            previewImages.releaseImageReaderProxy();
            previewImages.stop();
            previewImages = null;
        }
        if (session != null) {
            session.close();
            session = null;
        }
        if (camera != null) {
            camera.close();
            camera = null;
        }
        if (jpegReader != null) {
            jpegReader.close();
            jpegReader = null;
        }
        // Emptied so the next openCamera starts from a fresh target list instead of adding to old
        // surfaces.
        previewTargets.clear();
    }

    @Override
    public int getCameraId() {
        // camera2 names cameras by string; the id is parsed as a number, and -1 means none is
        // open.
        return camera == null ? -1 : Integer.parseInt(camera.getId());
    }

    @Override
    protected g getCaptureSettings() {
        // characteristics stays null until openCamera has read it, so it is checked before
        // hasFlash.
        return new g(characteristics != null && hasFlash() ? g.b.AUTO : null, null);
    }
}
