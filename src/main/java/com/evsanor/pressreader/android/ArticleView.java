package com.evsanor.pressreader.android;

import android.content.Intent;
import android.os.Bundle;

import com.evsanor.pressreader.android.article.ArticleLayoutBase;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.model.Article;
import com.evsanor.pressreader.android.core.model.IssueIndex;
import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;
import com.evsanor.pressreader.android.core.util.IssueImageServer;
import com.evsanor.pressreader.android.core.votes.ArticleVotes;
import com.evsanor.pressreader.android.view.ArticleVoteControl;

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
    private IssueImageServer imageServer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        issue = PressReaderApp.App.getMyLibrary().currentIssue;
        // The issue's loaded index when present, otherwise loaded from the issue; null when there
        // is no current issue.
        IssueIndex index = issue == null ? null : issue.index != null ? issue.index : IssueIndex.load(issue);
        article = index != null ? index.getArticle(getIntent().getStringExtra("article_id")) : null;
        // Covers a missing issue, index or article id; onDestroy then finds no image server to
        // close.
        if (article == null) {
            finish();
            return;
        }
        setTitle(issue.getTitle());

        // the text view (its pictures come from the issue through a local server) and the votes
        setContentView(R.layout.article_view);
        imageServer = new IssueImageServer(index);
        // Started before the text loads, so its base URL can be given to the layout; onDestroy
        // closes it.
        imageServer.start();
        ((ArticleLayoutBase) findViewById(R.id.article_text)).load(article, imageServer.getBaseUrl(), null);
        ArticleVoteControl votes = (ArticleVoteControl) findViewById(R.id.article_votes);
        votes.setCid(issue.getCid(), ServiceRegistry.get(issue.getServiceName()));
        votes.setDate(issue.getDate());
        // The article's own like and dislike counts are shown.
        votes.updateVotes(new ArticleVotes(article.getId(), 0, article.likes, article.dislikes), 0, article.likes, article.dislikes);

        // The result is set at creation, so whichever way the screen closes it returns OK with the
        // article.
        Intent result = new Intent().putExtra("com.evsanor.pressreader.android.ArticleId", article.id);
        // The page number goes back only when the article has a page.
        if (article.page != null) {
            result.putExtra("com.evsanor.pressreader.android.PageNumber", article.page.pageNumber);
        }
        setResult(RESULT_OK, result);
    }

    @Override
    protected void onDestroy() {
        if (imageServer != null) {
            imageServer.close();
        }
        super.onDestroy();
    }
}
