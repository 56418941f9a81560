/*
 * Callback that is handed each Border passed to onBorderDetected.
 */
package com.lenovo.device.dolphin.sdk.callback;

import com.lenovo.device.dolphin.sdk.model.Border;

public interface TrackingListener {
    void onBorderDetected(Border border);
}
