package com.evsanor.pressreader.android.core.article;

/**
 * An article as the article web view loaded it from the service (an opinion's or a search
 * result's article, which need not be in a downloaded issue): its id and title.
 */
public final class Article {
    public final String id;
    public final String title;

    /**
     * Neither value is checked, so either may be null.
     */
    public Article(String id, String title) {
        this.id = id;
        this.title = title;
    }
}
