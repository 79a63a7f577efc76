package com.melritix.android.si.enus;

import java.io.File;

/**
 * Where a downloaded image is kept: folderPath + fileName, the folder made when missing.
 */
public class FileCache {

    public File getFile(String folderPath, String fileName) {
        File folder = new File(folderPath);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return new File(folder, fileName);
    }
}
