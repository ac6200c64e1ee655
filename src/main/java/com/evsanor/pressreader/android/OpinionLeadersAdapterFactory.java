/*
 * Supplies the leaders list with its adapter and keeps the leaders count label in step with it.
 * createAdapter builds a LeadersAdapter from the captured zoom and region, and bind formats that
 * adapter's total count into the activity's leaders count view.
 */
package com.evsanor.pressreader.android;

import android.support.v7.widget.RecyclerView;

import com.google.android.gms.maps.model.VisibleRegion;
import com.evsanor.pressreader.android.view.ListLayoutRecyclerView;
import com.evsanor.pressreader.android.view.RecyclerViewEx;

final class OpinionLeadersAdapterFactory extends ListLayoutRecyclerView.AdapterFactory {
    final float val$zoom;
    final VisibleRegion val$region;
    final OpinionTrendsActivity val$this$0;

    OpinionLeadersAdapterFactory(OpinionTrendsActivity activity, float zoom, VisibleRegion region) {
        super();
        this.val$this$0 = activity;
        this.val$zoom = zoom;
        this.val$region = region;
    }

    @Override
    public final void bind(RecyclerView.Adapter adapter) {
        // The adapter must be a RecyclerViewEx.LoadMoreAdapter, or the cast throws. The total
        // count is the only argument passed to the option_leaders_count format string.
        this.val$this$0.leadersCountView.setText(this.val$this$0.getString(R.string.option_leaders_count, new Object[]{Integer.valueOf(((com.evsanor.pressreader.android.view.RecyclerViewEx.LoadMoreAdapter)adapter).getTotalCount())}));
    }

    @Override
    public final RecyclerView.Adapter createAdapter() {
        return this.val$this$0.new LeadersAdapter(this.val$zoom, this.val$region);
    }
}
