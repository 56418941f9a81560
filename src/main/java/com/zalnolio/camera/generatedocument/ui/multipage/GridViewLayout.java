/*
 * Shows a document's pages in a grid and runs the select, delete and share actions on the pages
 * checked there. setDocument builds a MultiPageAdapter over the document and marks each page
 * without a result image as processing, keyed by its created time. The loading view stays up until
 * onPageDone has cleared every such mark, or until dismissLoading hides it. The Select button
 * switches the grid's edit mode, and onSelectEnded restores the button and bar when a cancel event
 * arrives. Back presses and page taps go to the Callback, which may be null, so each use of it is
 * guarded.
 */
package com.zalnolio.camera.generatedocument.ui.multipage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalnolio.camera.R;
import com.zalnolio.camera.generatedocument.document.DocumentUtils;
import com.zalnolio.camera.generatedocument.event.TaskEvents;
import com.zalnolio.camera.generatedocument.task.ImageTaskSet;
import com.zalnolio.camera.generatedocument.task.MultiImageManager;
import com.zalnolio.camera.generatedocument.ui.ArgusLoadingView;
import com.zalnolio.camera.generatedocument.ui.share.ShareHelper;
import com.zalnolio.camera.generatedocument.ui.share.ShareViewLayout;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

/**
 * The multi-page grid: the document's pages, which open on a tap, move on a long press and drag,
 * and are checked in select mode. The loading view shows while pages are still being processed.
 */
public class GridViewLayout extends FrameLayout implements View.OnClickListener {

    /**
     * Receives what the grid leaves to its owner: leaving the screen and opening a tapped page.
     */
    public interface Callback {
        void onBack();

        void onPageClicked(TaskEvents.ProgressEvent event);
    }

    private final DragGridView gridView;
    private final TextView selectButton;
    private final View selectBar;
    private final ArgusLoadingView loadingView;
    private MultiPageAdapter adapter;
    private Callback callback;

    /**
     * Inflates the layout into this frame first, so the views looked up next exist; each button
     * routes to onClick by its id.
     */
    public GridViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.camera_argus_grid, this, true);
        gridView = (DragGridView) findViewById(R.id.dragGridView);
        selectButton = (TextView) findViewById(R.id.select);
        loadingView = (ArgusLoadingView) findViewById(R.id.loadingView);
        findViewById(R.id.back).setOnClickListener(this);
        selectButton.setOnClickListener(this);
        selectBar = findViewById(R.id.select_bar);
        findViewById(R.id.delete).setOnClickListener(this);
        findViewById(R.id.share).setOnClickListener(this);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Call this before the delete or share buttons are used, because checkedPages and the delete
     * dialog read the adapter directly; only onPageDone allows for a missing adapter.
     */
    public void setDocument(MultiImageManager document) {
        adapter = new MultiPageAdapter(getContext(), document);
        for (ImageTaskSet page : document.getItems()) {
            // A page with no result path has not finished processing, and its created time is the
            // key that onPageDone later clears. For example, three pages of which one lacks a
            // result give one key, so the loading view shows.
            if (TextUtils.isEmpty(page.getResultPath())) {
                adapter.setProcessing(page.getCreatedTime(), true);
            }
        }
        gridView.setAdapter(adapter);
        loadingView.setVisibility(adapter.isProcessing() ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides the loading view; true if it was showing.
     */
    public boolean dismissLoading() {
        if (loadingView.getVisibility() == View.VISIBLE) {
            loadingView.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                if (callback != null) {
                    callback.onBack();
                }
                break;
            case R.id.select:
                // The same button enters and leaves edit mode; leaving does not restore the text
                // or hide the bar here, because onSelectEnded does that on a cancel event.
                if (gridView.isEditMode()) {
                    gridView.exitEditMode();
                } else {
                    gridView.enterEditMode();
                    selectButton.setText(R.string.dialog_cancel);
                    selectBar.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.delete:
                // With nothing checked, Delete does nothing and no dialog appears.
                if (!checkedPages().isEmpty()) {
                    confirmDelete();
                }
                break;
            case R.id.share:
                ArrayList<String> images = new ArrayList<>();
                for (ImageTaskSet page : checkedPages()) {
                    images.add(page.getResultPath());
                }
                // Share likewise ignores an empty selection.
                if (!images.isEmpty()) {
                    share(images);
                }
                break;
        }
    }

    /**
     * Collects the checked pages in grid order; the grid view is asked which positions are
     * checked.
     */
    private ArrayList<ImageTaskSet> checkedPages() {
        ArrayList<ImageTaskSet> pages = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (gridView.isItemChecked(i)) {
                pages.add(adapter.getItem(i));
            }
        }
        return pages;
    }

    private void confirmDelete() {
        new AlertDialog.Builder(getContext())
                .setView(LayoutInflater.from(getContext()).inflate(R.layout.camera_argus_delete_tips, null))
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Walks from the last position down, so removing position i leaves the
                        // positions still to visit, all below i, where they were. Going upward
                        // would skip the page after each removed one. With positions 1 and 2
                        // checked, 2 is removed first, then 1.
                        for (int i = adapter.getCount() - 1; i >= 0; i--) {
                            if (gridView.isItemChecked(i)) {
                                ImageTaskSet page = adapter.getItem(i);
                                // Deletes every source image of the page and then its result image
                                // before the page leaves the grid.
                                for (ImageTaskSet.TaskItem item : page.getItems()) {
                                    DocumentUtils.deleteImageFile(getContext(), item.path);
                                }
                                DocumentUtils.deleteImageFile(getContext(), page.getResultPath());
                                // the adapter stores the document without the page
                                gridView.removeItem(i);
                            }
                        }
                        // Runs only from the OK button, once every checked page is gone; Cancel
                        // closes the dialog with no change.
                        gridView.exitEditMode();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .show();
    }

    /**
     * Opens the share panel on the pages' images, as the single page screen does on one.
     */
    private void share(ArrayList<String> images) {
        // The share panel is added as a window of its own rather than into this layout. It is
        // added only when shareFiles accepts the images, and its dismiss callback removes that
        // same view.
        final WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.share_view_layout, null);
        ShareViewLayout shareViewLayout = (ShareViewLayout) view.findViewById(R.id.shareViewLayout);
        if (shareViewLayout.shareFiles(ShareHelper.ShareType.Image, images)) {
            shareViewLayout.setCallBack(new ShareViewLayout.ShareListener() {
                @Override
                public void onShareDismiss() {
                    windowManager.removeView(view);
                }
            });
            windowManager.addView(view, FilmstripLayout.createShareParams());
        }
    }

    /**
     * EventBus delivers these events on the main thread, so the handlers may touch views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPageClicked(TaskEvents.ProgressEvent event) {
        if (callback != null) {
            callback.onPageClicked(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectEnded(TaskEvents.CancelEvent event) {
        selectButton.setText(R.string.argus_select);
        selectBar.setVisibility(View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPageDone(TaskEvents.TaskEvent event) {
        // Nothing changes before a document is set or when the event carries no task. Once the
        // last processing page is done, the loading view goes.
        if (adapter != null && event.task.get() != null) {
            adapter.setProcessing(event.task.get().getCreatedTime(), false);
            if (!adapter.isProcessing()) {
                loadingView.setVisibility(View.GONE);
            }
        }
    }
}
