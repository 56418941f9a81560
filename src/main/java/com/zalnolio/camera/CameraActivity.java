package com.zalnolio.camera;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.device.dolphin.sdk.Dolphin;
import com.lenovo.device.dolphin.sdk.DolphinException;
import com.lenovo.device.dolphin.sdk.callback.InitCallback;
import com.lenovo.device.dolphin.sdk.model.InitResult;

/**
 * The launcher screen: asks for the permissions the SDK checks, then initialises the SDK.
 */
public class CameraActivity extends Activity {
    private static final int REQUEST_PERMISSIONS = 1;
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    private TextView mStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStatus = new TextView(this);
        setContentView(mStatus);
        requestPermissions(PERMISSIONS, REQUEST_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSIONS) {
            initDolphin();
        }
    }

    private void initDolphin() {
        Dolphin.getInstance().init(this, getString(R.string.dolphin_ak), getString(R.string.dolphin_sk),
                new InitCallback() {
                    @Override
                    public void onSuccess(InitResult result) {
                        showOutcome(getString(R.string.dolphin_init_success, result));
                    }

                    @Override
                    public void onError(DolphinException e) {
                        showOutcome(getString(R.string.dolphin_init_failed, e.getMessage()));
                    }
                });
    }

    private void showOutcome(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStatus.setText(text);
                Toast.makeText(CameraActivity.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
