/*
 * Decides whether the opinion list fetches more rows once scrolling stops. A reversed list grows
 * at the top: when it is empty it refreshes, and when its first row is fully visible it loads
 * more. A normal list loads more when its last row is visible and the adapter is not already
 * loading.
 */
package com.evsanor.pressreader.android;

import android.support.v7.widget.LinearLayoutManager;

import com.evsanor.pressreader.android.view.RecyclerViewEx;

final class OpinionScrollListener extends RecyclerViewEx.LoadMoreScrollListener {
    final OpinionTrendsActivity activity;

    OpinionScrollListener(OpinionTrendsActivity opinionTrendsActivity) {
        this.activity = opinionTrendsActivity;
    }

    @Override
    public final void onIdle() {
        RecyclerViewEx.LoadMoreAdapter loadMoreAdapter = (RecyclerViewEx.LoadMoreAdapter) this.activity.recyclerView.getCurrentList().getAdapter();
        // With no adapter or zero rows, only a reversed list refreshes, and a normal list does
        // nothing.
        if (loadMoreAdapter == null || loadMoreAdapter.getCurrentCount() == 0) {
            if (this.activity.reversed) {
                this.activity.refresh();
            }
        } else if (this.activity.reversed) {
            if (((LinearLayoutManager) this.activity.recyclerView.getCurrentList().getLayoutManager()).findFirstCompletelyVisibleItemPosition() == 0) {
                this.activity.loadMore();
            }
        } else if (((LinearLayoutManager) this.activity.recyclerView.getCurrentList().getLayoutManager()).findLastVisibleItemPosition() == loadMoreAdapter.getCurrentCount() - 1 && !loadMoreAdapter.loading) {
            this.activity.loadMore();
        }
    }
}
