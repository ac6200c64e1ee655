package com.evsanor.pressreader.android.mylibrary;

import com.evsanor.pressreader.android.core.catalog.CatalogIssue;
import com.evsanor.pressreader.android.localstore.LocalStoreNewspaperView;

/**
 * A cover view of a list and the issue it shows now; kept as the view's tag so that the view
 * can be bound again to another issue.
 */
public class IssueHolder {
    public final LocalStoreNewspaperView view;
    /** The issue shown; null until the view is bound. */
    public CatalogIssue issue;

    /**
     * One holder per view for the view's whole life; only issue changes when the view is bound
     * again.
     */
    public IssueHolder(LocalStoreNewspaperView view) {
        this.view = view;
    }
}
