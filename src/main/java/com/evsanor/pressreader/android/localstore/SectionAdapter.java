package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.Category;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of a filter list (the filter panel, the hub's filter buttons): each entry opens a
 * filter, possibly narrowed to a category or a service, and headers name groups of entries. The
 * entries are made by loadItems(), at once when the adapter is made (in the background, by the
 * list's AdapterFactory) and again in the background by reload().
 */
public abstract class SectionAdapter extends BaseAdapter {
    /** One entry: the filter it opens, with the category and service that narrow it. */
    public static class SectionItem {
        public final NewspaperFilter filter;
        public final Category category;
        public final Service service;
        /** The entry's place in the list, headers counted. */
        public int position;
        /** A header names the entries under it and opens nothing. */
        public final boolean header;
        public final String title;

        public SectionItem(String title, NewspaperFilter filter, Category category, Service service) {
            this.title = title;
            this.filter = filter;
            this.category = category;
            this.service = service;
            // A null filter is what makes an entry a header: it is then disabled, drawn bold and
            // grey, and opens nothing.
            this.header = filter == null;
        }
    }

    /** Hears taps on entries. */
    public interface SectionItemListener {
        void onSectionItemClick(SectionItem item);
    }

    protected final Context context;
    protected SectionItemListener itemListener;
    private List<SectionItem> items = new ArrayList<>();
    /**
     * On from the start, so the first loadNow() calls loadItems() unless a subclass turned it off
     * before.
     */
    private boolean autoLoad = true;
    private boolean released;
    private AsyncTask<Void, Void, List<SectionItem>> loadTask;

    protected SectionAdapter(Context context) {
        this.context = context;
    }

    /** Makes the entries; runs in the background. */
    protected abstract List<SectionItem> loadItems();

    /** Makes the entries now; for the constructors of subclasses, which run in the background. */
    protected final void loadNow() {
        // With loading off, loadItems() is never called and the list is simply empty.
        setItems(autoLoad ? loadItems() : new ArrayList<SectionItem>());
    }

    /** Makes the entries again in the background, then shows them. */
    public void reload() {
        // A cancelled AsyncTask never reaches onPostExecute, so an older load cannot land after a
        // newer one.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (!autoLoad) {
            // Off empties the entries at once, with no background task.
            setItems(new ArrayList<SectionItem>());
            return;
        }
        loadTask = new AsyncTask<Void, Void, List<SectionItem>>() {
            @Override
            protected List<SectionItem> doInBackground(Void... params) {
                return loadItems();
            }

            @Override
            protected void onPostExecute(List<SectionItem> result) {
                // Cleared first so that a later reload() or release() does not cancel a task that
                // has already finished.
                loadTask = null;
                // release() may come while the task runs; its result is then dropped and nothing
                // is redrawn.
                if (!released) {
                    setItems(result);
                    notifyDataSetChanged();
                    onDataChanged();
                }
            }
        };
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setItems(List<SectionItem> list) {
        // Positions follow the list order from 0, headers counted, so item.position always equals
        // the index getItem() takes.
        for (int i = 0; i < list.size(); i++) {
            list.get(i).position = i;
        }
        items = list;
    }

    /** The entries were made again and are shown. */
    protected void onDataChanged() {
    }

    /**
     * Whether the entries are loaded; a list with nothing to narrow (one publication or none)
     * turns it off, and the adapter is then empty.
     */
    public void setAutoLoadEnabled(boolean enabled) {
        // Only a change reloads; setting the same value again starts no load.
        if (autoLoad != enabled) {
            autoLoad = enabled;
            reload();
        }
    }

    public void setItemListener(SectionItemListener listener) {
        itemListener = listener;
    }

    /** Stops loading; the adapter is not used again. */
    public void release() {
        released = true;
        // Taps after release reach nothing: the click listener checks itemListener again when it
        // fires.
        itemListener = null;
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SectionItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when the entries are made again.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // View types must stay in 0..getViewTypeCount()-1: 1 for headers, 0 for entries.
        return items.get(position).header ? 1 : 0;
    }

    @Override
    public boolean isEnabled(int position) {
        return !items.get(position).header;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SectionItem item = items.get(position);
        // A recycled view may have shown either kind of row, so both branches below set every
        // property they use.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        int padding = DisplayUtils.dpToPx(12);
        view.setPadding(padding, padding, padding, padding);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setText(item.title);
        if (item.header) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            view.setTypeface(Typeface.DEFAULT_BOLD);
            view.setTextColor(Color.rgb(0x75, 0x75, 0x75));
            view.setOnClickListener(null);
            view.setClickable(false);
        } else {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            view.setTypeface(Typeface.DEFAULT);
            view.setTextColor(Color.rgb(0x21, 0x21, 0x21));
            if (itemListener != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checked again at tap time: release() may have cleared the listener after
                        // this view was bound.
                        if (itemListener != null) {
                            itemListener.onSectionItemClick(item);
                        }
                    }
                });
            } else {
                view.setOnClickListener(null);
                view.setClickable(false);
            }
        }
        // A TextView made here has no layout params; inside a list it gets full width and its
        // text's height.
        if (!(view.getLayoutParams() instanceof AbsListView.LayoutParams) && parent instanceof AbsListView) {
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return view;
    }
}
