/*
 * Translates the SDK DocType enum into the integer codes of NativeImageProcessor, with one branch
 * per supported type. Any other value is rejected with a DolphinException.
 */
package com.lenovo.device.dolphin.impl.card;

import com.lenovo.device.dolphin.generatedocument.nativeimpl.NativeImageProcessor;
import com.lenovo.device.dolphin.sdk.DolphinException;
import com.lenovo.device.dolphin.sdk.model.DocType;

public class DocTypeMapper {
    public static int toNativeDocType(DocType docType) throws DolphinException {
        // Zero is only a starting value: every path either assigns a native code or throws before
        // the return.
        int nativeDocType = 0;
        if (docType == DocType.DOCUMENT) {
            nativeDocType = NativeImageProcessor.DOC_TYPE_DOCUMENT;
        } else if (docType == DocType.WHITE_BOARD) {
            nativeDocType = NativeImageProcessor.DOC_TYPE_WHITE_BOARD;
        } else if (docType == DocType.ORDINARY_TEXT) {
            nativeDocType = NativeImageProcessor.DOC_TYPE_ORDINARY_TEXT;
        } else if (docType == DocType.ID_CARD) {
            nativeDocType = NativeImageProcessor.DOC_TYPE_ID_CARD;
        } else if (docType == DocType.BUSINESS_CARD) {
            nativeDocType = NativeImageProcessor.DOC_TYPE_BUSINESS_CARD;
        } else if (docType == DocType.PPT) {
            nativeDocType = NativeImageProcessor.DOC_TYPE_PPT;
        } else if (docType == DocType.TEST_PAPER) {
            nativeDocType = NativeImageProcessor.DOC_TYPE_TEST_PAPER;
        } else if (docType == DocType.TEST_QUESTIONS) {
            nativeDocType = NativeImageProcessor.DOC_TYPE_TEST_QUESTIONS;
        } else if (docType == DocType.OCR_AUTO_ENHANCE) {
            nativeDocType = NativeImageProcessor.DOC_TYPE_OCR_AUTO_ENHANCE;
        } else {
            // Any value without a branch ends here with UNSUPPORTED_DOCTYPE. A null docType also
            // lands here, because every equality test is false.
            throw new DolphinException(DolphinException.ErrorCode.UNSUPPORTED_DOCTYPE);
        }
        return nativeDocType;
    }
}
