/*
 * Shows a list of strings in a drop-down popup and reports taps on it through a caller-supplied
 * item click listener. setDocTypes builds both the popup window and its list, so it has to run
 * before setCheckedItem, showAsDropDown, dismiss or setOnItemClickListener, which all use those
 * fields. Calling it again builds a fresh popup, and a listener set earlier stays on the old list.
 */
package com.zalnolio.camera.generatedocument.ui.history;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.zalnolio.camera.R;

import java.util.List;

public class DocTypePopup {

    private Context context;
    private PopupWindow popupWindow;
    private ListView listView;

    public DocTypePopup(Context context) {
        this.context = context;
    }

    public void setDocTypes(List docTypes) {
        View contentView = LayoutInflater.from(context).inflate(
                R.layout.camera_argus_history_doctype_popou, null, true);
        // The last argument makes the popup focusable, and with outside touch enabled below, a tap
        // outside it closes it.
        popupWindow = new PopupWindow(contentView, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, true);
        listView = (ListView) contentView.findViewById(R.id.lv_course);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                contentView.getContext(),
                R.layout.camera_argus_history_doctype_item, R.id.tv_subject,
                docTypes);
        listView.setAdapter(arrayAdapter);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
    }

    public void setCheckedItem(int position) {
        listView.setItemChecked(position, true);
    }

    public void showAsDropDown(View anchor, int x, int y) {
        popupWindow.showAsDropDown(anchor, x, y);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        listView.setOnItemClickListener(onItemClickListener);
    }
}
