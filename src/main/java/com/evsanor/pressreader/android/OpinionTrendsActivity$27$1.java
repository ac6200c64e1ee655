package com.evsanor.pressreader.android;

import android.view.View;

final class OpinionTrendsActivity$27$1 implements View.OnClickListener {
    final String val$query;
    final OpinionTrendsActivity$27 this$1;

    OpinionTrendsActivity$27$1(OpinionTrendsActivity$27 outer, String query) {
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
        this.this$1.this$0.searchView.setQuery(this.val$query, false);
        this.this$1.this$0.searchView.clearFocus();
        this.this$1.this$0.opinionsFilter = this.val$query;
        OpinionTrendsActivity.applySearchFilter(this.this$1.this$0);
        this.this$1.this$0.loadOpinions();
    }
}
