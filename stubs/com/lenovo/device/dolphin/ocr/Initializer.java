package com.lenovo.device.dolphin.ocr;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the maker's OCR model installer, which the SDK looks up by name. It puts into a
 * model folder the files the local OCR engine opens there: Debian's tesseract language data, and
 * the two files the text-line detector's stand-in accepts.
 */
public class Initializer {
    static final String CTPN_PROTOTXT = "deploy_shufflenetv2_w_lstm.prototxt";
    static final String CTPN_MODEL = "ctpn_shufflenetv2_w_lstm_tfzhou_flip_iter_200000.caffemodel";

    /** Which files go into the folder follows from its name: lstm, tess or ctpn. */
    public static boolean saveLocalOCRModels(Context context, String dir) {
        try {
            if (dir.endsWith("/lstm")) {
                return copyTessdata(dir, "eng") && copyTessdata(dir, "chi_sim");
            } else if (dir.endsWith("/tess")) {
                return copyTessdata(dir, "chi_sim");
            } else if (dir.endsWith("/ctpn")) {
                new File(dir).mkdirs();
                String model = "text lines: bands of rows that hold dark pixels\n";
                Files.write(new File(dir, CTPN_PROTOTXT).toPath(), model.getBytes(StandardCharsets.UTF_8));
                Files.write(new File(dir, CTPN_MODEL).toPath(), model.getBytes(StandardCharsets.UTF_8));
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean copyTessdata(String dir, String language) throws IOException {
        File source = debianTessdata(language + ".traineddata");
        if (source == null) {
            return false;
        }
        File target = new File(dir, "tessdata/" + language + ".traineddata");
        target.getParentFile().mkdirs();
        if (target.length() != source.length()) {
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return true;
    }

    /** Debian's tesseract-ocr-* packages keep their data in /usr/share/tesseract-ocr/VERSION/tessdata. */
    private static File debianTessdata(String name) {
        File[] versions = new File("/usr/share/tesseract-ocr").listFiles();
        if (versions != null) {
            for (File version : versions) {
                File data = new File(version, "tessdata/" + name);
                if (data.isFile()) {
                    return data;
                }
            }
        }
        return null;
    }
}
