/*
 * Produces an enhanced document bitmap through DocumentProcessor.enhance, using the given border,
 * document type and flag, within the BaseDolphinTask lifecycle. Queued use posts the task to the
 * Handler, whose thread then runs compute(). Synchronous use routes execute() through the base
 * class's checked execute() into the same compute().
 */
package com.lenovo.device.dolphin.impl.task;

import android.graphics.Bitmap;
import android.os.Handler;

import com.lenovo.device.dolphin.generatedocument.processor.DocumentProcessor;
import com.lenovo.device.dolphin.impl.log.LogCollecter;
import com.lenovo.device.dolphin.sdk.DolphinException;
import com.lenovo.device.dolphin.sdk.callback.DolphinCallback;
import com.lenovo.device.dolphin.sdk.model.Border;
import com.lenovo.device.dolphin.sdk.model.DocType;

public class EnhanceTask extends BaseDolphinTask {
    private static final String TAG = EnhanceTask.class.getSimpleName();
    private Handler handler;
    private DocType docType;
    private Border border;
    private String sourcePath;
    private Bitmap bitmap;
    DocumentProcessor processor;
    /**
     * Passed unchanged to the processor as its last argument.
     */
    private boolean enhanceFlag;

    @Override
    protected Object compute() throws DolphinException {
        return computeEnhance();
    }

    @Override
    public Object execute() throws DolphinException {
        return executeEnhance();
    }

    public EnhanceTask(DocType docType, Border border, String sourcePath, Bitmap bitmap, Handler handler, DocumentProcessor processor, boolean enhanced) {
        this.docType = docType;
        this.border = border;
        this.sourcePath = sourcePath;
        this.bitmap = bitmap;
        this.handler = handler;
        this.processor = processor;
        this.enhanceFlag = enhanced;
    }

    public Bitmap executeEnhance() throws DolphinException {
        return (Bitmap) super.execute();
    }

    @Override
    public void cancel() {
        handler.removeCallbacks(this);
        super.cancel();
    }

    @Override
    public void enqueue(DolphinCallback dolphinCallback, Object userData) throws DolphinException {
        super.enqueue(dolphinCallback, userData);
        handler.post(this);
    }

    protected Bitmap computeEnhance() throws DolphinException {
        return enhanceInternal();
    }

    /**
     * The processor must return a non-null bitmap, because its width and height are read for the
     * exit log before it is returned.
     */
    private Bitmap enhanceInternal() throws DolphinException {
        LogCollecter.enhanceEntry(false, border, docType);
        Bitmap enhanceMap = processor.enhance(bitmap, sourcePath, border, docType, enhanceFlag);
        LogCollecter.enhanceExit(false, enhanceMap.getWidth(), enhanceMap.getHeight());
        return enhanceMap;
    }
}
