/*
 * Reads a text asset line by line through the Context held by AppContext. On failure it returns an
 * empty or partial list rather than throwing.
 */
package com.lenovo.device.dolphin.impl.card;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class AssetReader {

    public static List<String> readAssetLines(String assetPath) {
        List<String> lines = new ArrayList<String>();
        try {
            Context context = AppContext.getInstance().getContext();
            if(context == null)
                return lines;

            InputStream ins = context.getResources().getAssets().open(assetPath);
            if(ins == null)
                return lines;

            // InputStreamReader here uses the platform default charset.
            InputStreamReader reader = new InputStreamReader(ins);
            BufferedReader bufferReader = new BufferedReader(reader);
            String line = null;
            while((line = bufferReader.readLine ()) != null){
                lines.add(line);
            }
            ins.close();
        }catch(Exception e){
            // Any failure is printed and swallowed, including AppContext not being initialized or
            // the asset being absent. Lines read before the failure are still returned.
            e.printStackTrace();
        }
        return lines;
    }
}
