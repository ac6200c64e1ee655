/*
 * Asks the activity for the next page of results on every click of the view.
 */
package com.evsanor.pressreader.android;

import android.view.View;

final class OpinionLoadMoreListener implements View.OnClickListener {
    final OpinionTrendsActivity this$0;

    OpinionLoadMoreListener(OpinionTrendsActivity activity) {
        this.this$0 = activity;
    }

    @Override
    public final void onClick(View view) {
        this.this$0.loadMore();
    }
}
