package com.evsanor.pressreader.android.core.model;

import android.graphics.RectF;

/**
 * A reference on a page to an article of the issue, such as "continued on page 5".
 */
public class ArticleLink {
    public String articleId;
    public IssueIndex index;
    /** Where the reference is on its page, as fractions (0..1) of the page. */
    public final RectF bounds = new RectF();

    /** The first part of the article referred to, or null when the issue has no such article. */
    public Article getArticle() {
        // Looked up at call time, so a link read before its article's first part still finds it.
        return index != null ? index.getArticle(articleId) : null;
    }
}
