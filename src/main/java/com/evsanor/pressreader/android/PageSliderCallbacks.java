package com.evsanor.pressreader.android;

import com.evsanor.pressreader.android.core.model.Article;
import com.evsanor.pressreader.android.newspaperview.BaseRenderView;
import com.evsanor.pressreader.android.pageslider.PageSliderView;

/**
 * Slider callbacks, installed once the issue has loaded.
 */
final class PageSliderCallbacks implements PageSliderView.PageSliderListener {
    final IssueLoadedAction this$1;

    PageSliderCallbacks(IssueLoadedAction newspaperView$23) {
        this.this$1 = newspaperView$23;
    }

    @Override
    public final void onSliderReady() {
        // Detaches the render view listener while the page is changed, so the switch does not call
        // back into it. The finally block always puts it back, even on the early return.
        BaseRenderView.OnRenderEventListener listener = this.this$1.this$0.renderView.getListener();
        this.this$1.this$0.renderView.setListener(null);
        try {
            this.this$1.this$0.currentPage = this.this$1.this$0.issue.getCurrentPage();
            // With no document there is no page to show, so only currentPage is updated.
            if (this.this$1.this$0.issue.index == null) {
                return;
            }
            this.this$1.this$0.renderView.setCurrentPage(this.this$1.this$0.issue.index.getPage(this.this$1.this$0.currentPage));
            if (this.this$1.this$0.articleView != null) {
                this.this$1.this$0.articleView.hide(false, false);
            }
            this.this$1.this$0.updatePageTitle();
            this.this$1.this$0.restartReadingReport();
            this.this$1.this$0.supportInvalidateOptionsMenu();
        } finally {
            this.this$1.this$0.renderView.setListener(listener);
        }
    }

    @Override
    public final void onSliderFocus() {
        this.this$1.this$0.renderView.requestFocus();
    }

    @Override
    public final void onSliderModeChanged(boolean enabled) {
        if (enabled) {
            this.this$1.this$0.hidePageSliderAndFocus();
        }
    }

    @Override
    public final void onSliderClosed() {
        this.this$1.this$0.showTextView((Article) null);
    }
}
