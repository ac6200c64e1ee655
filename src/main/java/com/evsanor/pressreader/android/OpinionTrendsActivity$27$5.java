package com.evsanor.pressreader.android;

import android.view.View;

final class OpinionTrendsActivity$27$5 implements View.OnClickListener {
    final OpinionTrendsActivity$27 this$1;

    OpinionTrendsActivity$27$5(OpinionTrendsActivity$27 outer) {
        super();
        this.this$1 = outer;
    }

    @Override
    public final void onClick(View view) {
        // Clears active filters through the activity's clearFilters helper.
        OpinionTrendsActivity.clearFilters(this.this$1.this$0);
    }
}
