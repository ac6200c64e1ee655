/*
 * Switches the activity to the Date sort mode on every click, through the static setSortMode
 * helper that takes the activity.
 */
package com.evsanor.pressreader.android;

import android.view.View;

final class OpinionSortByDateListener implements View.OnClickListener {
    final OpinionTrendsActivity this$0;

    OpinionSortByDateListener(OpinionTrendsActivity activity) {
        this.this$0 = activity;
    }

    @Override
    public final void onClick(View view) {
        OpinionTrendsActivity.setSortMode(this.this$0, OpinionTrendsActivity.SortMode.Date);
    }
}
