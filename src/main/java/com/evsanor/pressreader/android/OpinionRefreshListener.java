/*
 * Calls the activity's refresh on every click of the view.
 */
package com.evsanor.pressreader.android;

import android.view.View;

final class OpinionRefreshListener implements View.OnClickListener {
    final OpinionTrendsActivity this$0;

    OpinionRefreshListener(OpinionTrendsActivity activity) {
        this.this$0 = activity;
    }

    @Override
    public final void onClick(View view) {
        this.this$0.refresh();
    }
}
