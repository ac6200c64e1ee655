/*
 * RecyclerView helpers for incremental loading. LoadMoreScrollListener reads the LoadMoreAdapter's
 * counts and loading flag on every scroll and asks it to load more when the visible window nears
 * the end of the loaded items. It also offers an onIdle hook driven by scroll state changes. The
 * listener requires the view's adapter to be a LoadMoreAdapter and its layout manager a
 * LinearLayoutManager, since it casts both.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class RecyclerViewEx extends RecyclerView
{
    public RecyclerViewEx(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public static abstract class LoadMoreAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
    {
        /**
         * Read by the listener to avoid repeat requests; the adapter itself has to set and clear
         * it around a load.
         */
        public boolean loading = false;
        public abstract int getTotalCount();
        public abstract int getCurrentCount();
        public abstract void loadMore();
    }

    public static class LoadMoreScrollListener extends RecyclerView.OnScrollListener
    {
        /**
         * Counts scroll state changes since the last onScrolled; any scroll movement resets it to
         * 0.
         */
        int scrollCount;
        private Handler handler;
        private Runnable idleCheck = new Runnable()
        {
            @Override
            public void run()
            {
                // onIdle fires only when 100 ms pass after at least three state changes with no
                // scroll movement in between.
                if (scrollCount >= 3)
                {
                    scrollCount = 0;
                    onIdle();
                }
            }
        };

        public LoadMoreScrollListener()
        {
            handler = new Handler();
        }

        /**
         * Empty hook for subclasses.
         */
        public void onIdle()
        {

        }

        @Override
        public final void onScrollStateChanged(RecyclerView v, int scrollState)
        {
            // Each state change cancels the pending idle check so only the latest one can fire.
            handler.removeCallbacks(idleCheck);
            scrollCount++;

            if (scrollCount >= 3)
            {
                handler.postDelayed(idleCheck, 100);
            }

            super.onScrollStateChanged(v, scrollState);
        }

        @Override
        public final void onScrolled(RecyclerView v, int dx, int dy)
        {
            // Movement cancels any idle check and resets the counter, so scrolling never triggers
            // onIdle.
            super.onScrolled(v, dx, dy);
            handler.removeCallbacks(idleCheck);
            scrollCount = 0;

            int childCount = v.getChildCount();
            LoadMoreAdapter adapter = (LoadMoreAdapter) v.getAdapter();
            LinearLayoutManager layoutManager = (LinearLayoutManager) v.getLayoutManager();
            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            int total = adapter.getTotalCount();
            int current = adapter.getCurrentCount();
            // Loads when the visible range plus one extra screen passes the loaded count: first
            // visible 40, 10 children, 55 loaded of 100 gives 60 > 55, so loadMore runs.
            if (!adapter.loading && current < total && (firstVisibleItem  + childCount * 2) > current)
            {
                adapter.loadMore();
            }
        }
    }

    public static final class SimpleViewHolder extends RecyclerView.ViewHolder
    {
        public SimpleViewHolder(View itemView)
        {
            super(itemView);
        }
    }
}
