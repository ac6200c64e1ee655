package com.evsanor.pressreader.android.cleanup;

import com.evsanor.pressreader.android.core.StorageUtils;
import com.evsanor.pressreader.android.core.util.FileUtils;

import java.io.File;

/**
 * Clears what earlier runs left in the storage's temp folder (half-downloaded archives and the
 * like). Files of the last hour are kept, since a running job may still be using them.
 */
public final class TempCleaner {
    /**
     * One hour: 60 * 60 * 1000 = 3,600,000 ms.
     */
    static final long KEEP_MILLIS = 60 * 60 * 1000L;

    public static void clean() {
        File temp = StorageUtils.getPath("temp");
        File[] files = temp.listFiles();
        // listFiles gives null when the folder is missing, is not a folder, or cannot be read.
        if (files == null) {
            return;
        }
        long before = System.currentTimeMillis() - KEEP_MILLIS;
        for (File file : files) {
            // lastModified gives 0 when the time cannot be read, so such entries count as old and
            // are deleted.
            if (file.lastModified() < before) {
                if (file.isDirectory()) {
                    FileUtils.deleteRecursively(file);
                } else {
                    FileUtils.deleteFileQuietly(file);
                }
            }
        }
    }
}
