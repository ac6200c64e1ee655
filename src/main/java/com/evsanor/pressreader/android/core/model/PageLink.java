package com.evsanor.pressreader.android.core.model;

import android.graphics.RectF;

/**
 * A reference on a page to another page of the issue.
 */
public class PageLink {
    /**
     * The number of the page it leads to, counted as in PageInfo.pageNumber.
     */
    public int pageNumber;
    /** Where the reference is on its page, as fractions (0..1) of the page. */
    public final RectF bounds = new RectF();
}
