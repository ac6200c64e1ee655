package com.evsanor.pressreader.android;

import com.evsanor.pressreader.android.core.model.Article;
import com.evsanor.pressreader.android.dialog.TextViewDialog;
import com.evsanor.pressreader.android.search.model.SearchQuery;

/**
 * Text view menu listener for one article. Copy, listen, search and bookmark do nothing here.
 */
final class ArticleSelectionListener implements TextViewDialog.TextViewListener {
    final Article val$article;
    final NewspaperView this$0;

    ArticleSelectionListener(NewspaperView newspaperView, Article article) {
        this.this$0 = newspaperView;
        this.val$article = article;
    }

    @Override
    public final void onTextViewRequested() {
        this.this$0.showTextView(this.val$article);
    }

    @Override
    public final void onDismissRequested() {
        // On dismiss, the menu is hidden and the article highlight removed.
        this.this$0.hideArticleMenu();
        this.this$0.renderView.setHighlightCurrentArticle(false, this.val$article);
    }

    @Override
    public final void onCopyRequested() {
    }

    @Override
    public final void onListenRequested() {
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
    }

    @Override
    public final void onUserProfileRequested(SearchQuery searchQuery) {
        // A profile is shown only with social on, an open text view, and an issue that is neither
        // a sample nor expired.
        if (PressReaderApp.App.getConfig().isSocialEnabled() && this.this$0.articleView != null && !this.this$0.issue.isSample() && !this.this$0.issue.isExpired()) {
            this.this$0.articleView.showUserProfile(searchQuery);
            this.this$0.hidePageSliderAndFocus();
            this.this$0.setBarsVisible(true);
        }
    }
}
