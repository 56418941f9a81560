/*
 * Carries an ErrorCode for SDK failures, with the code's name in brackets as the message, such as
 * "[TOKEN_INIT_FAILED] ".
 */
package com.lenovo.device.dolphin.sdk;

public class DolphinException extends Exception{

    protected ErrorCode mErrorCode;
    protected Throwable mCause;

    public DolphinException(ErrorCode code, Throwable cause) {
        super(genMessage(code), cause);
        // getCause is overridden to return this field, so only the two-argument constructor yields
        // a cause; the other constructors leave it null.
        this.mCause = cause;
        this.mErrorCode = code;
    }

    public DolphinException(ErrorCode code) {
        super(genMessage(code));
        this.mErrorCode = code;
    }

    /**
     * Leaves mErrorCode null, so callers of getErrorCode must handle null.
     */
    public DolphinException(String message) {
        super(message);
    }

    private static String genMessage(ErrorCode code) {
        // A null code gives the message "[null] " through string concatenation.
        return "[" + code + "] ";
    }

    @Override
    public Throwable getCause() {
        return mCause;
    }

    public ErrorCode getErrorCode() {
        return mErrorCode;
    }

    public enum ErrorCode {
        UNKNOWN,
        DOLPHIN_NOT_INIT,
        DOLPHIN_ONLINE_NOT_INIT,
        NO_READ_EXTERNAL_STORAGE_PERMISSION,
        NO_WRITE_EXTERNAL_STORAGE_PERMISSION,
        NO_READ_PHONE_STATE_PERMISSION,
        LOAD_MODEL_FAILED,
        LOCAL_OCR_MODEL_INIT_FAILED,
        METHOD_UNSUPPORTED,
        TOKEN_INIT_FAILED,
        BORDER_IS_INVALID,
        LOCAL_NO_DETECT_BORDER,
        CLOUD_NO_DETECT_BORDER,
        PARAMETER_IS_NULL,
        IMAGE_IS_NOT_EXIST,
        UNSUPPORTED_DOCTYPE,
        BITMAP_IS_RECYCLED,
        TASK_IS_CANCELED,
        TASK_IS_CONSUMED,
        IO_EXCEPTION,
        JSON_FORMAT_INVALID,
        TOKEN_EXPIRED,
        HTTP_ERROR,
        AK_SK_OR_NETWORK_INVALID,
        LOCAL_OCR_FAILED,
        OCR_XML_PARSER_FAILED,
        ILLEGAL_URL,
        TESSERACT_INIT_ERROR,
        OCR_PARAMETER_ERROR,
        CTPN_ERROR,
        UPLOAD_PARAMETER_ERROR,
    }
}
