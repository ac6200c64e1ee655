package com.evsanor.pressreader.android.core.mylibrary;

import com.evsanor.pressreader.android.core.model.Article;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The articles of the downloaded issues that the library's search finds, by issue: the
 * downloader adds each article once the issue's layout is in (MyLibraryItemDownloader).
 */
public class SearchIndex {
    /**
     * A LinkedHashMap keeps the issues in the order their first article came in.
     */
    private final Map<String, List<Article>> articles = new LinkedHashMap<String, List<Article>>();

    public synchronized void addArticle(Article article) {
        // An article with no info or no issue is filed under the empty issue id instead of being
        // dropped.
        String issueId = article.info != null && article.info.issue != null ? article.info.issue.getIssueId() : "";
        List<Article> list = articles.get(issueId);
        if (list == null) {
            list = new ArrayList<Article>();
            articles.put(issueId, list);
        }
        // Adding an article again keeps a single entry, as far as Article's equals tells articles
        // apart.
        if (!list.contains(article)) {
            list.add(article);
        }
    }

    public synchronized void removeIssue(LibraryIssue issue) {
        articles.remove(issue.getIssueId());
    }
}
