package com.evsanor.pressreader.android;

import android.content.Intent;

import com.evsanor.pressreader.android.core.model.Article;
import com.evsanor.pressreader.android.core.util.ArticleShareHelper;
import com.evsanor.pressreader.android.dialog.TextViewDialog;
import com.evsanor.pressreader.android.search.model.SearchQuery;

/**
 * Article menu listener that also carries the page number, used when no article is given.
 */
final class ArticleMenuListener implements TextViewDialog.TextViewListener {
    final Article val$article;
    final int val$pageNumber;
    final NewspaperView this$0;

    ArticleMenuListener(NewspaperView newspaperView, Article article, int pageNumber) {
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
        Intent intent = PressReaderApp.App.getIntents().listenIntent(this.this$0.issue.getTitle(), this.this$0.issue.getCid(), this.this$0.issue.getIssueDate(), this.this$0.issue.getServiceName(), true);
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
    public final void onSearchResult(SearchQuery searchQuery) {
    }

    @Override
    public final void onOpinionAdded(String text) {
        if (this.this$0.articleView != null) {
            this.this$0.articleView.showComments(text);
        }
    }

    @Override
    public final void onBookmarkAdded(String text) {
        // Needs a non-null val$article, unlike onListenRequested, which handles null.
        this.this$0.updateArticleBookmark(this.val$article.getId(), text, true);
    }

    @Override
    public final void onUserProfileRequested(SearchQuery searchQuery) {
        // Same rules as the other listener: social on, an open text view, and a full unexpired
        // issue.
        if (PressReaderApp.App.getConfig().isSocialEnabled() && this.this$0.articleView != null && !this.this$0.issue.isSample() && !this.this$0.issue.isExpired()) {
            this.this$0.articleView.showUserProfile(searchQuery);
            this.this$0.hidePageSliderAndFocus();
            this.this$0.setBarsVisible(true);
        }
    }
}
