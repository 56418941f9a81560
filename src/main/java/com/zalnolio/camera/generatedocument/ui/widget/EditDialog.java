/*
 * Collects a name, a class and a subject in an alert dialog with a text field and two spinners
 * filled from string array resources, then hands the three values to an OnConfirmListener when OK
 * is pressed. The values are not read from the views at confirm time: text and selection listeners
 * copy them into fields as they change. fillFromDocument preselects the spinners from a stored
 * document's paths.
 */
package com.zalnolio.camera.generatedocument.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.zalnolio.camera.R;
import com.zalnolio.camera.log.Logger;
import com.zalnolio.camera.generatedocument.database.DocumentHistoryManager;
import com.zalnolio.camera.generatedocument.database.DocumentInfo;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class EditDialog implements TextWatcher, View.OnClickListener, AdapterView.OnItemSelectedListener {

    private static final Logger logger = new Logger("MultiPages");
    private AlertDialog dialog;
    private EditText nameInput;
    private Spinner classSpinner;
    private Spinner subjectSpinner;
    private OnConfirmListener listener;
    /**
     * Updated on every text change, including one made by setName; stays null until the field
     * changes at least once.
     */
    private String name;
    /**
     * Set from the selected spinner position; null until a selection callback arrives.
     */
    private String classValue;
    private String subjectValue;

    public EditDialog(Context context) {
        final View view = LayoutInflater.from(context).inflate(R.layout.camera_argus_result_dialog_edit, null);
        nameInput = (EditText) view.findViewById(R.id.et_name);
        classSpinner = (Spinner) view.findViewById(R.id.spin_class);
        subjectSpinner = (Spinner) view.findViewById(R.id.spin_subject);
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        // The dialog is created before initViews because the adapters use the dialog's context to
        // read resources.
        dialog = builder.create();
        initViews(view);
    }

    private void initViews(View view) {
        nameInput.addTextChangedListener(this);
        // The adapters use the same arrays that onItemSelected reads again, so a spinner position
        // maps straight to its string.
        String[] array = dialog.getContext().getResources().getStringArray(R.array.dialog_edit_array_class);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                dialog.getContext(), R.layout.camera_argus_result_dialog_edit_item_select, array);
        adapter.setDropDownViewResource(R.layout.camera_argus_result_dialog_edit_item_drop);
        classSpinner.setAdapter(adapter);
        classSpinner.setOnItemSelectedListener(this);

        array = dialog.getContext().getResources().getStringArray(R.array.dialog_edit_array_subject);
        final ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(
                dialog.getContext(), R.layout.camera_argus_result_dialog_edit_item_select, array);
        adapter2.setDropDownViewResource(R.layout.camera_argus_result_dialog_edit_item_drop);
        subjectSpinner.setAdapter(adapter2);
        subjectSpinner.setOnItemSelectedListener(this);

        view.findViewById(R.id.iv_delete).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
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
                // hide keeps the window and the entered values, so a later show brings the dialog
                // back as it was.
                dialog.hide();
                break;
            case R.id.btn_ok:
                if (listener != null) {
                    // OK passes the cached values, so a field that has not changed since
                    // construction passes null.
                    listener.onConfirm(name, classValue, subjectValue);
                }
                dialog.hide();
                break;
        }
    }

    public void setName(String name) {
        nameInput.setText(name);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.spin_class:
                // The array is read from resources again on every selection; it must match the
                // adapter's array for the position to pick the shown item.
                classValue = dialog.getContext().getResources().getStringArray(R.array.dialog_edit_array_class)[position];
                break;
            case R.id.spin_subject:
                subjectValue = dialog.getContext().getResources().getStringArray(R.array.dialog_edit_array_subject)[position];
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        this.name = editable.toString();
    }

    public void fillFromDocument(UUID uuid) {
        // Only documents with paper details change the spinners; otherwise, and when loading
        // throws IOException, the current selections stay.
        if (DocumentHistoryManager.getInstance().hasPaperInfo(uuid)) {
            try {
                DocumentInfo document = DocumentHistoryManager.getInstance().getDocument(uuid);
                String[] array = dialog.getContext().getResources().getStringArray(R.array.dialog_edit_array_class);
                List<String> list = Arrays.asList(array);
                // indexOf compares by equals and gives -1 when the stored path is not one of the
                // options.
                int selection = list.indexOf(document.primaryPath);
                classSpinner.setSelection(selection);

                array = dialog.getContext().getResources().getStringArray(R.array.dialog_edit_array_subject);
                list = Arrays.asList(array);
                selection = list.indexOf(document.secondaryPath);
                subjectSpinner.setSelection(selection);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void setListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    public interface OnConfirmListener {
        void onConfirm(String name, String classValue, String subjectValue);
    }
}
