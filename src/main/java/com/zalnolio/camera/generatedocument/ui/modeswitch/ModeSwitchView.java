package com.zalnolio.camera.generatedocument.ui.modeswitch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.zalnolio.camera.R;
import com.zalnolio.camera.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Mode switch View
 */

public class ModeSwitchView extends LinearLayout {
    private static final Logger.Tag TAG = new Logger.Tag("ModeSwitchViewAdvanced");

    private ModeScroller modeScroller;
    private float downX;
    private float downY;
    private boolean isDragging;

    private boolean enabled = true;

    private int currentIndex;
    private int lastIndex;
    private List<Integer> modeList = new ArrayList<Integer>();
    private OnStateChangeListener stateListener;

    /**
     * Constructor of <code>ModeSwitchView</code>.
     *
     * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public ModeSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.argus_mode_scroller_layout, this,
                true);
        modeScroller = (ModeScroller) findViewById(R.id.camera_scroller);

    }

    /**
     * Sets available modes supported by this view.
     * modes are centered by current selected item
     *
     * @param modes The mode id List
     */
    public void setModeList(List<Integer> modes) {
        // Adds to the existing list, so reset must be called before a new list or modes repeat.
        modeList.addAll(modes);
        modeScroller.setModeList(modeList);
        modeScroller.setItemClickListener(new ModeScroller.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int selectedItem) {
                // Re-clicking the current item does nothing; animateToIndex moves the selection
                // only when no scroll is running.
                if (currentIndex != selectedItem) {
                    animateToIndex(selectedItem);
                }
            }
        });

    }

    /**
     * Sets current selected item index
     *
     * @param currentSelectedIndex The selected item index
     */
    public void setCurrentSelectedIndex(int currentSelectedIndex) {
        currentIndex = currentSelectedIndex;
    }

    /**
     * Gets current selected item index
     *
     * @return The selected item index
     */

    public int getCurrentSelectedIndex() {
        return currentIndex;
    }

    /**
     * Listener of mode State changes.
     */
    public interface OnStateChangeListener {
        /**
         * Called when a state has changed
         * @param modeId The id of the mode
         */
        void onModeChanged(int modeId);
    }

    /**
     * Sets State changed listener
     *
     * @param listener The listener
     */

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        stateListener = listener;
    }

    /**
     * select previous item on scroller
     *
     */
    public void selectPrevious() {
        if (enabled) {
            // Already at the first mode; nothing to move to.
            if (currentIndex <= 0) {
                return;
            }

            modeScroller.leftIndex = currentIndex - 1;
            modeScroller.rightIndex = currentIndex;

            // Moving by half of each neighbour's width shifts the centre from one item's middle to
            // the next. E.g. widths 80 and 100 give dx = 90.
            float scrollLength = modeScroller.getChildAt(modeScroller.leftIndex).getWidth() + modeScroller.getChildAt(modeScroller.rightIndex).getWidth();
            int dx = Math.round(scrollLength / 2);

            // A new step is ignored while the previous scroll is still running, so rapid swipes
            // skip instead of queueing.
            if (modeScroller.scroller.isFinished()) {
                Logger.log(TAG, String.valueOf(dx));

                modeScroller.scroller.startScroll(
                        modeScroller.getScrollX(), 0, -dx, 0,
                        modeScroller.scrollDuration);
                modeScroller.updateSelection(modeScroller.rightIndex, modeScroller.leftIndex);
                setCurrentSelectedIndex(currentIndex - 1);
                modeScroller.setCurrentSelectedIndex(currentIndex);
                lastIndex = currentIndex;
                modeScroller.invalidate();

                notifyModeChanged(currentIndex);
            }
        }
    }

    /**
     * select next item on scroller
     *
     */
    public void selectNext() {
        if (enabled) {
            // Already at the last mode; with an empty list this also returns.
            if (currentIndex >= modeList.size() - 1) {
                return;
            }

            modeScroller.leftIndex = currentIndex;
            modeScroller.rightIndex = currentIndex + 1;

            float scrollLength = modeScroller.getChildAt(modeScroller.leftIndex).getWidth() + modeScroller.getChildAt(modeScroller.rightIndex).getWidth();
            int dx = Math.round(scrollLength / 2);

            if (modeScroller.scroller.isFinished()) {
                Logger.log(TAG, String.valueOf(dx));

                modeScroller.scroller.startScroll(
                        modeScroller.getScrollX(), 0, dx, 0,
                        modeScroller.scrollDuration);
                modeScroller.updateSelection(modeScroller.leftIndex, modeScroller.rightIndex);
                setCurrentSelectedIndex(currentIndex + 1);
                modeScroller.setCurrentSelectedIndex(currentIndex);
                lastIndex = currentIndex;
                modeScroller.invalidate();

                notifyModeChanged(currentIndex);

            }
        }
    }

    /**
     * animate to the target item
     *
     * @param selectedItem the index of the item to animate to
     */
    public void animateToIndex(int selectedItem) {
        if (enabled) {
            int previousIndex = lastIndex;
            // Distance is measured between the centres of the last selected item and the target;
            // this method, selectPrevious and selectNext all keep lastIndex on the selection.
            View previousView = modeScroller.getChildAt(previousIndex);
            View selectedView = modeScroller.getChildAt(selectedItem);
            int previousRight = previousView.getRight();
            int newRight = selectedView.getRight();
            float previousMid = previousRight - previousView.getWidth() / 2.0f;
            float newMid = newRight - selectedView.getWidth() / 2.0f;
            // Truncated to whole pixels, then signed by direction: negative scrolls left.
            int totalLength = Math.abs((int) (previousMid - newMid));

            if (selectedItem < previousIndex) {
                // left selectedItem animation
                totalLength = -(totalLength);
            }

            if (modeScroller.scroller.isFinished()) {
                Logger.log(TAG, String.valueOf(totalLength));

                modeScroller.scroller.startScroll(
                        modeScroller.getScrollX(), 0, totalLength, 0,
                        modeScroller.scrollDuration);
                modeScroller.updateSelection(previousIndex, selectedItem);
                setCurrentSelectedIndex(selectedItem);
                modeScroller.setCurrentSelectedIndex(currentIndex);
                modeScroller.invalidate();
                lastIndex = selectedItem;

                notifyModeChanged(selectedItem);
            }
        }
    }

    /**
     * Sets mode Model
     *
     * @param mode the item id which will be selected
     */
    public void setCurrentMode(int mode) {
        // Negative ids are ignored; an id not in the list leaves currentIndex unchanged and still
        // animates to it.
        if (mode >= 0) {
            for (int i = 0; i < modeList.size(); i++) {

                if (mode == modeList.get(i)) {
                    currentIndex = i;
                }
            }

            animateToIndex(currentIndex);
        }
    }

    /**
     * notify Selected mode to listener for update
     *
     * @param selectedItem the index of the selected item
     */
    private void notifyModeChanged(int selectedItem) {
        if (stateListener != null) {
            // Reports the mode id at that index, not the index itself.
            stateListener.onModeChanged(modeList.get(selectedItem));
        }
    }

    /**
     * Reset the views.
     */
    public void reset() {
        // Clears the ids, the child views and the scroller's names together so all three stay
        // aligned.
        modeList.clear();
        modeScroller.removeAllViews();
        modeScroller.clearModes();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        switch (ev.getAction()) {

            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                isDragging = false;
                break;

            case MotionEvent.ACTION_UP:
                isDragging = false;
                break;

            case MotionEvent.ACTION_MOVE:
                // Intercepts once movement on either axis reaches the touch slop, so children stop
                // getting the gesture and this view handles the swipe.
                if ((Math.abs(downX - ev.getX()) >= touchSlop) ||
                        (Math.abs(downY - ev.getY()) >= touchSlop)) {
                    isDragging = true;
                } else {
                    isDragging = false;
                }
                break;
        }
        return isDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Claiming ACTION_DOWN is needed to receive the later ACTION_UP.
                return true;
            }

            case MotionEvent.ACTION_UP: {

                if (this.getVisibility() == View.VISIBLE) {
                    int disX = (int) (event.getX() - downX);
                    int disY = (int) (event.getY() - downY);
                    int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

                    // A swipe counts only if it passes the slop horizontally and is at least twice
                    // as wide as tall; left swipes go next, right swipes previous.
                    if (Math.abs(disX) > touchSlop) {
                        if (disX < -Math.abs(disY) * 2) {
                            // select next mode item
                            selectNext();
                        }

                        if (disX >= Math.abs(disY) * 2) {
                            // select previous mode item
                            selectPrevious();
                        }
                    }
                }

                break;
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.enabled  = enabled;
        // Disabling also makes every mode item unclickable through setClickable.
        if (enabled) {
            setClickable(true);
        } else {
            setClickable(false);
        }
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        if (modeScroller != null) {
            if (!clickable) {
                int count = modeScroller.getChildCount();
                for (int i = 0; i < count; i++) {
                    modeScroller.getChildAt(i).setClickable(false);
                }
            } else {
                int count = modeScroller.getChildCount();
                for (int i = 0; i < count; i++) {
                    modeScroller.getChildAt(i).setClickable(true);
                }
            }
        }
    }

}
