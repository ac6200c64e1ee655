package com.evsanor.pressreader.android.core.document.files;

import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;

import java.io.File;

/**
 * The files an issue's activation writes into its folder, beside the downloaded ones.
 */
public final class DocumentFiles {
    private DocumentFiles() {
    }

    /** The ids of the articles taken out of the issue (ExpungesParser), one a line. */
    public static File getExpungesFile(LibraryIssue issue) {
        File file = new File(issue.getDirectory(true), "expunges.txt");
        // Creates the issue's folder so the file can be written even before anything else is
        // there.
        file.getParentFile().mkdirs();
        return file;
    }

    /** Removes what an earlier activation wrote, before a new one is read. */
    public static void clear(LibraryIssue issue) {
        // Same name as getExpungesFile; change both together. The folder is not created here.
        File file = new File(issue.getDirectory(true), "expunges.txt");
        if (file.exists()) {
            file.delete();
        }
        // Dropped so the next IssueDocument.load reads the issue anew.
        issue.document = null;
    }
}
