/*
 * Builds absolute paths under the app's files directory for the tesstwo and ctpn model folders,
 * and wraps a Language in a new OCRParams.
 */
package com.lenovo.device.dolphin.impl.card;

import android.content.Context;

import com.lenovo.device.dolphin.sdk.model.Language;
import com.lenovo.device.dolphin.sdk.model.OCRParams;

public class ModelPaths {

    /**
     * These static paths stay null until initPaths has run with a Context. They are overwritten on
     * each later call.
     */
    public static String tessLstmPath;

    public static String tessPath;

    public static String ctpnPath;

    public static void initPaths(Context context) {
        tessLstmPath = context.getFilesDir().getAbsolutePath() + "/tesstwo/combinedtraineddata/lstm";
        tessPath = context.getFilesDir().getAbsolutePath() + "/tesstwo/combinedtraineddata/tess";
        ctpnPath = context.getFilesDir().getAbsolutePath() + "/ctpn";
    }

    public static OCRParams ocrParams(Language language) {
        OCRParams params = new OCRParams();
        params.setOCRLanguage(language);
        return params;
    }
}
