/*
 * Passes the text-view dialog's requests to the NewspaperView that made the listener. The requests
 * concern one article, or a page when the article is null. Opening the text view, dismissal,
 * copying, listening, comment counts, opinions, bookmarks and user profiles each call into that
 * activity or its article view. Search results are ignored.
 */
package com.evsanor.pressreader.android;

import android.content.Intent;

import com.evsanor.pressreader.android.core.model.Article;
import com.evsanor.pressreader.android.core.util.ArticleShareHelper;
import com.evsanor.pressreader.android.dialog.TextViewDialog;
import com.evsanor.pressreader.android.search.model.SearchQuery;

final class ArticleMenuListener implements TextViewDialog.TextViewListener {
    final Article article;
    /**
     * Read only by onListenRequested, when there is no article.
     */
    final int pageNumber;
    final NewspaperView activity;

    ArticleMenuListener(NewspaperView newspaperView, Article article, int pageNumber) {
        this.activity = newspaperView;
        this.article = article;
        this.pageNumber = pageNumber;
    }

    @Override
    public final void onTextViewRequested() {
        this.activity.showTextView(this.article);
    }

    @Override
    public final void onDismissRequested() {
        // Closing the menu also turns off the article's highlight in the render view, so the page
        // no longer marks it.
        this.activity.hideArticleMenu();
        this.activity.renderView.setHighlightCurrentArticle(false, this.article);
    }

    @Override
    public final void onCopyRequested() {
        ArticleShareHelper.copy(this.article);
    }

    @Override
    public final void onListenRequested() {
        // Opens the issue again for listening: it starts at the article when one is given,
        // otherwise at pageNumber. The result comes back with request code 3.
        Intent intent = PressReaderApp.App.getIntents().listenIntent(this.activity.issue.getTitle(), this.activity.issue.getCid(), this.activity.issue.getIssueDate(), this.activity.issue.getServiceName(), true);
        if (this.article != null) {
            intent.putExtra("issue_article_id", this.article.getId());
        } else {
            intent.putExtra("issue_page", this.pageNumber);
        }
        this.activity.startActivityForResult(intent, 3);
    }

    @Override
    public final void onCommentCountChanged(String id, int count) {
        // The id comes from the dialog, not from this listener's article.
        this.activity.updateArticleCommentsCount(id, count);
    }

    @Override
    public final void onSearchResult(SearchQuery searchQuery) {
    }

    @Override
    public final void onOpinionAdded(String text) {
        // Comments show only when the newspaper screen has an article view; otherwise the text is
        // dropped.
        if (this.activity.articleView != null) {
            this.activity.articleView.showComments(text);
        }
    }

    @Override
    public final void onBookmarkAdded(String text) {
        // Needs a non-null article, unlike onListenRequested, which handles null.
        this.activity.updateArticleBookmark(this.article.getId(), text, true);
    }

    @Override
    public final void onUserProfileRequested(SearchQuery searchQuery) {
        // The profile opens only when social features are on, an article view is present and the
        // issue is neither a sample nor expired. Once it is open, the page slider is hidden and
        // the bars are shown.
        if (PressReaderApp.App.getConfig().isSocialEnabled() && this.activity.articleView != null && !this.activity.issue.isSample() && !this.activity.issue.isExpired()) {
            this.activity.articleView.showUserProfile(searchQuery);
            this.activity.hidePageSliderAndFocus();
            this.activity.setBarsVisible(true);
        }
    }
}
