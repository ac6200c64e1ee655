/*
 * Keeps the newspaper view's title and bars in step with the reader. An empty title, or one
 * starting with the activity's own title, restores that title and shows the custom action-bar
 * view. Any other title replaces it and hides the custom view.
 */
package com.evsanor.pressreader.android;

import android.text.TextUtils;
import android.view.View;

import com.evsanor.pressreader.android.core.model.Article;

final class SmartFlowCallback extends NewspaperView.ViewCallback {
    final NewspaperView activity;

    SmartFlowCallback(NewspaperView newspaperView) {
        super();
        this.activity = newspaperView;
    }

    @Override
    public final void onTitleChanged(String title) {
        if (TextUtils.isEmpty(title) || title.startsWith(this.activity.title)) {
            this.activity.setTitle(this.activity.title);
            this.activity.getDelegate().getSupportActionBar().setDisplayShowCustomEnabled(true);
            return;
        }
        this.activity.setTitle(title);
        this.activity.getDelegate().getSupportActionBar().setDisplayShowCustomEnabled(false);
    }

    @Override
    public final void onArticleSelected(Article article, boolean finishRequested, boolean showArticle) {
        // Picking an article hides the bars only while the page slider is not showing.
        if (this.activity.pageSlider.getVisibility() != View.VISIBLE) {
            this.activity.setBarsVisible(false);
        }
        this.activity.supportInvalidateOptionsMenu();
    }
}
