package com.evsanor.pressreader.android.search;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.core.model.Article;
import com.evsanor.pressreader.android.core.model.IssueIndex;
import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;
import com.evsanor.pressreader.android.search.model.SearchQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds articles by their words: in one issue, or in every downloaded issue of the library.
 */
public final class SearchResults {

    /** What a search found: the articles whose title or text holds the query, one part each. */
    public static final class Result {
        public final SearchQuery query;
        public final List<Article> articles;
        /** The article the user picked among them, or null. */
        public Article selected;

        public Result(SearchQuery query, List<Article> articles) {
            this.query = query;
            this.articles = articles;
        }

        public boolean isEmpty() {
            return articles.isEmpty();
        }
    }

    private SearchResults() {
    }

    /**
     * Searches the issue, or the whole library when no issue is given. An issue whose index is
     * not loaded is read for the search.
     */
    public static Result find(SearchQuery query, LibraryIssue issue) {
        List<Article> found = new ArrayList<Article>();
        // Without an issue, every library item is searched; an empty library gives an empty
        // result, not null.
        List<LibraryIssue> issues = issue != null ? Collections.singletonList(issue)
                : PressReaderApp.App.getMyLibrary().getItems();
        for (LibraryIssue each : issues) {
            // An index loaded only for the search is not stored back on the issue.
            IssueIndex index = each.index != null ? each.index : IssueIndex.load(each);
            // Articles come issue by issue, in the order of the list searched.
            found.addAll(index.search(query.getText()));
        }
        return new Result(query, found);
    }
}
