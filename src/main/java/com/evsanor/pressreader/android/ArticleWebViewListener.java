/*
 * Handles events from the article web view on the opinion trends screen. A loaded article resets
 * the title to the fixed opinion trends string, a reload request reloads the list controller, and
 * a received title is applied on the UI thread through TitleUpdater.
 */
package com.evsanor.pressreader.android;

import android.text.TextUtils;

import com.evsanor.pressreader.android.core.article.Article;
import com.evsanor.pressreader.android.view.ArticleHtmlWebViewRoot;

final class ArticleWebViewListener extends ArticleHtmlWebViewRoot.Callback {
    final OpinionTrendsActivity activity;

    ArticleWebViewListener(OpinionTrendsActivity opinionTrendsActivity) {
        this.activity = opinionTrendsActivity;
    }

    @Override
    public final void onArticleLoaded(Article article, boolean z, boolean z2) {
        this.activity.setTitle(R.string.opinion_trends);
    }

    @Override
    public final void onReloadRequested() {
        // listController may not be set yet, and a reload request arriving before then is dropped.
        if (this.activity.listController != null) {
            this.activity.listController.load(false, false);
        }
    }

    @Override
    public final void onTitleReceived(String title) {
        // Null or empty titles are skipped, so the current title stays.
        if (!TextUtils.isEmpty(title)) {
            this.activity.runOnUiThread(new TitleUpdater(this, title));
        }
    }
}
