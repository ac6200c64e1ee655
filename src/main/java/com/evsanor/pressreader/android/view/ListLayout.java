package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.utils.DisplayUtils;

/**
 * A list with a title bar ("See all" at its end) and a hint shown while it is empty. The list
 * is of one of four types: TYPE_LIST (a vertical ListView), TYPE_HORIZONTAL (a detailed page's
 * sideways list), TYPE_ROW (a sideways row) and TYPE_CAROUSEL (the featured carousel). A layout
 * gives the type with the storeListType attribute, or setType() sets it, optionally with the
 * layout that holds the list view.
 * <p>
 * An adapter is either set, or made in the background by an AdapterFactory (setAdapterFactory),
 * while a progress wheel shows; the factory then hears that it is in place.
 */
public class ListLayout extends LinearLayout {
    /**
     * These values are what the storeListType attribute holds in a layout.
     */
    public static final int TYPE_LIST = 0;
    public static final int TYPE_HORIZONTAL = 1;
    public static final int TYPE_ROW = 2;
    public static final int TYPE_CAROUSEL = 3;

    /** Makes a list's adapter off the main thread, and hears when it is in place. */
    public abstract static class AdapterFactory {
        /** Makes the adapter; runs in the background. */
        public abstract ListAdapter createAdapter();

        /** The adapter is in place; runs on the main thread. */
        public void onLoaded() {
        }
    }

    /** Scrolls the current list. */
    public final class ScrollController {
        public void scrollToStart() {
            // HListViewEx is checked first because it is an AdapterView but not an AbsListView.
            // Any other list does not scroll.
            if (list instanceof HListViewEx) {
                ((HListViewEx) list).scrollToStart();
            } else if (list instanceof AbsListView) {
                ((AbsListView) list).setSelection(0);
            }
        }
    }

    public final ScrollController scrollController = new ScrollController();

    private final LinearLayout toolbar;
    private final TextView titleView;
    private final TextView seeAllView;
    private final TextView emptyView;
    private final ProgressBar progress;
    /**
     * The type is -1 only until the constructor's setType.
     */
    private int type = -1;
    private View list;
    private ListAdapter adapter;
    private AdapterView.OnItemClickListener itemClickListener;
    private boolean hideWhenEmpty;
    private boolean loading;
    private int initHeight;
    private AsyncTask<Void, Void, ListAdapter> loadTask;

    /**
     * This keeps the progress wheel, the hint and the visibility in step with the adapter's data.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateEmptyState();
        }

        @Override
        public void onInvalidated() {
            updateEmptyState();
        }
    };

    public ListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        toolbar = new LinearLayout(context);
        toolbar.setOrientation(HORIZONTAL);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleView.setTextColor(Color.rgb(0x21, 0x21, 0x21));
        titleView.setSingleLine();
        LayoutParams titleParams = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        titleParams.leftMargin = DisplayUtils.dpToPx(12);
        toolbar.addView(titleView, titleParams);
        seeAllView = new TextView(context);
        seeAllView.setText(R.string.see_all);
        seeAllView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        seeAllView.setTextColor(Color.rgb(0x1e, 0x5f, 0xb4));
        int padding = DisplayUtils.dpToPx(12);
        seeAllView.setPadding(padding, 0, padding, 0);
        seeAllView.setGravity(Gravity.CENTER);
        seeAllView.setVisibility(GONE);
        toolbar.addView(seeAllView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The title bar is 40dp tall and stays hidden until a title is set.
        addView(toolbar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(40)));
        toolbar.setVisibility(GONE);

        emptyView = new TextView(context);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        emptyView.setVisibility(GONE);
        // Children run title bar, list (inserted at index 1), hint, then wheel. The list and the
        // hint share the remaining height, and updateEmptyState shows one of them at most.
        addView(emptyView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        progress = new ProgressBar(context);
        progress.setVisibility(GONE);
        LayoutParams progressParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressParams.gravity = Gravity.CENTER_HORIZONTAL;
        addView(progress, progressParams);

        int listType = TYPE_LIST;
        String title = null;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ListLayout);
            listType = a.getInt(R.styleable.ListLayout_storeListType, TYPE_LIST);
            title = a.getString(R.styleable.ListLayout_storeListTitle);
            a.recycle();
        }
        // setType must run before anything touches list, since updateEmptyState dereferences it.
        setType(listType);
        setTitle(title);
    }

    /** Makes the list of the type, with the type's own list view. */
    public void setType(int type) {
        setType(type, 0);
    }

    /**
     * Makes the list of the type; layout, when not 0, is the layout that holds the list view (a
     * ListView for TYPE_LIST, a LocalStoreHorizontalListView for TYPE_HORIZONTAL...). The adapter
     * moves to the new list.
     */
    public void setType(int type, int layout) {
        View newList;
        if (layout != 0) {
            // The view is inflated with this as parent but not attached, so the XML's layout
            // params exist and their width can be read below.
            newList = LayoutInflater.from(getContext()).inflate(layout, this, false);
        } else if (type == TYPE_CAROUSEL) {
            newList = new CarouselView(getContext(), null);
        } else if (type == TYPE_ROW || type == TYPE_HORIZONTAL) {
            newList = new HListViewEx(getContext(), null);
        } else {
            ListView listView = new ListView(getContext());
            listView.setCacheColorHint(Color.TRANSPARENT);
            newList = listView;
        }
        if (list != null) {
            // The old list drops the adapter first, so it no longer observes it.
            setListAdapter(list, null);
            removeView(list);
        }
        this.type = type;
        list = newList;
        // The list fills the room under the title bar; its width may come from its layout.
        int width = list.getLayoutParams() != null ? list.getLayoutParams().width : ViewGroup.LayoutParams.MATCH_PARENT;
        // Index 1 puts the list directly under the title bar.
        addView(list, 1, new LayoutParams(width, 0, 1));
        if (list instanceof AdapterView) {
            ((AdapterView<?>) list).setOnItemClickListener(itemClickListener);
        }
        setListAdapter(list, adapter);
    }

    public int getListType() {
        return type;
    }

    /** The list view: a ListView, a LocalStoreHorizontalListView, an HListViewEx or a CarouselView. */
    public View getCurrentList() {
        return list;
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(ListAdapter adapter) {
        // The observer moves with the adapter, so each adapter is observed once.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        setListAdapter(list, adapter);
        updateEmptyState();
    }

    @SuppressWarnings("unchecked")
    private static void setListAdapter(View list, ListAdapter adapter) {
        if (list instanceof AbsListView) {
            ((AbsListView) list).setAdapter(adapter);
        } else if (list instanceof AdapterView) {
            ((AdapterView<ListAdapter>) list).setAdapter(adapter);
        }
    }

    /**
     * Makes the adapter with the factory in the background and puts it in place; a load already
     * running is dropped. The current adapter stays until the new one is in place.
     */
    public void setAdapterFactory(final AdapterFactory factory) {
        cancelLoad();
        // The wheel shows only if the list is empty now. A list with items stays in view until the
        // new adapter replaces it.
        loading = true;
        updateEmptyState();
        loadTask = new AsyncTask<Void, Void, ListAdapter>() {
            @Override
            protected ListAdapter doInBackground(Void... params) {
                // This runs on a background thread, so the factory must not touch views.
                return factory.createAdapter();
            }

            @Override
            protected void onPostExecute(ListAdapter result) {
                // A cancelled task never reaches onPostExecute, so a dropped load cannot overwrite
                // a newer adapter.
                loadTask = null;
                loading = false;
                setAdapter(result);
                // onLoaded runs after setAdapter, so the adapter is already in place.
                factory.onLoaded();
            }
        };
        // The thread pool lets several lists load side by side rather than one after another.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void cancelLoad() {
        if (loadTask != null) {
            // createAdapter may still run to its end, but its result is discarded.
            loadTask.cancel(true);
            loadTask = null;
        }
        // This clears loading without updating the views. Callers update them.
        loading = false;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
        if (list instanceof AdapterView) {
            ((AdapterView<?>) list).setOnItemClickListener(listener);
        }
    }

    public int getFirstVisiblePosition() {
        // A list that is not an AdapterView always reports 0.
        return list instanceof AdapterView ? ((AdapterView<?>) list).getFirstVisiblePosition() : 0;
    }

    /** Scrolls the list so that the item at position is the first one seen. */
    public void setPosition(int position) {
        if (list instanceof AdapterView) {
            ((AdapterView<?>) list).setSelection(position);
        }
    }

    public void setFastScrollEnabled(boolean enabled) {
        if (list instanceof AbsListView) {
            ((AbsListView) list).setFastScrollEnabled(enabled);
        }
    }

    public void setDividerHeight(int height) {
        if (list instanceof ListView) {
            ((ListView) list).setDividerHeight(height);
        }
    }

    public void setSelector(int resId) {
        if (list instanceof AbsListView) {
            ((AbsListView) list).setSelector(resId);
        }
    }

    /** The text shown while the list is empty. */
    public void setEmptyHint(String hint) {
        emptyView.setText(hint);
        updateEmptyState();
    }

    /** Whether the whole layout hides while its list is empty. */
    public void setHideWhenEmpty(boolean hide) {
        hideWhenEmpty = hide;
        updateEmptyState();
    }

    private void updateEmptyState() {
        boolean empty = adapter == null || adapter.isEmpty();
        // There are three states. Loading and empty shows the wheel only. Empty with hint text
        // shows the hint only. Anything else shows the list.
        boolean hint = !loading && empty && emptyView.getText().length() > 0;
        progress.setVisibility(loading && empty ? VISIBLE : GONE);
        emptyView.setVisibility(hint ? VISIBLE : GONE);
        list.setVisibility(hint || loading && empty ? GONE : VISIBLE);
        // While loading, the layout's own visibility is left as it is, so a hidden layout stays
        // hidden until the load ends.
        if (hideWhenEmpty && !loading) {
            setVisibility(empty ? GONE : VISIBLE);
        }
    }

    public void setTitle(String title) {
        titleView.setText(title);
        // A null title hides the bar, while an empty string shows an empty bar.
        toolbar.setVisibility(title == null ? GONE : VISIBLE);
    }

    public void setTitle(int resId) {
        setTitle(getContext().getString(resId));
    }

    public void setToolbarTitleMarginLeft(int margin) {
        ((LayoutParams) titleView.getLayoutParams()).leftMargin = margin;
        titleView.requestLayout();
    }

    /** The height of the title bar; 0 when there is no title. */
    public int getToolbarHeight() {
        // This returns the bar's set height of 40dp in pixels, not a measured height.
        return toolbar.getVisibility() == GONE ? 0 : toolbar.getLayoutParams().height;
    }

    public void setSeeAllVisibility(int visibility) {
        seeAllView.setVisibility(visibility);
    }

    public void setOnSeeAllClickListener(OnClickListener listener) {
        seeAllView.setOnClickListener(listener);
    }

    /** Sets the layout's height, title bar included. */
    public void setHeight(int height) {
        initHeight = height;
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        } else {
            params.height = height;
            setLayoutParams(params);
        }
    }

    /** The height last set by setHeight(); 0 before. */
    public int getInitHeight() {
        return initHeight;
    }

    /** Stops a load in progress; the list is not used again. */
    public void release() {
        // release keeps the adapter, whereas recycle drops it.
        cancelLoad();
        itemClickListener = null;
        if (list instanceof AdapterView) {
            ((AdapterView<?>) list).setOnItemClickListener(null);
        }
    }

    /** Stops a load in progress and lets go of the adapter and the list's views. */
    public void recycle() {
        cancelLoad();
        // setAdapter(null) unregisters the observer and empties the list. The layout then counts
        // as empty: it shows the hint, or hides with hideWhenEmpty.
        setAdapter(null);
    }
}
