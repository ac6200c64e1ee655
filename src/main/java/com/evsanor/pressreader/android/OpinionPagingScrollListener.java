/*
 * Decides, each time the current list goes idle, whether to request the next page. Nothing happens
 * unless the activity's canLoadMore is set. With no adapter or an empty one, a load starts at
 * once. Otherwise the trigger depends on whether list mode is active.
 */
package com.evsanor.pressreader.android;

import android.support.v7.widget.LinearLayoutManager;

import com.evsanor.pressreader.android.view.RecyclerViewEx;

final class OpinionPagingScrollListener extends RecyclerViewEx.LoadMoreScrollListener {
    final OpinionTrendsActivity this$0;

    OpinionPagingScrollListener(OpinionTrendsActivity activity) {
        super();
        this.this$0 = activity;
    }

    @Override
    public final void onIdle(){
        // The adapter of the current list is assumed to be a LoadMoreAdapter, and its layout
        // manager below a LinearLayoutManager.
        com.evsanor.pressreader.android.view.RecyclerViewEx.LoadMoreAdapter adapter = (com.evsanor.pressreader.android.view.RecyclerViewEx.LoadMoreAdapter)this.this$0.recyclerView.getCurrentList().getAdapter();
        if(this.this$0.canLoadMore) {
            if(adapter != null) {
                // An empty adapter has no positions to compare, so it loads right away.
                if(adapter.getItemCount() == 0) {
                    this.this$0.loadMore();
                    return;
                }

                // In list mode the next page is requested only when findLastVisibleItemPosition()
                // equals the last index and no load is in flight. Otherwise it is requested only
                // when findFirstCompletelyVisibleItemPosition() is 0.
                if(this.this$0.isListView()) {
                    // With 20 items, a last visible position of 19 requests the next page, while
                    // 18 does not.
                    if(((LinearLayoutManager)this.this$0.recyclerView.getCurrentList().getLayoutManager()).findLastVisibleItemPosition() == adapter.getItemCount() - 1) {
                        if(!adapter.loading) {
                            this.this$0.loadMore();
                        }
                    }
                }
                else if(((LinearLayoutManager)this.this$0.recyclerView.getCurrentList().getLayoutManager()).findFirstCompletelyVisibleItemPosition() == 0) {
                    // In this mode adapter.loading is not consulted before calling loadMore.
                    this.this$0.loadMore();
                }
            }
            else {
                this.this$0.loadMore();
            }
        }
    }
}
