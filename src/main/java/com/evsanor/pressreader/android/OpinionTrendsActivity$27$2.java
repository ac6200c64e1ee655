package com.evsanor.pressreader.android;

import android.view.View;

final class OpinionTrendsActivity$27$2 implements View.OnClickListener {
    final OpinionTrendsActivity.OpinionItem val$item;
    final OpinionTrendsActivity$27 this$1;

    OpinionTrendsActivity$27$2(OpinionTrendsActivity$27 outer, OpinionTrendsActivity.OpinionItem item) {
        super();
        this.this$1 = outer;
        this.val$item = item;
    }

    /**
     * Opens the chosen opinion, then takes focus off the search view.
     */
    @Override
    public final void onClick(View view) {
        OpinionTrendsActivity.openOpinion(this.this$1.this$0, this.val$item);
        this.this$1.this$0.searchView.clearFocus();
    }
}
