/*
 * Supplies the opinion list with its adapter and keeps the opinion count label in step with it.
 * createAdapter builds an OpinionAdapter from the zoom and visible region captured when the
 * factory was made, and bind writes that adapter's total count into the activity's count view.
 */
package com.evsanor.pressreader.android;

import android.support.v7.widget.RecyclerView;

import com.google.android.gms.maps.model.VisibleRegion;
import com.evsanor.pressreader.android.view.ListLayoutRecyclerView;
import com.evsanor.pressreader.android.view.RecyclerViewEx;

final class OpinionAdapterFactory extends ListLayoutRecyclerView.AdapterFactory {
    final float val$zoom;
    final VisibleRegion val$region;
    final OpinionTrendsActivity val$this$0;

    OpinionAdapterFactory(OpinionTrendsActivity activity, float zoom, VisibleRegion region) {
        super();
        this.val$this$0 = activity;
        this.val$zoom = zoom;
        this.val$region = region;
    }

    @Override
    public final void bind(RecyclerView.Adapter adapter) {
        // The adapter must be a RecyclerViewEx.LoadMoreAdapter, or the cast throws. A total of 12
        // gives "12", a space, then the localized opinions string.
        this.val$this$0.opinionsCountView.setText(String.format("%s %s", Integer.valueOf(((com.evsanor.pressreader.android.view.RecyclerViewEx.LoadMoreAdapter)adapter).getTotalCount()), this.val$this$0.getString(R.string.opinions)));
    }

    @Override
    public final RecyclerView.Adapter createAdapter() {
        return this.val$this$0.new OpinionAdapter(this.val$zoom, this.val$region);
    }
}
