package com.evsanor.pressreader.android.newspaperview;

import android.graphics.RectF;

import com.evsanor.pressreader.android.core.model.Article;

import java.util.ArrayList;
import java.util.List;

/**
 * An article as the page view shows it: its boxes on screen, in the view's pixels.
 */
public final class ArticleBlock {
    public final Article article;
    public final List<RectF> rects = new ArrayList<RectF>();

    public ArticleBlock(Article article) {
        this.article = article;
    }

    /**
     * A point on a left or top edge counts, one on a right or bottom edge does not
     * (RectF.contains); an article with no boxes contains no point.
     */
    public boolean contains(float x, float y) {
        for (RectF rect : rects) {
            if (rect.contains(x, y)) {
                return true;
            }
        }
        return false;
    }
}
