/*
 * Shows the processed result of one single-image task and records it in the document history. The
 * task id comes from the intent. If the task has no result path yet, it is started and a loading
 * view is shown. The activity and its page controller listen on the EventBus from start to stop.
 * On a success event the result file is added to the media store, and the history entry keyed by
 * the task's UUID is updated or created. createTask resubmits the first item's source image with a
 * new border, type and rotation under the same UUID.
 */
package com.zalnolio.camera.generatedocument.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import com.zalnolio.camera.R;
import com.zalnolio.camera.log.Logger;
import com.zalnolio.camera.generatedocument.database.DocumentHistoryManager;
import com.zalnolio.camera.generatedocument.database.DocumentInfo;
import com.zalnolio.camera.generatedocument.document.DocumentUtils;
import com.zalnolio.camera.generatedocument.event.TaskEvents;
import com.zalnolio.camera.generatedocument.state.StateMachine;
import com.zalnolio.camera.generatedocument.task.ImageTaskSet;
import com.zalnolio.camera.generatedocument.ui.singlepage.ResultPageController;
import com.zalnolio.camera.util.BaseActivity;
import com.lenovo.device.dolphin.sdk.model.Border;
import com.lenovo.device.dolphin.sdk.model.DocType;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ArgusResultActivity extends BaseActivity {

  private static final Logger.Tag logger = new Logger.Tag("ArgusResultActivity");
  private ImageTaskSet task;
  private ResultPageController pageView;
  private UUID taskId;
  private String title;

  @Override
  protected void onCreateTasks(Bundle savedInstanceState) {
    super.onCreateTasks(savedInstanceState);
    setContentView(R.layout.camera_argus_result);
    pageView = new ResultPageController(this, (RelativeLayout) findViewById(R.id.argus_result_layout));
    loadTask();
  }

  @Override protected void onNewIntentTasks(Intent intent) {
    super.onNewIntentTasks(intent);
    loadTask();
  }

  private void loadTask() {
    // The extra must name a task the controller knows, since the task's UUID is read right away.
    long taskId = getIntent().getLongExtra("singleImageTaskId", -1L);
    task = StateMachine.getInstance().getTaskController().getTask(taskId);
    this.taskId = task.getUuid();
    // An empty result path means the task has not produced output yet, so it is started here and
    // the loading view waits for its event.
    if (TextUtils.isEmpty(task.getResultPath())) {
        StateMachine.getInstance().getTaskController().startTask(taskId);
        pageView.showLoading();
        }
      }

    @Override protected void onStartTasks() {
    super.onStartTasks();
    EventBus.getDefault().register(this);
    EventBus.getDefault().register(pageView);
      }

    @Override protected void onResumeTasks() {
    super.onResumeTasks();
    // The title is fixed on every resume: the stored title for a known document, otherwise the
    // type name plus the current time.
    if (DocumentHistoryManager.getInstance().hasDocument(taskId)) {
      try {
        title = DocumentHistoryManager.getInstance().getDocument(taskId).title;
      } catch (IOException e) {
        e.printStackTrace();
      }
    } else {
      title = DocumentUtils.getDocTypeName(this, DocumentUtils.toDocTypeCode(task.getDocType())) + " " + DocumentUtils.formatCurrentTime("yyyy-MM-dd HH.mm.ss");
    }
    pageView.bind(new WeakReference<ImageTaskSet>(task), title);
    }

    @Override public void onBackPressed() {
    if (!pageView.handleBack()) {
      super.onBackPressed();
    }
  }

      @Override protected void onStopTasks() {
    super.onStopTasks();
    pageView.release();
    EventBus.getDefault().unregister(pageView);
    EventBus.getDefault().unregister(this);
  }

    public void createTask(Border border, DocType doctype, int rotation) {
    // Reuses taskId, so the new task's success updates the same history entry instead of adding
    // one.
    ImageTaskSet.Builder builder = new ImageTaskSet.Builder().setUuid(taskId).setDocType(doctype)
        .setItem(new ImageTaskSet.TaskItem(task.getItems().get(0).path, null, border, rotation))
        .setTaskFlags(2);
    long newTaskId = StateMachine.getInstance().getTaskController().submitTask(builder);
    // The task must be submitted before it can be started by the id returned.
    StateMachine.getInstance().getTaskController().startTask(newTaskId);
  }

      @Subscribe(threadMode = ThreadMode.MAIN) public void onSingleTaskSuccess(TaskEvents.SuccessEvent event) {
    Logger.log(logger, "onSingleTaskSuccess");
    task = event.task.get();
    String resultPath = task.getResultPath();
    DocumentUtils.insertToMediaStore(this, resultPath);
    // For ID cards, the portrait and emblem files beside the result are also added to the media
    // store.
    if (task.getDocType() == DocType.ID_CARD) {
      refreshImageFiles(resultPath);
      }
    try {
      // Only page 0 is replaced, so an existing entry must already hold at least one page. Any
      // later pages are kept.
      if (DocumentHistoryManager.getInstance().hasDocument(taskId)) {
        DocumentInfo doc = DocumentHistoryManager.getInstance().getDocument(taskId);
        doc.directory = task.getResultPath();
        doc.date = new Date();
        doc.docType = task.getDocType();
        ImageTaskSet.TaskItem taskItem = task.getItems().getFirst();
        DocumentInfo.PageInfo page = new DocumentInfo.PageInfo(taskItem.path, task.getResultPath(), taskItem.suggestedBorder,
            taskItem.border, taskItem.rotation);
        doc.pages.set(0, page);
        DocumentHistoryManager.getInstance().updateDocument(doc);
      } else {
        // A new entry uses the title computed in onResumeTasks.
        DocumentInfo doc = new DocumentInfo(taskId, title, task.getResultPath(), task.getDocType(), new Date());
        ImageTaskSet.TaskItem taskItem = task.getItems().getFirst();
        DocumentInfo.PageInfo page = new DocumentInfo.PageInfo(taskItem.path, task.getResultPath(), taskItem.suggestedBorder,
            taskItem.border, taskItem.rotation);
        doc.pages.add(page);
        // test papers and questions get a default class and subject
        if (doc.docType == DocType.TEST_PAPER || doc.docType == DocType.TEST_QUESTIONS) {
          doc.primaryPath = getResources().getString(R.string.dialog_edit_spinner_class_add);
          doc.secondaryPath = getResources().getString(R.string.dialog_edit_spinner_subject_add);
        }
        DocumentHistoryManager.getInstance().insertDocument(doc);
      }
    } catch (IOException e) {
      e.printStackTrace();
      }
    }

      @Subscribe(threadMode = ThreadMode.MAIN) public void onSingleTaskFail(TaskEvents.FailedEvent event) {
    Logger.log(logger, "onSingleTaskFail");
    // Failure only refreshes the task field. No history entry is written.
    task = event.task.get();
  }

      private void refreshImageFiles(String resultPath) {
    // The path must contain an underscore, since substring(0, -1) throws. For example,
    // /a/card_result.jpg gives /a/card_portrait.jpg and /a/card_emblem.jpg.
    int positionOfUnderline = resultPath.lastIndexOf("_");
    String portraitPath = resultPath.substring(0, positionOfUnderline) + "_portrait.jpg";
    String emblemPath = resultPath.substring(0, positionOfUnderline) + "_emblem.jpg";
    File portraitFile = new File(portraitPath);
    // Each side file is added only if it exists on disk.
    if (portraitFile.exists()) {
      DocumentUtils.insertToMediaStore(this, portraitPath);
      }
    File emblemFile = new File(emblemPath);
    if (emblemFile.exists()) {
      DocumentUtils.insertToMediaStore(this, emblemPath);
    }
  }
}
