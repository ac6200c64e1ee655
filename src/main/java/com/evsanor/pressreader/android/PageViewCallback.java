/*
 * Applies page view events to the NewspaperView it was built with. A title change chooses between
 * the page's title and the screen's own. A selected article moves the screen to that article's
 * page or spread and scrolls to it. Selection reads and updates the shared currentPage, both on
 * the activity and in the issue, and ends the screen when there is no page to show or finishing is
 * asked for.
 */
package com.evsanor.pressreader.android;

import android.text.TextUtils;
import android.view.View;

import com.evsanor.pressreader.android.core.utils.DisplayUtils;
import com.evsanor.pressreader.android.core.model.Article;
import com.evsanor.pressreader.android.core.model.PageInfo;

final class PageViewCallback extends NewspaperView.ViewCallback {
    final NewspaperView activity;

    PageViewCallback(NewspaperView newspaperView) {
        super();
        this.activity = newspaperView;
    }

    @Override
    public final void onTitleChanged(String title) {
        // A title that begins with the screen's own title counts as no change; on tablets the
        // custom action bar view is hidden while a page title shows and restored with the screen's
        // title.
        if (!TextUtils.isEmpty(title) && !title.startsWith(this.activity.title)) {
            this.activity.setTitle(title);
            if (DisplayUtils.isTablet()) {
                this.activity.getDelegate().getSupportActionBar().setDisplayShowCustomEnabled(false);
            }
        } else {
            this.activity.setTitle(this.activity.title);
            if (DisplayUtils.isTablet()) {
                this.activity.getDelegate().getSupportActionBar().setDisplayShowCustomEnabled(true);
            }
        }
    }

    @Override
    public final void onArticleSelected(Article article, boolean finishRequested, boolean showArticle) {
        // Bars are hidden unless the page slider is showing.
        if (this.activity.pageSlider.getVisibility() != View.VISIBLE) {
            this.activity.setBarsVisible(false);
        }
        // An article from another issue is dropped, so it neither moves the page nor is scrolled
        // to.
        if (article != null && !this.activity.issue.getIssueId().equals(article.page.index.issue.getIssueId())) {
            article = null;
        }
        if (article != null && showArticle) {
            int pageNumber = article.page.pageNumber;
            // In two-page mode the spread starts on an even page
            if (pageNumber > 1 && !this.activity.isSinglePage()) {
                // Rounds odd pages down: page 5 becomes 4, page 6 stays 6, and page 1 is left
                // alone by the check above.
                pageNumber -= pageNumber % 2;
            }
            // In two-page mode the page is always stored; in single-page mode only when it differs
            // from the current one.
            if (pageNumber != this.activity.currentPage || !this.activity.isSinglePage()) {
                this.activity.currentPage = pageNumber;
                this.activity.issue.setCurrentPage(pageNumber);
            }
        }
        PageInfo currentPage = this.activity.currentPageInfo();
        // currentPageInfo() reads the just-updated page, so a page missing from the index closes
        // the screen just as an explicit finish request does.
        if (currentPage == null || finishRequested) {
            this.activity.finish();
            return;
        }
        this.activity.renderView.setCurrentPage(currentPage);
        if (showArticle && article != null) {
            final Article selectedArticle = article;
            // The scroll waits 100 ms after the page is set, and renderView is read again when it
            // runs because the field may be null by then.
            this.activity.renderView.getHandler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    if (activity.renderView != null) {
                        activity.renderView.scrollToArticle(selectedArticle);
                    }
                }
            }, 100L);
        }
    }
}
