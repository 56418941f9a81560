/*
 * Shows the pages of a multi-page capture in a grid, taken from the state machine's image manager,
 * and opens a single-page screen for a tapped page. The grid view is registered on the EventBus
 * from onStart to onStop. It receives the manager again on every resume, and the manager is reset
 * when the activity is destroyed.
 */
package com.zalnolio.camera.generatedocument.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalnolio.camera.R;
import com.zalnolio.camera.log.Logger;
import com.zalnolio.camera.generatedocument.event.TaskEvents;
import com.zalnolio.camera.generatedocument.state.StateMachine;
import com.zalnolio.camera.generatedocument.task.MultiImageManager;
import com.zalnolio.camera.generatedocument.ui.multipage.GridViewLayout;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.greenrobot.eventbus.EventBus;

public class ArgusMultiPagesActivity extends Activity {

  private static final Logger.Tag logger = new Logger.Tag("MultiPages");
  private GridViewLayout gridView;
  private MultiImageManager pageManager;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.camera_argus_multi_pages);
    gridView = (GridViewLayout) findViewById(R.id.gridview);
    gridView.setCallback(new GridViewLayout.Callback() {
      @Override
      public void onBack() {
        finish();
      }

      @Override
      public void onPageClicked(TaskEvents.ProgressEvent event) {
        // Clears the image loader's memory cache before the single-page screen loads its own
        // images.
        ImageLoader.getInstance().clearMemoryCache();
        Intent intent =
            new Intent(ArgusMultiPagesActivity.this, ArgusSinglePageActivity.class);
        intent.putExtra("position", event.value);
        // The request code is this activity's hashCode. onActivityResult checks only the result
        // code.
        startActivityForResult(intent, hashCode());
      }
    });
    pageManager = (MultiImageManager) StateMachine.getInstance().getImageManager();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // the single page screen asks to close this screen as well
    if (resultCode == 6262) {
      finish();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    gridView.setDocument(pageManager);
  }

  @Override
  public void onBackPressed() {
    // Back first closes a shown loading indicator. Only when none is shown does the screen go
    // back.
    if (!gridView.dismissLoading()) {
      super.onBackPressed();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onStart() {
    super.onStart();
    EventBus.getDefault().register(gridView);
  }

  @Override protected void onStop() {
    super.onStop();
    Logger.log(logger, "clear memory cache");
    ImageLoader.getInstance().clearMemoryCache();
    EventBus.getDefault().unregister(gridView);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The shared image manager is reset when this screen is destroyed, not merely when it stops.
    pageManager.reset();
  }
}
