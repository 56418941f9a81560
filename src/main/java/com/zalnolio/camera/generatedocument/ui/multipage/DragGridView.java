/*
 * A GridView whose cells can be reordered by long-press dragging, or checked and unchecked in an
 * edit mode, with item data and check state held by a MultiPageAdapter. dispatchTouchEvent records
 * the pressed cell, copies its image and schedules dragStartTask after longPressDelay; lifting the
 * finger or moving past the touch slop cancels it. Outside edit mode that task hides the cell and
 * floats a translucent copy in a WindowManager window, which onTouchEvent then drags.
 * handleDragOver asks the adapter to move the item and animates the displaced cells on the next
 * pre-draw, while autoScrollTask scrolls when the finger is near the top or bottom edge. Quick
 * taps toggle a check in edit mode and otherwise post a ProgressEvent.
 */
package com.zalnolio.camera.generatedocument.ui.multipage;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import java.util.LinkedList;
import java.util.List;

import com.zalnolio.camera.generatedocument.event.TaskEvents;
import com.zalnolio.camera.generatedocument.state.StateMachine;

import org.greenrobot.eventbus.EventBus;

/**
 * A {@link GridView} modified for drag reordering.
 */
public class DragGridView extends GridView {

    /**
     * Copies of the values passed to the overridden setters below; onMeasure and animateReorder
     * use them to work out the column count and how far a cell travels. These fields have no
     * initializers, so values written by setter calls made during the superclass constructor are
     * kept.
     */
    private boolean numColumnsSet;
    private int numColumns;
    private int columnWidth;
    private int horizontalSpacing;
    private int verticalSpacing;

    /** The delay time of drag action. */
    private long longPressDelay = 750;
    /** Whether reordering. */
    private boolean reordering = false;
    /** The position of drag item. */
    private int dragPosition = 0;

    /**
     * vibrator and windowManager come from system services in the constructor; dragBitmap is the
     * copy of the pressed cell taken on ACTION_DOWN, and dragImageView is non-null only while the
     * floating copy is in the window.
     */
    private Vibrator vibrator;
    private WindowManager windowManager;
    private WindowManager.LayoutParams dragLayoutParams;
    private Bitmap dragBitmap;
    private ImageView dragImageView;

    /**
     * The child view under the finger at ACTION_DOWN; it is made invisible while its floating copy
     * is dragged.
     */
    private View dragView = null;

    /**
     * touchOffset is the finger's position inside the pressed cell, and rawOffset is the gap
     * between screen and grid coordinates. showDragView combines them so the copy stays under the
     * finger: downY 300, cell top 250 and rawY 500 give touchOffsetY 50, rawOffsetY 200 and a
     * window y of 300 - 50 + 200 = 450 before the status bar is subtracted.
     */
    private int touchOffsetX;
    private int touchOffsetY;
    private int rawOffsetX;
    private int rawOffsetY;

    private int statusBarHeight;

    /**
     * downX and downY hold the ACTION_DOWN point; moveX and moveY are written only by onTouchEvent
     * during a reorder and are read by autoScrollTask, which compares moveY with the scroll zones
     * (the top and bottom fifths of the grid's height).
     */
    private int downX;
    private int downY;
    private int moveX;
    private int moveY;
    private int topScrollZone;
    private int bottomScrollZone;

    /**
     * Set to false while a reorder animation runs, so handleDragOver starts no new swap until the
     * cells have settled.
     */
    private boolean swapAllowed = true;

    /**
     * Whether it is edit mode.
     */
    private boolean editMode = false;

    /**
     * Return whether the item is checked.
     *
     * @param position
     *            The position of the item being checked.
     * @return Whether the item is checked.
     */
    @Override
    public boolean isItemChecked(int position) {
        // Check state is read from the adapter, so setAdapter must have received a
        // MultiPageAdapter first.
        return adapter.isChecked(position);
    }

    /**
     * Sets the state of specified position item.
     *
     * @param position
     *            The position of the item being set.
     * @param checked
     *            The check state to be set.
     */
    public void setChecked(int position, boolean checked) {
        adapter.setChecked(position, checked);
    }

    /**
     * Sets the processing state of specified item.
     *
     * @param id
     *            The id of the item being set.
     * @param processing
     *            The processing state to be set.
     */
    public void setProcessing(long id, boolean processing) {
        adapter.setProcessing(id, processing);
    }

    /**
     * Removes the item with specified position.
     *
     * @param position
     *            The position of the item being removed.
     */
    public void removeItem(int position) {
        adapter.removeItem(position);
    }

    /**
     * Enters edit mode, in which items can be checked.
     */
    public void enterEditMode() {
        // Once edit mode is on, a long press checks the cell instead of starting a drag, and a tap
        // toggles its check.
        editMode = true;
        adapter.setSelectMode(editMode);
    }

    /**
     * @return Whether it is edit mode.
     */
    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Exits edit mode.
     */
    public void exitEditMode() {
        editMode = false;
        adapter.setSelectMode(editMode);
        // The uncheck loop runs over the size of the StateMachine's image manager, not over the
        // adapter's count.
        uncheckAll();
        EventBus.getDefault().post(new TaskEvents.CancelEvent());
    }

    /**
     * Unchecks all items.
     */
    private void uncheckAll() {
        for (int i = 0; i < StateMachine.getInstance().getImageManager().size(); i ++) {
            setChecked(i, false);
        }
    }

    /**
     * Set only through setAdapter; a null adapter leaves the previous value in place.
     */
    private MultiPageAdapter adapter;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While in edit mode, the back key leaves edit mode and is consumed; otherwise it goes to
        // GridView.
        if (keyCode == KeyEvent.KEYCODE_BACK && editMode) {
            exitEditMode();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * @param adapter adapter of GridView.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter != null) {
            // The cast means any adapter other than a MultiPageAdapter throws ClassCastException
            // here.
            this.adapter = (MultiPageAdapter) adapter;
        }
    }

    /**
     * @param numColumns
     *            number of columns.
     */
    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);

        // Lets the constructor tell whether a column count was set before its own fallback runs.
        this.numColumnsSet = true;
        this.numColumns = numColumns;
    }

    /**
     * @param columnWidth width of column
     */
    @Override
    public void setColumnWidth(int columnWidth) {
        super.setColumnWidth(columnWidth);
        this.columnWidth = columnWidth;
    }

    /**
     * @param horizontalSpacing space between columns.
     */
    @Override
    public void setHorizontalSpacing(int horizontalSpacing) {
        super.setHorizontalSpacing(horizontalSpacing);
        this.horizontalSpacing = horizontalSpacing;
    }

    /**
     * @param verticalSpacing space between rows.
     */
    @Override
    public void setVerticalSpacing(int verticalSpacing) {
        super.setVerticalSpacing(verticalSpacing);
        this.verticalSpacing = verticalSpacing;
    }

    public DragGridView(Context context) {
        this(context, null);
    }

    public DragGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        statusBarHeight = getStatusBarHeight(context);

        // When no count has been set by now, the count is left to onMeasure, which fits it to the
        // width.
        if (!numColumnsSet) {
            numColumns = AUTO_FIT;
        }
    }

    /**
     * Handles the measure for GridView.
     *
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolve the column count when it is left to auto fit
        if (numColumns == AUTO_FIT) {
            // The loop fits as many columns as the width allows with spacing: width 1000,
            // columnWidth 300 and spacing 20 give 3, since 900 + 40 <= 1000; with spacing 60, 900
            // + 120 > 1000, so it drops to 2. With no column width it uses 2. Because numColumns
            // is replaced by the result, the fitting runs only up to the first measure.
            int numFittedColumns = 1;
            if (columnWidth > 0) {
                int gridWidth = Math.max(
                        MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft()
                                - getPaddingRight(), 0);
                int maxColumns = gridWidth / columnWidth;
                if (maxColumns > 0) {
                    while (maxColumns != 1) {
                        if (maxColumns * columnWidth
                                + (maxColumns - 1) * horizontalSpacing <= gridWidth) {
                            break;
                        }
                        --maxColumns;
                    }
                    numFittedColumns = maxColumns;
                }
            } else {
                numFittedColumns = 2;
            }
            numColumns = numFittedColumns;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private Handler handler = new Handler();
    private Runnable dragStartTask = new Runnable() {

        @Override
        public void run() {
            // Inside edit mode, a long press only checks the pressed cell.
            if (editMode) {
                setChecked(dragPosition, true);
                editMode = true;
            } else {
                // trigger vibration
                vibrator.vibrate(50);
                // Outside edit mode, reordering is set before the floating copy appears, so the
                // following move events are handled as a drag in onTouchEvent.
                reordering = true;
                // hide the item under drag view.
                dragView.setVisibility(View.INVISIBLE);
                // create a new image to show as drag drawer.
                showDragView(dragBitmap, downX, downY);
            }
        }
    };

    private Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {

            // The task reposts itself every 25 ms, scrolling 30 px over 10 ms, while the finger
            // stays in the bottom or top fifth, and stops once the finger is between them.
            if (getFirstVisiblePosition() == 0 || getLastVisiblePosition() == getCount() - 1) {
                handler.removeCallbacks(autoScrollTask);
            }
            int speed;
            if (moveY > bottomScrollZone) {
                speed = 30;
                handler.postDelayed(autoScrollTask, 25);
            } else if (moveY < topScrollZone) {
                speed = -30;
                handler.postDelayed(autoScrollTask, 25);
            } else {
                speed = 0;
                handler.removeCallbacks(autoScrollTask);
            }

            smoothScrollBy(speed, 10);
        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = (int) ev.getX();
                downY = (int) ev.getY();
                // An INVALID_POSITION press, such as one in the gap between cells, schedules no
                // drag and takes no copy.
                dragPosition = pointToPosition(downX, downY);

                // onTouchEvent compares against this time to tell a tap from a long press.
                pressTime = System.currentTimeMillis();
                if (dragPosition == AdapterView.INVALID_POSITION)
                    return super.dispatchTouchEvent(ev);
                handler.postDelayed(dragStartTask, longPressDelay);
                // getChildAt indexes the visible children, so the adapter position is reduced by
                // the first visible position.
                dragView = getChildAt(dragPosition - getFirstVisiblePosition());
                // offset from touch point to the item view
                touchOffsetY = downY - dragView.getTop();
                touchOffsetX = downX - dragView.getLeft();

                // calculate the offset of raw data (px)
                rawOffsetY = (int) (ev.getRawY() - downY);
                rawOffsetX = (int) (ev.getRawX() - downX);

                // calculate the scroll zone
                topScrollZone = getHeight() / 5;
                bottomScrollZone = 4 * getHeight() / 5;

                // The drawing cache is copied with createBitmap before it is destroyed, so
                // dragBitmap stays valid for showDragView.
                dragView.setDrawingCacheEnabled(true);
                dragBitmap = Bitmap.createBitmap(dragView.getDrawingCache());
                dragView.destroyDrawingCache();
                break;
            }
            case MotionEvent.ACTION_UP: {
                // Releasing the finger before the delay cancels the pending drag start and stops
                // any auto scroll chain.
                handler.removeCallbacks(dragStartTask);
                handler.removeCallbacks(autoScrollTask);
                break;
            }
            case MotionEvent.ACTION_MOVE:
                // These locals hide the fields of the same name and are used only for the slop
                // check.
                int moveX = (int) ev.getX();
                int moveY = (int) ev.getY();
                int slop = ViewConfiguration.get(this.getContext()).getScaledTouchSlop();
                // The long press is cancelled when the finger moves past the slop on either axis.
                if (Math.abs(moveX - this.downX) <= slop
                        && Math.abs(moveY - this.downY) <= slop) {
                    break;
                }
                handler.removeCallbacks(dragStartTask);
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Touch event on screen for Items drag reordering.
     *
     * @param ev touch motion event.
     * @return event consumption status.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // During a drag this method returns true without calling GridView, so the grid does not
        // scroll or click on the same gestures.
        if (reordering && dragImageView != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_UP: {
                    endDrag();
                    reordering = false;
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    moveX = (int) ev.getX();
                    moveY = (int) ev.getY();
                    updateDragView(moveX, moveY);
                    break;
                }
            }
        } else {
            // handle a tap that ended before the long press delay
            if (System.currentTimeMillis() - pressTime < longPressDelay) {
                // A tap is an ACTION_UP within longPressDelay of the press and no more than 75 px
                // from it on each axis.
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_UP: {
                        int curX = (int) ev.getX();
                        int curY = (int) ev.getY();
                        int moveDistanceThreshold = 75;
                        if (Math.abs(curX - downX) <= moveDistanceThreshold &&
                                Math.abs(curY - downY) <= moveDistanceThreshold) {
                            if (this.dragPosition != AdapterView.INVALID_POSITION) {
                                if (editMode) {
                                    if (isItemChecked(dragPosition)) {
                                        setChecked(dragPosition, false);
                                    } else {
                                        setChecked(dragPosition, true);
                                    }
                                } else {
                                    // Outside edit mode a tap reports the tapped position on the
                                    // event bus.
                                    EventBus.getDefault().post(new TaskEvents.ProgressEvent(dragPosition));
                                }
                            }
                        }
                        break;
                    }
                }
            }
            // Anything that is not a drag still reaches GridView's own touch handling.
            return super.onTouchEvent(ev);
        }
        return true;
    }

    private void showDragView(Bitmap dragBitmap, int x, int y) {
        // The window is not focusable or touchable, so touches keep going to the grid while the
        // copy follows them at 55% opacity.
        dragLayoutParams = new WindowManager.LayoutParams();
        dragLayoutParams.format = PixelFormat.TRANSLUCENT;
        dragLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        dragLayoutParams.x = x - touchOffsetX + rawOffsetX;
        dragLayoutParams.y = y - touchOffsetY + rawOffsetY - statusBarHeight;
        dragLayoutParams.alpha = 0.55f;
        dragLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        dragLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dragLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

        dragImageView = new ImageView(getContext());
        dragImageView.setImageBitmap(dragBitmap);
        windowManager.addView(dragImageView, dragLayoutParams);
    }

    private void removeDragView() {
        if (dragImageView != null) {
            windowManager.removeView(dragImageView);
            // Clearing the reference turns off the drag branch in onTouchEvent.
            dragImageView = null;
        }
    }

    private void updateDragView(int x, int y) {
        dragLayoutParams.x = x - touchOffsetX + rawOffsetX;
        dragLayoutParams.y = y - touchOffsetY + rawOffsetY - statusBarHeight;
        windowManager.updateViewLayout(dragImageView, dragLayoutParams);
        // Swap targets are found in grid coordinates, not in the window coordinates used for the
        // floating copy.
        handleDragOver(x, y);
        // One scroll chain runs at a time, so each move restarts it rather than adding another.
        handler.removeCallbacks(autoScrollTask);
        handler.post(autoScrollTask);
    }

    private void handleDragOver(int x, int y) {
        int tempPosition = pointToPosition(x, y);
        int lastDragPosition = dragPosition;
        if (tempPosition != dragPosition && tempPosition != AdapterView.INVALID_POSITION
                && swapAllowed) {

            // The adapter moves the item at once, but the animation and the update of dragPosition
            // wait for the next pre-draw, when the cells are laid out in their new slots; the
            // listener removes itself so it runs once.
            adapter.onMove(lastDragPosition, tempPosition);
            adapter.setSelectedPosition(tempPosition);

            final ViewTreeObserver observer = getViewTreeObserver();
            final ViewTreeObserver.OnPreDrawListener thisListener = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    observer.removeOnPreDrawListener(this);
                    animateReorder(dragPosition, tempPosition);
                    dragPosition = tempPosition;
                    return true;
                }
            };
            observer.addOnPreDrawListener(thisListener);
        }
    }

    private AnimatorSet createSwapAnimator(
            View view, float fromDeltaX, float toDeltaX, float fromDeltaY, float toDeltaY) {

        // Each cell animates from an offset back to zero, so after relayout it appears to slide
        // from its old slot into its new one.
        ObjectAnimator x = ObjectAnimator.ofFloat(view, "translationX", fromDeltaX, toDeltaX);
        ObjectAnimator y = ObjectAnimator.ofFloat(view, "translationY", fromDeltaY, toDeltaY);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(x, y);
        return set;
    }

    /**
     * Plays the reorder animation.
     *
     * @param old the old position.
     * @param current the current position.
     */
    private void animateReorder(int old, int current) {
        // With 3 columns and a move from 1 to 4, the cells now at 1, 2 and 3 each came from one
        // slot later; the one at 2 sits in the last column and came from the start of the next
        // row, so it starts at x = -2 * (width + spacing), y = +(height + spacing).
        boolean isForward = current > old;

        List<Animator> animators = new LinkedList<>();

        int start = old;
        int end = current;

        if (isForward) {
            // shift backward one order.
            for (int pos = start; pos < end; pos++) {
                View view = getChildAt(pos - this.getFirstVisiblePosition());
                // If any cell in the range is off screen, no animation plays and swapAllowed stays
                // true.
                if (view == null) {
                    return;
                }
                if ((pos + 1) % numColumns == 0) {
                    animators.add(createSwapAnimator(view,
                            -(view.getWidth() + horizontalSpacing) * (numColumns - 1),
                            0,
                            view.getHeight() + verticalSpacing,
                            0));
                } else {
                    animators.add(createSwapAnimator(view, view.getWidth() + horizontalSpacing, 0, 0, 0));
                }
            }
        } else {
            // shift forward one order.
            for (int pos = start; pos > end; pos--) {
                View view = getChildAt(pos - this.getFirstVisiblePosition());
                if (view == null) {
                    return;
                }
                // Going backward, a cell in the first column came from the end of the row above,
                // so it starts offset right across numColumns - 1 cells and up by one row.
                if (pos % numColumns == 0) {
                    animators.add(createSwapAnimator(view,
                            (view.getWidth() + horizontalSpacing) * (numColumns - 1),
                            0,
                            -view.getHeight() - verticalSpacing,
                            0));
                } else {
                    animators.add(createSwapAnimator(view, -view.getWidth() - horizontalSpacing, 0, 0, 0));
                }
            }
        }

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
        // For these 250 ms swapAllowed is false, so handleDragOver ignores new targets.
        animatorSet.setDuration(250);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                swapAllowed = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                swapAllowed = true;
            }
        });
        animatorSet.start();
    }

    private void endDrag() {
        // dragPosition follows the dragged item through each swap, so this shows the cell in its
        // final slot and clears the adapter's highlighted position.
        View view = getChildAt(dragPosition - getFirstVisiblePosition());
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
        adapter.setSelectedPosition(AdapterView.INVALID_POSITION);
        removeDragView();
    }

    /**
     * The context must be an Activity. The top of the visible display frame is used first; if it
     * is 0, the status bar dimension is read by reflection, and if that fails the height stays 0.
     */
    private static int getStatusBarHeight(Context context) {
        Rect frame = new Rect();
        ((Activity) context).getWindow().getDecorView()
                .getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;

        if (0 == statusBarHeight) {
            Class<?> dimenClass;
            try {
                dimenClass = Class.forName("com.android.internal.R$dimen");
                Object dimenInstance = dimenClass.newInstance();
                int resourceId = Integer.parseInt(dimenClass.getField("status_bar_height")
                        .get(dimenInstance).toString());
                statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return statusBarHeight;
    }

    /**
     * Stays at -1 until the first press is seen.
     */
    private long pressTime = -1;

}
