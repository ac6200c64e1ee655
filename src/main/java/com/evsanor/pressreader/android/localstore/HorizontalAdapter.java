package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.CatalogIssue;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.graphics.DrawableCache;
import com.evsanor.pressreader.android.core.utils.DisplayUtils;
import com.evsanor.pressreader.android.mylibrary.IssueHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The covers of a store list. Each item of the adapter is an entry of up to getSpanCount()
 * covers: a column of them in a sideways list (isHorizontal), a row of them in a vertical one; in
 * list mode one cover a row, with its details. A tap on a cover goes to itemListener. The covers
 * are bound a page (LoadState.pageSize entries) at a time, the next page as the list nears the end
 * of those bound.
 */
public class HorizontalAdapter extends NewspapersBaseAdapter {
    /** How the adapter takes its issues. */
    public static class LoadState {
        /** Entries bound at a time; 0 binds them all. */
        public int pageSize;
        /** The issues come grouped (groups as entries with children). */
        public boolean grouped;
        /** A page is being bound. */
        public boolean loading;
        /** Issues shown at most; 0 or less for all. */
        public int limit;
    }

    /** The adapter's items. */
    public static class Item {
        /** One entry: the covers shown together, the first being the entry's own. */
        public static class ItemEntry {
            public final List<CatalogIssue> issues = new ArrayList<>();
        }
    }

    /** Hears taps on covers. */
    public interface ItemListener {
        void onIssueClick(CatalogIssue issue);
    }

    /** The size of the entries. */
    public static class Metrics {
        /** The width of an entry, its cover and the gap after it. */
        public int columnWidth;
        /** Where the first entry starts. */
        public int leftMargin;
    }

    public ItemListener itemListener;
    public final Metrics metrics = new Metrics();

    protected final DrawableCache drawableCache;
    protected final NewspaperFilter filter;
    protected final LoadState loadState;
    protected final LocalStoreSource dataSource;
    private List<CatalogIssue> issues = new ArrayList<>();
    private final List<Item.ItemEntry> entries = new ArrayList<>();
    private int shownEntries;
    private boolean released;

    public HorizontalAdapter(Context context, LayoutMetrics layoutMetrics, DrawableCache drawableCache, NewspaperFilter filter,
                             List<CatalogIssue> issues, LoadState loadState, ViewMode viewMode, LocalStoreSource dataSource) {
        super(context, layoutMetrics, viewMode);
        this.drawableCache = drawableCache;
        this.filter = filter;
        // A null load state takes the defaults: pageSize 0 binds every entry, and limit 0 shows
        // every issue.
        this.loadState = loadState != null ? loadState : new LoadState();
        this.dataSource = dataSource;
        // Runs before any subclass constructor body, so the overrides reached from here
        // (getSpanCount, isHorizontal) cannot rely on subclass fields.
        setIssues(issues, null, null);
    }

    /**
     * Shows these issues, in the sort order when one is given. firstVisible is the entry seen
     * first now; the return value is where the first issue of that entry is in the new entries,
     * or -1 when it is gone or none was given.
     */
    public int setIssues(List<CatalogIssue> newIssues, Integer firstVisible, NewspaperFilter.SortMode sortMode) {
        String firstId = null;
        // The id is read before rebuildEntries clears the old entries.
        if (firstVisible != null && firstVisible >= 0 && firstVisible < entries.size()) {
            firstId = entries.get(firstVisible).issues.get(0).id;
        }
        // Copies the list, so sorting and updateIssues never change the caller's list.
        List<CatalogIssue> list = newIssues != null ? new ArrayList<>(newIssues) : new ArrayList<CatalogIssue>();
        // The limit applies before sorting. For example, a limit of 10 on 50 issues keeps the
        // first 10 as given, then sorts those.
        if (loadState.limit > 0 && list.size() > loadState.limit) {
            list = new ArrayList<>(list.subList(0, loadState.limit));
        }
        sort(list, sortMode);
        issues = list;
        rebuildEntries();
        notifyDataSetChanged();
        // The returned index is into the rebuilt entries.
        return firstId != null ? indexOf(firstId) : -1;
    }

    /** The issues shown, in their order. */
    public List<CatalogIssue> getIssues() {
        return issues;
    }

    /** Puts the changed issues (by id) in place of those shown; the order stays. */
    public void updateIssues(Map<String, CatalogIssue> changed) {
        boolean any = false;
        for (int i = 0; i < issues.size(); i++) {
            // changed must not be null. Issues whose id is absent from it stay as they are.
            CatalogIssue update = changed.get(issues.get(i).id);
            if (update != null) {
                issues.set(i, update);
                any = true;
            }
        }
        if (any) {
            rebuildEntries();
            notifyDataSetChanged();
        }
    }

    /** The entry that shows the issue with the id, or -1. */
    public int indexOf(String id) {
        for (int i = 0; i < entries.size(); i++) {
            for (CatalogIssue issue : entries.get(i).issues) {
                // Issues with a null id never match.
                if (issue.id != null && issue.id.equals(id)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static void sort(List<CatalogIssue> list, NewspaperFilter.SortMode sortMode) {
        if (sortMode == null) {
            return;
        }
        Comparator<CatalogIssue> comparator;
        switch (sortMode) {
            case Rate:
                comparator = new Comparator<CatalogIssue>() {
                    @Override
                    public int compare(CatalogIssue a, CatalogIssue b) {
                        // Higher rate comes first; equal rates fall back to title order.
                        return b.rate != a.rate ? (b.rate > a.rate ? 1 : -1) : byTitle(a, b);
                    }
                };
                break;
            case Date:
                comparator = new Comparator<CatalogIssue>() {
                    @Override
                    public int compare(CatalogIssue a, CatalogIssue b) {
                        // Issues with no date go last. Two dateless issues are ordered by title.
                        if (a.issueDate == null || b.issueDate == null) {
                            return a.issueDate == b.issueDate ? byTitle(a, b) : a.issueDate == null ? 1 : -1;
                        }
                        // Newer dates come first.
                        int order = b.issueDate.compareTo(a.issueDate);
                        return order != 0 ? order : byTitle(a, b);
                    }
                };
                break;
            case FeaturedOrder:
                comparator = new Comparator<CatalogIssue>() {
                    @Override
                    public int compare(CatalogIssue a, CatalogIssue b) {
                        // Lower featuredOrder comes first. Collections.sort is stable, so ties
                        // keep the given order.
                        return a.featuredOrder - b.featuredOrder;
                    }
                };
                break;
            default:
                comparator = new Comparator<CatalogIssue>() {
                    @Override
                    public int compare(CatalogIssue a, CatalogIssue b) {
                        return byTitle(a, b);
                    }
                };
                break;
        }
        Collections.sort(list, comparator);
    }

    private static int byTitle(CatalogIssue a, CatalogIssue b) {
        // Null titles compare as empty, so the sort never fails on them.
        String left = a.title != null ? a.title : "";
        String right = b.title != null ? b.title : "";
        return left.compareToIgnoreCase(right);
    }

    private void rebuildEntries() {
        // GridSmall covers are 70% of the item width. For example, 200 px gives 140, and then 22dp
        // is added for the gap.
        int columnWidth = (int) (layoutMetrics.getItemWidth() * (ViewMode.GridSmall.equals(viewMode) ? 0.7f : 1f));
        metrics.columnWidth = columnWidth + DisplayUtils.dpToPx(22);
        metrics.leftMargin = layoutMetrics.contentLeft;
        entries.clear();
        int span = Math.max(1, getSpanCount());
        Item.ItemEntry entry = null;
        for (CatalogIssue issue : issues) {
            // Fills entries in issue order. For example, a span of 3 with 7 issues gives entries
            // of 3, 3 and 1.
            if (entry == null || entry.issues.size() >= span) {
                entry = new Item.ItemEntry();
                entries.add(entry);
            }
            entry.issues.add(issue);
        }
        // Never shows fewer entries than before or than one page, and never more than exist. For
        // example, pageSize 10, 25 shown and 18 entries gives 18.
        shownEntries = loadState.pageSize > 0 ? Math.min(entries.size(), Math.max(shownEntries, loadState.pageSize)) : entries.size();
    }

    /** Covers an entry holds: one in list mode and in rows, as many as fit across or down else. */
    public int getSpanCount() {
        if (ViewMode.List.equals(viewMode)) {
            return 1;
        }
        int itemHeight = getItemHeight();
        if (isHorizontal()) {
            // Stacks as many covers as fit in the height less 44dp. For example, (1000 - 88) / 300
            // gives 3.
            return itemHeight <= 0 ? 1 : Math.max(1, (layoutMetrics.height - DisplayUtils.dpToPx(44)) / itemHeight);
        }
        int columnWidth = getItemWidth() + DisplayUtils.dpToPx(22);
        // Fits as many columns (cover plus 22dp gap) as the width less padding on both sides
        // allows.
        return Math.max(1, (layoutMetrics.width - 2 * layoutMetrics.padding) / Math.max(1, columnWidth));
    }

    /** Whether the list scrolls sideways: on tablets, but in list mode. */
    public boolean isHorizontal() {
        return DisplayUtils.isTablet() && !ViewMode.List.equals(viewMode);
    }

    /** The width of a cover. */
    public int getItemWidth() {
        return (int) (layoutMetrics.getItemWidth() * (ViewMode.GridSmall.equals(viewMode) ? 0.7f : 1f));
    }

    /** The height of a cover with its text. */
    protected int getItemHeight() {
        if (ViewMode.List.equals(viewMode)) {
            return DisplayUtils.dpToPx(110);
        }
        int width = getItemWidth();
        // A 3:4 cover plus 40dp for the text. The result is 0 while the width is still unknown.
        return width <= 0 ? 0 : width * 4 / 3 + DisplayUtils.dpToPx(40);
    }

    /** The room before the first entry. */
    protected int getItemOffset() {
        return getLeftPadding();
    }

    /** Whether the issue is in the user's library. */
    protected boolean isAvailable(CatalogIssue issue) {
        return dataSource != null && dataSource.isInCloud(issue.cid, issue.issueDate);
    }

    /** Whether the adapter shows a store page, where free badges are left out while all is free. */
    protected boolean isLocalStore() {
        return false;
    }

    @Override
    public int getCount() {
        // Only the bound pages count, so the list never asks for entries that are not yet shown.
        return shownEntries;
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item.ItemEntry entry = entries.get(position);
        boolean horizontal = isHorizontal();
        LinearLayout container = convertView instanceof LinearLayout ? (LinearLayout) convertView : new LinearLayout(context);
        // Orientation and padding are set on every bind, because a recycled container may come
        // from another entry.
        container.setOrientation(horizontal ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        // In sideways lists only the first column gets the offset; in vertical lists every row
        // does.
        int offset = position == 0 || !horizontal ? getItemOffset() : 0;
        container.setPadding(offset, 0, 0, 0);
        // Drops the extra covers of a recycled container and reuses the rest.
        while (container.getChildCount() > entry.issues.size()) {
            container.removeViewAt(container.getChildCount() - 1);
        }
        for (int i = 0; i < entry.issues.size(); i++) {
            View item = i < container.getChildCount() ? container.getChildAt(i) : null;
            if (item == null) {
                item = LayoutInflater.from(context).inflate(R.layout.local_store_newspaper_item, container, false);
                LocalStoreNewspaperView view = (LocalStoreNewspaperView) item.findViewById(R.id.viewItem);
                item.setTag(new IssueHolder(view));
                container.addView(item);
            }
            IssueHolder holder = (IssueHolder) item.getTag();
            final CatalogIssue issue = entry.issues.get(i);
            bindIssue(holder, issue);
            // The listener is set on every bind, so a recycled view reports its current issue.
            // itemListener is read only at tap time, so release stops the taps.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemListener != null) {
                        itemListener.onIssueClick(issue);
                    }
                }
            });
        }
        // When within two entries of the end, with more entries hidden and no page pending, the
        // next page is bound.
        if (position >= shownEntries - 2 && shownEntries < entries.size() && !loadState.loading) {
            loadState.loading = true;
            // Posted, so the data change happens after this layout pass rather than inside
            // getView.
            parent.post(new Runnable() {
                @Override
                public void run() {
                    // Cleared even after release, so the flag never stays set.
                    loadState.loading = false;
                    if (!released) {
                        shownEntries = Math.min(entries.size(), shownEntries + loadState.pageSize);
                        notifyDataSetChanged();
                    }
                }
            });
        }
        return container;
    }

    /** Shows the issue in the holder's cover view. */
    protected void bindIssue(IssueHolder holder, CatalogIssue issue) {
        holder.issue = issue;
        // List mode spans at least the page width less its padding.
        int width = ViewMode.List.equals(viewMode) ? Math.max(getItemWidth(), layoutMetrics.width - 2 * layoutMetrics.padding) : getItemWidth();
        bindCover(holder, issue, width, getItemHeight());
    }

    /** Binds the cover view at this size. */
    protected final void bindCover(IssueHolder holder, CatalogIssue issue, int width, int height) {
        LocalStoreNewspaperView view = holder.view;
        view.bindView((View) view.getParent(), false);
        view.setInCloud(isAvailable(issue));
        // The free badge is hidden only on a store page while dataSource.allActive holds.
        view.setShowFreeIcon(!(isLocalStore() && dataSource != null && dataSource.allActive));
        DrawableCache.IssueItemState state = new DrawableCache.IssueItemState(issue, issue.issueDate);
        CatalogIssue recent = dataSource != null ? dataSource.getRecentIssue(issue.id) : null;
        view.bindIssue(width, height, drawableCache, recent, state, layoutMetrics.landscape, viewMode, filter);
    }

    @Override
    public void release() {
        // Pending page posts check this flag and then change nothing.
        released = true;
        itemListener = null;
    }
}
