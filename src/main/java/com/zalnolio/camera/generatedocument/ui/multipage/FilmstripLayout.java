/*
 * Shows the pages of a multi-page scanned document in a swipeable full-screen pager, with page
 * count, document-type title, share, print and re-crop actions. showDocument must run first: it
 * stores the document and its task list, which the pager adapter, the click handlers and the back
 * handling all read by the pager's current index. Editing a page opens the crop layout, rebuilds
 * that page's task with the new border and restarts it. The task's result comes back through the
 * two main-thread event subscribers, which refresh the pages and save the rebuilt paper to
 * history. Hiding the layout reports to the registered HideListener.
 */
package com.zalnolio.camera.generatedocument.ui.multipage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.print.PrintHelper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnolio.camera.R;
import com.zalnolio.camera.log.Logger;
import com.zalnolio.camera.generatedocument.database.DocumentHistoryManager;
import com.zalnolio.camera.generatedocument.document.DocumentUtils;
import com.zalnolio.camera.generatedocument.document.PdfGenerator;
import com.zalnolio.camera.generatedocument.event.TaskEvents;
import com.zalnolio.camera.generatedocument.state.StateMachine;
import com.zalnolio.camera.generatedocument.task.ImageTaskSet;
import com.zalnolio.camera.generatedocument.task.ImageTaskSet.TaskItem;
import com.zalnolio.camera.generatedocument.task.MultiImageManager;
import com.zalnolio.camera.generatedocument.ui.ArgusLoadingView;
import com.zalnolio.camera.generatedocument.ui.ImageViewer;
import com.zalnolio.camera.generatedocument.ui.ImageWithTextButton;
import com.zalnolio.camera.generatedocument.ui.widget.PopupMenu;
import com.zalnolio.camera.generatedocument.ui.widget.PopupMenuItem;
import com.zalnolio.camera.generatedocument.ui.crop.ImageCropLayout;
import com.zalnolio.camera.generatedocument.ui.share.ShareViewLayout;
import com.zalnolio.camera.generatedocument.ui.share.ShareHelper.ShareType;
import com.zalnolio.camera.generatedocument.ui.singlepage.PhotoView;
import com.lenovo.device.dolphin.sdk.model.Border;
import com.lenovo.device.dolphin.sdk.model.DocType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FilmstripLayout extends LinearLayout implements View.OnClickListener {
    private static final Logger.Tag logger = new Logger.Tag(
            FilmstripLayout.class.getSimpleName());

    private ImageView backButton;
    private TextView titleView;
    private TextView descriptionView;
    private TextView pageNumView;
    private ImageView threeDotsButton;
    private PopupMenu moreMenu;
    private ImageWithTextButton shareButton;
    private ImageWithTextButton editButton;
    private ViewPager viewPager;
    private ImageCropLayout cropLayout;
    private PagerAdapter pagerAdapter;
    private ArgusLoadingView loadingView;

    /**
     * Page list taken from the document in showDocument; the adapter and every page-index lookup
     * read it, so it stays null until the first showDocument.
     */
    private LinkedList<ImageTaskSet> tasks;

    /**
     * Set by showDocument and used after a successful re-crop to rebuild and save the paper.
     */
    private MultiImageManager document;

    private HideListener hideListener;
    /**
     * Hands generation results from whatever thread calls back to uiHandler: what 0 carries the
     * output File in obj, what 1 marks failure.
     */
    private PdfGenerator.Callback loadListener = new PdfGenerator.Callback() {

        @Override
        public void onSuccess(File path) {
            Message message = uiHandler.obtainMessage();
            message.what = 0;
            message.obj = path;
            uiHandler.sendMessage(message);
        }

        @Override
        public void onFailed() {
            Message message = uiHandler.obtainMessage();
            message.what = 1;
            uiHandler.sendMessage(message);
        }
    };
    /**
     * Bound to the looper of the thread that builds this view, so loadingView and the viewer are
     * touched there. Returning false also lets the Handler's own handleMessage run after this
     * callback.
     */
    private Handler uiHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    loadingView.setVisibility(View.GONE);
                    ImageViewer viewer = new ImageViewer(getContext());
                    viewer.setImagePath(((File) msg.obj).getAbsolutePath());
                    viewer.show();
                    break;

                case 1:
                    loadingView.setVisibility(View.GONE);
                    Toast.makeText(getContext(), "PDF generate failed!", Toast.LENGTH_LONG).show();
                    break;
            }
            return false;
        }
    });

    /**
     * Used for pages without a result yet: decoded with an integer sample size, at two bytes per
     * pixel in RGB_565, and cached in memory so swiping back is cheap.
     */
    private DisplayImageOptions thumbnailOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(false)
            .considerExifParams(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .bitmapConfig(Bitmap.Config.RGB_565).build();
    /**
     * Used for finished result images: decoded at exact size in ARGB_8888 and not cached, so each
     * one is read from disk when its page is built.
     */
    private DisplayImageOptions fullImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(false).cacheOnDisk(false)
            .considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.ARGB_8888).build();

    public void setCallback(HideListener hideListener) {
        this.hideListener = hideListener;
    }

    public FilmstripLayout(Context context) {
        this(context, null);
    }

    public FilmstripLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FilmstripLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        backButton = (ImageView) findViewById(R.id.back);
        titleView = (TextView) findViewById(R.id.title);
        descriptionView = (TextView) findViewById(R.id.description);
        pageNumView = (TextView) findViewById(R.id.pageNum);
        pageNumView.setVisibility(View.VISIBLE);
        threeDotsButton = (ImageView) findViewById(R.id.threeDots);
        threeDotsButton.setVisibility(View.VISIBLE);
        shareButton = (ImageWithTextButton) findViewById(R.id.share);
        editButton = (ImageWithTextButton) findViewById(R.id.edit);
        cropLayout = (ImageCropLayout) findViewById(R.id.cropLayout);
        loadingView = (ArgusLoadingView) findViewById(R.id.loadingView);

        backButton.setOnClickListener(this);
        threeDotsButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        editButton.setOnClickListener(this);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
    }

    /**
     * index must be a valid position in the document's list, since tasks.get(index) runs before
     * the pager is set; an empty list leaves the layout and its views untouched.
     */
    public void showDocument(final MultiImageManager document, int index) {
        this.document = document;
        LinkedList<ImageTaskSet> tasks = document.getItems();
        Logger.log(logger, "prepareUI");
        if (!tasks.isEmpty()) {
            setVisibility(View.VISIBLE);
            DocType docType = tasks.get(index).getDocType();
            updateTitle(docType);

            // The edit button is hidden for an ID card and shown for every other document.
            if (docType == DocType.ID_CARD) { //Id Card not support edit button
                editButton.setVisibility(View.GONE);
            } else {
                editButton.setVisibility(View.VISIBLE);
            }

            descriptionView.setText("");
            // The field is set before the adapter is created or notified, because PageAdapter
            // reads it for the count and for each page.
            this.tasks = tasks;
            if (pagerAdapter == null) {
                pagerAdapter = new PageAdapter();
            } else {
                // The adapter's getItemPosition returns POSITION_NONE, so this notify drops every
                // existing page and rebuilds it from the new list.
                pagerAdapter.notifyDataSetChanged();
            }
            viewPager.setAdapter(pagerAdapter);
            // The listener of an earlier showDocument is replaced, not added to.
            viewPager.clearOnPageChangeListeners();
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset,
                        int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Positions are zero-based, so the third of five pages shows "3/5"; the title
                    // follows the type of the page now in view.
                    pageNumView.setText(position + 1 + "/" + FilmstripLayout.this.tasks.size());
                    updateTitle(FilmstripLayout.this.tasks.get(position).getDocType());
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
            viewPager.setCurrentItem(index);
            // Read back from the pager after setCurrentItem, so the counter matches the page
            // actually shown; index 0 of 4 pages gives "1/4".
            pageNumView.setText(viewPager.getCurrentItem() + 1 + "/" + this.tasks.size());
        }
    }

    private void updateTitle(DocType docType) {
        String docTypeName = DocumentUtils.getDocTypeName(getContext(),
                DocumentUtils.toDocTypeCode(docType));
        titleView.setText(docTypeName);
    }

    @Override
    public void onClick(View v) {
        // Share and print act on the result image of the current page if it has one, else on its
        // first input image.
        switch (v.getId()) {
            case R.id.back:
                setVisibility(View.GONE);
                break;

            case R.id.share:
                final String imagePath = getCurrentDisplayImagePath();
                shareImage(imagePath);
                break;

            case R.id.edit:
                // Only the first item of the current page's task is cropped; a page without a
                // detected border starts from the full image bounds.
                final ImageTaskSet task = tasks.get(viewPager.getCurrentItem());
                final TaskItem item = task.getItems().getFirst();
                if (item.border == null) {
                    item.border = buildFullBorder(item.path);
                }
                cropLayout.loadImage(item.path, item.border, task.getDocType());
                cropLayout.setVisibility(View.VISIBLE);
                // Each edit click sets a new callback on the crop layout, replacing any callback
                // from an earlier click.
                cropLayout.setCropCallback(new ImageCropLayout.CropCallback() {
                    @Override
                    public void onCropDone(Border border, DocType docType, int rotation) {
                        // The crop view is cleared and the spinner shown before the task restarts;
                        // onSingleTaskSuccess or onSingleTaskFail hides the spinner again.
                        resetCrop();
                        loadingView.setVisibility(View.VISIBLE);
                        // The rebuilt task keeps its uuid, so it is updated in place in the shared
                        // list rather than added as a new page.
                        ImageTaskSet.Builder builder = task.toBuilder().setUuid(task.getUuid())
                                .setDocType(docType)
                                .setItem(new TaskItem(item.path, null, border, rotation))
                                .setTaskFlags(2);
                        task.updateFrom(builder);
                        task.start();
                    }
                });
                break;

            case R.id.threeDots:
                // The menu is built once and reused; the context must be an Activity or the cast
                // throws.
                if (moreMenu == null) {
                    moreMenu = new PopupMenu((Activity) getContext());
                    moreMenu.setDimAlpha(1.0f)
                            .setMargins(0, 0, 0, 0)
                            .addItem(new PopupMenuItem(R.drawable.ic_argus_print,
                                    getResources().getString(R.string.argus_print_button_text),
                                    Color.WHITE))
                            .setListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public void onMenuItemClick(int position) {
                                    // Position 0 is the single print entry added above.
                                    switch (position) {
                                        case 0:
                                            printImage(getCurrentDisplayImagePath());
                                            break;
                                    }
                                }
                            }).setDismissOnItemClick(true).setAnimated(true)
                            .setBackgroundColor(Color.parseColor("#ee2b2b2b"));
                }

                // Offsets are converted from dp to pixels; at a density of 3.0 they become -300 px
                // left and 45 px down from the three-dots button.
                moreMenu.showAsDropDown(threeDotsButton,
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -100,
                                getContext().getResources().getDisplayMetrics()),
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                                getContext().getResources().getDisplayMetrics()));
                break;
        }
    }

    /**
     * inJustDecodeBounds reads only the image size without loading pixels, so no bitmap is
     * returned or kept. The corners run clockwise from top-left; a 4000x3000 image gives (0,0),
     * (4000,0), (4000,3000), (0,3000).
     */
    private Border buildFullBorder(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        Border border = new Border();
        border.points = new Point[]{new Point(0, 0), new Point(options.outWidth, 0),
                new Point(options.outWidth, options.outHeight), new Point(0, options.outHeight)};
        return border;
    }

    /**
     * Runs on the main thread after a restarted task finishes. The crop view is cleared, the pages
     * are rebuilt to show the new result, the result is added to the media store, and the document
     * is saved again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSingleTaskSuccess(TaskEvents.SuccessEvent event) {
        Logger.log(FilmstripLayout.logger, "onSingleTaskSuccess");
        loadingView.setVisibility(View.GONE);
        updateTitle(event.task.get().getDocType());
        cropLayout.resetBorder();
        cropLayout.setVisibility(View.GONE);
        descriptionView.setText("");
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }

        String imagePath = event.task.get().getResultPath();
        DocumentUtils.insertToMediaStore(getContext(), imagePath);

        // A failure to rebuild or save the paper is logged, and the history record may lag behind
        // the image on screen.
        try {
            // A failure to rebuild or save the paper is logged, and the history record may lag
            // behind the image on screen.
            DocumentHistoryManager.getInstance().updateDocument(document.buildPaper());
        } catch (IOException e) {
            Logger.error(FilmstripLayout.logger, "Save paper failed! " + e);
        }
    }

    /**
     * The failed task's own error message is put into the description template; the page and its
     * old image stay as they were.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSingleTaskFail(TaskEvents.FailedEvent event) {
        Logger.log(FilmstripLayout.logger, "onSingleTaskFail");
        loadingView.setVisibility(View.GONE);
        cropLayout.resetBorder();
        cropLayout.setVisibility(View.GONE);
        String desTemplate = getContext().getResources()
                .getString(R.string.argus_error_description);
        descriptionView.setText(String.format(desTemplate, event.task.get().getErrorMessage()));
    }

    /**
     * Returns null until showDocument has set the list; otherwise it is the task at the pager's
     * current position.
     */
    private ImageTaskSet getCurrentSingleTask() {
        return tasks != null ? tasks.get(viewPager.getCurrentItem()) : null;
    }

    /**
     * Prefers the task's result path and falls back to the path of its first input item when the
     * result is empty or null; gives null when no document is shown.
     */
    private String getCurrentDisplayImagePath() {
        return getCurrentSingleTask() == null ? null
                : !TextUtils.isEmpty(getCurrentSingleTask().getResultPath()) ?
                        getCurrentSingleTask().getResultPath() : getCurrentSingleTask()
                                .getItems().getFirst().path;
    }

    /**
     * The null check allows calls before inflation has found the crop layout.
     */
    private void resetCrop() {
        if (cropLayout != null) {
            cropLayout.clear();
            cropLayout.resetBorder();
            cropLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing happens for a null or empty path; SCALE_MODE_FIT scales the whole image to fit the
     * page. A missing file is logged instead of thrown.
     */
    private void printImage(String imagePath) {
        if (!TextUtils.isEmpty(imagePath)) {
            PrintHelper printHelper = new PrintHelper(getContext());
            printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
            File imageFile = new File(imagePath);
            Uri fileUri = Uri.fromFile(imageFile);
            try {
                printHelper.printBitmap("Print Bitmap", fileUri);
            } catch (FileNotFoundException e) {
                Logger.e(FilmstripLayout.logger, imagePath + " is invalid!");
                e.printStackTrace();
            }
        }
    }

    /**
     * The share view is inflated without a parent and added as a separate window, only when
     * ShareViewLayout reports an app to share with; its dismiss callback removes that window
     * again.
     */
    private void shareImage(String imagePath) {
        if (!TextUtils.isEmpty(imagePath)) {
            final WindowManager windowManager = (WindowManager) getContext().getSystemService
                    (Context.WINDOW_SERVICE);
            final View view = LayoutInflater.from(getContext()).inflate(R.layout.share_view_layout
                    , null);
            ShareViewLayout shareViewLayout = (ShareViewLayout) view
                    .findViewById(R.id.shareViewLayout);
            if (shareViewLayout.share(ShareType.Image, imagePath)) {
                windowManager.addView(view, createShareParams());
            } else {
                Toast.makeText(getContext(), "No shared apps"
                        , Toast.LENGTH_SHORT).show();
            }
            shareViewLayout.setCallBack(new ShareViewLayout.ShareListener() {
                @Override
                public void onShareDismiss() {
                    windowManager.removeView(view);
                }
            });
        }
    }

    /**
     * Full-screen application window with no flags, so it takes focus and touches while shown; the
     * transparent pixel format lets content behind show through, and the input-method animation
     * slides it in and out.
     */
    static WindowManager.LayoutParams createShareParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                0,
                PixelFormat.TRANSPARENT);

        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.windowAnimations = android.R.style.Animation_InputMethod;
        return params;
    }

    /**
     * Returns true only when the crop view is open, after showing the discard dialog. While the
     * spinner shows, the current task is removed by its creation time and the spinner hidden, but
     * false is still returned, so the caller also handles the back press. That branch expects a
     * document to be shown.
     */
    public boolean onBackPressed() {
        if (loadingView.getVisibility() == View.VISIBLE) {
            StateMachine.getInstance().getTaskController()
                    .removeTask(getCurrentSingleTask().getCreatedTime());
            loadingView.setVisibility(View.GONE);
        } else if (cropLayout.getVisibility() == View.VISIBLE) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.imagecrop_tip);
            builder.setPositiveButton(R.string.imagecrop_positive,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming discards the pending crop; cancelling only closes the
                            // dialog and keeps the crop view open.
                            resetCrop();
                            dialog.dismiss();
                        }
                    });
            builder.setNegativeButton(R.string.imagecrop_negative,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.show();

            return true;
        }
        return false;
    }

    public static interface HideListener {
        void onHidden();
    }

    /**
     * Only GONE notifies the listener, so the back button and any other hide both reach it, while
     * VISIBLE and INVISIBLE do not.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.GONE && hideListener != null) {
            hideListener.onHidden();
        }
    }

    /**
     * Each page is a single PhotoView whose view is also the key object, which isViewFromObject
     * checks by identity.
     */
    public class PageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return tasks.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * A page with a result shows that result at full quality; otherwise it shows its first
         * input image through the sampled, memory-cached options.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageTaskSet task = tasks.get(position);
            String imagePath = task.getItems().get(0).path;
            String resultPath = task.getResultPath();
            PhotoView photoView = new PhotoView(getContext());
            if (!TextUtils.isEmpty(resultPath)) {
                ImageLoader.getInstance().displayImage("file:///" + resultPath, photoView
                        , fullImageOptions);
            } else {
                ImageLoader.getInstance().displayImage("file:///" + imagePath, photoView
                        , thumbnailOptions);
            }
            container.addView(photoView);
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * POSITION_NONE makes every notifyDataSetChanged destroy and rebuild all live pages, which
         * is how a new result image or a new document reaches the screen.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
