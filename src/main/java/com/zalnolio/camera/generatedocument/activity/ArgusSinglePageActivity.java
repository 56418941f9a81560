/*
 * Screen that hosts the filmstrip for the state machine's current multi-page document, starting at
 * the page in the "position" extra (0 when absent), and that closes once the filmstrip reports it
 * has hidden itself.
 */
package com.zalnolio.camera.generatedocument.activity;

import android.app.Activity;
import android.os.Bundle;

import com.zalnolio.camera.R;
import com.zalnolio.camera.generatedocument.state.StateMachine;
import com.zalnolio.camera.generatedocument.task.MultiImageManager;
import com.zalnolio.camera.generatedocument.ui.multipage.FilmstripLayout;

import org.greenrobot.eventbus.EventBus;

/**
 * The page viewer of a multi-page document, opened on the page at the extra "position".
 */
public class ArgusSinglePageActivity extends Activity {
  private FilmstripLayout filmstrip;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.camera_argus_single_page);
    filmstrip = (FilmstripLayout) findViewById(R.id.filmstrip);
    filmstrip.setCallback(new FilmstripLayout.HideListener() {
      @Override
      public void onHidden() {
        finish();
      }
    });
    // The image manager is cast, so it must be a MultiImageManager when this screen opens.
    filmstrip.showDocument((MultiImageManager) StateMachine.getInstance().getImageManager(),
        getIntent().getIntExtra("position", 0));
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Paired with onStop, so the filmstrip gets bus events only while the screen is visible.
    EventBus.getDefault().register(filmstrip);
  }

  @Override
  protected void onStop() {
    super.onStop();
    EventBus.getDefault().unregister(filmstrip);
  }

  @Override
  public void onBackPressed() {
    // The filmstrip gets the back key first; the activity closes only when the filmstrip doesn't
    // handle it.
    if (!filmstrip.onBackPressed()) {
      super.onBackPressed();
    }
  }
}
