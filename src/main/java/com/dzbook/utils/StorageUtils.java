package com.dzbook.utils;

import android.os.Environment;

import com.dzbook.AppConst;

/**
 * The app's folder on external storage.
 */
public class StorageUtils {
    public static boolean isStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getExternalDir() {
        // getExternalFilesDir gives null when external storage is unavailable, so check
        // isStorageReady first.
        return AppConst.appContext.getExternalFilesDir(null).getPath();
    }

    /** Storage is ready with at least 1 MB free. */
    public static boolean isDownloadAllowed() {
        // 1 << 20 is 1,048,576 bytes, and the free space must be strictly greater.
        return isStorageReady() && AppConst.appContext.getExternalFilesDir(null).getUsableSpace() > 1 << 20;
    }
}
