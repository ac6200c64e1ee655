package com.evsanor.pressreader.android.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of an issue: its number (1-based), the label printed on it, its title, the articles
 * on it and the other things drawn on it (links, page and article references, media).
 *
 * Pages are read in spreads of two: page 1 stands alone, then 2-3, 4-5, and so on, the even
 * page on the left.
 */
public class PageInfo {
    public int pageNumber;
    public String pageLabel;
    public String title;
    /** The height of the page over its width; 0 when the layout does not say. */
    public float aspectRatio;
    public List<Article> articles = new ArrayList<Article>();
    /** Links, PageLinks, ArticleLinks and MediaResources placed on the page. */
    public final List<Object> objects = new ArrayList<Object>();
    public IssueIndex index;

    /**
     * A run of pages under one section title; the table of contents lists them.
     */
    public static class Section {
        public String title;
        public PageInfo firstPage;
        public PageInfo lastPage;
    }

    /** The page list an issue's activation gives (IssueDocument.parsePages). */
    public static class PageList {
        public final List<PageInfo> pages = new ArrayList<PageInfo>();
    }

    public boolean isFirstPage() {
        return pageNumber == 1;
    }

    public boolean isLastPage() {
        // Without an index every page counts as the last one.
        return index == null || pageNumber == index.getPageCount();
    }

    /** The second page of a spread: an odd page after the first. */
    public boolean isRightPage() {
        // Page 1 stands alone, so 3, 5 and 7 are right pages, and 1 never is.
        return pageNumber > 1 && pageNumber % 2 == 1;
    }

    /** The page before this one, which is the left page of its spread when this is a right page. */
    public PageInfo getLeftPage() {
        // Null without an index; otherwise whatever the index gives for the number before.
        return index != null ? index.getPage(pageNumber - 1) : null;
    }

    /** The page after this one, or null on the last page. */
    public PageInfo getRightPage() {
        return index != null ? index.getPage(pageNumber + 1) : null;
    }

    @Override
    public String toString() {
        // Gives the printed label when there is one, else the plain number.
        return pageLabel != null ? pageLabel : String.valueOf(pageNumber);
    }
}
