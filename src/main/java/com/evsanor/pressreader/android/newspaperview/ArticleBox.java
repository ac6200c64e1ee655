package com.evsanor.pressreader.android.newspaperview;

import android.graphics.RectF;

import com.evsanor.pressreader.android.core.model.PageInfo;

/**
 * A page as the page view shows it: the page and its place on screen, in the view's pixels.
 */
public final class ArticleBox {
    public final PageInfo page;
    public final RectF rect;

    public ArticleBox(PageInfo page, RectF rect) {
        this.page = page;
        this.rect = rect;
    }

    /** A place on the page (fractions 0..1 of the page) in the view's pixels. */
    public RectF toView(RectF bounds) {
        // Page rect (100,50)-(500,650), 400 by 600 px: bounds (0.25,0.5)-(0.5,1) give
        // (200,350)-(300,650).
        return new RectF(rect.left + bounds.left * rect.width(), rect.top + bounds.top * rect.height(),
                rect.left + bounds.right * rect.width(), rect.top + bounds.bottom * rect.height());
    }
}
