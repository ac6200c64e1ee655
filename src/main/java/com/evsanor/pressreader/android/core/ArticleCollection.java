package com.evsanor.pressreader.android.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The articles an article view pages through (the results of a search, for one), and which of
 * them is shown.
 */
public final class ArticleCollection {

    /** One article of the collection: its id, its issue's id and its title. */
    public static final class Article {
        public final String id;
        public final String issueId;
        public final String title;

        public Article(String id, String issueId, String title) {
            this.id = id;
            this.issueId = issueId;
            this.title = title;
        }
    }

    public final List<Article> articles = new ArrayList<Article>();
    /**
     * The index into articles, 0 by default. Nothing here keeps it in range.
     */
    public int current;

    /** The article shown, or null for an empty collection. */
    public Article getCurrent() {
        // An index below 0 or past the end gives null rather than an exception.
        return current >= 0 && current < articles.size() ? articles.get(current) : null;
    }
}
