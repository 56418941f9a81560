/*
 * Concrete cloud OCR engine that passes the HTTP client straight to BaseOcrEngine.
 */
package com.lenovo.device.dolphin.impl.logging;

import okhttp3.OkHttpClient;

public class CloudOcrEngine extends BaseOcrEngine {

    public CloudOcrEngine(OkHttpClient client) {
        super(client);
    }
}
