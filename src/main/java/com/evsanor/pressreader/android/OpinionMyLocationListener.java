/*
 * On click, resets the filters and then moves the map to the activity's location. When no location
 * is known, only the filters are reset.
 */
package com.evsanor.pressreader.android;

import android.view.View;

final class OpinionMyLocationListener implements View.OnClickListener {
    final OpinionTrendsActivity this$0;

    OpinionMyLocationListener(OpinionTrendsActivity activity) {
        this.this$0 = activity;
    }

    @Override
    public final void onClick(View view) {
        this.this$0.resetFilters();
        if(this.this$0.myLocation != null) {
            OpinionTrendsActivity.moveToLocation(this.this$0, this.this$0.myLocation);
        }
    }
}
