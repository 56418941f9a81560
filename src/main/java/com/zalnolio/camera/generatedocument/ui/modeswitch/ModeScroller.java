package com.zalnolio.camera.generatedocument.ui.modeswitch;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;
import android.widget.TextView;

import com.zalnolio.camera.R;
import com.zalnolio.camera.log.Logger;
import com.zalnolio.camera.generatedocument.document.DocumentUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This scroller displays a mode switcher.
 */
public class ModeScroller extends ViewGroup {

    private static final Logger.Tag TAG = new Logger.Tag("ModeScrollerAdvanced");
    private List<String> modeNames = new ArrayList<>();

    private int selectedIndex;
    public int leftIndex;
    public int rightIndex;
    public Scroller scroller;
    public int scrollDuration = 250;

    /**
     * Constructor of <code>ModeScroller</code>.
     *
     * @param context The Context the view is running in, through which it can access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public ModeScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
    }

    /**
     * Sets current selected index
     *
     * @param currentSelectedIndex The index which will be selected
     */
    public void setCurrentSelectedIndex(int currentSelectedIndex) {
        selectedIndex = currentSelectedIndex;
    }


    /**
     * sets available modes
     *
     * @param modeList The mode id List
     */
    public void setModeList(List<Integer> modeList) {

        // Appends to existing children and names; callers clear both first, or items duplicate.
        if (modeList.size() > 0) {
            for (int index = 0; index < modeList.size(); ++index) {
                TextView scrollerItem = new TextView(getContext());
                String name = DocumentUtils.getDocTypeName(getContext(), modeList.get(index));
                scrollerItem.setText(name);
                scrollerItem.setTextColor(Color.WHITE);
                scrollerItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                // Converts 10dp to pixels for the current display density.
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.getResources().getDisplayMetrics());
                scrollerItem.setPadding(padding, 0, padding, 0);
                scrollerItem.setGravity(Gravity.CENTER);
                modeNames.add(name);
                addView(scrollerItem);
            }
        }
    }

    /**
     * Listener of scroller item click event
     */
    public interface OnItemSelectedListener {

        /**
         * Called when an item is clicked.
         *
         * @param selectedIndex The index of the clicked item
         */
        public void onItemSelected(int selectedIndex);
    }

    /**
     * Sets item click listener
     *
     * @param listener Scroller item click call back
     */
    public void setItemClickListener(final OnItemSelectedListener listener) {

        for (int index = 0; index < getChildCount(); ++index) {
            final TextView item = (TextView) getChildAt(index);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The clicked item is matched back to an index by its text, so duplicate mode
                    // names all match and the listener fires once per match, leaving the last
                    // match selected.
                    String itemName = item.getText().toString();
                    for (int i = 0; i < modeNames.size(); ++i) {
                        if (itemName.equals(modeNames.get(i))) {
                            selectedIndex = i;
                            listener.onItemSelected(selectedIndex);
                        }
                    }
                }
            });
        }
    }

    /**
     * clear available modes.
     */
    public void clearModes() {
        // Only clears the names; children remain until removed separately.
        modeNames.clear();
    }

    /**
     * Highlights the item at currentIndex and resets the others.
     *
     * @param lastIndex       the previously selected index
     * @param currentIndex    the index to highlight
     */
    public final void updateSelection(int lastIndex, int currentIndex) {

        for (int index = 0; index < getChildCount(); ++index) {

            // Exactly one child is highlighted (yellow, 16sp); all others return to white 13sp.
            // lastIndex is not used.
            if (index == currentIndex) {
                TextView childView = (TextView) getChildAt(currentIndex);
                if(childView != null) {
                    childView.setTextColor(this.getResources().getColor(R.color.chosen_color_yellow));
                    childView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                }

            } else {
                TextView childView = (TextView) getChildAt(index);
                if(childView != null) {
                    childView.setTextColor(this.getResources().getColor(android.R.color.white));
                    childView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                }
            }
        }
    }

    @Override
    public void computeScroll() {

        // Keeps stepping the running Scroller animation, redrawing each frame until
        // computeScrollOffset reports it has finished.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            invalidate();
        }

        super.computeScroll();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        // Takes the parent's spec sizes as they are, so this view never wraps its content.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean updateChanged, int left, int top,
                            int right, int bottom) {
        int count = this.getChildCount();
        // selectedIndex must be a valid child index here, or getChildAt returns null and the
        // centring step fails.
        int currentX = this.selectedIndex;
        int startX = 0;

        // Sums the measured widths of the children left of the selected index; with selectedIndex
        // 0 this stays 0.
        for (int index = 0; index < count; ++index) {
            View childView = this.getChildAt(index);

            if (index < currentX) {
                startX += childView.getMeasuredWidth();
            }
        }
        for (int index = 0; index < count; ++index) {
            View childView = this.getChildAt(index);
            int left2;
            int right2;

            // Every child after the first starts at the right edge of its left neighbour, so
            // children are laid out strictly in index order with no gaps.
            if (index != 0) {
                left2 = this.getChildAt(index - 1).getRight();
                right2 = left2 + childView.getMeasuredWidth();
            } else {
                // The first child is placed so the selected child ends up centred: half the free
                // width, shifted left by the widths of all children before the selection, plus the
                // scroller's final offset. E.g. width 400, selected child 80 wide, 150 of children
                // before it, final X 0: left = 160 - 150 = 10.
                left2 = (this.getWidth() - this.getChildAt(currentX).getMeasuredWidth()) / 2 - startX + this.scroller.getFinalX();
                right2 = left2 + childView.getMeasuredWidth();
            }

            childView.layout(left2, top, right2, bottom);
        }

    }
}
