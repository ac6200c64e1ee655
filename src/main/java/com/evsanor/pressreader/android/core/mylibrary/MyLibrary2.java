package com.evsanor.pressreader.android.core.mylibrary;

import android.net.Uri;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.StartElementListener;
import android.text.TextUtils;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.Logger;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.Tasks;
import com.evsanor.pressreader.android.core.mylibrary.store.MyLibraryStore;
import com.evsanor.pressreader.android.mylibrary.LibraryAdapter;

import org.xml.sax.Attributes;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The library: the issues the user has on this device or in the account, kept by MyLibraryStore.
 * Views watch its URIs: CONTENT_URI changes when issues come or go or are marked for download
 * (the download service rescans then), ITEMS_URI when an issue's state changes, GROUPS_URI when
 * the set of publications changes. refresh() brings the list in step with the server's.
 */
public class MyLibrary2 {
    public static final Uri CONTENT_URI = Uri.parse("content://com.evsanor.pressreader.android.mylibrary/library");
    public static final Uri ITEMS_URI = Uri.withAppendedPath(CONTENT_URI, "items");
    public static final Uri GROUPS_URI = Uri.withAppendedPath(CONTENT_URI, "groups");

    private static final long DAY = 24L * 60 * 60 * 1000;

    /** The issue the reader opens when it is started without extras (LibraryIssue.prepare). */
    public volatile LibraryIssue currentIssue;
    /** The publication last opened in the library, which the library shows again on its return. */
    public LibraryAdapter.LibraryEntry lastSelection;

    /**
     * Loops here run over a snapshot, so issues added or removed meanwhile never throw
     * ConcurrentModificationException.
     */
    private final List<LibraryIssue> items = new CopyOnWriteArrayList<LibraryIssue>();
    private final AtomicBoolean refreshing = new AtomicBoolean();
    /** A refresh was asked for while one ran: it runs again after, so that nothing new is missed. */
    private final AtomicBoolean refreshAgain = new AtomicBoolean();

    public MyLibrary2() {
        items.addAll(MyLibraryStore.load());
    }

    public static void notifyContentChanged() {
        PressReaderApp.App.getContentResolver().notifyChange(CONTENT_URI, null);
        notifyItemsChanged();
    }

    public static void notifyItemsChanged() {
        PressReaderApp.App.getContentResolver().notifyChange(ITEMS_URI, null);
    }

    public static void notifyGroupsChanged() {
        PressReaderApp.App.getContentResolver().notifyChange(GROUPS_URI, null);
    }

    /** Every issue of the library, downloaded or not. */
    public List<LibraryIssue> getItems() {
        // A copy: changing it leaves the library as it is.
        return new ArrayList<LibraryIssue>(items);
    }

    /** The issues on this device (downloaded or being downloaded). */
    public List<LibraryIssue> getDownloaded() {
        List<LibraryIssue> list = new ArrayList<LibraryIssue>();
        for (LibraryIssue issue : items) {
            if (!issue.isRemote()) {
                list.add(issue);
            }
        }
        return list;
    }

    /** The issues of the account not on this device: the purchase advices. */
    public List<LibraryIssue> getPurchased() {
        List<LibraryIssue> list = new ArrayList<LibraryIssue>();
        for (LibraryIssue issue : items) {
            if (issue.isRemote()) {
                list.add(issue);
            }
        }
        return list;
    }

    public LibraryIssue getIssue(long id) {
        for (LibraryIssue issue : items) {
            if (issue.getId() == id) {
                return issue;
            }
        }
        return null;
    }

    /** The issue with this issue id ("abcd20150314"), or null. */
    public LibraryIssue getIssue(String issueId) {
        if (issueId == null) {
            return null;
        }
        for (LibraryIssue issue : items) {
            if (issueId.equals(issue.getIssueId())) {
                return issue;
            }
        }
        return null;
    }

    /** The issue of the publication on that day, or null. */
    public LibraryIssue findIssue(String cid, Date date) {
        if (cid == null || date == null) {
            return null;
        }
        // The issue id is cid plus the day in the device's time zone, e.g. "abcd" on 14 March 2015
        // gives "abcd20150314"; Locale.US keeps the digits ASCII.
        return getIssue(cid + new SimpleDateFormat("yyyyMMdd", Locale.US).format(date));
    }

    /** Adds the issue to the library and keeps it; an issue already there is updated instead. */
    public LibraryIssue add(LibraryIssue issue) {
        // An issue already there is updated and returned instead of the argument, and its
        // orderDate is left alone.
        LibraryIssue existing = getIssue(issue.getIssueId());
        if (existing != null) {
            existing.update(issue);
            MyLibraryStore.save(existing);
            notifyItemsChanged();
            return existing;
        }
        // Set before insert so that the stored record has an order date.
        if (issue.orderDate == null) {
            issue.orderDate = new Date();
        }
        long id = MyLibraryStore.insert(issue);
        // When the store refuses the issue it stays out of items and nothing is notified.
        if (id <= 0) {
            return null;
        }
        issue.id = id;
        // Saved once more now that the id is set.
        MyLibraryStore.save(issue);
        // Checked before items.add, or the issue would always find itself and no new group would
        // be reported.
        boolean newGroup = true;
        for (LibraryIssue each : items) {
            if (TextUtils.equals(each.getCid(), issue.getCid())) {
                newGroup = false;
                break;
            }
        }
        items.add(issue);
        notifyContentChanged();
        if (newGroup) {
            notifyGroupsChanged();
        }
        return issue;
    }

    /** Drops the issue from the library (LibraryIssue.delete also removes its files). */
    public void remove(LibraryIssue issue) {
        // Cleared so the reader is not started on an issue no longer in the library.
        if (issue == currentIssue) {
            currentIssue = null;
        }
        items.remove(issue);
        MyLibraryStore.delete(issue);
        notifyContentChanged();
        notifyGroupsChanged();
    }

    /**
     * Brings the library in step with the server, in the background: issues ordered since (on any
     * device) come in, ordered ones are marked for download, and back issues older than the
     * clean-up days are removed unless locked. Asked for while one runs, it runs once more after.
     */
    public void refresh() {
        // Set before the compareAndSet, so an ask that loses to a running refresh is still seen
        // when that run ends.
        refreshAgain.set(true);
        if (!refreshing.compareAndSet(false, true)) {
            return;
        }
        PressReaderApp.App.getTaskQueue().execute(new Tasks.NamedTask("MyLibrary refresh") {
            @Override
            public void run() {
                // Cleared at the start, so only asks made during this run cause another.
                refreshAgain.set(false);
                try {
                    if (NetworkMonitor.isOnline()) {
                        for (Service service : ServiceRegistry.getServices()) {
                            sync(service);
                        }
                    }
                    cleanup();
                } finally {
                    // Reset even when sync or cleanup throws, or no refresh could ever start
                    // again.
                    refreshing.set(false);
                }
                // Checked after refreshing is reset, so that this refresh() can win the
                // compareAndSet.
                if (refreshAgain.get()) {
                    refresh();
                }
            }
        });
    }

    /**
     * Asks the server for the service's library (get-library) and adds what is new. Reply:
     * &lt;response&gt;&lt;issue&gt;...&lt;/issue&gt;...&lt;/response&gt;, each issue as LibraryIssue.parse
     * reads it.
     */
    public final void sync(final Service service) {
        final List<LibraryIssue> received = new ArrayList<LibraryIssue>();
        final LibraryIssue.Parsed parsed = new LibraryIssue.Parsed();
        HttpRequestHelper request = new HttpRequestHelper("get-library");
        Element element = request.rootElement.getChild("issue");
        element.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // One holder for the whole reply: each issue element starts a fresh LibraryIssue.
                parsed.issue = new LibraryIssue();
                parsed.issue.serviceId = service.id;
                parsed.issue.serviceName = service.name;
            }
        });
        element.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // Issues without a cid or a date are dropped.
                if (!TextUtils.isEmpty(parsed.issue.cid) && parsed.issue.date != null) {
                    received.add(parsed.issue);
                }
            }
        });
        LibraryIssue.parse(element, parsed);
        try {
            // On failure nothing is added, not even issues parsed before the error.
            request.execute(service);
        } catch (Exception e) {
            Logger.instance.log("MyLibrary2", "Unable to get the library of " + service.name, e);
            return;
        }
        for (LibraryIssue issue : received) {
            // Asked before add, which makes the issue findable.
            boolean isNew = getIssue(issue.getIssueId()) == null;
            LibraryIssue added = add(issue);
            if (added != null && isNew) {
                if (added.isRemote()) {
                    // Only the cover of a purchase advice is fetched, without a notification.
                    added.firstPageOnly = true;
                    added.silent = true;
                    MyLibraryStore.save(added);
                } else {
                    added.markForDownload();
                }
            }
        }
    }

    /** Removes downloaded issues older than the clean-up days (-1: never), except locked ones. */
    final void cleanup() {
        int days = PressReaderApp.App.getUserSettings().getCleanupDays();
        // Any negative value turns clean-up off.
        if (days < 0) {
            return;
        }
        // days times the long DAY is computed in long, so it does not overflow; 7 days sets the
        // limit 604,800,000 ms before now.
        long limit = System.currentTimeMillis() - days * DAY;
        for (LibraryIssue issue : items) {
            // The open issue and issues without a date are always kept.
            if (!issue.isRemote() && !issue.isLocked() && issue != currentIssue
                    && issue.getDate() != null && issue.getDate().getTime() < limit) {
                issue.delete();
            }
        }
    }

    /**
     * Tells the server the issue's state (downloaded, page read, opened) if it changed since the
     * last time, or with force in any case. Runs on the caller's thread.
     */
    public static void forceSyncItemState(LibraryIssue issue, boolean force) {
        if (issue == null || (!force && !issue.isModified())) {
            return;
        }
        // With no such service nothing is sent and modified stays set, so the state goes with a
        // later call.
        Service service = ServiceRegistry.get(issue.getServiceId());
        if (service == null) {
            return;
        }
        HttpRequestHelper request = new HttpRequestHelper("set-issue-state");
        StringBuilder body = new StringBuilder();
        body.append("<issue-id>").append(issue.getIssueId()).append("</issue-id>");
        // With no order id the element is sent empty.
        body.append("<order-id>").append(issue.getOrderId() != null ? issue.getOrderId() : "").append("</order-id>");
        body.append("<downloaded>").append(issue.isDownloaded() ? 1 : 0).append("</downloaded>");
        body.append("<current-page>").append(issue.getCurrentPage()).append("</current-page>");
        if (issue.lastOpened != null) {
            // Local device time with no zone; left out when the issue was never opened.
            body.append("<last-opened>").append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(issue.lastOpened)).append("</last-opened>");
        }
        request.body = body.toString();
        try {
            request.execute(service);
            // Cleared only after the server took it, so a failed send is tried again next time.
            issue.modified = false;
            MyLibraryStore.save(issue);
        } catch (Exception e) {
            Logger.instance.log("MyLibrary2", "Unable to send the state of " + issue, e);
        }
    }
}
