package com.evsanor.pressreader.android;

import com.evsanor.pressreader.android.core.model.Article;
import com.evsanor.pressreader.android.newspaperview.BaseRenderView;
import com.evsanor.pressreader.android.pageslider.PageSliderView;

/**
 * Slider callbacks, installed once the issue has loaded.
 */
final class NewspaperView$23$4 implements PageSliderView.PageSliderListener {
    final NewspaperView$23 this$1;

    NewspaperView$23$4(NewspaperView$23 newspaperView$23) {
        this.this$1 = newspaperView$23;
    }

    @Override
    public final void onSliderReady() {
        // Detaches the render view listener while the page is changed, so the switch does not call
        // back into it. The finally block always puts it back, even on the early return.
        BaseRenderView.Listener listener = this.this$1.this$0.renderView.getListener();
        this.this$1.this$0.renderView.setListener(null);
        try {
            this.this$1.this$0.currentPage = this.this$1.this$0.libraryIssue.getCurrentPageNumber();
            // With no document there is no page to show, so only currentPage is updated.
            if (this.this$1.this$0.libraryIssue.document == null) {
                return;
            }
            this.this$1.this$0.renderView.setCurrentPage(this.this$1.this$0.libraryIssue.document.getPage(this.this$1.this$0.currentPage));
            if (this.this$1.this$0.articleTextView != null) {
                this.this$1.this$0.articleTextView.close(false);
            }
            this.this$1.this$0.updatePageIndicator();
            this.this$1.this$0.restartReadingReport();
            this.this$1.this$0.updateToolbarState();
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
            NewspaperView.access$6200(this.this$1.this$0);
        }
    }

    @Override
    public final void onSliderClosed() {
        this.this$1.this$0.showTextView((Article) null);
    }
}
