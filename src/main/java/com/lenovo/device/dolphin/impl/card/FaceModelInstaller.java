/*
 * Copies the bundled face.xml asset into the app's private files directory and returns the copy's
 * absolute path, or null on any failure.
 */
package com.lenovo.device.dolphin.impl.card;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class FaceModelInstaller {
    public static final String TAG = FaceModelInstaller.class.getSimpleName();

    public static String copyFaceModel(Context context) {
        try{
            InputStream ins = context.getResources().getAssets().open("face.xml");
            File xmlFile = new File(context.getFilesDir(), "face.xml");
            // An existing copy is deleted first, so each call rewrites the file from the asset.
            if(xmlFile.exists()){
                xmlFile.delete();
            }
            FileOutputStream fos = new FileOutputStream(xmlFile);
            byte[] buffer = new byte[1024];
            int byteCount = 0;
            // Copies in 1024-byte chunks until read returns no more bytes.
            while((byteCount = ins.read(buffer)) > 0){
                fos.write(buffer, 0, byteCount);
            }
            fos.flush();
            fos.close();
            ins.close();
            return xmlFile.getAbsolutePath();
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }
}
