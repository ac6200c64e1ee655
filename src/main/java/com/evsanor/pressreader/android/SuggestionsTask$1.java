package com.evsanor.pressreader.android;

import android.view.View;

final class SuggestionsTask$1 implements View.OnClickListener {
    final String val$query;
    final SuggestionsTask this$1;

    SuggestionsTask$1(SuggestionsTask outer, String query) {
        super();
        this.this$1 = outer;
        this.val$query = query;
    }

    /**
     * Applies a suggested query. It shows the query without submitting it, drops focus, stores it
     * as the opinions filter, then reloads opinions.
     */
    @Override
    public final void onClick(View view) {
        this.this$1.activity.searchView.setQuery(this.val$query, false);
        this.this$1.activity.searchView.clearFocus();
        this.this$1.activity.opinionsFilter = this.val$query;
        OpinionTrendsActivity.applySearchFilter(this.this$1.activity);
        this.this$1.activity.loadOpinions();
    }
}
