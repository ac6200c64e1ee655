/*
 * Records an analytics event each time an article text view is created, with the issue's cid, its
 * formatted date and the article's page number.
 */
package com.evsanor.pressreader.android.se;

import android.os.Bundle;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.se.analytics.tracking.AnalyticsTracker;

import java.util.HashMap;

public class ArticleView extends com.evsanor.pressreader.android.ArticleView {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds the map as an anonymous HashMap subclass filled in its initializer, so the keys
        // come from string resources read on this activity.
        AnalyticsTracker.getInstance().track(new HashMap<String, String>() {
            {
                put("name", "textview");
                put(ArticleView.this.getString(R.string.cid), ArticleView.this.issue.getCid());
                put(ArticleView.this.getString(R.string.issuedate), ArticleView.this.issue.formatDate("yyyy - MM - dd"));
                put(ArticleView.this.getString(R.string.page), Integer.toString(ArticleView.this.article.page.pageNumber));
            }
        });
    }
}
