/*
 * Unlike Android, where a TextureView's surface appears only once it is drawn in a
 * hardware-accelerated window, this stub makes one on a posted run after attachment.
 */
package com.zalnolio.camera.device;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in for the device's preview surfaces: as on a device, a TextureView's surface becomes
 * available once the view is in a window, and its listener hears of it.
 */
@Implements(TextureView.class)
public class ShadowPreviewTextureView extends ShadowTextureView {
    @RealObject
    private TextureView view;

    @Implementation
    protected void onAttachedToWindow() {
        reflector(TextureViewReflector.class, view).onAttachedToWindow();
        view.post(new Runnable() {
            @Override
            public void run() {
                if (view.isAttachedToWindow() && !view.isAvailable()) {
                    SurfaceTexture texture = new SurfaceTexture(false);
                    ReflectionHelpers.setField(view, "mSurface", texture);
                    if (view.getSurfaceTextureListener() != null) {
                        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
                    }
                }
            }
        });
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();
    }
}
