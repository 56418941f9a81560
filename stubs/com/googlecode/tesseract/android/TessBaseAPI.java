package com.googlecode.tesseract.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for tess-two's TessBaseAPI, whose native libraries are Android-only: it has just the
 * members the SDK calls and hands the recognition to Debian's tesseract command.
 */
public class TessBaseAPI {
    public static final int OEM_TESSERACT_ONLY = 0;
    public static final int OEM_LSTM_ONLY = 1;

    private static final int MARGIN = 16;

    public static final class PageSegMode {
        public static final int PSM_AUTO = 3;
        public static final int PSM_SINGLE_LINE = 7;
    }

    private String tessdataDir;
    private String language;
    private int pageSegMode = PageSegMode.PSM_AUTO;
    private final Map<String, String> variables = new LinkedHashMap<>();
    private Bitmap image;
    private List<Rect> rectangles = new ArrayList<>();

    /**
     * datapath is the parent of the tessdata folder, which must hold language.traineddata. Debian's
     * language data holds only the LSTM engine, so tesseract runs the engine the data holds,
     * whatever the mode asked for.
     */
    public boolean init(String datapath, String language, int ocrEngineMode) {
        File data = new File(datapath, "tessdata/" + language + ".traineddata");
        if (!data.isFile()) {
            throw new IllegalArgumentException("Data file not found at " + data);
        }
        this.tessdataDir = data.getParent();
        this.language = language;
        return true;
    }

    public void setPageSegMode(int mode) {
        pageSegMode = mode;
    }

    /**
     * Always true here, with the value only handed to the tesseract command as -c; tess-two
     * returns false when Tesseract knows no such variable.
     */
    public boolean setVariable(String var, String value) {
        variables.put(var, value);
        return true;
    }

    public void setImage(Bitmap bitmap) {
        image = bitmap;
        rectangles.clear();
    }

    public void setImage(File file) {
        setImage(BitmapFactory.decodeFile(file.getAbsolutePath()));
    }

    public void setRectangle(Rect rect) {
        rectangles = new ArrayList<>();
        rectangles.add(rect);
    }

    /**
     * Each rectangle is recognised in turn; getUTF8Text then answers one line per rectangle.
     */
    public void setRectangleList(List<Rect> rects) {
        rectangles = new ArrayList<>(rects);
    }

    public String getUTF8Text() {
        if (image == null) {
            return null;
        }
        if (rectangles.size() <= 1) {
            Rect rect = rectangles.isEmpty() ? null : rectangles.get(0);
            // tesseract parts paragraphs with blank lines, which are no lines of the picture
            return recognize(rect).trim().replaceAll("\n\\s*\n", "\n");
        }
        StringBuilder text = new StringBuilder();
        for (Rect rect : rectangles) {
            text.append(recognize(rect).trim().replaceAll("\\s*\n\\s*", " ")).append('\n');
        }
        return text.toString();
    }

    public void clear() {
        image = null;
        rectangles = new ArrayList<>();
    }

    private String recognize(Rect rect) {
        Bitmap region = image;
        if (rect != null) {
            Rect bounds = new Rect(rect);
            if (!bounds.intersect(0, 0, image.getWidth(), image.getHeight())) {
                return "";
            }
            region = Bitmap.createBitmap(image, bounds.left, bounds.top, bounds.width(), bounds.height());
        }
        // tesseract reads a region cut close to its text best with a margin of its background
        Bitmap framed = Bitmap.createBitmap(region.getWidth() + 2 * MARGIN, region.getHeight() + 2 * MARGIN,
                Bitmap.Config.ARGB_8888);
        framed.eraseColor(region.getPixel(0, 0));
        new Canvas(framed).drawBitmap(region, MARGIN, MARGIN, null);
        File png = null;
        try {
            png = File.createTempFile("tess", ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                framed.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            List<String> command = new ArrayList<>();
            command.add("tesseract");
            command.add(png.getAbsolutePath());
            command.add("stdout");
            command.add("--tessdata-dir");
            command.add(tessdataDir);
            command.add("-l");
            command.add(language);
            command.add("--psm");
            command.add(String.valueOf(pageSegMode));
            for (Map.Entry<String, String> variable : variables.entrySet()) {
                command.add("-c");
                command.add(variable.getKey() + "=" + variable.getValue());
            }
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor();
            return text;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "";
        } finally {
            if (png != null) {
                png.delete();
            }
        }
    }
}
