/*
 * Asks an OCR initializer class, looked up by name at run time through reflection, to save three
 * local OCR models, and reports whether all of them succeeded. Any reflection failure is printed
 * and turns the result into false.
 */
package com.lenovo.device.dolphin.impl.ocrmodels;

import android.content.Context;

import com.lenovo.device.dolphin.impl.card.ModelPaths;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class OcrModelLoader {

  public static boolean ensureOcrModels(Context context) {
    boolean result = false;
    try {
      Class<?> classInitializer = Class.forName("com.lenovo.device.dolphin.ocr.Initializer");
      Method saveLocalModels =
          classInitializer.getMethod("saveLocalOCRModels", Context.class, String.class);
      if (!saveLocalModels.isAccessible()) {
        saveLocalModels.setAccessible(true);
      }
      // The method is static, hence the null receiver. Because && stops at the first model that
      // reports false, later models are not saved.
      result = (boolean) saveLocalModels.invoke(null, context, ModelPaths.tessLstmPath) &&
          (boolean) saveLocalModels.invoke(null, context, ModelPaths.tessPath) &&
          (boolean) saveLocalModels.invoke(null, context, ModelPaths.ctpnPath);
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    }

    return result;
  }


}
