/*
 * Passes a selected article's text-view dialog requests to NewspaperView, like ArticleMenuListener
 * but with no page number. Copying, listening, search results and bookmarks do nothing here.
 * Opening the text view, dismissal, comment counts, opinions and user profiles work the same as
 * there.
 */
package com.evsanor.pressreader.android;

import com.evsanor.pressreader.android.core.model.Article;
import com.evsanor.pressreader.android.dialog.TextViewDialog;
import com.evsanor.pressreader.android.search.model.SearchQuery;

final class ArticleSelectionListener implements TextViewDialog.TextViewListener {
    final Article article;
    final NewspaperView activity;

    ArticleSelectionListener(NewspaperView newspaperView, Article article) {
        this.activity = newspaperView;
        this.article = article;
    }

    @Override
    public final void onTextViewRequested() {
        this.activity.showTextView(this.article);
    }

    @Override
    public final void onDismissRequested() {
        this.activity.hideArticleMenu();
        this.activity.renderView.setHighlightCurrentArticle(false, this.article);
    }

    /**
     * Copy and listen requests from a selection are ignored.
     */
    @Override
    public final void onCopyRequested() {
    }

    @Override
    public final void onListenRequested() {
    }

    @Override
    public final void onCommentCountChanged(String id, int count) {
        this.activity.updateArticleCommentsCount(id, count);
    }

    @Override
    public final void onSearchResult(SearchQuery searchQuery) {
    }

    @Override
    public final void onOpinionAdded(String text) {
        // Without an article view the opinion text is not shown.
        if (this.activity.articleView != null) {
            this.activity.articleView.showComments(text);
        }
    }

    /**
     * A bookmark is not recorded for a selection.
     */
    @Override
    public final void onBookmarkAdded(String text) {
    }

    @Override
    public final void onUserProfileRequested(SearchQuery searchQuery) {
        // These are the same checks as for the article menu: social features on, an article view
        // present, and an issue that is neither a sample nor expired.
        if (PressReaderApp.App.getConfig().isSocialEnabled() && this.activity.articleView != null && !this.activity.issue.isSample() && !this.activity.issue.isExpired()) {
            this.activity.articleView.showUserProfile(searchQuery);
            this.activity.hidePageSliderAndFocus();
            this.activity.setBarsVisible(true);
        }
    }
}
