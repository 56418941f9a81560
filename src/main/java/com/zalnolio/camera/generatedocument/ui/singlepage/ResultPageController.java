/*
 * Drives the single-document result screen: bind attaches a weakly held ImageTaskSet and a name,
 * then shows its result image, or the first captured image at half resolution when no result
 * exists yet. Clicks route through onClick to the delete, PDF, share, crop-and-recognise-again,
 * ID-card watermark and rename flows, and most of them read the bound task set through
 * documentRef, so bind must run before any click. Re-recognition is started by the activity, and
 * its outcome returns through the two EventBus handlers, which swap in the new task set, hide the
 * loading view and crop layer, and redraw. handleBack lets the back key first close the loading
 * state, crop layer or watermark layer.
 */
package com.zalnolio.camera.generatedocument.ui.singlepage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.print.PrintHelper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnolio.camera.R;
import com.zalnolio.camera.log.Logger;
import com.zalnolio.camera.generatedocument.activity.ArgusResultActivity;
import com.zalnolio.camera.generatedocument.database.DocumentHistoryManager;
import com.zalnolio.camera.generatedocument.database.DocumentInfo;
import com.zalnolio.camera.generatedocument.document.DocumentUtils;
import com.zalnolio.camera.generatedocument.document.PdfGenerator;
import com.zalnolio.camera.generatedocument.event.TaskEvents;
import com.zalnolio.camera.generatedocument.state.StateMachine;
import com.zalnolio.camera.generatedocument.task.IdCardImageTask;
import com.zalnolio.camera.generatedocument.task.ImageTaskSet;
import com.zalnolio.camera.generatedocument.ui.ArgusLoadingView;
import com.zalnolio.camera.generatedocument.ui.ImageViewer;
import com.zalnolio.camera.generatedocument.ui.ImageWithTextButton;
import com.zalnolio.camera.generatedocument.ui.widget.EditDialog;
import com.zalnolio.camera.generatedocument.ui.widget.PopupMenu;
import com.zalnolio.camera.generatedocument.ui.widget.PopupMenuItem;
import com.zalnolio.camera.generatedocument.ui.widget.RenameDialog;
import com.zalnolio.camera.generatedocument.ui.crop.ImageCropLayout;
import com.zalnolio.camera.generatedocument.ui.share.ShareViewLayout;
import com.zalnolio.camera.generatedocument.ui.share.ShareHelper.ShareType;
import com.zalnolio.camera.generatedocument.ui.watermark.WaterMarkLayout;
import com.lenovo.device.dolphin.sdk.model.Border;
import com.lenovo.device.dolphin.sdk.model.DocType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ResultPageController implements View.OnClickListener {

    private static final Logger.Tag LOG = new Logger.Tag("ArgusResultUI");

    private ArgusResultActivity activity;
    private RelativeLayout rootLayout;

    private PhotoView photoView;
    private ArgusLoadingView loadingView;

    private ImageView backButton;
    private TextView titleView;
    private TextView descriptionView;
    private ImageView moreButton;

    private ImageWithTextButton deleteButton;
    private ImageWithTextButton pdfButton;
    private ImageWithTextButton shareButton;
    private ImageWithTextButton editButton;
    private ImageWithTextButton watermarkButton;

    private ImageCropLayout cropLayout;
    private WaterMarkLayout watermarkLayout;

    private PopupMenu popupMenu;

    /**
     * Name shown in the title bar at bind time and preset into both rename dialogs.
     */
    private String filePath;
    /**
     * Held weakly, so the task set may be collected; showImage skips drawing when it has been
     * cleared. It is replaced on every bind and on every task event.
     */
    private WeakReference<ImageTaskSet> documentRef;

    // 重命名对话框
    private EditDialog titleDialog;

    /**
     * Created on first use for plain documents; titleDialog serves test papers and test questions
     * instead.
     */
    private RenameDialog nameDialog;
    /**
     * Uses the looper of the thread that constructs the controller, and the PDF callbacks only
     * post here, so the loading view and viewer are touched on that thread. what 0 carries the
     * generated File in obj and opens it in an ImageViewer; what 1 shows a failure toast. Both
     * cases hide the loading view shown by the PDF click.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    loadingView.setVisibility(View.GONE);
                    ImageViewer viewer = new ImageViewer(activity);
                    File file = (File) msg.obj;
                    viewer.setImagePath(file.getAbsolutePath());
                    viewer.show();
                    break;
                case 1:
                    loadingView.setVisibility(View.GONE);
                    Toast.makeText(activity, "PDF generate failed!",
                            Toast.LENGTH_LONG).show();
                    break;
            }
            return false;
        }
    });

    /**
     * rootLayout must hold views with each of these ids and matching view types, or the casts and
     * listener calls fail. The controller becomes the click listener for the back, title, overflow
     * and bottom buttons; photoView gets no listener here.
     */
    public ResultPageController(ArgusResultActivity activity, RelativeLayout rootLayout) {
        this.rootLayout = rootLayout;
        this.activity = activity;

        backButton = (ImageView) rootLayout.findViewById(R.id.back);

        titleView = (TextView) rootLayout.findViewById(R.id.title);

        descriptionView = (TextView) rootLayout.findViewById(R.id.description);

        moreButton = (ImageView) rootLayout.findViewById(R.id.threeDots);
        moreButton.setVisibility(View.VISIBLE);

        deleteButton = (ImageWithTextButton) rootLayout.findViewById(R.id.delete);
        pdfButton = (ImageWithTextButton) rootLayout.findViewById(R.id.pdf);
        shareButton = (ImageWithTextButton) rootLayout.findViewById(R.id.share);

        editButton = (ImageWithTextButton) rootLayout.findViewById(R.id.edit);
        watermarkButton = (ImageWithTextButton) rootLayout.findViewById(R.id.watermark);

        cropLayout = (ImageCropLayout) rootLayout.findViewById(R.id.cropLayout);
        watermarkLayout = (WaterMarkLayout) rootLayout.findViewById(R.id.watermarkLayout);

        loadingView = (ArgusLoadingView) rootLayout.findViewById(R.id.loadingView);

        backButton.setOnClickListener(this);
        titleView.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        pdfButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        watermarkButton.setOnClickListener(this);

        photoView = (PhotoView) rootLayout.findViewById(R.id.photo_view);
    }

    /**
     * Must run before any click, since onClick and the dialogs read documentRef. The popup menu is
     * built only on the first bind. ID cards get the watermark button and lose edit; every other
     * type keeps edit and loses watermark. The description is cleared because only a failed
     * recognition fills it.
     */
    public void bind(WeakReference<ImageTaskSet> document, String path) {
        documentRef = document;
        filePath = path;

        // 重新设置名字
        titleView.setText(path);

        if (popupMenu == null) {
            initPopupMenu();
        }

        ImageTaskSet set = documentRef.get();
        if (set.getDocType() == DocType.ID_CARD) {
            editButton.setVisibility(View.GONE);
        } else {
            watermarkButton.setVisibility(View.GONE);
        }
        // 清空文档描述，只有识别失败之后，才有有效的描述信息
        descriptionView.setText("");

        showImage();
    }

    /**
     * Prefers the recognised result path; with none, it falls back to the first captured item
     * decoded with inSampleSize 2, which halves each side, e.g. 4000x3000 decodes as 2000x1500. A
     * negative EXIF rotation counts as 0, so -1 gives 0 and 90 gives 90; the angle is applied to
     * the view, not the bitmap. The previous bitmap is recycled before the new one is set.
     */
    private void showImage() {
        int rotation = 0;
        Bitmap bitmap = null;
        if (documentRef.get() != null) {
            // 先加载结果图片的路径
            String recognizePath = documentRef.get().getResultPath();
            if (!TextUtils.isEmpty(recognizePath)) {
                rotation = DocumentUtils.getExifRotation(recognizePath) >= 0 ?
                        DocumentUtils.getExifRotation(recognizePath) : 0;
                bitmap = BitmapFactory.decodeFile(recognizePath);
            } else { // 如果结果路径没有，那么加载保存图片的路径
                String imageTaskSetPath = documentRef.get().getItems().getFirst().path;
                rotation = DocumentUtils.getExifRotation(imageTaskSetPath) >= 0 ?
                        DocumentUtils.getExifRotation(imageTaskSetPath) : 0;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                bitmap = BitmapFactory.decodeFile(imageTaskSetPath, options);
            }
            if (photoView != null) {
                recycleBitmap();
                photoView.setRotation(rotation);
                photoView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Detaches the bitmap from the view before recycling it, so the view never draws a recycled
     * bitmap. Any drawable present is cast to BitmapDrawable, which holds for the bitmaps set by
     * showImage and the watermark save.
     */
    private void recycleBitmap() {
        if (photoView != null) {
            Drawable drawable = photoView.getDrawable();
            Bitmap tmp = null;
            if (drawable != null) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                tmp = bitmapDrawable.getBitmap();
            }
            photoView.setImageBitmap(null);
            if (tmp != null) {
                tmp.recycle();
            }
        }
    }

    /**
     * Drops the crop layer and frees the displayed bitmap.
     */
    public void release() {
        hideCropLayout();
        recycleBitmap();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                activity.onBackPressed();
                break;
            case R.id.delete:
                showDeleteDialog();
                break;
            case R.id.edit:
                // Edit is visible only for types other than ID card. An item without a border gets
                // one covering the whole image, stored on the item so later edits reuse it.
                ImageTaskSet set = documentRef.get();
                ImageTaskSet.TaskItem item = set.getItems().getFirst();
                if (item.border == null) {
                    item.border = buildBorder(item.path);
                }
                cropLayout.loadImage(item.path, item.border, set.getDocType());
                cropLayout.setVisibility(View.VISIBLE);
                // The new recognition runs through the activity; its result arrives in
                // onSingleTaskSuccess or onSingleTaskFail, which hide the loading view again.
                cropLayout.setCropCallback(new ImageCropLayout.CropCallback() {
                    @Override
                    public void onCropDone(Border border, DocType type, int rotation) {
                        // 隐藏裁取界面
                        hideCropLayout();
                        // 显示进度条
                        loadingView.setVisibility(View.VISIBLE);
                        // 开始重新识别
                        activity.createTask(border, type, rotation);
                    }
                });
                break;
            case R.id.pdf:
                // The loading view stays up until the handler receives success or failure from
                // PdfGenerator.
                loadingView.setVisibility(View.VISIBLE);
                // 当前的文档类型
                DocType type = documentRef.get().getDocType();
                // The callbacks only post messages to handler, so they do no view work on whatever
                // thread PdfGenerator calls them from.
                PdfGenerator.getInstance().generate(type, getCurrentPath(), new PdfGenerator.Callback() {

                    @Override
                    public void onFailed() {
                        Message message = handler.obtainMessage();
                        message.what = 1;
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onSuccess(File file) {
                        Message message = handler.obtainMessage();
                        message.what = 0;
                        message.obj = file;
                        handler.sendMessage(message);
                    }
                });
                break;
            case R.id.share:
                showShareView(getCurrentPath());
                break;
            case R.id.threeDots:
                showPopupMenu();
                break;
            case R.id.title:
                // Test papers and test questions use the dialog with a title and two subject
                // fields; other types use the plain rename dialog. The overflow menu's rename item
                // makes the same choice.
                switch (documentRef.get().getDocType()) {
                    case TEST_PAPER:
                    case TEST_QUESTIONS:
                        showTitleRenameDialog();
                        break;
                    default:
                        showNameRenameDialog();
                        break;
                }
                break;

            case R.id.watermark:
                // Watermark is visible only for ID cards, which is what makes the cast to
                // IdCardImageTask below hold. Nothing happens when the result path is empty.
                final String path = getCurrentPath();
                if (!TextUtils.isEmpty(path)) {
                    Bitmap original = BitmapFactory.decodeFile(path);
                    IdCardImageTask idCardImageTask = (IdCardImageTask) documentRef.get();
                    watermarkLayout.setPhotoWithPoints(original,
                            idCardImageTask.getCardPositions(), idCardImageTask.getCardSize());
                    watermarkLayout.setVisibility(View.VISIBLE);

                    watermarkLayout.setWaterMarkCallback(new WaterMarkLayout.WaterMarkCallback() {
                        @Override
                        public void onSaveWithWaterMark(Bitmap bitmap) {
                            // Saves the watermarked bitmap as a .jpg named after the result file's
                            // base name, and adds it to the media store only if saving returned a
                            // path. The layer is then closed and the result image is shown again
                            // without the watermark.
                            final String targetPath = DocumentUtils.saveBitmap(bitmap,
                                    DocumentUtils.getFileNameWithoutExtension(path) + ".jpg");
                            if (!TextUtils.isEmpty(targetPath)) {
                                DocumentUtils.insertToMediaStore(activity, targetPath);
                            }
                            hideWatermarkLayout();
                            recycleBitmap();
                            photoView.setImageBitmap(BitmapFactory.decodeFile(path));
                        }

                        @Override
                        public void onSaveWithoutWaterMark() {
                            hideWatermarkLayout();
                        }
                    });
                }
                break;
        }
    }

    /**
     * 显示第一个重命名的对话框
     */
    private void showTitleRenameDialog() {
        // The dialog and its listener are made once, and the listener reads documentRef at confirm
        // time, so it follows whichever task set is bound then. An empty title leaves the stored
        // title and the title bar unchanged, but both subject fields are overwritten. Nothing is
        // saved when the history has no record for the UUID, and an IOException only prints its
        // stack trace.
        if (titleDialog == null) {
            titleDialog = new EditDialog(activity);
            titleDialog.setListener(new EditDialog.OnConfirmListener() {
                @Override
                public void onConfirm(String title, String firstSubject, String secondSubject) {
                    UUID uuid = documentRef.get().getUuid();
                    if (DocumentHistoryManager.getInstance().hasDocument(uuid)) {
                        DocumentInfo info = null;
                        try {
                            info = DocumentHistoryManager.getInstance().getDocument(uuid);
                            if (!TextUtils.isEmpty(title)) {
                                info.title = title;
                                titleView.setText(title);
                            }
                            info.secondaryPath = secondSubject;
                            info.primaryPath = firstSubject;
                            DocumentHistoryManager.getInstance().updateDocument(info);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        // Refilled on every show so the fields match the currently bound document.
        titleDialog.setName(filePath);

        titleDialog.fillFromDocument(documentRef.get().getUuid());

        titleDialog.show();
    }

    /**
     * 显示第二个重命名名字的对话框
     */
    private void showNameRenameDialog() {
        if (nameDialog == null) {
            nameDialog = new RenameDialog(activity);
            nameDialog.setListener(new RenameDialog.OnRenameListener() {
                @Override
                public void onRename(String name) {
                    // An empty name is ignored entirely. The title bar changes even when the
                    // history has no record for the UUID, but the stored title changes only when
                    // it has one.
                    if (!TextUtils.isEmpty(name)) {
                        UUID uuid = documentRef.get().getUuid();
                        if (DocumentHistoryManager.getInstance().hasDocument(uuid)) {
                            DocumentInfo info = null;
                            try {
                                info = DocumentHistoryManager.getInstance().getDocument(uuid);
                                info.title = name;
                                DocumentHistoryManager.getInstance().updateDocument(info);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        titleView.setText(name);
                    }
                }
            });
        }
        nameDialog.setName(filePath);
        nameDialog.show();
    }

    /**
     * Built once from buildPopupItems. The listener tells items apart by icon resource, not
     * position, so it keeps working after updatePopupItems replaces the list.
     */
    private void initPopupMenu() {
        List<PopupMenuItem> list = buildPopupItems();

        popupMenu = new PopupMenu(activity);

        popupMenu
                .setDimAlpha(1.0f)
                .setMargins(0, 0, 0, 0)
                .addItems(list)
                .setListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public void onMenuItemClick(int position) {
                        PopupMenuItem item = popupMenu.getItem(position);
                        if (item.iconRes == R.drawable.ic_argus_print) {
                            printImage(getCurrentPath());
                        } else if (item.iconRes == R.drawable.ic_argus_rename) {
                            switch (documentRef.get().getDocType()) {
                                case TEST_PAPER:
                                case TEST_QUESTIONS:
                                    showTitleRenameDialog();
                                    break;
                                default:
                                    showNameRenameDialog();
                                    break;
                            }
                        }
                    }
                })
                // 点击事件后，自动dismiss菜单项
                .setDismissOnItemClick(true)
                .setAnimated(true)
                .setBackgroundColor(Color.parseColor("#ee2b2b2b"));
    }

    private List<PopupMenuItem> buildPopupItems() {
        List<PopupMenuItem> list = new ArrayList<>();
        // 打印图片
        list.add(new PopupMenuItem(
                R.drawable.ic_argus_print,
                activity.getResources().getString(R.string.argus_print_button_text),
                Color.WHITE));
        // 重命名
        list.add(new PopupMenuItem(
                R.drawable.ic_argus_rename,
                activity.getResources().getString(R.string.argus_rename_button_text),
                Color.WHITE));
        return list;
    }

    /**
     * Replaces every item; does nothing before the menu exists.
     */
    private void updatePopupItems(List<PopupMenuItem> list) {
        if (popupMenu != null) {
            popupMenu.clear();
            popupMenu.addItems(list);
        }
    }

    /**
     * 小点点的显示
     */
    private void showPopupMenu() {
        // Offsets are given in dp and converted to pixels, -100 dp across and 15 dp down from the
        // overflow button; e.g. at display density 3 that is -300 px and 45 px.
        if (popupMenu != null) {
            popupMenu.showAsDropDown(moreButton,
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -100,
                            activity.getResources().getDisplayMetrics()),
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                            activity.getResources().getDisplayMetrics()));
        }
    }

    /**
     * Reads only the image bounds, without allocating pixels, and returns the four corners
     * clockwise from top-left; e.g. a 3000x4000 image gives (0,0), (3000,0), (3000,4000) and
     * (0,4000).
     */
    private Border buildBorder(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        Border border = new Border();
        border.points = new Point[]{
                new Point(0, 0),
                new Point(options.outWidth, 0),
                new Point(options.outWidth, options.outHeight),
                new Point(0, options.outHeight)
        };
        return border;
    }

    /**
     * Result path of the bound task set; PDF, share, print, watermark and delete all act on this
     * file.
     */
    private String getCurrentPath() {
        return documentRef.get().getResultPath();
    }

    /**
     * Clears the crop layer and resets its border before hiding it, so the next edit starts over.
     */
    private void hideCropLayout() {
        if (cropLayout != null) {
            cropLayout.clear();
            cropLayout.resetBorder();
            cropLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the layer, then releases its watermark, original bitmap and watermark helper in that
     * order.
     */
    private void hideWatermarkLayout() {
        if (watermarkLayout != null) {
            watermarkLayout.setVisibility(View.GONE);
            watermarkLayout.releaseWaterMark();
            watermarkLayout.releaseOriginal();
            watermarkLayout.releaseWaterMarkUtil();
        }
    }

    /**
     * Prints the file scaled to fit the page. An empty path does nothing, and a missing file is
     * only logged.
     */
    private void printImage(String pathName) {
        if (!TextUtils.isEmpty(pathName)) {
            PrintHelper printHelper = new PrintHelper(activity);
            printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
            File file = new File(pathName);
            try {
                printHelper.printBitmap("Print Bitmap", Uri.fromFile(file));
            } catch (FileNotFoundException e) {
                Logger.e(LOG, pathName + " is invalid!");
                e.printStackTrace();
            }
        }
    }

    /**
     * Confirming deletes the document together with its captured images; cancelling just closes
     * the dialog.
     */
    private void showDeleteDialog() {
        final View dialogView = LayoutInflater.from(activity)
                .inflate(R.layout.camera_argus_delete_tips, null);
        new AlertDialog.Builder(activity)
                .setView(dialogView)
                .setPositiveButton(activity.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //确定，需要清楚这条DocumentItem
                        dialog.dismiss();
                        deleteDocument(true);
                    }
                })
                .setNegativeButton(activity.getString(R.string.dialog_cancel), new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
    }

    /**
     * With manually true the captured item images are deleted as well. In every case the history
     * record, the result image and, for ID cards, the portrait and emblem images are removed, and
     * then the activity finishes. The task set must stay reachable through documentRef for the
     * whole call.
     */
    public void deleteDocument(boolean manually) {
        // 删除版面保存的图片
        if (manually) {
            for (int i = 0; i < documentRef.get().getItems().size(); i++) {
                DocumentUtils.deleteImageFile(activity, documentRef.get().getItems().get(i).path);
            }
        }

        // 删除数据库记录
        DocumentHistoryManager.getInstance().deleteDocument(documentRef.get().getUuid());

        // 删除结果图
        DocumentUtils.deleteImageFile(activity, getCurrentPath());

        // 如果是身份证类型
        if (documentRef.get().getDocType() == DocType.ID_CARD) {
            deleteIdCardImages();
        }

        // 对页面做清除
        activity.finish();
    }

    // 删除身份证保存的头像、国徽照片
    private void deleteIdCardImages() {
        // The base name is the result path up to its last underscore, e.g. /dir/card_result.jpg
        // gives /dir/card, so /dir/card_portrait.jpg and /dir/card_emblem.jpg are deleted. A
        // result path without an underscore makes substring throw.
        String baseName = getCurrentPath().substring(0, getCurrentPath().lastIndexOf("_"));
        DocumentUtils.deleteImageFile(activity, baseName + "_portrait.jpg");
        DocumentUtils.deleteImageFile(activity, baseName + "_emblem.jpg");
    }

    /**
     * The share panel is added as a full-screen transparent application window only when
     * ShareViewLayout reports an app to share with; otherwise a toast is shown. The dismiss
     * callback removes the window again.
     */
    private void showShareView(String path) {
        if (!TextUtils.isEmpty(path)) {
            final WindowManager wm = (WindowManager) activity
                    .getSystemService(Context.WINDOW_SERVICE);
            final View shareView = LayoutInflater.from(activity).inflate(R.layout
                    .share_view_layout, null);
            ShareViewLayout layout = (ShareViewLayout) shareView.findViewById(R.id
                    .shareViewLayout);
            if (layout.share(ShareType.Image, path)) {
                WindowManager.LayoutParams params = new WindowManager.LayoutParams
                        (WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.MATCH_PARENT,
                                WindowManager.LayoutParams.TYPE_APPLICATION,
                                0,
                                PixelFormat.TRANSPARENT);
                params.gravity = Gravity.LEFT | Gravity.TOP;
                params.windowAnimations = android.R.style.Animation_InputMethod;
                wm.addView(shareView, params);
            } else {
                Toast.makeText(activity, "No shared apps", Toast.LENGTH_SHORT).show();
            }
            layout.setCallBack(new ShareViewLayout.ShareListener() {
                @Override
                public void onShareDismiss() {
                    wm.removeView(shareView);
                }
            });
        }
    }

    /**
     * Returns true when the back press was consumed here. While loading, it cancels the
     * recognition task keyed by the task set's creation time and hides the loader, but it still
     * returns false unless the watermark layer is visible, so the activity goes on with its own
     * back handling. A visible crop layer asks before discarding the crop; a visible watermark
     * layer asks only when getWaterMarkStatus is true and otherwise closes at once.
     */
    public boolean handleBack() {
        if (loadingView.getVisibility() == View.VISIBLE) {
            // 取消识别任务
            StateMachine.getInstance().getTaskController()
                    .removeTask(documentRef.get().getCreatedTime());
            loadingView.setVisibility(View.GONE);
        } else if (cropLayout.getVisibility() == View.VISIBLE) { // 正在裁剪
            // 弹框告知用户
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.imagecrop_tip);
            builder.setPositiveButton(R.string.imagecrop_positive,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            hideCropLayout();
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
        if (watermarkLayout.getVisibility() == View.VISIBLE) {
            if (watermarkLayout.getWaterMarkStatus()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(R.string.watermark_tip);
                builder.setPositiveButton(R.string.watermark_positive,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                hideWatermarkLayout();
                                dialog.dismiss();
                            }
                        });
                builder.setNegativeButton(R.string.watermark_negative,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
            } else {
                hideWatermarkLayout();
            }
            return true;
        }
        return false;
    }


    /**
     * Runs on the main thread while registered with EventBus. It takes the task set from the
     * event, closes the loader and crop layer, rebuilds the popup items, clears the description
     * and redraws, so the new result image replaces the old one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSingleTaskSuccess(TaskEvents.SuccessEvent event) {
        Logger.debug(LOG, "onSingleTaskSuccess");
        documentRef = event.task;

        // 隐藏显示进度条
        loadingView.setVisibility(View.GONE);

        // 更新弹出菜单项中的菜单信息
        updatePopupItems(buildPopupItems());

        // 让ImageCropLayout释放资源
        cropLayout.resetBorder();
        cropLayout.setVisibility(View.GONE);

        // 清空描述信息
        descriptionView.setText("");

        // 显示图片
        showImage();
    }

    /**
     * Follows the success path, but keeps the popup items and fills the description with the
     * task's error message through the argus_error_description format string.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSingleTaskFail(TaskEvents.FailedEvent event) {
        Logger.debug(LOG, "onSingleTaskFail");
        documentRef = event.task;

        // 隐藏显示进度条
        loadingView.setVisibility(View.GONE);

        // 让ImageCropLayout释放资源
        cropLayout.resetBorder();
        cropLayout.setVisibility(View.GONE);

        // 显示错误描述信息
        descriptionView.setText(String.format(activity.getResources()
                .getString(R.string.argus_error_description), event.task.get().getErrorMessage()));

        // 显示图片
        showImage();
    }

    /**
     * The loader is hidden again by the PDF handler, the task events or handleBack.
     */
    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }
}
