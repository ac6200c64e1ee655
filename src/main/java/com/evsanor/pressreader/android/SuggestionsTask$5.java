package com.evsanor.pressreader.android;

import android.view.View;

final class SuggestionsTask$5 implements View.OnClickListener {
    final SuggestionsTask this$1;

    SuggestionsTask$5(SuggestionsTask outer) {
        super();
        this.this$1 = outer;
    }

    @Override
    public final void onClick(View view) {
        // The clear-history row: clearFilters removes the saved search filters (the history).
        OpinionTrendsActivity.clearFilters(this.this$1.activity);
    }
}
