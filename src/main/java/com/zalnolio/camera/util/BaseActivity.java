/*
 * Sends five Activity lifecycle callbacks on to empty protected hooks, always after the
 * framework's own version has run. A subclass overrides only the hooks it needs and never has to
 * call super itself.
 */
package com.zalnolio.camera.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * An Activity whose lifecycle callbacks hand on to the on*Tasks hooks that screens override.
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreateTasks(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent first, so getIntent() in onNewIntentTasks and in later hooks
        // returns it rather than the intent that started the screen.
        setIntent(intent);
        onNewIntentTasks(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        onStartTasks();
    }

    @Override
    protected void onResume() {
        super.onResume();
        onResumeTasks();
    }

    @Override
    protected void onStop() {
        super.onStop();
        onStopTasks();
    }

    protected void onCreateTasks(Bundle savedInstanceState) {
    }

    protected void onNewIntentTasks(Intent intent) {
    }

    protected void onStartTasks() {
    }

    protected void onResumeTasks() {
    }

    protected void onStopTasks() {
    }
}
