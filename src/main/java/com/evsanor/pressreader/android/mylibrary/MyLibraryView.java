/*
 * Orders library issues for display: dated issues come newest first, undated ones after them, and
 * issues that share a date or both lack one are ordered by title, ignoring case.
 */
package com.evsanor.pressreader.android.mylibrary;

import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;

import java.util.Comparator;
import java.util.Date;

/**
 * The order of the library's issues.
 */
public final class MyLibraryView {
    private MyLibraryView() {
    }

    /** The newest issue first; issues of one day by title. */
    public static final class IssueComparator implements Comparator<LibraryIssue> {
        @Override
        public int compare(LibraryIssue left, LibraryIssue right) {
            Date leftDate = left.getDate();
            Date rightDate = right.getDate();
            if (leftDate != null && rightDate != null && !leftDate.equals(rightDate)) {
                // The arguments are swapped, so the later date sorts first.
                return rightDate.compareTo(leftDate);
            }
            // An issue without a date goes after any dated one.
            if (leftDate == null && rightDate != null) {
                return 1;
            }
            if (leftDate != null && rightDate == null) {
                return -1;
            }
            // A missing title counts as empty, so it sorts before any other title.
            String leftTitle = left.getTitle() != null ? left.getTitle() : "";
            String rightTitle = right.getTitle() != null ? right.getTitle() : "";
            return leftTitle.compareToIgnoreCase(rightTitle);
        }
    }
}
