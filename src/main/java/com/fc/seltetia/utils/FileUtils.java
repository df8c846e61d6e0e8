/*
 * Deletes a path recursively: a folder's children are removed depth-first before the folder
 * itself, because File.delete fails on a folder that is not empty.
 */
package com.fc.seltetia.utils;

import java.io.File;

public class FileUtils {

    /**
     * Deletes a file, or a folder with everything in it. A missing path is left as it is.
     */
    public static boolean delete(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        if (file.isDirectory()) {
            // listFiles gives null on an I/O error; the folder then keeps its content, and the
            // final delete fails if anything is left.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        // Only this path's result is returned; a child that could not be deleted shows up here as
        // false, because its folder stays non-empty.
        return file.delete();
    }
}
