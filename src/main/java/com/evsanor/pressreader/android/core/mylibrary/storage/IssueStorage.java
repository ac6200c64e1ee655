package com.evsanor.pressreader.android.core.mylibrary.storage;

import com.evsanor.pressreader.android.core.StorageUtils;
import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;
import com.evsanor.pressreader.android.core.util.FileUtils;

import java.io.File;

/**
 * The files an issue has in the storage: its folder and what the reader unpacked from it.
 */
public final class IssueStorage {
    private IssueStorage() {
    }

    /**
     * Removes every file of the issue, so that it is downloaded again from the start; the empty
     * folder is made again.
     */
    public static void clear(LibraryIssue issue) {
        File directory = issue.getDirectory(true);
        FileUtils.deleteRecursively(directory);
        // The word index and media unpacked for the issue go too; a leftover word index folder
        // would stop UnpackIndexTask from unpacking the new download.
        FileUtils.deleteRecursively(new File(StorageUtils.getPath("temp/index_word_highlight"), issue.getIssueId()));
        FileUtils.deleteRecursively(new File(StorageUtils.getPath("temp/media"), issue.getIssueId()));
        // Made again after the deletion so the next download has a folder to write into.
        directory.mkdirs();
    }
}
