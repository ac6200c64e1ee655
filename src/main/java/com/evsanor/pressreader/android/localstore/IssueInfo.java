package com.evsanor.pressreader.android.localstore;

import com.evsanor.pressreader.android.mylibrary.LibraryItem;

/**
 * A view that shows an issue of the library; while the issue downloads, the library tells it of
 * each change (MyLibraryBase.onPublicationIssueSelected).
 */
public interface IssueInfo {
    /** The library item shown, or null. */
    LibraryItem getMyLibraryGroupItem();

    /** The item's state changed: the view shows it again. */
    void onDataChanged();
}
