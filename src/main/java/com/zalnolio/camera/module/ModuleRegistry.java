/*
 * Registers two camera modes with a mode registry, reading each mode id from app resources and
 * giving both the same name. The photo mode is made the default. Each entry records whether the
 * camera info source reported availability at setup, and hides itself when it did not. Its
 * createModule returns CaptureModule or CaptureIntentModule when the source was available, and
 * PhotoModule otherwise.
 */
package com.zalnolio.camera.module;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.zalnolio.camera.R;
import com.zalnolio.camera.app.CameraHost;
import com.zalnolio.camera.app.ModeRegistry;
import com.zalnolio.camera.captureintent.CaptureIntentModule;
import com.zalnolio.camera.log.Logger;
import com.zalnolio.camera.CaptureModule;
import com.zalnolio.camera.hardware.config.CameraInfoSource;
import com.zalnolio.camera.hardware.ModuleInitException;
import com.zalnolio.camera.PhotoModule;

public class ModuleRegistry {

    private static final Logger.Tag log =
            new Logger.Tag("ModulesInfo");

    public static void setupModules(Context context, final ModeRegistry modeList,
                                      final CameraInfoSource cameraInfoSource) {
        Resources res = context.getResources();
        String photo = "PhotoModule";

        // Photo camera mode.
        int modeId = context.getResources().getInteger(R.integer.camera_mode_photo);
        String name = photo;

        // Availability is read once here and captured by the entry, so later changes in the info
        // source do not affect it.
        registerPhotoModule(modeList, modeId, name, cameraInfoSource.isAvailable());

        // Photo mode is the default mode.
        modeList.setDefaultMode(modeId);

        // Capture Intent (Photo) camera mode.
        modeId = res.getInteger(R.integer.camera_mode_capture_intent);
        // Reuses the photo name, so the intent mode is told apart only by its id.
        name = photo;
        registerCaptureIntentModule(modeList, modeId, name, cameraInfoSource.isAvailable());
    }

    private static void registerPhotoModule(final ModeRegistry modeList,
                                            final int modeId,
                                            final String name,
                                            final boolean enableCaptureModule) {
        modeList.add(new ModeRegistry.ModeEntry() {
            @Override
            public int getId() {
                return modeId;
            }

            @Override
            public boolean isHidden() {
                // Hidden exactly when createModule would return PhotoModule.
                return !enableCaptureModule;
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public CameraModule createModule(CameraHost host,
                                             Intent intent) {

                Logger.debug(log, "EnableCaptureModule = " + enableCaptureModule);
                // Example: with isAvailable() true at setup, each call builds a new CaptureModule
                // for the host. The intent is not used.
                return enableCaptureModule ?
                        new CaptureModule(host) :
                        new PhotoModule(host);
            }
        });

    }

    private static void registerCaptureIntentModule(final ModeRegistry modeList,
                                                    final int modeId,
                                                    final String name,
                                                    final boolean enableCaptureModule) {
        modeList.add(new ModeRegistry.ModeEntry() {
            @Override
            public int getId() {
                return modeId;
            }

            @Override
            public boolean isHidden() {
                return !enableCaptureModule;
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public CameraModule createModule(CameraHost host,
                                             Intent intent) {
                if (enableCaptureModule) {
                    try {
                        // If construction throws ModuleInitException, the catch swallows it and
                        // control falls through to the PhotoModule return below.
                        return new CaptureIntentModule(host, intent, name);
                    } catch (ModuleInitException e) {
                        // Fall back to PhotoModule.
                    }
                }
                // Reached both when capture was unavailable at setup and when CaptureIntentModule
                // failed, so this method never returns null.
                return new PhotoModule(host);
            }
        });
    }
}
