package com.zalnolio.camera.generatedocument.ui.multipage;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalnolio.camera.R;
import com.zalnolio.camera.generatedocument.event.TaskEvents;
import com.zalnolio.camera.generatedocument.task.ImageTaskSet;
import com.zalnolio.camera.generatedocument.task.MultiImageManager;
import com.zalnolio.camera.generatedocument.ui.ArgusLoadingView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The multi-page grid: the document's pages, which open on a tap, move on a long press and drag,
 * and are checked in select mode. The loading view shows while pages are still being processed.
 */
public class GridViewLayout extends FrameLayout implements View.OnClickListener {

    public interface Callback {
        void onBack();

        void onPageClicked(TaskEvents.ProgressEvent event);
    }

    private final DragGridView gridView;
    private final TextView selectButton;
    private final ArgusLoadingView loadingView;
    private MultiPageAdapter adapter;
    private Callback callback;

    public GridViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.camera_argus_grid, this, true);
        gridView = (DragGridView) findViewById(R.id.dragGridView);
        selectButton = (TextView) findViewById(R.id.select);
        loadingView = (ArgusLoadingView) findViewById(R.id.loadingView);
        findViewById(R.id.back).setOnClickListener(this);
        selectButton.setOnClickListener(this);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setDocument(MultiImageManager document) {
        adapter = new MultiPageAdapter(getContext(), document);
        for (ImageTaskSet page : document.getItems()) {
            if (TextUtils.isEmpty(page.getResultPath())) {
                adapter.setProcessing(page.getCreatedTime(), true);
            }
        }
        gridView.setAdapter(adapter);
        loadingView.setVisibility(adapter.isProcessing() ? View.VISIBLE : View.GONE);
    }

    /** Hides the loading view; true if it was showing. */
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
                if (gridView.isEditMode()) {
                    gridView.exitEditMode();
                } else {
                    gridView.enterEditMode();
                    selectButton.setText(R.string.dialog_cancel);
                }
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPageClicked(TaskEvents.ProgressEvent event) {
        if (callback != null) {
            callback.onPageClicked(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectEnded(TaskEvents.CancelEvent event) {
        selectButton.setText(R.string.argus_select);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPageDone(TaskEvents.TaskEvent event) {
        if (adapter != null && event.task.get() != null) {
            adapter.setProcessing(event.task.get().getCreatedTime(), false);
            if (!adapter.isProcessing()) {
                loadingView.setVisibility(View.GONE);
            }
        }
    }
}
