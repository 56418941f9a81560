/*
 * Recognizes a contact from a business-card image given as a bitmap or a file. The image is
 * scaled, border-detected and enhanced by the local image engine, scaled to at most 960 pixels,
 * and split into text regions. Two Tesseract tasks (Chinese with English, and English) then read
 * it, and a latch waits for both before CardParser builds the Contact. If the parsed name's
 * rectangle fits the image, that area is reread at several heights, and a vote, a surname fix and
 * CJK-only normalization give the final name. enqueue posts the whole task to callbackHandler;
 * working bitmaps are recycled once used, but the caller's bitmap is kept.
 */
package com.lenovo.device.dolphin.impl.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.googlecode.tesseract.android.TessBaseAPI;
import com.lenovo.device.dolphin.impl.card.AssetReader;
import com.lenovo.device.dolphin.impl.card.CardParser;
import com.lenovo.device.dolphin.impl.card.ImageUtils;
import com.lenovo.device.dolphin.impl.card.ModelPaths;
import com.lenovo.device.dolphin.impl.ctpn.TextRegion;
import com.lenovo.device.dolphin.ocr.CTPN;
import com.lenovo.device.dolphin.sdk.Dolphin;
import com.lenovo.device.dolphin.sdk.DolphinException;
import com.lenovo.device.dolphin.sdk.callback.DolphinCallback;
import com.lenovo.device.dolphin.sdk.model.BorderResult;
import com.lenovo.device.dolphin.sdk.model.Contact;
import com.lenovo.device.dolphin.sdk.model.DocType;
import com.lenovo.device.dolphin.sdk.model.Language;
import com.lenovo.device.dolphin.sdk.model.OCRParams;
import com.lenovo.device.dolphin.sdk.model.OCRResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

public class ContactRecognizeTask extends BaseDolphinTask {

  private static final String TAG = ContactRecognizeTask.class.getSimpleName();
  private File imageFile;

  private TessBaseAPI engApi;
  private TessBaseAPI chiApi;
  private Handler callbackHandler;
  private Handler engHandler;
  private Handler chiHandler;
  private OCRParams ocrParams;
  private CTPN ctpnModel;
  private Bitmap bitmap;

  private OCRResult engResult;
  private OCRResult chiResult;

  private TessBaseAPI nameApi;
  private Handler nameHandler;
  private OCRResult nameResult;
  private String blockList = "";

  /**
   * Instance state reused by each recognition. It is cleared before the name vote starts, then
   * filled with the parsed name followed by one reading per height tried.
   */
  List<String> nameCandidates = new ArrayList<>();
  String bestName = null;
  /**
   * Target pixel heights for rereading the name crop, tried in this order; only 90 turns on the
   * engine's gray erosion.
   */
  int[] scaleSizes = new int[]{40, 60, 90};

  public ContactRecognizeTask(File imageFile, Bitmap bitmap, OCRParams ocrParams,
                              TessBaseAPI engApi,TessBaseAPI chiApi,TessBaseAPI nameApi,
                              Handler engHandler,Handler chiHandler,Handler nameHandler,
                              Handler callbackHandler,CTPN ctpnModel) {
    this.imageFile = imageFile;
    this.bitmap = bitmap;
    this.ocrParams = ocrParams;
    this.engApi = engApi;
    this.chiApi = chiApi;
    this.nameApi = nameApi;
    this.engHandler = engHandler;
    this.chiHandler = chiHandler;
    this.nameHandler = nameHandler;
    this.callbackHandler = callbackHandler;
    this.ctpnModel = ctpnModel;

    // Lines are joined without separators; the result is the set of characters the name reads are
    // told never to output.
    for (String str : AssetReader.readAssetLines("nameblocklist.txt")) {
      blockList += str;
    }
  }

  protected Contact recognizeContact() throws DolphinException {
    Bitmap bm;
    // A caller's bitmap is used as given and is never recycled here; otherwise the file is decoded
    // with its EXIF rotation applied.
    if (bitmap != null) {
      bm = bitmap;
    } else {
      bm = decodeRotated(imageFile.getAbsolutePath());
    }

    long t1 = System.currentTimeMillis();
    // scale
    Bitmap scaledBm = scaleToMax(bm, 3264);

    // detect border
    BorderResult borderResult = Dolphin.getInstance().getImageEngine(Dolphin.EngineType.LOCAL)
        .detectBorder(scaledBm, DocType.BUSINESS_CARD, null);

    // enhance
    Bitmap enhancedBm = Dolphin.getInstance().getImageEngine(Dolphin.EngineType.LOCAL)
        .enhance(scaledBm, borderResult.border, DocType.OCR_AUTO_ENHANCE);
    // When no scaling was needed and the caller supplied a bitmap, scaledBm is that bitmap and
    // must survive.
    if (scaledBm != bitmap) {
      scaledBm.recycle();
    }
    // scaleToMax may already have recycled bm. Also, when no scaling was needed, a decoded bm is
    // scaledBm itself and was just recycled, hence the isRecycled check.
    if (bm != null && bm != bitmap && !bm.isRecycled()) {
      bm.recycle();
    }

    // A failed enhancement yields an empty Contact rather than an error.
    if (enhancedBm == null) {
      return new Contact();
    } else {
      // scale resized
      bm = scaleToMax(enhancedBm, 960);

      long t2 = System.currentTimeMillis();
      Log.i(TAG, "border detect + enhance + resize : " + (t2 - t1) + "ms");

      // detect ctpnRegionList
      long s_ctpn = System.currentTimeMillis();
      // A region supplied in the params is reused only when it has text and at least one point;
      // otherwise regions are detected on the 960-pixel image.
      TextRegion ctpnRegion = ocrParams.getCTPNRegion();
      if (ctpnRegion == null || ctpnRegion.text.isEmpty() || ctpnRegion.points.size() <= 0) {
        ctpnRegion = detectRegions(bm);
      }
      long e_ctpn = System.currentTimeMillis();
      Log.i(TAG, "ctpn time is " + (e_ctpn - s_ctpn) + " ms");
      // ocr
      long s_ocr = System.currentTimeMillis();

      // Each of the two OCR tasks counts down once, on success or on error, so await returns when
      // both have answered.
      CountDownLatch latch = new CountDownLatch(2);
      OCRParams chnParams = ModelPaths.ocrParams(Language.CHN_ENG);
      if(ctpnRegion!=null){
        chnParams.setCTPNRegion(ctpnRegion);
      }

      new TesseractOcrTask(null, bm, chnParams, chiHandler, chiApi).enqueue(new DolphinCallback() {
        @Override
        public void onSuccess(Object result, Object extra) {
          handleResult((OCRResult) result, extra);
        }

        public void handleResult(OCRResult result, Object extra) {
          chiResult = result;
          latch.countDown();
        }

        @Override
        public void onError(DolphinException ex, Object extra) {
          latch.countDown();
        }
      }, 0);
      OCRParams engParams = ModelPaths.ocrParams(Language.ENG);
      if(ctpnRegion!=null){
        engParams.setCTPNRegion(ctpnRegion);
      }
      new TesseractOcrTask(null, bm, engParams, engHandler, engApi).enqueue(new DolphinCallback() {
        @Override
        public void onSuccess(Object result, Object extra) {
          handleResult((OCRResult) result, extra);
        }

        public void handleResult(OCRResult result, Object extra) {
          engResult = result;
          latch.countDown();
        }

        @Override
        public void onError(DolphinException ex, Object extra) {
          latch.countDown();
        }
      }, 0);
      try {
        latch.await();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }

      // Both reads must have produced a result. An error in either one, or a wait interrupted
      // before they answer, gives an empty Contact.
      if (chiResult != null && engResult != null) {
        Contact contact = CardParser.parseContact(chiResult, engResult);
        // Copied because bm is recycled before this method returns.
        contact.resizedBm = bm.copy(bm.getConfig(), true);
        contact.lstmChi = chiResult;
        contact.lstmEng = engResult;
        contact.lstmName = contact.getName();
        if(ctpnRegion!=null){
          contact.setCtpnRegionList(ctpnRegion.points);
        }

        Rect nameRect = contact.getNameRect();
        // isRectInside lets right and bottom equal the width and height, matching createBitmap's
        // bounds, so the crop below stays inside bm.
        if (!nameRect.isEmpty() && isRectInside(nameRect, bm)) {
          nameCandidates.clear();
          nameCandidates.add(contact.lstmName);

          bestName = "";
          Bitmap nameBm = Bitmap.createBitmap(bm, nameRect.left, nameRect.top,
              nameRect.width(), nameRect.height());
          contact.nameBitmap = nameBm.copy(nameBm.getConfig(), true);

          int bestIndex = 0;
          int endIndex = -1;
          // Worked example with the parsed name ABC. Height 40 reads AB, so ABC is taken first and
          // the shorter AB replaces it. Height 60 reads AB again, which repeats an earlier
          // candidate no longer than the current best, so AB wins, endIndex becomes 2 and height
          // 90 is skipped.
          for (int index = 0; index < scaleSizes.length; index++) {
            int targetHeight = scaleSizes[index];
            OCRParams ocrParams2 = ModelPaths.ocrParams(Language.CHN_ENG);
            ocrParams2.setEngineMode(TessBaseAPI.OEM_TESSERACT_ONLY);
            ocrParams2.setPageSegMode(TessBaseAPI.PageSegMode.PSM_SINGLE_LINE);
            // Set before every read because nameApi is shared; the blacklist keeps the block-list
            // characters out of the name.
            nameApi.setVariable("tessedit_char_blacklist", blockList);
            if (targetHeight != 90) {
              nameApi.setVariable("enable_Image_ErodeGray", "F");
            } else {
              nameApi.setVariable("enable_Image_ErodeGray", "T");
            }
            Matrix matrix = new Matrix();
            // Scales the crop to the target height while keeping its aspect ratio: a 120x30 crop
            // at height 40 uses a factor of 1.333 and becomes 160x40.
            float scale = targetHeight * 1f / nameBm.getHeight();
            matrix.postScale(scale, scale);

            Bitmap nameResized = Bitmap.createBitmap(nameBm, 0, 0, nameBm.getWidth(), nameBm.getHeight(), matrix, true);
            // Runs synchronously. Only the first text line of the result, with punctuation
            // stripped, becomes a candidate, and an empty result adds none.
            nameResult = new TesseractOcrTask(null, nameResized, ocrParams2, nameHandler, nameApi).executeOcr();
            if (nameResult.getContent().size() > 0) {
              nameCandidates.add(CardParser.stripPunctuation(nameResult.getContent().get(0).getText()));
            }
            // createBitmap can return nameBm itself, which must stay alive for the next height; it
            // is recycled after the loop.
            if (nameResized != nameBm) {
              nameResized.recycle();
            }

            // first candidate with at least two characters
            loopbest:
            for (bestIndex = 0; bestIndex < nameCandidates.size(); bestIndex++) {
              String candidate = nameCandidates.get(bestIndex);
              if (candidate.length() >= 2) {
                bestName = candidate;
                break loopbest;
              }
            }
            // a repeated candidate wins; otherwise later candidates not longer than the current one replace it
            boolean hasBestName = false;
            // Without a repeat, endIndex stays at the candidate count, so the surname search
            // covers every candidate from bestIndex on.
            endIndex = nameCandidates.size();
            loopbest2:
            for (int checkIndex = bestIndex + 1; checkIndex < nameCandidates.size(); checkIndex++) {
              String checkName = nameCandidates.get(checkIndex);
              if (checkName.length() > 1) {
                for (int i = 0; i < checkIndex; i++) {
                  if (checkName.equals(nameCandidates.get(i))) {
                    if (bestName.length() >= checkName.length()) {
                      hasBestName = true;
                      break;
                    }
                  }
                }
                if (hasBestName) {
                  bestName = checkName;
                  endIndex = checkIndex;
                  break loopbest2;
                }
                if (bestName.length() < checkName.length()) {
                  continue;
                } else {
                  bestName = checkName;
                }
              }
            }
            if (hasBestName) {
              break;
            }
          }
          // The name reader is the engine's shared one: its later reads take every character.
          nameApi.setVariable("tessedit_char_blacklist", "");
          // 找姓氏
          if (!"".equals(bestName) && !CardParser.familyNames.contains(bestName.substring(0, 1))) {

            // Scans from the last candidate considered back to the chosen one. The first candidate
            // with two or more characters that starts with a known family name lends that first
            // character to the best name, which keeps its own remaining characters.
            for (int checkSurName = endIndex - 1; checkSurName >= bestIndex; checkSurName--) {
              if (nameCandidates.get(checkSurName).length() > 1) {
                if (CardParser.familyNames.contains(nameCandidates.get(checkSurName).substring(0, 1))) {
                  String f = nameCandidates.get(checkSurName).substring(0, 1);
                  String s = bestName.substring(1, bestName.length());
                  bestName = f + s;
                  break;
                }
              }
            }
          }
          // bestName normalize
          contact.setName(normalizeName(bestName));
          // tessName keeps the voted name next to lstmName, which holds the name from the first
          // parse.
          contact.tessName = contact.getName();
          nameBm.recycle();
          bm.recycle();
          long e_ocr = System.currentTimeMillis();
          Log.i(TAG, "ocr to contact time is  " + (e_ocr - s_ocr) + " ms");
          return contact;
        } else {
          // No usable name rectangle, so the parsed contact is returned with its first-pass name.
          bm.recycle();
          return contact;
        }
      } else {
        bm.recycle();
        return new Contact();
      }
    }
  }

  /**
   * Keeps only the characters in the CJK range U+4E00 to U+9FA5, joined in order. When the joined
   * text ends with 博士, every 博士 is removed. Text without such characters is returned unchanged.
   * For example, "Dr. " followed by two CJK characters and 博士 gives just the two characters, while
   * Latin-only text stays as it is.
   */
  private String normalizeName(String name) {
    String regEx = "([\u4e00-\u9fa5]+)";
    Pattern p = Pattern.compile(regEx);
    Matcher m = p.matcher(name);
    String result = "";
    while (m.find()) {
      result = result + m.group(0);
    }
    if (!result.equals("")) {
      if(result.endsWith("博士")){
        result = result.replace("博士", "");
      }
      return result;
    } else {
      return name;
    }
  }

  @Override
  protected Object compute() throws DolphinException {
    return recognizeContact();
  }

  public Contact executeContact() throws DolphinException {
    return (Contact) super.execute();
  }

  @Override
  public Object execute() throws DolphinException {
    return executeContact();
  }

  @Override
  public void enqueue(DolphinCallback callback, Object aTag) throws DolphinException {
    super.enqueue(callback, aTag);
    // Posts the task itself, so the whole recognition runs on the callback handler's thread.
    callbackHandler.post(this);
  }

  @Override
  public void cancel() {
    super.cancel();
    // removeCallbacks drops only a post that has not started yet.
    callbackHandler.removeCallbacks(this);
  }

  private TextRegion detectRegions(Bitmap bitmap) throws DolphinException {
    if (ocrParams.useLocalCTPN()) {
      return detectRegionsLocal(bitmap);
    } else {
      return detectRegionsCloud(bitmap);
    }
  }

  private TextRegion detectRegionsCloud(Bitmap bitmap) throws DolphinException {
    Log.i("TAG", "doCloudCTPNLayout");
    OkHttpClient client = Dolphin.getInstance().getOKHttp();
    CloudCtpnDetectTask task = new CloudCtpnDetectTask(null, bitmap, client, null);
    TextRegion detectRes;
    try {
      detectRes = task.execute();
    } catch (DolphinException e) {
      // Any cloud failure, whatever its code, is reported as CTPN_ERROR.
      throw new DolphinException(DolphinException.ErrorCode.CTPN_ERROR);
    }
    return detectRes;
  }

  private boolean isRectInside(Rect rect, Bitmap bitmap) {
    return rect.left >= 0 && rect.top >= 0
        && rect.right <= bitmap.getWidth()
        && rect.bottom <= bitmap.getHeight();
  }

  private TextRegion detectRegionsLocal(Bitmap bitmap) {
    Log.i("TAG", "doLocalCTPN");
    TextRegion detectRes = new TextRegion();
    detectRes.points = new ArrayList<Integer[]>();
    int[] ints = ctpnModel.predict(bitmap);
    // predict returns a flat array that is read in groups of eight values per region. A trailing
    // group shorter than eight is dropped, so 20 values give 2 regions.
    for (int i = 0; i < ints.length / 8; i++) {
      Integer[] p = new Integer[]{ints[i * 8], ints[i * 8 + 1], ints[i * 8 + 2], ints[i * 8 + 3],
          ints[i * 8 + 4], ints[i * 8 + 5], ints[i * 8 + 6], ints[i * 8 + 7]};
      detectRes.points.add(p);
    }
    // text holds the regions as a nested JSON array, with one eight-number array per region.
    detectRes.text = new Gson().toJson(detectRes.points);
    Log.i("TAG", detectRes.text);
    return detectRes;
  }

  private Bitmap scaleToMax(Bitmap b, int maxTarget) {
    // Returns b itself when both sides already fit. Otherwise the longer side becomes maxTarget
    // and the other side scales by integer division, so 4000x3000 at 960 becomes 960x720.
    if (maxTarget >= b.getWidth() && maxTarget >= b.getHeight()) {
      return b;
    }

    Bitmap scaled;
    if (b.getWidth() > b.getHeight()) {
      // scale to max width
      int targetH = maxTarget * b.getHeight() / b.getWidth();
      scaled = Bitmap.createScaledBitmap(b, maxTarget, targetH, true);
    } else {
      // scale by height
      int targetW = maxTarget * b.getWidth() / b.getHeight();
      scaled = Bitmap.createScaledBitmap(b, targetW, maxTarget, true);
    }
    // The input is recycled once it has been replaced, unless it is the caller's bitmap, so
    // callers must use only the returned bitmap afterwards.
    if (b != scaled && b != this.bitmap) {
      b.recycle();
    }
    return scaled;
  }

  public static Bitmap decodeRotated(String filePath) {
    int degree = ImageUtils.readExifRotation(filePath);
    Log.i(TAG, "filePath is " + filePath + " ,degree is " + degree);
    Bitmap oriBitmap = BitmapFactory.decodeFile(filePath);
    Bitmap rotatedBitmap = oriBitmap;
    // A non-zero EXIF rotation produces a rotated copy, and the unrotated decode is then recycled.
    if (degree != 0) {
      Matrix m = new Matrix();
      m.postRotate(degree);
      rotatedBitmap =
          Bitmap.createBitmap(oriBitmap, 0, 0, oriBitmap.getWidth(), oriBitmap.getHeight(), m, true);
      oriBitmap.recycle();
    }
    return rotatedBitmap;
  }

}
