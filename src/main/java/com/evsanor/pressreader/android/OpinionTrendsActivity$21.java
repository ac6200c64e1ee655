package com.evsanor.pressreader.android;

import android.view.View;

final class OpinionTrendsActivity$21 implements View.OnClickListener {
    final OpinionTrendsActivity this$0;

    OpinionTrendsActivity$21(OpinionTrendsActivity activity) {
        this.this$0 = activity;
    }

    /**
     * Switches the screen's view mode through switchView.
     */
    @Override
    public final void onClick(View view) {
        this.this$0.switchView();
    }
}
