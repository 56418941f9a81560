/*
 * Shows a photo and lets the user stamp a text watermark onto a copy, remove it again, and confirm
 * saving through a callback. The original bitmap stays untouched. drawWaterMark builds a separate
 * mutable copy, and removeWaterMark discards that copy and redisplays the original. Edge points
 * and picture size are passed to WaterMarkUtil to place the text. Loading a photo opens the text
 * dialog at once, and the confirm button reports through WaterMarkCallback whether a watermarked
 * copy exists.
 */
package com.zalnolio.camera.generatedocument.ui.watermark;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnolio.camera.R;
import com.zalnolio.camera.log.Logger;
import com.zalnolio.camera.generatedocument.ui.singlepage.PhotoView;

import java.util.List;

/**
 * watermark layout
 */

public class WaterMarkLayout extends LinearLayout implements View.OnClickListener {

    /**
     * Released only by releaseOriginal, never by the watermark toggling.
     */
    private Bitmap originalBitmap;
    /**
     * Null means no watermark is applied; confirmSave then reports a save without a watermark.
     */
    private Bitmap watermarkedBitmap;
    private PhotoView photoView;
    private TextView watermarkButton, confirmButton;
    private WaterMarkCallback callback;
    // 是否已经有水印
    private boolean hasWaterMark;
    /**
     * Assigned right after setNoWaterMarkBitmap opens the dialog. The user's confirm click comes
     * later, so the points are in place by the time drawWaterMark reads them.
     */
    private List<Point> points;
    private Size size;

    private static final Logger.Tag logger = new Logger.Tag("WaterMarkLayout");

    /**
     * 水印的回调，主要就是点击确定按钮时的保存回调
     */
    public interface WaterMarkCallback {
        void onSaveWithoutWaterMark();

        void onSaveWithWaterMark(Bitmap bitmap);
    }

    public void setWaterMarkCallback(WaterMarkCallback waterMarkCallback) {
        this.callback = waterMarkCallback;
    }

    public WaterMarkLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Inflated with this as root, so the children attach directly to this layout. Both buttons
        // route to onClick below.
        View view = LayoutInflater.from(context).inflate(R.layout.camera_argus_watermark, this);
        photoView = (PhotoView) view.findViewById(R.id.pv_display);
        watermarkButton = (TextView) view.findViewById(R.id.tb_watermark);
        confirmButton = (TextView) view.findViewById(R.id.tb_confirm);
        watermarkButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    public void setNoWaterMarkBitmap(Bitmap copyBitmap) {
        // Frees any earlier watermarked copy. That call also clears the photo view, so the new
        // bitmap must be set afterwards.
        releaseWaterMark();
        this.originalBitmap = copyBitmap;
        photoView.setImageBitmap(originalBitmap);
        hasWaterMark = false;
        watermarkButton.setText(R.string.watermark_add);
        showWaterMarkInputDialog();
    }

    public void setPhotoWithPoints(Bitmap originBitmap, List<Point> edgePoints, Size pictureSize) {
        setNoWaterMarkBitmap(originBitmap);
        points = edgePoints;
        size = pictureSize;
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tb_watermark:
                // 添加或者删除水印
                if (hasWaterMark) {
                    removeWaterMark();
                } else {
                    showWaterMarkInputDialog();
                }
                break;
            case R.id.tb_confirm:
                // 确认保存
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(R.string.watermark_save_tip);
                builder.setPositiveButton(R.string.imagecrop_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // confirmSave runs only after the user accepts the confirmation prompt.
                        confirmSave();
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.imagecrop_negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
                break;
        }
    }

    private void showWaterMarkInputDialog() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.camera_argus_watermark_input, null);
        final EditText editText = (EditText) view.findViewById(R.id.edit_modification);
        // Input is capped at 25 characters.
        editText.addTextChangedListener(new WordLimitWatcher(editText, 25));
        editText.setHint(R.string.watermark_content);
        final AlertDialog dialog = new AlertDialog.Builder(getContext()).setView(view)
                .setNegativeButton(R.string.watermark_negative, null)
                .setPositiveButton(R.string.watermark_positive, null)
                .show();
        // The positive listener is replaced after show(), so a click no longer dismisses the
        // dialog automatically. Empty text leaves it open, and only non-empty text draws and
        // dismisses.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String watermarkName = editText.getText().toString();
                if (watermarkName.isEmpty()) {//水印内容为空
                    dialog.show();
                } else {
                    // 合成水印
                    drawWaterMark(watermarkName);
                    dialog.dismiss();
                }
            }
        });
    }

    private void drawWaterMark(String watermarkName) {
        hasWaterMark = true;
        watermarkButton.setText(R.string.watermark_delete);
        // A mutable ARGB_8888 copy is needed so a Canvas can draw onto it.
        watermarkedBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);

        Canvas canvas = new Canvas(watermarkedBitmap);
        Bitmap watermarkBitmap = WaterMarkUtil.getInstance(getContext()).createWaterMarkBitmap(
                watermarkName, watermarkedBitmap.getWidth(), watermarkedBitmap.getHeight(), points, size);
        // The overlay is transparent and full size, so drawing it at 0,0 merges the text in place.
        // The overlay is then recycled because its pixels now live in the copy.
        canvas.drawBitmap(watermarkBitmap, 0, 0, null);
        watermarkBitmap.recycle();
        photoView.setImageBitmap(watermarkedBitmap);
    }

    private void removeWaterMark() {
        hasWaterMark = false;
        watermarkButton.setText(R.string.watermark_add);
        releaseWaterMark();
        photoView.setImageBitmap(originalBitmap);
    }

    private void confirmSave() {
        if (watermarkedBitmap == null) {
            // The callback must be set before the user confirms.
            callback.onSaveWithoutWaterMark();
        } else {
            callback.onSaveWithWaterMark(watermarkedBitmap);
        }
    }

    public void releaseOriginal() {
        if (originalBitmap != null) {
            originalBitmap.recycle();
            originalBitmap = null;
        }
        photoView.setImageBitmap(null);
    }

    public void releaseWaterMark() {
        if (watermarkedBitmap != null) {
            watermarkedBitmap.recycle();
            watermarkedBitmap = null;
        }
        photoView.setImageBitmap(null);
    }

    /**
     * 是否已添加水印
     */
    public boolean getWaterMarkStatus() {
        // Reflects whether a watermarked copy exists. drawWaterMark and removeWaterMark keep this
        // in step with hasWaterMark.
        if (watermarkedBitmap == null) {
            return false;
        }
        return true;
    }


    /**
     * 释放水印工具的单例
     */
    public void releaseWaterMarkUtil() {
        // Drops the shared instance; the next getInstance builds a new one from the context it is
        // given.
        WaterMarkUtil.getInstance(getContext()).release();
    }

    /**
     * Trims the edited text back to maxLength after each change and keeps the caret in range,
     * showing a toast whenever it trims.
     */
    class WordLimitWatcher implements TextWatcher {

        private EditText editText;
        private int maxLength;

        public WordLimitWatcher(EditText editText, int maxLength) {
            this.editText = editText;
            this.maxLength = maxLength;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            Editable editable = editText.getText();
            int len = editable.length();
            if (len > maxLength) {
                int selEndIndex = Selection.getSelectionEnd(editable);
                String str = editable.toString();
                //截取新字符串
                String newStr = str.substring(0, maxLength);
                // setText fires afterTextChanged again. The new length equals maxLength, so the
                // branch is not re-entered.
                editText.setText(newStr);
                editable = editText.getText();

                //新字符串的长度
                int newLen = editable.length();
                //旧光标位置超过字符串长度
                if (selEndIndex > newLen) {
                    selEndIndex = editable.length();
                }
                //设置新光标所在的位置
                Selection.setSelection(editable, selEndIndex);
                Toast.makeText(getContext(), getResources().getString(R.string.watermark_wordlimit), Toast.LENGTH_SHORT).show();

            }
        }
    }
}
