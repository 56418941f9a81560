/*
 * Finds a document border in a bitmap through DocumentProcessor.detectBorder, wrapped in the
 * BaseDolphinTask lifecycle. enqueue() posts the task to the given Handler, so run() and compute()
 * execute on that handler's thread. execute() reaches the same compute() path through the base
 * class's synchronous execute(), so both routes share the state checks.
 */
package com.lenovo.device.dolphin.impl.task;

import android.graphics.Bitmap;
import android.os.Handler;

import com.lenovo.device.dolphin.generatedocument.processor.DocumentProcessor;
import com.lenovo.device.dolphin.impl.log.LogCollecter;
import com.lenovo.device.dolphin.sdk.DolphinException;
import com.lenovo.device.dolphin.sdk.callback.DolphinCallback;
import com.lenovo.device.dolphin.sdk.model.Border;
import com.lenovo.device.dolphin.sdk.model.BorderResult;
import com.lenovo.device.dolphin.sdk.model.DocType;

public class BorderDetectTask extends BaseDolphinTask {
    private static final String TAG = BorderDetectTask.class.getSimpleName();
    private String sourceName;
    private Bitmap bitmap;
    private Border borderHint;
    private DocType docType;
    private Handler handler;
    DocumentProcessor processor;

    @Override
    protected Object compute() throws DolphinException {
        return computeBorder();
    }

    @Override
    public Object execute() throws DolphinException {
        return detectBorderSync();
    }

    public BorderDetectTask(String sourceName, Bitmap bitmap, Border borderHint, DocType docType, Handler handler, DocumentProcessor processor) {
        this.sourceName = sourceName;
        this.bitmap = bitmap;
        this.borderHint = borderHint;
        this.docType = docType;
        this.handler = handler;
        this.processor = processor;
    }

    public BorderResult detectBorderSync() throws DolphinException {
        return (BorderResult) super.execute();
    }

    protected BorderResult computeBorder() throws DolphinException {
        return detectBorderInternal();
    }

    @Override
    public void enqueue(DolphinCallback dolphinCallback, Object userData) throws DolphinException {
        super.enqueue(dolphinCallback, userData);
        handler.post(this);
    }

    @Override
    public void cancel() {
        handler.removeCallbacks(this);
        super.cancel();
    }

    /**
     * The processor fills the new Border in place. The border is returned even when
     * isBorderDetected is false.
     */
    private BorderResult detectBorderInternal() throws DolphinException {
        LogCollecter.borderDetectEntry(false, borderHint, docType);

        Border border = new Border();
        boolean result = processor.detectBorder(bitmap, sourceName, borderHint, border, docType);

        BorderResult borderResult = new BorderResult();
        borderResult.border = border;
        borderResult.isBorderDetected = result;

        LogCollecter.borderDetectExit(false, borderResult);

        return borderResult;
    }
}
