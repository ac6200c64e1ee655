package com.evsanor.pressreader.android;

import android.view.View;

final class SuggestionsTask$4 implements View.OnClickListener {
    final String val$trend;
    final SuggestionsTask this$1;

    SuggestionsTask$4(SuggestionsTask outer, String trend) {
        super();
        this.this$1 = outer;
        this.val$trend = trend;
    }

    @Override
    public final void onClick(View view) {
        // Filters by the captured trend through the activity's selectTrend helper.
        OpinionTrendsActivity.selectTrend(this.this$1.activity, this.val$trend);
    }
}
