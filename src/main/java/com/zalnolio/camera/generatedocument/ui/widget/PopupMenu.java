/*
 * Builds a drop-down menu in a popup window from a list of PopupMenuItem entries, dimming the host
 * activity's window while it is open. The setters return the menu so calls can be chained. Items
 * added through addItem or addItems become views only when showAsDropDown runs, which rebuilds the
 * rows, shows the popup and lowers the window alpha. The dismiss listener set at construction puts
 * the alpha back to 1, so the dim is undone however the popup closes.
 */
package com.zalnolio.camera.generatedocument.ui.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalnolio.camera.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup menu
 *
 */
public class PopupMenu {

    private List<PopupMenuItem> items = new ArrayList<>();
    private Activity activity;
    private View contentView;
    private LinearLayout itemContainer;
    private ScrollView scrollView;
    private PopupWindow popupWindow;
    /**
     * Chooses between animationStyle and no animation; showAsDropDown reapplies the style when
     * this is true.
     */
    private boolean animated = true;
    private boolean dismissOnItemClick = true;
    private OnMenuItemClickListener listener;
    private int animationStyle = R.style.PopupMenuStyle;
    /**
     * Activity window alpha while the menu is open, in the range 0 to 1; 0.5 makes the screen
     * behind half transparent.
     */
    private float dimAlpha = 0.5f;
    private int itemBackground = R.drawable.popup_item_bg;

    public PopupMenu(Activity activity) {
        this.activity = activity;
        initView();
    }

    /**
     * Initial view.
     */
    private void initView() {
        contentView = LayoutInflater.from(activity).inflate(R.layout.popup_menu, null);
        scrollView = (ScrollView) contentView.findViewById(R.id.scrollview);
        itemContainer = (LinearLayout) contentView.findViewById(R.id.ll_main);

        // popup window
        popupWindow = new PopupWindow(activity);
        popupWindow.setContentView(contentView);
        popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
        popupWindow.setAnimationStyle(animationStyle);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // Together with outside touch and focus, a background drawable lets a tap outside or the
        // back key close the popup.
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                applyWindowAlpha(1.0f);
            }
        });
    }

    /**
     * Replaces the scroll view's layout params, so its size goes back to wrap content with only
     * these margins, in pixels.
     */
    public PopupMenu setMargins(int left, int top, int right, int bottom) {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(left, top, right, bottom);
        scrollView.setLayoutParams(params);
        return this;
    }


    public PopupMenu setBackgroundColor(int color) {
        scrollView.setBackgroundColor(color);
        return this;
    }

    public PopupMenu addItem(PopupMenuItem item) {
        items.add(item);
        return this;
    }

    public final PopupMenuItem getItem(int position) {
        return items.get(position);
    }

    public PopupMenu addItems(List<PopupMenuItem> items) {
        this.items.addAll(items);
        return this;
    }

    public PopupMenu clear() {
        this.items.clear();
        return this;
    }


    /**
     * Applies at once when the menu is showing, otherwise at the next show.
     */
    public PopupMenu setDimAlpha(float alpha) {
        this.dimAlpha = alpha;
        if (popupWindow.isShowing()) {
            applyWindowAlpha(alpha);
        }
        return this;
    }


    public PopupMenu setAnimated(boolean animated) {
        this.animated = animated;
        if (animated) {
            popupWindow.setAnimationStyle(animationStyle);
        } else {
            // A style of 0 turns the popup's enter and exit animations off.
            popupWindow.setAnimationStyle(0);
        }
        return this;
    }

    public PopupMenu setDismissOnItemClick(boolean dismiss) {
        this.dismissOnItemClick = dismiss;
        return this;
    }

    public PopupMenu setListener(OnMenuItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    public PopupMenu showAsDropDown(View anchor, int x, int y) {
        populateItems();
        if (animated) {
            popupWindow.setAnimationStyle(animationStyle > 0 ? animationStyle : R.style.PopupMenuStyle);
        }
        // A call made while the menu is already open, or with a null anchor, shows nothing,
        // although populateItems has already rebuilt the rows.
        if (!popupWindow.isShowing() && null != anchor) {
            popupWindow.showAsDropDown(anchor, x, y);
            applyWindowAlpha(dimAlpha);
        }
        return this;
    }


    /**
     * Populate items in popup menu.
     */
    private void populateItems() {
        // With an empty list the container is left untouched, so rows from an earlier show remain;
        // otherwise all rows are removed and built again from the current list.
        if (null != items && items.size() > 0) {
            itemContainer.removeAllViews();
            for (int i = 0; i <= items.size() - 1; i++) {
                PopupMenuItem item = items.get(i);
                View view = LayoutInflater.from(activity).inflate(R.layout.popup_menu_item, null);
                TextView textView = (TextView) view.findViewById(R.id.tv_text);
                ImageView imageView = (ImageView) view.findViewById(R.id.iv_icon);
                textView.setText(item.text);
                textView.setTextColor(item.textColor);
                textView.setTextSize(item.textSizeUnit, item.textSize);
                // The default iconRes of -1 maps to 0, which clears the icon background.
                imageView.setBackgroundResource(item.iconRes < 0 ? 0 : item.iconRes);

                view.setBackgroundResource(itemBackground);
                view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                // Clickable items capture their index in the list at build time, and that index is
                // what the listener receives.
                if (item.clickable) {
                    view.setClickable(true);
                    final int position = i;
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Dismissing first also restores the window alpha through the dismiss
                            // listener before the menu listener runs.
                            if (null != popupWindow && popupWindow.isShowing() && dismissOnItemClick) {
                                popupWindow.dismiss();
                            }
                            if (null != listener) {
                                listener.onMenuItemClick(position);
                            }
                        }
                    });
                } else {
                    view.setClickable(false);
                }
                // These params, with 5 pixel margins on each side, replace the ones set on the
                // view above when it is added.
                LayoutParams itemParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                itemParams.setMargins(5, 5, 5, 5);
                itemContainer.addView(view, itemParams);
            }
        }
    }

    /**
     * Dim window.
     *
     * @param alpha Range [0, 1]
     */
    private void applyWindowAlpha(float alpha) {
        // The activity window's attribute object is changed and written back, since setAttributes
        // is what applies the new alpha.
        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        layoutParams.alpha = alpha;
        activity.getWindow().setAttributes(layoutParams);
    }

    /**
     * On menu click listener.
     */
    public interface OnMenuItemClickListener {
        public void onMenuItemClick(int position);
    }
}
