package com.evsanor.pressreader.android.core.mylibrary;

import java.io.File;

/**
 * An issue read from a folder of its own (handed to the reader by another app), not from the
 * library: its files are those of a downloaded issue, in that folder.
 */
public class LocalIssue extends LibraryIssue {
    private final File folder;

    /**
     * The folder name is also the issue id (getIssueId returns cid, no date added), so two folders
     * with the same name share one id.
     */
    public LocalIssue(String folder, long mid) {
        this.folder = new File(folder);
        this.mid = mid;
        this.title = this.folder.getName();
        this.cid = this.folder.getName();
        this.remote = false;
        this.downloadRequested = true;
        this.status.set(requiredStatus());
    }

    @Override
    public File getLocalFile(boolean current) {
        // Same folder whatever current is.
        return folder;
    }

    @Override
    public String getLocalPath() {
        return folder.getPath();
    }

    @Override
    public String getIssueId() {
        return cid;
    }
}
