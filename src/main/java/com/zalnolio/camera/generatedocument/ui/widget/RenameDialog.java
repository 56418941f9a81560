/*
 * Asks for a new name in an alert dialog built once in the constructor and passes the entered text
 * to an OnRenameListener when OK is pressed. setName fills the field before show, the delete icon
 * clears it, and cancel closes the dialog without calling the listener.
 */
package com.zalnolio.camera.generatedocument.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.zalnolio.camera.R;

public class RenameDialog implements View.OnClickListener {

    private AlertDialog dialog;
    private EditText nameInput;
    /**
     * Optional; with none set, OK just closes the dialog.
     */
    private OnRenameListener listener;

    public RenameDialog(Context context) {
        final View view = LayoutInflater.from(context).inflate(R.layout.camera_argus_result_dialog_rename, null);
        nameInput = (EditText) view.findViewById(R.id.et_name);
        view.findViewById(R.id.iv_delete).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        dialog = builder.create();
    }

    public void show() {
        dialog.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_delete:
                nameInput.setText("");
                break;
            case R.id.btn_cancel:
                // Dismissing keeps the dialog instance, so show can be called again without
                // rebuilding it.
                dialog.dismiss();
                break;
            case R.id.btn_ok:
                if (listener != null) {
                    // The text is read from the field at the moment OK is pressed, so an empty
                    // field passes an empty string; the listener runs before the dialog closes.
                    listener.onRename(nameInput.getText().toString());
                }
                dialog.dismiss();
                break;
        }
    }

    public void setName(String name) {
        nameInput.setText(name);
    }

    public void setListener(OnRenameListener listener) {
        this.listener = listener;
    }

    public interface OnRenameListener {
        void onRename(String name);
    }
}
