/*
 * Image view that turns press changes and clicks into calls on one listener: setPressed reports
 * only real changes of the pressed state through onShutterButtonFocus, and performClick reports
 * every click through onShutterButtonClick after the view's own click handling.
 */
package com.zalnolio.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The shutter: tells its listener when it is pressed and when it is clicked.
 */
public class ShutterButton extends ImageView {

    /**
     * Hears the shutter button.
     */
    public interface OnShutterButtonListener {
        void onShutterButtonFocus(boolean pressed);

        void onShutterButtonClick();
    }

    private OnShutterButtonListener listener;

    public ShutterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setOnShutterButtonListener(OnShutterButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void setPressed(boolean pressed) {
        // Taken before super.setPressed, since afterwards isPressed already equals pressed;
        // repeated calls with the same state reach the listener only once.
        boolean changed = pressed != isPressed();
        super.setPressed(pressed);
        if (changed && listener != null) {
            listener.onShutterButtonFocus(pressed);
        }
    }

    @Override
    public boolean performClick() {
        boolean result = super.performClick();
        if (listener != null) {
            listener.onShutterButtonClick();
        }
        return result;
    }
}
