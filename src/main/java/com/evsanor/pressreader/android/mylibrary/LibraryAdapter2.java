package com.evsanor.pressreader.android.mylibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;
import com.evsanor.pressreader.android.localstore.IssueInfo;
import com.evsanor.pressreader.android.localstore.LayoutMetrics;
import com.evsanor.pressreader.android.localstore.NewspapersBaseAdapter;
import com.evsanor.pressreader.android.view.HListViewEx;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The library's issues as covers, with title, date and download progress; the page of a
 * publication shows its issues only (the sort's filterText is its cid). A tap opens the issue; in
 * edit mode a tap selects it, and the selection can be locked, unlocked or deleted. A long tap
 * starts edit mode (onEditModeChanged).
 */
public class LibraryAdapter2 extends NewspapersBaseAdapter {
    private final LibrarySort sort;
    private final MyLibraryBase callbacks;
    private List<LibraryIssue> items = new ArrayList<LibraryIssue>();
    /**
     * The selection holds issue ids, not positions, so it survives resorting and reloads;
     * reloadItems() drops ids no longer shown.
     */
    private final Set<Long> selected = new HashSet<Long>();

    public LibraryAdapter2(Context context, LayoutMetrics layoutMetrics, LibrarySort sort, MyLibraryBase callbacks, NewspapersBaseAdapter.ViewMode viewMode) {
        super(context, layoutMetrics, viewMode);
        this.sort = sort;
        this.callbacks = callbacks;
        // Loaded in the constructor, on the calling thread.
        this.items = loadItems();
    }

    /** The library has issues on this device. */
    public static boolean hasItems() {
        return !PressReaderApp.App.getMyLibrary().getDownloaded().isEmpty();
    }

    /** The account has issues to suggest that are not on this device. */
    public static boolean hasPurchases() {
        return !PressReaderApp.App.getMyLibrary().getPurchased().isEmpty();
    }

    /** The issues the adapter shows, before sorting and filtering: the downloaded ones. */
    protected List<LibraryIssue> getIssues() {
        return PressReaderApp.App.getMyLibrary().getDownloaded();
    }

    /** The issue shown as selected (the one being read), or null. */
    protected LibraryIssue getSelectedIssue() {
        return PressReaderApp.App.getMyLibrary().currentIssue;
    }

    /** Edit mode starts (a long tap) or ends. */
    protected void onEditModeChanged(boolean editMode) {
    }

    /** The height the covers have to fit in; 0 leaves it to the layout metrics. */
    public int getViewHeight() {
        return 0;
    }

    private List<LibraryIssue> loadItems() {
        List<LibraryIssue> list = new ArrayList<LibraryIssue>();
        for (LibraryIssue issue : getIssues()) {
            // An empty filterText shows every issue; otherwise only the issues of that cid.
            if (TextUtils.isEmpty(sort.filterText) || sort.filterText.equals(issue.getCid())) {
                list.add(issue);
            }
        }
        Comparator<LibraryIssue> comparator;
        if (sort.sortOrder == LibrarySort.SortOrder.Alphabet) {
            comparator = new Comparator<LibraryIssue>() {
                @Override
                public int compare(LibraryIssue left, LibraryIssue right) {
                    int byTitle = String.valueOf(left.getTitle()).compareToIgnoreCase(String.valueOf(right.getTitle()));
                    // One title: the newest issue first.
                    return byTitle != 0 ? byTitle : new MyLibraryView.IssueComparator().compare(left, right);
                }
            };
        } else if (sort.sortOrder == LibrarySort.SortOrder.OrderDate) {
            // The last added first.
            comparator = new Comparator<LibraryIssue>() {
                @Override
                public int compare(LibraryIssue left, LibraryIssue right) {
                    // Larger id first (ids 7 and 3 give 7, 3); compared, not subtracted, so long
                    // ids cannot overflow the int result.
                    return left.getId() == right.getId() ? 0 : left.getId() < right.getId() ? 1 : -1;
                }
            };
        } else {
            comparator = new MyLibraryView.IssueComparator();
        }
        Collections.sort(list, comparator);
        return list;
    }

    /** Reads the issues again (issues came or went). */
    public void reloadItems() {
        items = loadItems();
        // Issues that went are dropped from the selection, so getSelected() and deleteSelected()
        // never see them.
        selected.retainAll(getIds(items));
        super.notifyDataSetChanged();
    }

    /** Shows the issues' current state (progress, status) again. */
    public void refreshItems() {
        reloadItems();
    }

    private static Set<Long> getIds(List<LibraryIssue> list) {
        Set<Long> ids = new HashSet<Long>();
        for (LibraryIssue issue : list) {
            ids.add(issue.getId());
        }
        return ids;
    }

    /** An issue on this device is suggested for purchase: the tip on it can be shown. */
    public boolean hasAdvice() {
        return hasPurchases();
    }

    public void setAllSelected(boolean all) {
        // Cleared first: false empties the selection, true selects exactly the issues shown now.
        selected.clear();
        if (all) {
            selected.addAll(getIds(items));
        }
        super.notifyDataSetChanged();
    }

    /** Locks or unlocks the selected issues, which the clean-up of back issues keeps or not. */
    public void setSelectionLocked(boolean locked) {
        // Only issues both shown and selected are changed.
        for (LibraryIssue issue : getSelected()) {
            issue.setLocked(locked);
        }
        super.notifyDataSetChanged();
    }

    List<LibraryIssue> getSelected() {
        List<LibraryIssue> list = new ArrayList<LibraryIssue>();
        // In display order; selected ids of issues not shown are skipped.
        for (LibraryIssue issue : items) {
            if (selected.contains(issue.getId())) {
                list.add(issue);
            }
        }
        return list;
    }

    /** Deletes the selected issues, with their files, in the background. */
    void deleteSelected() {
        // The issues are taken and the selection emptied on the UI thread, before the task starts,
        // so taps made during the deletion do not select issues already being deleted.
        final List<LibraryIssue> issues = getSelected();
        selected.clear();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                for (LibraryIssue issue : issues) {
                    issue.delete();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // On the UI thread, after every issue of the batch was deleted.
                reloadItems();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public LibraryIssue getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are issue ids, so they stay with an issue when the order changes.
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        CoverHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.mylibrary_issue_item, parent, false);
            holder = new CoverHolder(view);
            view.setTag(holder);
        } else {
            holder = (CoverHolder) view.getTag();
        }
        int width = layoutMetrics != null ? layoutMetrics.getItemWidth() : 0;
        // Without an item width or layout params the view keeps the size and padding its layout
        // gave it.
        if (width > 0 && view.getLayoutParams() != null) {
            // The covers start after the left panel: the first one of a horizontal list, each
            // one of a vertical list.
            int offset = position == 0 || !(parent instanceof HListViewEx) ? getLeftPadding() : view.getPaddingRight();
            // The offset is added to the width: item width 200 and left padding 40 make a 240 px
            // wide first cover.
            view.getLayoutParams().width = width + offset;
            view.setPadding(offset, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        }
        holder.bind(items.get(position));
        return view;
    }

    /** Binds one cover and is told of its issue's download progress (IssueInfo). */
    final class CoverHolder implements IssueInfo, View.OnClickListener, View.OnLongClickListener {
        final View view;
        final ImageView cover;
        final ImageView lock;
        final ImageView check;
        final TextView title;
        final TextView date;
        final ProgressBar progress;
        LibraryItem item;

        CoverHolder(View view) {
            this.view = view;
            cover = (ImageView) view.findViewById(R.id.cover);
            lock = (ImageView) view.findViewById(R.id.lock);
            check = (ImageView) view.findViewById(R.id.check);
            title = (TextView) view.findViewById(R.id.title);
            date = (TextView) view.findViewById(R.id.date);
            progress = (ProgressBar) view.findViewById(R.id.progress);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        void bind(LibraryIssue issue) {
            // A new LibraryItem on each bind, so a reused view never keeps the issue it showed
            // before.
            item = new LibraryItem(issue);
            title.setText(issue.getTitle());
            date.setText(issue.getFormattedDate("d MMM yyyy"));
            cover.setImageBitmap(loadCover(issue));
            onDataChanged();
            if (callbacks != null) {
                // Called on each bind with this holder, which is told of progress through
                // onDataChanged().
                callbacks.onPublicationIssueSelected(item, this);
            }
        }

        @Override
        public LibraryItem getMyLibraryGroupItem() {
            return item;
        }

        @Override
        public void onDataChanged() {
            // Before the first bind there is no issue and nothing is drawn.
            LibraryIssue issue = item != null ? item.issue : null;
            if (issue == null) {
                return;
            }
            boolean downloading = issue.isDownloading(true);
            progress.setVisibility(downloading ? View.VISIBLE : View.GONE);
            progress.setProgress(issue.downloadProgress.get());
            lock.setVisibility(issue.isLocked() ? View.VISIBLE : View.GONE);
            boolean editMode = callbacks != null && callbacks.multiSelect;
            check.setVisibility(editMode ? View.VISIBLE : View.GONE);
            check.setSelected(selected.contains(issue.getId()));
            // Compared by reference: only the very object that is currentIssue is shown selected.
            view.setSelected(issue == getSelectedIssue());
            // The first page file may come after the bind; the cover is then tried again here.
            if (cover.getDrawable() == null) {
                cover.setImageBitmap(loadCover(issue));
            }
        }

        @Override
        public void onClick(View v) {
            LibraryIssue issue = item.issue;
            if (callbacks != null && callbacks.multiSelect) {
                // remove() is false when the id was not selected, so a tap toggles it.
                if (!selected.remove(issue.getId())) {
                    selected.add(issue.getId());
                }
                onDataChanged();
            } else if (callbacks != null) {
                callbacks.onPublicationSelected(item);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Not taken in edit mode or without callbacks, so the tap goes on as usual.
            if (callbacks == null || callbacks.multiSelect) {
                return false;
            }
            // The long-tapped issue is the first one selected.
            selected.add(item.issue.getId());
            onEditModeChanged(true);
            return true;
        }
    }

    /** The issue's cover from its first page file, scaled to the cover width; null before it came. */
    Bitmap loadCover(LibraryIssue issue) {
        File file = issue.getFirstPageFile();
        if (!file.exists() || file.length() == 0) {
            return null;
        }
        // The modification time is part of the key, so a rewritten file is decoded again and not
        // taken from the cache.
        String key = file.getAbsolutePath() + ":" + file.lastModified();
        Bitmap bitmap = callbacks != null ? callbacks.bitmapCache.get(key) : null;
        if (bitmap != null) {
            return bitmap;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size; no pixels are decoded.
        options.inJustDecodeBounds = true;
        decode(file, options);
        int width = layoutMetrics != null ? layoutMetrics.getItemWidth() : 0;
        options.inSampleSize = 1;
        // The sample size doubles while the next halving still stays at least the cover width:
        // 1600 px for width 300 gives 4, a 400 px wide bitmap.
        while (width > 0 && options.outWidth / (options.inSampleSize * 2) >= width) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        // A failed decode gives null, and nothing is cached.
        bitmap = decode(file, options);
        if (bitmap != null && callbacks != null) {
            callbacks.bitmapCache.put(key, bitmap);
        }
        return bitmap;
    }

    private static Bitmap decode(File file, BitmapFactory.Options options) {
        try {
            InputStream in = new FileInputStream(file);
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                // Closed even when decoding throws.
                in.close();
            }
        } catch (IOException e) {
            // An unreadable file gives no cover; onDataChanged() tries again later.
            return null;
        }
    }
}
