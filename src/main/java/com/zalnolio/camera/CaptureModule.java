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
import com.zalnolio.camera.app.CameraHost;
import com.zalnolio.camera.log.Logger;
import com.zalnolio.camera.module.BaseCameraModule;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The photo mode on the camera2 API: the back camera's preview on the screen, and a still JPEG
 * on the shutter.
 */
public class CaptureModule extends BaseCameraModule {
    private static final Logger.Tag LOG = new Logger.Tag("CaptureModule");

    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraManager cameraManager;
    private CameraCharacteristics characteristics;
    private String cameraId;
    private CameraDevice camera;
    private CameraCaptureSession session;
    private ImageReader jpegReader;
    /**
     * The preview's targets: the screen's surface, and what else watches the frames.
     */
    protected final List<Surface> previewTargets = new ArrayList<>();

    public CaptureModule(CameraHost host) {
        super(host);
    }

    @Override
    protected void openCamera(SurfaceTexture texture) {
        cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            cameraId = backCamera();
            if (cameraId == null) {
                Logger.error(LOG, "no back camera");
                return;
            }
            characteristics = cameraManager.getCameraCharacteristics(cameraId);
            Size size = largest(characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    .getOutputSizes(ImageFormat.JPEG));
            jpegReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.JPEG, 2);
            jpegReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    Image image = reader.acquireNextImage();
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    byte[] jpeg = new byte[buffer.remaining()];
                    buffer.get(jpeg);
                    image.close();
                    onPictureTaken(jpeg);
                }
            }, handler);
            previewTargets.add(new Surface(texture));
            cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice device) {
                    if (!isOpen()) {
                        device.close();
                        return;
                    }
                    camera = device;
                    createSession();
                }

                @Override
                public void onDisconnected(CameraDevice device) {
                    device.close();
                }

                @Override
                public void onError(CameraDevice device, int error) {
                    Logger.error(LOG, "camera error " + error);
                    device.close();
                }
            }, handler);
        } catch (CameraAccessException | SecurityException e) {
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

    private static Size largest(Size[] sizes) {
        Size largest = sizes[0];
        for (Size size : sizes) {
            if ((long) size.getWidth() * size.getHeight() > (long) largest.getWidth() * largest.getHeight()) {
                largest = size;
            }
        }
        return largest;
    }

    private void createSession() {
        List<Surface> outputs = new ArrayList<>(previewTargets);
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
            for (Surface target : previewTargets) {
                request.addTarget(target);
            }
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
        try {
            CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            request.addTarget(jpegReader.getSurface());
            request.set(CaptureRequest.CONTROL_AE_MODE, aeMode());
            request.set(CaptureRequest.JPEG_ORIENTATION, characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION));
            session.capture(request.build(), null, handler);
        } catch (CameraAccessException e) {
            Logger.error(LOG, "the picture can't be taken", e);
            onPictureTaken(null);
        }
    }

    @Override
    protected void closeCamera() {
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
        previewTargets.clear();
    }

    @Override
    public int getCameraId() {
        return camera == null ? -1 : Integer.parseInt(camera.getId());
    }

    @Override
    protected g getCaptureSettings() {
        return new g(characteristics != null && hasFlash() ? g.b.AUTO : null, null);
    }
}
