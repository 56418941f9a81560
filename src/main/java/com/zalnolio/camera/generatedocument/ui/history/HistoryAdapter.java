/*
 * Binds stored document records to rows of a history list. Each row shows a thumbnail, title,
 * date, type and page count, plus two path labels when the history store holds paper details for
 * the record. Tapping a row reopens the document: a one-page record goes through the task
 * controller to the single-result screen, and a longer one is loaded page by page into the
 * multi-image manager and opened in the multi-page screen. The delete icon asks for confirmation,
 * then removes the record from the list, deletes it from the store and tells the delete listener,
 * in that order.
 */
package com.zalnolio.camera.generatedocument.ui.history;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnolio.camera.R;
import com.zalnolio.camera.log.Logger;
import com.zalnolio.camera.generatedocument.activity.ArgusMultiPagesActivity;
import com.zalnolio.camera.generatedocument.activity.ArgusResultActivity;
import com.zalnolio.camera.generatedocument.database.DocumentHistoryManager;
import com.zalnolio.camera.generatedocument.database.DocumentInfo;
import com.zalnolio.camera.generatedocument.document.DocumentUtils;
import com.zalnolio.camera.generatedocument.state.StateMachine;
import com.zalnolio.camera.generatedocument.task.ImageTaskSet;
import com.zalnolio.camera.generatedocument.task.MultiImageManager;
import com.lenovo.device.dolphin.sdk.model.DocType;

import java.util.List;

public class HistoryAdapter extends BaseAdapter {

    private static final Logger logger = new Logger("HistoryAdapter");
    private Context context;
    private String dateFormat = "yyyy/MM/dd HH:mm:ss";
    private List<DocumentInfo> records;
    private DeleteListener deleteListener;

    public HistoryAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view can be attached before setRecords is
        // called.
        return records == null ? 0 : records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Rows are recycled: the holder saved as the view tag keeps the looked-up child views, so
        // findViewById runs only when a new row is inflated.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.camera_argus_history_item, null);
            holder.layout = (LinearLayout) convertView.findViewById(R.id.ll_history);
            holder.image = (ImageView) convertView.findViewById(R.id.iv_image);
            holder.title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.date = (TextView) convertView.findViewById(R.id.tv_date);
            holder.type = (TextView) convertView.findViewById(R.id.tv_type);
            holder.size = (TextView) convertView.findViewById(R.id.tv_size);
            holder.subject = (TextView) convertView.findViewById(R.id.tv_subject);
            holder.classLabel = (TextView) convertView.findViewById(R.id.tv_class);
            holder.deleteButton = (ImageView) convertView.findViewById(R.id.iv_delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final DocumentInfo record = records.get(position);

        // Test question pages keep their aspect ratio inside the thumbnail; other types are
        // stretched to fill it.
        if (record.docType == DocType.TEST_QUESTIONS) {
            holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        holder.image.setImageBitmap(null);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 4 decodes every fourth pixel in each direction, so a 4000x3000 image
        // becomes 1000x750, a sixteenth of the memory.
        options.inSampleSize = 4;
        Bitmap bitmap = BitmapFactory.decodeFile(record.directory, options);
        holder.image.setImageBitmap(bitmap);
        holder.title.setText(record.title);
        holder.date.setText(DocumentUtils.formatDate(record.date, dateFormat));
        holder.type.setText(DocumentUtils.getDocTypeName(convertView.getContext(), DocumentUtils.toDocTypeCode(record.docType)));
        // The page count sits between the left and right bracket strings; for example, a
        // three-page record shows 3 between those two resources.
        holder.size.setText(context.getResources().getString(R.string.bracket_left) + record.pages.size() + context.getResources().getString(R.string.bracket_right));
        // The path labels appear only when the store reports paper details for this id; otherwise
        // both are hidden so a recycled row does not keep another record's labels.
        if (DocumentHistoryManager.getInstance().hasPaperInfo(record.id)) {
            holder.subject.setVisibility(View.VISIBLE);
            holder.subject.setText(record.secondaryPath);
            holder.classLabel.setVisibility(View.VISIBLE);
            holder.classLabel.setText(record.primaryPath);
        } else {
            holder.subject.setVisibility(View.GONE);
            holder.classLabel.setVisibility(View.GONE);
        }
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.record_delete_tip);
                builder.setPositiveButton(R.string.imagecrop_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The position captured when this row was bound is used, and
                        // notifyDataSetChanged right after rebinds the remaining rows so their
                        // listeners capture the shifted positions. The listener set through
                        // setDeleteListener is called unconditionally, so it has to be set before
                        // any delete is confirmed.
                        DocumentInfo record1 = records.remove(position);
                        notifyDataSetChanged();
                        DocumentHistoryManager.getInstance().deleteDocument(record1.id);
                        deleteListener.onDelete(record1);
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
            }
        });
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DocumentInfo record1 = records.get(position);
                // One page opens the single result screen; any other count, zero included, goes to
                // the multi-page path.
                if (record1.pages.size() == 1) {
                    HistoryAdapter.this.openResultPage(record1);
                } else {
                    HistoryAdapter.this.openMultiPages(record1);
                }
            }
        });
        return convertView;
    }

    /**
     * Requires the state machine's image manager to be a MultiImageManager, since it is cast to
     * one. Each page becomes an image task carrying the record id, type, original path and both
     * borders, with its result path preset to the stored enhanced image, so the multi-page screen
     * starts from the saved results; the doc type travels in the intent extras under docType.
     */
    private void openMultiPages(DocumentInfo record) {
        // the document's names go with its pages, so that saving the pages keeps them
        MultiImageManager manager = (MultiImageManager) StateMachine.getInstance().getImageManager();
        manager.setClassName(record.title);
        manager.setSubjectName(record.primaryPath);
        manager.setExtraName(record.secondaryPath);
        List<DocumentInfo.PageInfo> pages = record.pages;
        for (int i = 0; i < pages.size(); i++) {
            DocumentInfo.PageInfo page = pages.get(i);
            final ImageTaskSet task = new ImageTaskSet.Builder()
                    .setUuid(record.id)
                    .setItem(new ImageTaskSet.TaskItem(page.originalPath, page.suggestedBorder, page.cropBorder))
                    .setDocType(record.docType)
                    .setTaskFlags(4)
                    .build();
            task.setResultPath(page.enhancedPath);
            StateMachine.getInstance().getImageManager().addItem(task);
        }
        Intent intent = new Intent(context, ArgusMultiPagesActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("docType", record.docType);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    private void openResultPage(DocumentInfo record) {
        DocumentInfo.PageInfo page = record.pages.get(0);
        // submitTask takes the builder itself and returns an id; the task is then fetched by that
        // id to preset its result path to the stored enhanced image before the result screen,
        // which receives only the id, opens.
        long imageTaskId = StateMachine.getInstance().getTaskController().submitTask(new ImageTaskSet.Builder()
                .setUuid(record.id).setDocType(record.docType)
                .setItem(new ImageTaskSet.TaskItem(page.originalPath, page.suggestedBorder, page.cropBorder))
                .setTaskFlags(4));
        StateMachine.getInstance().getTaskController().getTask(imageTaskId).setResultPath(page.enhancedPath);
        Intent intent = new Intent(context, ArgusResultActivity.class);
        intent.putExtra("singleImageTaskId", imageTaskId);
        context.startActivity(intent);
    }

    /**
     * The list is held as given, not copied, so a delete through the row icon also removes the
     * entry from the caller's list.
     */
    public void setRecords(List<DocumentInfo> records) {
        this.records = records;
        notifyDataSetChanged();
    }

    public void setDeleteListener(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Called after a record has been removed from the list and deleted from the history store.
     */
    public interface DeleteListener {
        void onDelete(DocumentInfo record);
    }

    class ViewHolder {
        public LinearLayout layout;
        public ImageView image;
        public TextView title;
        public TextView date;
        public TextView type;
        public TextView size;
        public TextView subject;
        public TextView classLabel;
        public ImageView deleteButton;
    }
}
