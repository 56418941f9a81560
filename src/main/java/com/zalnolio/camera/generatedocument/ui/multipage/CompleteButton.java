package com.zalnolio.camera.generatedocument.ui.multipage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link Button} modified for {@link CompleteButton.OnCompleteListener}.
 */
public class CompleteButton extends Button {

    private List<OnCompleteListener> listeners;

    /**
     * Listener of complete event of view.
     */
    public interface OnCompleteListener {

        /** Event of complete is triggered. */
        void onComplete();
    }

    /**
     * Adds a listener.
     *
     * @param listener The listener.
     */
    public void addListener(OnCompleteListener listener) {
        // Duplicates are ignored, so each listener runs at most once per click.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removes a listener.
     *
     * @param listener The listener.
     */
    public void removeListener(OnCompleteListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Constructor of <code>CompleteButton</code>.
     *
     * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
     */
    public CompleteButton(Context context) {
        this(context, null);
    }

    /**
     * Constructor of <code>CompleteButton</code>.
     *
     * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public CompleteButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    /**
     * Constructor of <code>CompleteButton</code>.
     *
     * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyleAttr  An attribute in the current theme that contains a reference to a style resource that supplies
     *                      default values for the view. Can be 0 to not look for defaults.
     */
    public CompleteButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Created before setClickable so listeners exist for any early click.
        listeners = new ArrayList<>();
        setClickable(true);
    }

    @Override
    public boolean performClick() {
        boolean result = super.performClick();
        // Listeners run only when the button is visible, yet the normal click handling above
        // always runs first.
        if (getVisibility() == View.VISIBLE) {
            for (OnCompleteListener listener : listeners) {
                listener.onComplete();
            }
        }
        return result;
    }

}
