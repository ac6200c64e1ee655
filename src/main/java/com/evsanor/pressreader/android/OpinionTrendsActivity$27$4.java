package com.evsanor.pressreader.android;

import android.view.View;

final class OpinionTrendsActivity$27$4 implements View.OnClickListener {
    final String val$trend;
    final OpinionTrendsActivity$27 this$1;

    OpinionTrendsActivity$27$4(OpinionTrendsActivity$27 outer, String trend) {
        super();
        this.this$1 = outer;
        this.val$trend = trend;
    }

    @Override
    public final void onClick(View view) {
        // Filters by the captured trend through the activity's selectTrend helper.
        OpinionTrendsActivity.selectTrend(this.this$1.this$0, this.val$trend);
    }
}
