/*
 * Forwards page slider events to the newspaper screen reached through action.activity. When the
 * slider is ready, it moves the render view to the issue's current page and refreshes the title,
 * reading report and menu; the other events move focus, hide the slider or show the text view.
 */
package com.evsanor.pressreader.android;

import com.evsanor.pressreader.android.newspaperview.BaseRenderView;
import com.evsanor.pressreader.android.pageslider.PageSliderView;

final class PageSliderCallbacks implements PageSliderView.PageSliderListener {
    final IssueLoadedAction action;

    PageSliderCallbacks(IssueLoadedAction issueLoadedAction) {
        this.action = issueLoadedAction;
    }

    @Override
    public final void onSliderReady() {
        // The render view's listener is detached while the page is set and restored in the finally
        // block, so it gets no events from these updates, and it comes back even on the early
        // return below.
        BaseRenderView.OnRenderEventListener listener = this.action.activity.renderView.getListener();
        this.action.activity.renderView.setListener(null);
        try {
            this.action.activity.currentPage = this.action.activity.issue.getCurrentPage();
            // Without a page index there is no page to show, so only currentPage is updated.
            if (this.action.activity.issue.index == null) {
                return;
            }
            this.action.activity.renderView.setCurrentPage(this.action.activity.issue.index.getPage(this.action.activity.currentPage));
            if (this.action.activity.articleView != null) {
                this.action.activity.articleView.hide(false, false);
            }
            this.action.activity.updatePageTitle();
            this.action.activity.restartReadingReport();
            this.action.activity.supportInvalidateOptionsMenu();
        } finally {
            this.action.activity.renderView.setListener(listener);
        }
    }

    @Override
    public final void onSliderFocus() {
        this.action.activity.renderView.requestFocus();
    }

    @Override
    public final void onSliderModeChanged(boolean enabled) {
        // Only switching the mode on hides the slider; switching it off does nothing here.
        if (enabled) {
            this.action.activity.hidePageSliderAndFocus();
        }
    }

    @Override
    public final void onSliderClosed() {
        this.action.activity.showTextView(null);
    }
}
