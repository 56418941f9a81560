/*
 * Stores a document's page list as a JSON file under DocumentUtils.databasePath and reads it back.
 * saveToFile serializes the list with Gson and returns the file's absolute path, which is the
 * value readFromFile later takes. The two methods share only the file format, a JSON array of
 * DocumentInfo.PageInfo.
 */
package com.zalnolio.camera.generatedocument.database;

import android.support.annotation.NonNull;

import com.zalnolio.camera.generatedocument.document.DocumentUtils;
import com.zalnolio.camera.log.Logger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

class CacheFileUtil {
    private static final Logger.Tag log = new Logger.Tag("CacheFileUtil");

    String saveToFile(@NonNull String fileName, @NonNull List<DocumentInfo.PageInfo> content) throws IOException {
        // The directory is created on demand. The result of mkdirs is not checked, so a failure
        // shows up as an IOException from the file calls that follow.
        File parent = new File(DocumentUtils.databasePath);
        if (!parent.exists()) {
            parent.mkdirs();
        }
        File file = new File(parent, fileName);
        if (!file.exists()) {
            file.createNewFile();
        }
        // FileOutputStream without append truncates an existing file, so saving under the same
        // name replaces the earlier page list.
        PrintStream writer = new PrintStream(new FileOutputStream(file));
        Gson gson = new Gson();
        writer.append(gson.toJson(content));
        writer.flush();
        writer.close();
        return file.getAbsolutePath();
    }

    List<DocumentInfo.PageInfo> readFromFile(String path) throws IOException {
        File f = new File(path);
        // Lines are joined without separators. That is enough for JSON, because Gson escapes
        // newlines inside strings.
        BufferedReader reader = new BufferedReader(new FileReader(f));
        String temp;
        StringBuilder builder = new StringBuilder();
        while ((temp = reader.readLine()) != null) {
            builder.append(temp);
        }
        reader.close();
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic element type that erasure would drop,
        // so Gson builds PageInfo objects. An empty file makes fromJson return null.
        Type type = new TypeToken<ArrayList<DocumentInfo.PageInfo>>() {
        }.getType();

        return gson.fromJson(builder.toString(), type);
    }

}
