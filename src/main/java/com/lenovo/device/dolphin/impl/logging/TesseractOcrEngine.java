/*
 * On-device OCR engine built on three Tesseract instances: English LSTM, Chinese LSTM, and a
 * Chinese legacy-engine instance that reads single lines. It also loads a CTPN model from files
 * under ModelPaths.ctpnPath, and the constructor sets up all four, each next to its own
 * HandlerThread. Plain OCR uses the language and engine mode in params to pick one instance and
 * its handler, then wraps them in a TesseractOcrTask. Business-card recognition passes everything
 * to a ContactRecognizeTask. File methods return tasks, and Bitmap methods run them at once
 * through executeOcr or executeContact.
 */
package com.lenovo.device.dolphin.impl.logging;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;

import com.googlecode.tesseract.android.TessBaseAPI;
import com.lenovo.device.dolphin.impl.card.ModelPaths;
import com.lenovo.device.dolphin.impl.task.ContactRecognizeTask;
import com.lenovo.device.dolphin.impl.task.TesseractOcrTask;
import com.lenovo.device.dolphin.ocr.CTPN;
import com.lenovo.device.dolphin.sdk.DolphinException;
import com.lenovo.device.dolphin.sdk.DolphinTask;
import com.lenovo.device.dolphin.sdk.OCREngine;
import com.lenovo.device.dolphin.sdk.model.Contact;
import com.lenovo.device.dolphin.sdk.model.Language;
import com.lenovo.device.dolphin.sdk.model.OCRParams;
import com.lenovo.device.dolphin.sdk.model.OCRResult;

import java.io.File;

public abstract class TesseractOcrEngine implements OCREngine {

    private TessBaseAPI engApi = null;
    private TessBaseAPI chiApi = null;
    private TessBaseAPI bcApi = null;

    private Handler lstmEngHandler;
    private Handler lstmChiHandler;
    private Handler tessChiHandler;
    private Handler bcocrHandler;

    private CTPN ctpnModel;

    public TesseractOcrEngine() {
        engApi = new TessBaseAPI();
        // OEM_LSTM_ONLY here must match the mode createTask tests for, because requests reach this
        // instance only when params ask for that mode.
        engApi.init(ModelPaths.tessLstmPath, "eng", TessBaseAPI.OEM_LSTM_ONLY);
        engApi.setPageSegMode(TessBaseAPI.PageSegMode.PSM_AUTO);
        // preserve_interword_spaces keeps runs of spaces between words in the output instead of
        // collapsing them into one.
        engApi.setVariable("preserve_interword_spaces", "T");
        engApi.setVariable("tessedit_enable_recognize_multithreads", "1");
        HandlerThread lstmEngThread = new HandlerThread("dolphin-LSTM-Eng");
        lstmEngThread.start();
        lstmEngHandler = new Handler(lstmEngThread.getLooper());

        chiApi = new TessBaseAPI();
        chiApi.init(ModelPaths.tessLstmPath, "chi_sim", TessBaseAPI.OEM_LSTM_ONLY);
        chiApi.setPageSegMode(TessBaseAPI.PageSegMode.PSM_AUTO);
        chiApi.setVariable("preserve_interword_spaces", "T");
        chiApi.setVariable("tessedit_enable_recognize_multithreads", "1");
        HandlerThread lstmChiThread = new HandlerThread("dolphin-LSTM-Chi");
        lstmChiThread.start();
        lstmChiHandler = new Handler(lstmChiThread.getLooper());

        bcApi = new TessBaseAPI();
        // Unlike the two above, this instance loads from tessPath with the legacy engine and reads
        // the image as a single text line.
        bcApi.init(ModelPaths.tessPath, "chi_sim", TessBaseAPI.OEM_TESSERACT_ONLY);
        bcApi.setPageSegMode(TessBaseAPI.PageSegMode.PSM_SINGLE_LINE);
        bcApi.setVariable("preserve_interword_spaces", "T");
        bcApi.setVariable("tessedit_businesscard_name_fast_recognition", "T");
        HandlerThread tessChiThread = new HandlerThread("dolphin-Tess-Chi");
        tessChiThread.start();
        tessChiHandler = new Handler(tessChiThread.getLooper());

        ctpnModel = new CTPN();
        ctpnModel.loadModel(ModelPaths.ctpnPath + "/deploy_shufflenetv2_w_lstm.prototxt",
                ModelPaths.ctpnPath + "/ctpn_shufflenetv2_w_lstm_tfzhou_flip_iter_200000.caffemodel");
        // This thread goes only to ContactRecognizeTask, alongside the CTPN model.
        HandlerThread bcocrThread = new HandlerThread("dolphin-BCOCR-Default");
        bcocrThread.start();
        bcocrHandler = new Handler(bcocrThread.getLooper());
    }

    @Override
    public DolphinTask<OCRResult> createOCRTask(File imageFile, OCRParams params) throws DolphinException {
        if (imageFile == null || params == null) {
            throw new DolphinException(DolphinException.ErrorCode.PARAMETER_IS_NULL);
        }

        if (!imageFile.exists() || imageFile.length() == 0 || !imageFile.isFile())
            throw new DolphinException(DolphinException.ErrorCode.IMAGE_IS_NOT_EXIST);

        // Both OCR entry points share createTask, so an unsupported language and mode pair fails
        // here, before any task is built.
        return createTask(imageFile, null, params);
    }

    private TesseractOcrTask createTask(File imageFile, Bitmap source, OCRParams params) throws DolphinException {
        TesseractOcrTask task;
        // ENG with OEM_LSTM_ONLY goes to engApi, CHN_ENG with OEM_LSTM_ONLY to chiApi, and CHN_ENG
        // with OEM_TESSERACT_ONLY to bcApi. Any other pair, such as ENG with OEM_TESSERACT_ONLY,
        // throws OCR_PARAMETER_ERROR. Each instance is passed together with the handler created
        // next to it.
        if (params.getOCRLanguage().equals(Language.ENG) && params.getEngineMode() == TessBaseAPI.OEM_LSTM_ONLY) {
            task = new TesseractOcrTask(imageFile, source, params, lstmEngHandler, engApi);
        } else if (params.getOCRLanguage().equals(Language.CHN_ENG) && params.getEngineMode() == TessBaseAPI.OEM_LSTM_ONLY) {
            task = new TesseractOcrTask(imageFile, source, params, lstmChiHandler, chiApi);
        } else if (params.getOCRLanguage().equals(Language.CHN_ENG) && params.getEngineMode() == TessBaseAPI.OEM_TESSERACT_ONLY) {
            task = new TesseractOcrTask(imageFile, source, params, tessChiHandler, bcApi);
        } else {
            throw new DolphinException(DolphinException.ErrorCode.OCR_PARAMETER_ERROR);
        }
        return task;
    }

    @Override
    public OCRResult OCR(Bitmap source, OCRParams params) throws DolphinException {
        if (source == null || params == null) {
            throw new DolphinException(DolphinException.ErrorCode.PARAMETER_IS_NULL);
        }

        // Runs the chosen task on the spot and returns its OCRResult instead of a task.
        return createTask(null, source, params).executeOcr();
    }

    @Override
    public DolphinTask<Contact> createBusinessCardOCRTask(File imageFile, OCRParams params) throws DolphinException {
        if (imageFile == null) {
            throw new DolphinException(DolphinException.ErrorCode.PARAMETER_IS_NULL);
        }

        if (!imageFile.exists() || imageFile.length() == 0 || !imageFile.isFile()) {
            throw new DolphinException(DolphinException.ErrorCode.IMAGE_IS_NOT_EXIST);
        }
        // Unlike plain OCR, a null params is allowed here and defaults to the CHN_ENG settings
        // from ModelPaths.ocrParams.
        if (params == null) {
            params = ModelPaths.ocrParams(Language.CHN_ENG);
        }
        // The contact task receives all three instances, all four handlers and the CTPN model.
        return new ContactRecognizeTask(imageFile, null, params, engApi, chiApi, bcApi,
                lstmEngHandler, lstmChiHandler, tessChiHandler, bcocrHandler, ctpnModel);
    }

    @Override
    public Contact businessCardOCR(Bitmap source, OCRParams params) throws DolphinException {
        if (source == null) {
            throw new DolphinException(DolphinException.ErrorCode.PARAMETER_IS_NULL);
        }

        if (params == null) {
            params = ModelPaths.ocrParams(Language.CHN_ENG);
        }
        // Bitmap form of the method above: same default params, no file checks, and executeContact
        // returns the Contact.
        return new ContactRecognizeTask(null, source, params, engApi, chiApi, bcApi,
                lstmEngHandler, lstmChiHandler, tessChiHandler, bcocrHandler, ctpnModel).executeContact();
    }
}
