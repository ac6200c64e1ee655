package com.evsanor.pressreader.android;

import android.text.TextUtils;

import com.evsanor.pressreader.android.core.model.Article;

/**
 * SmartFlow callback: always updates the bar flag and refreshes smartflow on selection, without
 * changing pages.
 */
final class SmartFlowCallback extends NewspaperView.ViewCallback {
    final NewspaperView this$0;

    SmartFlowCallback(NewspaperView newspaperView) {
        super();
        this.this$0 = newspaperView;
    }

    @Override
    public final void onTitleChanged(String title) {
        if (TextUtils.isEmpty(title) || title.startsWith(this.this$0.title)) {
            this.this$0.setTitle(this.this$0.title);
            this.this$0.getDelegate().getSupportActionBar().setDisplayShowCustomEnabled(true);
            return;
        }
        this.this$0.setTitle(title);
        this.this$0.getDelegate().getSupportActionBar().setDisplayShowCustomEnabled(false);
    }

    @Override
    public final void onArticleSelected(Article article, boolean finishRequested, boolean showArticle) {
        if (this.this$0.pageSlider.getVisibility() != 0) {
            this.this$0.setBarsVisible(false);
        }
        this.this$0.supportInvalidateOptionsMenu();
    }
}
