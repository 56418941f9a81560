/*
 * Shows a list of captured image task sets as a swipeable full-screen pager, with a title taken
 * from the current set's first image file name and an "n/total" counter. showTasks installs the
 * list and the page listener that keeps the title and counter in step. The back button hides the
 * view, and the delete button goes through a confirmation dialog into deleteCurrent. The list
 * passed in is kept by reference, so removals here change the caller's list too, and each removal
 * and each hide to GONE is reported through FilmstripListener. onFinishInflate must run before
 * showTasks, since it looks up every child view.
 */
package com.zalnolio.camera.generatedocument.ui.preview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnolio.camera.R;
import com.zalnolio.camera.log.Logger;
import com.zalnolio.camera.generatedocument.document.DocumentUtils;
import com.zalnolio.camera.generatedocument.task.ImageTaskSet;
import com.zalnolio.camera.generatedocument.ui.ImageWithTextButton;
import com.zalnolio.camera.generatedocument.ui.singlepage.PhotoView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.LinkedList;

public class FilmstripView extends LinearLayout implements View.OnClickListener {
    private ViewPager viewPager;
    private ImageView backView;
    private TextView titleView;
    private TextView pageNumView;
    private ImageWithTextButton deleteButton;
    private PagerAdapter adapter;
    private LinkedList<ImageTaskSet> tasks;
    /**
     * Decoding options shared by every page: bitmaps stay in the memory cache but are not written
     * to disk, EXIF orientation is honoured, images are downsampled by powers of two to fit, and
     * RGB_565 stores two bytes per pixel instead of four.
     */
    private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(false)
            .considerExifParams(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    public void setCallback(FilmstripListener callback) {
        this.callback = callback;
    }

    /**
     * May stay null; every use checks for null first.
     */
    private FilmstripListener callback;

    private static final Logger.Tag LOG = new Logger.Tag("FilmstripView");

    public FilmstripView(Context context) {
        this(context, null);
    }

    public FilmstripView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FilmstripView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        backView = (ImageView) findViewById(R.id.back);
        backView.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.title);
        pageNumView = (TextView) findViewById(R.id.pageNum);
        deleteButton = (ImageWithTextButton) findViewById(R.id.delete);
        deleteButton.setOnClickListener(this);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
    }

    /**
     * An empty list returns at once, leaving visibility, the stored list and the pager as they
     * were. currentItem is a zero-based index into tasks.
     */
    public void showTasks(LinkedList<ImageTaskSet> tasks, int currentItem) {
        Logger.debug(LOG, "prepareUI");
        if (tasks.isEmpty()) {
            return;
        }
        setVisibility(VISIBLE);
        this.tasks = tasks;
        // The adapter is built once and reused; on later calls it is told the list changed before
        // it is set on the pager again.
        if (adapter == null) {
            adapter = new PhotoPagerAdapter();
        } else {
            adapter.notifyDataSetChanged();
        }
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentItem);
        // The title and counter read the pager's own index back after setCurrentItem. For
        // currentItem 2 of 5 tasks the counter reads "3/5".
        titleView.setText(DocumentUtils.getFileNameWithoutExtension(tasks.get(viewPager.getCurrentItem()).getItems().getFirst().path));
        // A single task hides the counter entirely.
        if (tasks.size() > 1) {
            pageNumView.setVisibility(VISIBLE);
            pageNumView.setText(viewPager.getCurrentItem() + 1 + "/" + tasks.size());
        } else {
            pageNumView.setVisibility(GONE);
        }
        // The listener of an earlier showTasks is replaced, not added to.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Reads the field rather than a captured argument, so it follows the list stored
                // by the latest showTasks.
                pageNumView.setText(position + 1 + "/" + FilmstripView.this.tasks.size());
                titleView.setText(DocumentUtils.getFileNameWithoutExtension(FilmstripView.this.tasks.get(position).getItems().getFirst().path));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                setVisibility(GONE);
                break;
            case R.id.delete:
                confirmDelete();
                break;
            default:
                break;
        }
    }

    /**
     * Null until showTasks has stored a list; otherwise the set on the page the pager is showing.
     */
    private ImageTaskSet getCurrentSingleTask() {
        return tasks != null ? tasks.get(viewPager.getCurrentItem()) : null;
    }

    /**
     * The result path is preferred when it is non-empty; otherwise the first captured item's path
     * is used. It is recomputed from the current page on each call.
     */
    private String getCurrentDisplayImagePath() {
        return getCurrentSingleTask() == null ? null :
                (!TextUtils.isEmpty(getCurrentSingleTask().getResultPath())
                        ? getCurrentSingleTask().getResultPath() :
                        getCurrentSingleTask().getItems().getFirst().path);
    }

    /**
     * Deletion only happens on the positive button; cancel just dismisses the dialog.
     */
    private void confirmDelete() {
        View confirmView = LayoutInflater.from(getContext()).inflate(R.layout.camera_argus_delete_tips, null);

        new AlertDialog.Builder(getContext())
                .setView(confirmView)
                .setPositiveButton(getResources().getString(R.string.dialog_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                deleteCurrent(true);
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.dialog_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                .show();
    }

    /**
     * With true, every item file of the current set is deleted first. With either value the
     * display image (result path or first item) is deleted, the set is removed from the list and
     * reported to the callback. Does nothing before showTasks.
     */
    public void deleteCurrent(boolean hideViewIfEmpty) {
        if (getCurrentSingleTask() != null) {
            if (hideViewIfEmpty) {
                for (int i = 0; i < getCurrentSingleTask().getItems().size(); i++) {
                    DocumentUtils.deleteImageFile(getContext(), getCurrentSingleTask().getItems().get(i).path);
                }
            }
            DocumentUtils.deleteImageFile(getContext(), getCurrentDisplayImagePath());
            // Removal comes after the file deletions, because the paths above are all read from
            // the set at the current index.
            ImageTaskSet removedTask = tasks.remove(viewPager.getCurrentItem());
            if (callback != null) {
                callback.onTaskRemoved(removedTask);
            }
            if (adapter != null) {
                // Because the adapter returns POSITION_NONE, this rebuilds every page, so the
                // removed set's page does not linger.
                adapter.notifyDataSetChanged();
            }
            // Removing the last set hides the view, which in turn reports onHidden. Otherwise the
            // title and counter are refreshed from whatever index the pager holds after the
            // refresh, e.g. "2/2" when it sits at index 1 of two remaining sets.
            if (tasks.isEmpty()) {
                setVisibility(GONE);
            } else {
                pageNumView.setText(viewPager.getCurrentItem() + 1 + "/" + tasks.size());
                titleView.setText(DocumentUtils.getFileNameWithoutExtension(tasks.get(viewPager.getCurrentItem()).getItems().getFirst().path));
            }
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Only GONE notifies, and it does so on every such call, whether from the back button, an
        // emptied list, or outside code, even if the view was already gone.
        if (visibility == GONE && callback != null) {
            callback.onHidden();
        }
    }

    /**
     * Pages read the outer tasks field directly, so the count always matches the current list.
     */
    class PhotoPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return tasks.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object
                object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages show the first captured item, not the result path that
            // getCurrentDisplayImagePath prefers.
            String imagePath = tasks.get(position).getItems().get(0).path;
            PhotoView photoView = new PhotoView(getContext());
            // The loader expects a URI, so the absolute path is given a file scheme prefix.
            ImageLoader.getInstance().displayImage("file:///" + imagePath, photoView, displayOptions);
            container.addView(photoView);
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int
                position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes notifyDataSetChanged destroy and recreate all
            // pages, which keeps page contents aligned with indices after a removal.
            return POSITION_NONE;
        }
    }

    public interface FilmstripListener {
        void onHidden();

        void onTaskRemoved(ImageTaskSet task);
    }

}
