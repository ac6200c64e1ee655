package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A list frame around a RecyclerView (getCurrentList()) whose adapter comes from a factory: load()
 * puts a fresh adapter in, and the factory binds it again (totals, counters) each time the
 * adapter's data changes. An empty view, when given, shows while the adapter has no items.
 */
public class ListLayoutRecyclerView extends FrameLayout {

    /** Makes the list's adapter and shows what belongs to it outside the list. */
    public static abstract class AdapterFactory {
        public abstract RecyclerView.Adapter createAdapter();

        /** Called once the adapter is in the list, and again after each change of its data. */
        public abstract void bind(RecyclerView.Adapter adapter);
    }

    private final RecyclerView list;
    private AdapterFactory factory;
    private DataObserver observer;
    private View emptyView;

    public ListLayoutRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        list = new RecyclerViewEx(context, null);
        // The list is vertical.
        list.setLayoutManager(new LinearLayoutManager(context));
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public RecyclerView getCurrentList() {
        return list;
    }

    public RecyclerView.Adapter getAdapter() {
        return list.getAdapter();
    }

    /** The view shown instead of the list while the adapter is empty. */
    public void setEmptyView(View view) {
        emptyView = view;
        updateEmptyView();
    }

    /** Replaces the list's adapter with a new one from the factory. */
    public void load(AdapterFactory adapterFactory) {
        RecyclerView.Adapter old = list.getAdapter();
        // The replaced adapter's observer goes, so the old adapter no longer binds or toggles the
        // empty view.
        if (old != null && observer != null) {
            old.unregisterAdapterDataObserver(observer);
        }
        factory = adapterFactory;
        RecyclerView.Adapter adapter = adapterFactory.createAdapter();
        // Each observer holds its own factory and adapter, so bind always receives the adapter it
        // was registered with.
        observer = new DataObserver(adapterFactory, adapter);
        adapter.registerAdapterDataObserver(observer);
        list.setAdapter(adapter);
        // Registering fires nothing, so the first bind is called here directly.
        adapterFactory.bind(adapter);
        updateEmptyView();
    }

    /** A new adapter from the last factory; nothing before the first load. */
    public void reload() {
        if (factory != null) {
            load(factory);
        }
    }

    /**
     * Only the empty view is toggled. The list stays visible, and the caller places the empty
     * view.
     */
    void updateEmptyView() {
        RecyclerView.Adapter adapter = list.getAdapter();
        boolean empty = adapter == null || adapter.getItemCount() == 0;
        if (emptyView != null) {
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
    }

    private final class DataObserver extends RecyclerView.AdapterDataObserver {
        private final AdapterFactory adapterFactory;
        private final RecyclerView.Adapter adapter;

        DataObserver(AdapterFactory adapterFactory, RecyclerView.Adapter adapter) {
            this.adapterFactory = adapterFactory;
            this.adapter = adapter;
        }

        /**
         * Only a full change, an insert or a removal rebinds. Item changes and moves do not, as
         * their base methods do nothing.
         */
        @Override
        public void onChanged() {
            adapterFactory.bind(adapter);
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            onChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            onChanged();
        }
    }
}
