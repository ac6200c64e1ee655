package com.evsanor.pressreader.android.core.mylibrary;

import com.evsanor.pressreader.android.core.Tasks;
import com.evsanor.pressreader.android.core.model.IssueIndex;
import com.evsanor.pressreader.android.core.util.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Unpacks an issue's word index archive into the reader's temporary folder
 * (temp/index_word_highlight/&lt;issue id&gt;), where the search highlights read the words of each
 * page. The reader deletes that folder when it opens and closes.
 */
public final class UnpackIndexTask extends Tasks.NamedTask {
    private final LibraryIssue issue;

    public UnpackIndexTask(LibraryIssue issue, String name) {
        super(name);
        this.issue = issue;
    }

    @Override
    public void run() {
        File archive = issue.getWordIndexFile();
        File directory = IssueIndex.getWordIndexDirectory(issue);
        // With no archive there is nothing to unpack; an existing folder counts as unpacked, so
        // the archive is not unpacked over it.
        if (archive == null || !archive.exists() || directory.exists()) {
            return;
        }
        try {
            directory.mkdirs();
            FileUtils.unzipFile(archive, directory);
        } catch (IOException e) {
            // The folder must go on failure, because an existing folder makes every later run
            // return early and keep the partial index.
            e.printStackTrace();
            // a half unpacked index is not read: the archive is read instead
            FileUtils.deleteRecursively(directory);
        }
    }
}
