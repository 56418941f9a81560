package com.zalnolio.camera.ui;

import android.graphics.RectF;

/**
 * What listens to the camera screen's layout.
 */
public final class LayoutListeners {
    /**
     * Only a holder for listener types, never created.
     */
    private LayoutListeners() {
    }

    /**
     * Hears where the preview lies on the screen.
     */
    public interface RectListener {
        void setPreviewRect(RectF previewRect);
    }
}
