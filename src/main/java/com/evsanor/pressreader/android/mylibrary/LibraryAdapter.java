/*
 * Groups the library's downloaded issues by cid into one row per publication, showing its title
 * and issue count. load() sorts the issues, buckets them by cid in first-seen order, and makes an
 * entry from the first issue of each bucket. It sorts the rows by title only when the sort order
 * is Alphabet. notifyDataSetChanged() runs load() again each time, so calling it always reads the
 * library anew. A tap stores the entry as the library's lastSelection before it tells the
 * listener.
 */
package com.evsanor.pressreader.android.mylibrary;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.catalog.CatalogIssue;
import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The library's left panel: the publications of the downloaded issues, each with how many issues
 * the library holds, the newest first. A tap opens the publication's page (ItemListener) and is
 * remembered as the library's last selection.
 */
public class LibraryAdapter extends BaseAdapter {

    public interface ItemListener {
        void onItemSelected(LibraryEntry entry);
    }

    /** A publication of the library: the path its page is filtered by is its cid. */
    public static final class Group {
        /**
         * The publication's title, taken from the first issue of its group.
         */
        final String title;
        /**
         * The group's cid; getView compares it with the sort's filterText to mark the row as
         * selected.
         */
        final String path;

        Group(String title, String path) {
            this.title = title;
            this.path = path;
        }

        public String getTitle() {
            return title;
        }

        public String getPath() {
            return path;
        }
    }

    /** One row: the publication, its newest library issue (item) and its latest catalog issue. */
    public static final class LibraryEntry {
        public final Group group;
        /**
         * Wraps the first issue of the group in IssueComparator order.
         */
        public final LibraryItem item;
        /** The publication's latest issue in its service's catalog, or null. */
        public final CatalogIssue issue;
        /**
         * The number of downloaded issues with this cid.
         */
        public final int count;

        LibraryEntry(Group group, LibraryItem item, CatalogIssue issue, int count) {
            this.group = group;
            this.item = item;
            this.issue = issue;
            this.count = count;
        }
    }

    protected final Context context;
    private final LibrarySort sort;
    private ItemListener itemListener;
    /**
     * Replaced as a whole by each load(), so a reference kept from before a reload goes stale.
     */
    public List<LibraryEntry> entries = new ArrayList<LibraryEntry>();

    public LibraryAdapter(Context context, LibrarySort sort) {
        this.context = context;
        this.sort = sort;
        // Loads synchronously on the constructing thread, so the adapter has rows as soon as it is
        // built.
        entries = load();
    }

    public void setItemListener(ItemListener listener) {
        this.itemListener = listener;
    }

    /** The entries are in place (after a reload). */
    protected void onLoaded() {
    }

    private List<LibraryEntry> load() {
        // LinkedHashMap keeps groups in the order their cid first appears. Since the issues are
        // sorted first, the groups follow the position of their first issue.
        Map<String, List<LibraryIssue>> groups = new LinkedHashMap<String, List<LibraryIssue>>();
        List<LibraryIssue> issues = PressReaderApp.App.getMyLibrary().getDownloaded();
        // Sorts the list that getDownloaded() returned, in place.
        Collections.sort(issues, new MyLibraryView.IssueComparator());
        for (LibraryIssue issue : issues) {
            List<LibraryIssue> group = groups.get(issue.getCid());
            if (group == null) {
                group = new ArrayList<LibraryIssue>();
                groups.put(issue.getCid(), group);
            }
            group.add(issue);
        }
        List<LibraryEntry> list = new ArrayList<LibraryEntry>();
        for (Map.Entry<String, List<LibraryIssue>> group : groups.entrySet()) {
            // The group's first issue supplies the title, the service and the item. For example,
            // sorted issues [A1, B1, A2] give entry A built from A1 with count 2, then entry B
            // built from B1 with count 1.
            LibraryIssue newest = group.getValue().get(0);
            Service service = ServiceRegistry.get(newest.getServiceId());
            // If the service is not registered, the catalog lookup is skipped and issue stays
            // null.
            CatalogIssue latest = service != null ? PressReaderApp.App.getCatalog().findIssue(service.id, newest.getCid()) : null;
            list.add(new LibraryEntry(new Group(newest.getTitle(), group.getKey()), new LibraryItem(newest), latest, group.getValue().size()));
        }
        // Any order other than Alphabet keeps the grouping order from IssueComparator.
        if (sort.sortOrder == LibrarySort.SortOrder.Alphabet) {
            Collections.sort(list, new Comparator<LibraryEntry>() {
                @Override
                public int compare(LibraryEntry left, LibraryEntry right) {
                    // String.valueOf turns a null title into the text "null", so comparing two
                    // rows never fails.
                    return String.valueOf(left.group.title).compareToIgnoreCase(String.valueOf(right.group.title));
                }
            });
        }
        return list;
    }

    @Override
    public void notifyDataSetChanged() {
        // Reloads before notifying, so the views rebuild from fresh entries; onLoaded then runs
        // with those entries already in place.
        entries = load();
        super.notifyDataSetChanged();
        onLoaded();
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public LibraryEntry getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row's position, so it changes when rows move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.mylibrary_group_item, parent, false);
        final LibraryEntry entry = getItem(position);
        ((TextView) view.findViewById(R.id.title)).setText(entry.group.title);
        ((TextView) view.findViewById(R.id.count)).setText(String.valueOf(entry.count));
        LibrarySort current = sort;
        // A row is marked selected only when filterText is non-empty and equals the group's cid;
        // an empty filter marks no row.
        view.setSelected(!TextUtils.isEmpty(current.filterText) && current.filterText.equals(entry.group.path));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // lastSelection is set even when there is no listener, and before the listener
                // runs, so the listener sees the new value.
                PressReaderApp.App.getMyLibrary().lastSelection = entry;
                if (itemListener != null) {
                    itemListener.onItemSelected(entry);
                }
            }
        });
        return view;
    }
}
