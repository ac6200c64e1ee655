package com.evsanor.pressreader.android;

import android.content.Intent;

import com.evsanor.pressreader.android.core.model.Article;
import com.evsanor.pressreader.android.core.util.ArticleShareHelper;
import com.evsanor.pressreader.android.dialog.TextViewDialog;
import com.evsanor.pressreader.android.search.SearchResults;

/**
 * Article menu listener that also carries the page number, used when no article is given.
 */
final class NewspaperView$4 implements TextViewDialog.TextViewListener {
    final Article val$article;
    final int val$pageNumber;
    final NewspaperView this$0;

    NewspaperView$4(NewspaperView newspaperView, Article article, int pageNumber) {
        this.this$0 = newspaperView;
        this.val$article = article;
        this.val$pageNumber = pageNumber;
    }

    @Override
    public final void onTextViewRequested() {
        this.this$0.showTextView(this.val$article);
    }

    @Override
    public final void onDismissRequested() {
        this.this$0.hideArticleMenu();
        this.this$0.renderView.setHighlightCurrentArticle(false, this.val$article);
    }

    @Override
    public final void onCopyRequested() {
        ArticleShareHelper.copy(this.val$article);
    }

    @Override
    public final void onListenRequested() {
        // Opens the issue again for listening: it starts at the article when one is given,
        // otherwise at val$pageNumber. The result comes back with request code 3.
        Intent intent = PressReaderApp.App.getIntents().createIssueIntent(this.this$0.libraryIssue.getCid(), this.this$0.libraryIssue.getIssueDate(), this.this$0.libraryIssue.getServiceName(), this.this$0.libraryIssue.getIssueVersion(), true);
        if (this.val$article != null) {
            intent.putExtra("issue_article_id", this.val$article.getId());
        } else {
            intent.putExtra("issue_page", this.val$pageNumber);
        }
        this.this$0.startActivityForResult(intent, 3);
    }

    @Override
    public final void onCommentCountChanged(String id, int count) {
        this.this$0.updateArticleCommentsCount(id, count);
    }

    @Override
    public final void onSearchResult(SearchResults.SearchQuery searchQuery) {
    }

    @Override
    public final void onOpinionAdded(String text) {
        if (this.this$0.articleTextView != null) {
            this.this$0.articleTextView.showComments(text);
        }
    }

    @Override
    public final void onBookmarkAdded(String text) {
        // Needs a non-null val$article, unlike onListenRequested, which handles null.
        this.this$0.updateArticleBookmark(this.val$article.getKey(), text, true);
    }

    @Override
    public final void onUserProfileRequested(SearchResults.SearchQuery searchQuery) {
        // Same rules as the other listener: social on, an open text view, and a full unexpired
        // issue.
        if (PressReaderApp.App.getConfig().isSocialEnabled() && this.this$0.articleTextView != null && !this.this$0.libraryIssue.isSample() && !this.this$0.libraryIssue.isExpired()) {
            this.this$0.articleTextView.showUserProfile(searchQuery);
            NewspaperView.access$6200(this.this$0);
            this.this$0.updateControls(true);
        }
    }
}
