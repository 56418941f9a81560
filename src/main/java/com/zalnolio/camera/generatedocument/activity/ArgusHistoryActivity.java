/*
 * Shows the saved document history in a list, with a drop-down that filters it by document type
 * and shows a count for each type. On resume it loads every record and asks the media scanner to
 * scan each record's directory. Records whose scan returns no URI are deleted. Once every scan has
 * called back, the positions of the deleted records go to HistoryHandler. The handler prunes the
 * records, recounts each type, rewrites the labels and gives the list to the adapter. doctypeIds
 * and typeLabels are parallel lists, and selectedTypeIndex indexes both. A delete from the adapter
 * adjusts the cached counts and labels without a new scan.
 */
package com.zalnolio.camera.generatedocument.activity;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnolio.camera.R;
import com.zalnolio.camera.log.Logger;
import com.zalnolio.camera.generatedocument.database.DocumentHistoryManager;
import com.zalnolio.camera.generatedocument.database.DocumentInfo;
import com.zalnolio.camera.generatedocument.document.DocumentUtils;
import com.zalnolio.camera.generatedocument.ui.history.DocTypePopup;
import com.zalnolio.camera.generatedocument.ui.history.HistoryAdapter;
import com.lenovo.device.dolphin.sdk.model.DocType;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ArgusHistoryActivity extends Activity implements View.OnClickListener {

  private static final Logger.Tag logger = new Logger.Tag("ArgusHistoryActivity");
  private ListView historyListView;
  private HistoryAdapter adapter;
  private TextView typeTextView;
  /**
   * Record list from the last listDocuments call. onResume and onDelete replace it, the handler
   * prunes it by position, and the handler may swap it for the selected type's list.
   */
  private List<DocumentInfo> records;
  /**
   * One formatted name-and-count label for each entry of doctypeIds, at the same index.
   * loadDocTypes fills it with zero counts, and the handler and onDelete rewrite entries in place.
   */
  private List<String> typeLabels = new ArrayList<>();
  /**
   * Maps a type code to its document count; only the handler rebuilds it, so a delete before the
   * first scan result finds no entry and shows 0 until the scan's recount.
   */
  private Map<Integer, Integer> typeCounts = new HashMap<>();
  /**
   * Built on the first tap of the type selector, then reused.
   */
  private DocTypePopup doctypePopup;
  /**
   * Supported type codes with -1 inserted at index 0. A popup item's position maps to a code
   * through this list.
   */
  private List<Integer> doctypeIds;

  /**
   * Position in doctypeIds and typeLabels of the chosen filter. 0, the default, is the all-types
   * entry.
   */
  private int selectedTypeIndex;
  /**
   * Holds the activity only through a weak reference. A message that arrives after the activity
   * has been collected goes to the base Handler.
   */
  private HistoryHandler handler = new HistoryHandler(this);

  private HistoryAdapter.DeleteListener adapterListener = new HistoryAdapter.DeleteListener() {
    @Override
    public void onDelete(DocumentInfo doc) {
      // Decrements the cached count rather than re-querying; a type with no entry in typeCounts
      // yet shows 0.
      int doctypeId = DocumentUtils.toDocTypeCode(doc.docType);
      // For example, if typeCounts maps code 3 to 5, deleting a code-3 document stores 4.
      int count = typeCounts.containsKey(doctypeId) ? typeCounts.get(doctypeId) - 1 : 0;
      typeCounts.put(doctypeId, count);
      String doctypeName = DocumentUtils.getDocTypeName(ArgusHistoryActivity.this, doctypeId);

      // The deleted document's code must be in doctypeIds, because indexOf returns -1 otherwise
      // and set(-1, ...) throws.
      typeLabels.set(doctypeIds.indexOf(doctypeId), String.format(getResources().getString(
          R.string.popou_doctype_item_tv_type), doctypeName, count));

      try {
        // Re-reads the full list so the all-types label shows the total after the delete. On
        // IOException the old total label stays.
        records = DocumentHistoryManager.getInstance().listDocuments();
        int totalCount = records.size();
        String doctypeAllName =
            DocumentUtils.getDocTypeName(ArgusHistoryActivity.this, -1);
        String allTypesLabel = String.format(getResources().getString(
            R.string.popou_doctype_item_tv_type), doctypeAllName, totalCount);
        typeLabels.set(0, allTypesLabel);
      } catch (IOException e) {
        e.printStackTrace();
      }

      // With a filter chosen, the title shows the deleted document's type label. With all types,
      // it shows the refreshed total.
      if (selectedTypeIndex > 0) {
        typeTextView.setText(typeLabels.get(doctypeIds.indexOf(doctypeId)));
      }else {
        typeTextView.setText(typeLabels.get(0));
      }
    }
  };

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.camera_argus_history_layout);
    historyListView = (ListView) findViewById(R.id.lv_history_file);
    typeTextView = (TextView) findViewById(R.id.tv_type);
    findViewById(R.id.iv_back).setOnClickListener(this);
    findViewById(R.id.ll_type).setOnClickListener(this);
    // Must run before the first popup tap or handler message, since both index into doctypeIds and
    // typeLabels.
    loadDocTypes();
    adapter = new HistoryAdapter(this);
    adapter.setDeleteListener(adapterListener);
    historyListView.setAdapter(adapter);
  }

  private void loadDocTypes() {
    doctypeIds = DocumentUtils.getSupportedTypeCodes();
    // -1 stands for all document types
    doctypeIds.add(0, -1);
    for (Integer id : doctypeIds) {
      // Every label starts with a count of 0. The handler writes the real counts after the scans
      // finish.
      String name =
          String.format(getResources().getString(R.string.popou_doctype_item_tv_type),
              DocumentUtils.getDocTypeName(this, id), 0);
      typeLabels.add(name);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    try {
      // Runs on every resume, so returning from another screen rescans every record.
      records = DocumentHistoryManager.getInstance().listDocuments();
      // With a null or empty list no scan starts and no message is sent, so the list and labels
      // keep their earlier contents.
      if (records != null && records.size() > 0) {
        // Scan callbacks may run off the main thread, hence the synchronized list and the atomic
        // counter. With 3 records, pending starts at 3, and whichever callback comes third sends
        // the message.
        final List<Integer> removedIds = Collections.synchronizedList(new ArrayList<Integer>());
        final AtomicInteger pending = new AtomicInteger(records.size());
      for (int i = 0; i < records.size(); i++) {
        DocumentInfo doc = records.get(i);
        final int index = i;
          MediaScannerConnection.scanFile(this, new String[] { doc.directory }, null,
              new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                  // a file that cannot be scanned no longer exists, so drop its record
                  if (uri == null) {
                    // Stores the position in records rather than the document id, because the
                    // handler removes entries by index.
                    removedIds.add(index);
                    DocumentHistoryManager.getInstance().deleteDocument(doc.id);
                  }
                  // The list is sent once every record's callback has come, in whatever order.
                  if (pending.decrementAndGet() == 0) {
                    Message msg = handler.obtainMessage();
                    // HistoryHandler.handleResult switches on this same what value.
                    msg.what = 20200;
                    msg.obj = removedIds;
                    handler.sendMessage(msg);
                  }
                }
              });
          // test papers and questions need a class and a subject
          if ((doc.docType == DocType.TEST_QUESTIONS || doc.docType == DocType.TEST_PAPER) && (
              doc.secondaryPath == null || TextUtils.isEmpty(doc.secondaryPath) || doc.primaryPath == null || TextUtils.isEmpty(doc.primaryPath))) {
            // Fills the empty fields with the "add" placeholder strings, then stores the document
            // again.
            if (TextUtils.isEmpty(doc.secondaryPath)) {
              // These assignments change the object held in records, so the list later given to
              // the adapter shows the placeholders too.
              doc.secondaryPath = getResources().getString(R.string.dialog_edit_spinner_subject_add);
            }
            if (TextUtils.isEmpty(doc.primaryPath)) {
              doc.primaryPath = getResources().getString(R.string.dialog_edit_spinner_class_add);
            }
            DocumentHistoryManager.getInstance().insertDocument(doc);
          }
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }

  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.iv_back:
        finish();
        break;
      case R.id.ll_type:
        if (doctypePopup == null) {
          doctypePopup = new DocTypePopup(this);
        }
        // Labels and the checked item are set again on every tap, so the popup shows the current
        // counts.
        doctypePopup.setDocTypes(typeLabels);
        doctypePopup.setCheckedItem(selectedTypeIndex);
        // A negative x offset shifts the drop-down left by the dimension's pixel size.
        int xOffset = -getResources().getDimensionPixelSize(R.dimen.history_popou_doctype_xoff);
        doctypePopup.showAsDropDown(view, xOffset, 0);
        // Set after showing, and replaced with a new listener on every tap.
        doctypePopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            selectedTypeIndex = i;
            typeTextView.setText(typeLabels.get(selectedTypeIndex));
            // reload document
            try {
              Integer docType = doctypeIds.get(selectedTypeIndex);
              List<DocumentInfo> list;
              // Position 0 maps to -1 and lists every document. Any code of 0 or more lists only
              // that type.
              if (docType >= 0) {
                list =
                    DocumentHistoryManager.getInstance().listDocumentsByType(
                        DocumentUtils.toDocType(docType));
              } else {
                list = DocumentHistoryManager.getInstance().listDocuments();
              }
              // Only the adapter gets the filtered list. The records field keeps its earlier
              // contents.
              adapter.setRecords(list);
            } catch (IOException e) {
              e.printStackTrace();
            }
            doctypePopup.dismiss();
          }
        });
        break;
    }
  }

  /**
   * Receives the scan result on the thread whose looper it was created with, then rebuilds counts,
   * labels and the shown list.
   */
  private static class HistoryHandler extends Handler {

    private final WeakReference<ArgusHistoryActivity> activityRef;

    public HistoryHandler(ArgusHistoryActivity activity) {
      this.activityRef = new WeakReference<ArgusHistoryActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      if (activityRef != null && activityRef.get() != null) {
        handleResult(msg, activityRef.get());
      } else {
        super.handleMessage(msg);
      }
    }

    private void handleResult(Message msg, ArgusHistoryActivity activity) {
      switch (msg.what) {
        case 20200:
          List<Integer> removedIds = (List<Integer>) msg.obj;
          if (removedIds.size() > 0) {
            // remove from the highest index down so the lower ones stay valid
            Collections.sort(removedIds, Collections.reverseOrder());
            for (Integer id : removedIds) {
              // Positions past the current size of records are skipped.
              if (id < activity.records.size()) {
                activity.records.remove((int) id);
              }
            }
          }
          // Recounts from scratch. Records of types A, A and B give {A: 2, B: 1}.
          activity.typeCounts.clear();
          for (DocumentInfo doc : activity.records) {
            int docTypeId = DocumentUtils.toDocTypeCode(doc.docType);
            if (activity.typeCounts.containsKey(docTypeId)) {
              int count = activity.typeCounts.get(docTypeId) + 1;
              activity.typeCounts.put(docTypeId, count);
            } else {
              activity.typeCounts.put(docTypeId, 1);
            }
          }
          // Every code gets a label. A code with no documents is stored as 0, which also gives
          // onDelete an entry to decrement. The -1 entry uses the total record count.
          for (Integer typeId : activity.doctypeIds) {
            int count = 0;
            if (typeId >= 0) {
              if (activity.typeCounts.containsKey(typeId)) {
                count = activity.typeCounts.get(typeId);
              } else {
                activity.typeCounts.put(typeId, 0);
                count = activity.typeCounts.get(typeId);
              }
            } else {
              count = activity.records.size();
            }
            activity.typeLabels.set(activity.doctypeIds.indexOf(typeId), String.format(
                activity.getResources().getString(
                    R.string.popou_doctype_item_tv_type),
                DocumentUtils.getDocTypeName(activity, typeId), count));
          }
          activity.typeTextView.setText(activity.typeLabels.get(activity.selectedTypeIndex));
          // With a type chosen, records is replaced by a fresh query for that type. On IOException
          // the pruned full list is shown instead.
          if (activity.selectedTypeIndex > 0) {
            try {
              activity.records = DocumentHistoryManager.getInstance().listDocumentsByType(
                  DocumentUtils.toDocType(activity.doctypeIds.get(activity.selectedTypeIndex)));
            } catch (IOException ioException) {
              ioException.printStackTrace();
            }
          }
          activity.adapter.setRecords(activity.records);
          break;
      }
    }
  }
}
