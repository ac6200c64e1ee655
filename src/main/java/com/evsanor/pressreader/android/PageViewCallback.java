package com.evsanor.pressreader.android;

import android.text.TextUtils;

import com.evsanor.pressreader.android.core.utils.DisplayUtils;
import com.evsanor.pressreader.android.core.model.Article;
import com.evsanor.pressreader.android.core.model.PageInfo;

/**
 * Page-view callback: follows the selected article's page and scrolls to it.
 */
final class PageViewCallback extends NewspaperView.ViewCallback {
    final NewspaperView this$0;

    PageViewCallback(NewspaperView newspaperView) {
        super();
        this.this$0 = newspaperView;
    }

    @Override
    public final void onTitleChanged(String title) {
        // A blank title, or one that starts with defaultTitle, falls back to defaultTitle. On
        // tablets this also toggles the bar flag.
        if (!TextUtils.isEmpty(title) && !title.startsWith(this.this$0.title)) {
            this.this$0.setTitle(title);
            if (DisplayUtils.isTablet()) {
                this.this$0.getDelegate().getSupportActionBar().setDisplayShowCustomEnabled(false);
            }
        } else {
            this.this$0.setTitle(this.this$0.title);
            if (DisplayUtils.isTablet()) {
                this.this$0.getDelegate().getSupportActionBar().setDisplayShowCustomEnabled(true);
            }
        }
    }

    @Override
    public final void onArticleSelected(Article article, boolean finishRequested, boolean showArticle) {
        if (this.this$0.pageSlider.getVisibility() != 0) {
            this.this$0.setBarsVisible(false);
        }
        // An article from another issue is treated as if none was selected.
        if (article != null && !this.this$0.issue.getIssueId().equals(article.page.index.issue.getIssueId())) {
            article = null;
        }
        if (article != null && showArticle) {
            int pageNumber = article.page.pageNumber;
            // In two-page mode the spread starts on an even page
            if (pageNumber > 1 && !this.this$0.isSinglePage()) {
                // Example: page 7 becomes 6 and page 6 stays 6. Page 1 is never changed.
                pageNumber -= pageNumber % 2;
            }
            // In two-page mode the page is always written back, even when it is unchanged.
            if (pageNumber != this.this$0.currentPage || !this.this$0.isSinglePage()) {
                this.this$0.currentPage = pageNumber;
                this.this$0.issue.setCurrentPage(pageNumber);
            }
        }
        PageInfo currentPage = this.this$0.currentPageInfo();
        // With no current page to show, or when finishing was asked for, the activity closes.
        if (currentPage == null || finishRequested) {
            this.this$0.finish();
            return;
        }
        this.this$0.renderView.setCurrentPage(currentPage);
        if (showArticle && article != null) {
            final Article selectedArticle = article;
            // The scroll waits 100 ms so the new page can lay out first. renderView is checked
            // again because it may be gone by then.
            this.this$0.renderView.getHandler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    if (PageViewCallback.this.this$0.renderView != null) {
                        PageViewCallback.this.this$0.renderView.scrollToArticle(selectedArticle);
                    }
                }
            }, 100L);
        }
    }
}
