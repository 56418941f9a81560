/*
 * Concrete on-device OCR engine whose behaviour all comes from TesseractOcrEngine.
 */
package com.lenovo.device.dolphin.impl.logging;

public class DefaultOcrEngine extends TesseractOcrEngine {
}
