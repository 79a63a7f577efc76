/*
 * Saves a bitmap as a PNG file at path plus fileName after passing it through ScaleBitmap with a
 * 1920 by 1920 limit, creating the folder first when it is missing.
 */
package com.melritix.android.si.enus;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class FilesMkdir {

    static final String TAG = "FilesMkdir";

    /**
     * The result reflects only the compress step, because the mkdirs result is overwritten; path
     * must end with a separator, since it is joined directly to fileName.
     */
    public static boolean mkdirsImagePathFile(Bitmap bmp, String path, String fileName) {
        Bitmap resizeBmp = ScaleBitmap.getResizedBitmap(bmp, 1920, 1920);
        File folder = new File(path);
        boolean isMkdir = false;
        if (!folder.exists()) {
            isMkdir = folder.mkdirs();
        }
        // The stream is closed however the write ends.
        try (OutputStream outStream = new FileOutputStream(path + fileName)) {
            isMkdir = resizeBmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            isMkdir = false;
        }
        return isMkdir;
    }
}
