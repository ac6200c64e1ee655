package com.evsanor.pressreader.android;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.model.Article;
import com.evsanor.pressreader.android.core.model.IssueIndex;
import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;

/**
 * One article of the library's current issue as text (ReaderIntents.articleIntent): the extra
 * "article_id" names it. The screen's result takes the reader to the article's page
 * ("com.evsanor.pressreader.android.PageNumber") and article ("...ArticleId"). Without the issue
 * or the article the screen closes at once.
 */
public class ArticleView extends BaseActivity {
    /** The issue the article is in. */
    protected LibraryIssue issue;
    /** The article shown. */
    protected Article article;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        issue = PressReaderApp.App.getMyLibrary().currentIssue;
        IssueIndex index = issue == null ? null : issue.index != null ? issue.index : IssueIndex.load(issue);
        article = index != null ? index.getArticle(getIntent().getStringExtra("article_id")) : null;
        if (article == null) {
            finish();
            return;
        }
        setTitle(issue.getTitle());

        StringBuilder text = new StringBuilder(article.getTitle());
        for (String paragraph : article.paragraphs) {
            text.append("\n\n").append(paragraph);
        }
        TextView view = new TextView(this);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setTextIsSelectable(true);
        view.setText(text);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(view);
        setContentView(scroll);

        Intent result = new Intent().putExtra("com.evsanor.pressreader.android.ArticleId", article.id);
        if (article.page != null) {
            result.putExtra("com.evsanor.pressreader.android.PageNumber", article.page.pageNumber);
        }
        setResult(RESULT_OK, result);
    }
}
