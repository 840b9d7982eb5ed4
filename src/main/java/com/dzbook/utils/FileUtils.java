/*
 * Thin helpers over java.io.File; deleteFile ignores whether the delete succeeded.
 */
package com.dzbook.utils;

import java.io.File;

public class FileUtils {
    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    public static void deleteFile(String path) {
        new File(path).delete();
    }
}
