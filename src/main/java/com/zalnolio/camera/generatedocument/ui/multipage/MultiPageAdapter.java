/*
 * Adapts a MultiImageManager to a grid: each position is the document's page at that index, and
 * its id is the page's created time. It also holds view state that the document lacks: the checked
 * pages, the created times of pages still processing, the select mode and the position being
 * dragged. Each setter calls notifyDataSetChanged so the grid redraws. Moves and removals change
 * the document itself and save it to the document history.
 */
package com.zalnolio.camera.generatedocument.ui.multipage;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalnolio.camera.R;
import com.zalnolio.camera.generatedocument.database.DocumentHistoryManager;
import com.zalnolio.camera.generatedocument.task.ImageTaskSet;
import com.zalnolio.camera.generatedocument.task.MultiImageManager;
import com.zalnolio.camera.log.Logger;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * The cells of the multi-page grid: one a page of the document, in its order.
 */
public class MultiPageAdapter extends BaseAdapter {
    private static final Logger.Tag LOG = new Logger.Tag("MultiPageAdapter");

    private final Context context;
    private final MultiImageManager document;
    /**
     * Holds the pages themselves rather than positions, so a page stays checked when it moves;
     * removeItem drops removed pages.
     */
    private final Set<ImageTaskSet> checked = new HashSet<>();
    /**
     * Created times of unfinished pages, the same values that getItemId returns.
     */
    private final Set<Long> processing = new HashSet<>();
    private boolean selectMode;
    /**
     * The cell being dragged, drawn as an empty place.
     */
    private int selectedPosition = AdapterView.INVALID_POSITION;

    public MultiPageAdapter(Context context, MultiImageManager document) {
        this.context = context;
        this.document = document;
    }

    @Override
    public int getCount() {
        return document.size();
    }

    @Override
    public ImageTaskSet getItem(int position) {
        return document.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getCreatedTime();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled cell when the grid passes one and inflates a new one only otherwise.
        View cell = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.camera_argus_grid_item, parent, false);
        ImageTaskSet page = getItem(position);
        // Shows the result image once it exists and the first source image until then, so a page
        // still processing has a thumbnail.
        String path = !TextUtils.isEmpty(page.getResultPath()) ? page.getResultPath() : page.getItems().getFirst().path;
        // The image loader takes a URI, so the file path gets a file scheme prefix.
        ImageLoader.getInstance().displayImage("file:///" + path, (ImageView) cell.findViewById(R.id.iv_page));
        ((TextView) cell.findViewById(R.id.tv_page_num)).setText(String.valueOf(position + 1));
        // Check marks show only in select mode; the activated state tells whether this page is
        // checked.
        cell.findViewById(R.id.iv_check).setVisibility(selectMode ? View.VISIBLE : View.GONE);
        cell.findViewById(R.id.iv_check).setActivated(checked.contains(page));
        cell.findViewById(R.id.pb_processing).setVisibility(
                processing.contains(page.getCreatedTime()) ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the cell's place in the grid, so the dragged page
        // leaves an empty slot.
        cell.setVisibility(position == selectedPosition ? View.INVISIBLE : View.VISIBLE);
        return cell;
    }

    public boolean isChecked(int position) {
        return checked.contains(getItem(position));
    }

    public void setChecked(int position, boolean isChecked) {
        if (isChecked) {
            checked.add(getItem(position));
        } else {
            checked.remove(getItem(position));
        }
        notifyDataSetChanged();
    }

    public void setProcessing(long taskId, boolean isProcessing) {
        if (isProcessing) {
            processing.add(taskId);
        } else {
            processing.remove(taskId);
        }
        notifyDataSetChanged();
    }

    public boolean isProcessing() {
        return !processing.isEmpty();
    }

    /**
     * The page taken out of the document is also dropped from checked, so that set holds no pages
     * that are gone.
     */
    public void removeItem(int position) {
        checked.remove(document.removeItem(position));
        save();
        notifyDataSetChanged();
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        notifyDataSetChanged();
    }

    /**
     * Moves a page and keeps the new order in the document.
     */
    public void onMove(int from, int to) {
        document.moveItem(from, to);
        save();
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Writes the document's current pages to the history, and an empty document is not written. A
     * failed write is only logged, so the grid keeps the new order even when the stored one
     * differs.
     */
    private void save() {
        try {
            if (document.size() > 0) {
                DocumentHistoryManager.getInstance().updateDocument(document.buildPaper());
            }
        } catch (IOException e) {
            Logger.error(LOG, "the page order can't be kept: " + e);
        }
    }
}
