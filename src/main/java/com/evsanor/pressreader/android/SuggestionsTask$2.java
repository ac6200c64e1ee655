package com.evsanor.pressreader.android;

import android.view.View;

final class SuggestionsTask$2 implements View.OnClickListener {
    final OpinionTrendsActivity.OpinionItem val$item;
    final SuggestionsTask this$1;

    SuggestionsTask$2(SuggestionsTask outer, OpinionTrendsActivity.OpinionItem item) {
        super();
        this.this$1 = outer;
        this.val$item = item;
    }

    /**
     * Opens the chosen opinion, then takes focus off the search view.
     */
    @Override
    public final void onClick(View view) {
        OpinionTrendsActivity.openOpinion(this.this$1.activity, this.val$item);
        this.this$1.activity.searchView.clearFocus();
    }
}
