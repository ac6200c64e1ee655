package com.evsanor.pressreader.android.mylibrary;

import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;

import java.util.Date;

/**
 * An issue as a library list shows it; issue is null for a publication's issue that is not in the
 * library.
 */
public class LibraryItem {
    public final LibraryIssue issue;

    public LibraryItem(LibraryIssue issue) {
        this.issue = issue;
    }

    /** The issue date, or null. */
    public Date getDate() {
        // An issue not in the library gives null, not an exception.
        return issue != null ? issue.getDate() : null;
    }
}
