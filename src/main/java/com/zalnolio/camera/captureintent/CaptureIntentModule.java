/*
 * Capture mode that answers another app's image-capture request: the constructor accepts only
 * intents with the image-capture action, and each taken JPEG ends the activity with RESULT_OK.
 * With an output uri in the intent, the JPEG bytes are written there and the result intent carries
 * nothing; without one, a scaled bitmap of the picture goes back in the "data" extra.
 */
package com.zalnolio.camera.captureintent;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.zalnolio.camera.CaptureModule;
import com.zalnolio.camera.app.AppUi;
import com.zalnolio.camera.app.CameraHost;
import com.zalnolio.camera.hardware.ModuleInitException;
import com.zalnolio.camera.log.Logger;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Takes a picture for another app's image-capture intent: the JPEG goes to the intent's output
 * uri, or, with none, a small bitmap goes back in the result's "data" extra.
 */
public class CaptureIntentModule extends CaptureModule {
    private static final Logger.Tag LOG = new Logger.Tag("CaptureIntentModule");
    /**
     * The longer side of the bitmap that goes back when no output uri is given.
     */
    private static final int THUMBNAIL_SIZE = 320;

    private final Intent intent;
    private final String name;

    public CaptureIntentModule(CameraHost host, Intent intent, String name) throws ModuleInitException {
        super(host);
        // Checked after super(host) has run, since Java requires the super call first; a null
        // intent or any other action stops the module from being made.
        if (intent == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
            throw new ModuleInitException("not an image capture intent: " + intent);
        }
        this.intent = intent;
        this.name = name;
    }

    @Override
    public AppUi.ModeType getModeType() {
        return AppUi.ModeType.CAPTURE_INTENT;
    }

    @Override
    protected void onPictureTaken(byte[] jpeg) {
        super.onPictureTaken(null);
        if (jpeg == null) {
            return;
        }
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Intent result = new Intent();
        if (output != null) {
            try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
                out.write(jpeg);
            } catch (IOException | RuntimeException e) {
                Logger.error(LOG, name + ": the picture can't be written to " + output, e);
                // After a failed write no result is set and the activity stays open.
                return;
            }
        } else {
            Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            // Fits the longer side to THUMBNAIL_SIZE: a 4000x3000 picture gives scale 0.08 and a
            // 320x240 bitmap, while a 160x120 one is scaled up by 2 to the same size.
            float scale = THUMBNAIL_SIZE / (float) Math.max(picture.getWidth(), picture.getHeight());
            result.putExtra("data", Bitmap.createScaledBitmap(picture,
                    Math.round(picture.getWidth() * scale), Math.round(picture.getHeight() * scale), true));
        }
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }
}
