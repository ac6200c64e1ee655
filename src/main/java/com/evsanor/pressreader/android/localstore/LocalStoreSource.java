package com.evsanor.pressreader.android.localstore;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.CatalogIssue;
import com.evsanor.pressreader.android.core.mylibrary.MyLibrary2;
import com.evsanor.pressreader.android.mylibrary.MyLibraryBase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * What the store's pages share: the services whose catalogs they show, the recently read issues,
 * whether every issue is free to read now (a hot zone or an active service), and the library, to
 * mark the issues that are in it.
 */
public class LocalStoreSource {
    /** The services the store shows, in registration order. */
    public List<Service> services = new ArrayList<>();
    /** Every issue can be read for free now. */
    public boolean allActive;
    /** The hub shows top-rated rows rather than free ones. */
    public boolean showTop;
    /** Hears the library's changes for the screen; null while the screen is paused. */
    public MyLibraryBase library;

    private List<CatalogIssue> recentIssues = new ArrayList<>();

    public List<Service> getServices() {
        // A null field gives a new empty list, which is not stored, so anything added to it is
        // lost.
        return services != null ? services : new ArrayList<Service>();
    }

    public void setRecentIssues(List<CatalogIssue> issues) {
        // Null is stored as an empty list, so the loops below need no null check.
        recentIssues = issues != null ? issues : new ArrayList<CatalogIssue>();
    }

    public List<CatalogIssue> getRecentIssues() {
        return recentIssues;
    }

    /** The recently read issue of the publication, or null. */
    public CatalogIssue getRecentIssue(String id) {
        for (CatalogIssue issue : recentIssues) {
            // Issues without an id are skipped. A null id argument matches nothing.
            if (issue.id != null && issue.id.equals(id)) {
                return issue;
            }
        }
        return null;
    }

    /** Replaces the library listener; the one before is released. */
    public void setLibraryListener(MyLibraryBase library) {
        // The same listener set again is not released. Setting null releases the one before and
        // leaves none.
        if (this.library != null && this.library != library) {
            this.library.release();
        }
        this.library = library;
    }

    /**
     * A text that changes whenever the services, the free access or the recently read issues
     * change, to tell whether the store must be shown again.
     */
    public String getSignature() {
        StringBuilder signature = new StringBuilder(allActive ? "active" : "limited");
        for (Service service : getServices()) {
            signature.append(';').append(service.id).append(':').append(service.name);
        }
        for (CatalogIssue issue : recentIssues) {
            // An issue without a date counts as time 0.
            signature.append(';').append(issue.id).append('@').append(issue.issueDate != null ? issue.issueDate.getTime() : 0);
        }
        return signature.toString();
    }

    /** Whether the issue of the publication on that day is in the user's library. */
    public boolean isInCloud(String cid, Date date) {
        MyLibrary2 library = PressReaderApp.App.getMyLibrary();
        return cid != null && date != null && library != null && library.findIssue(cid, date) != null;
    }

    /** Same, with the issue given by its key ("cid_yyyyMMdd", CatalogIssue.publicationKey). */
    public boolean isAvailable(String id, String publicationKey) {
        // The date is the key's last 8 characters. Shorter keys are rejected before substring()
        // would throw.
        if (publicationKey == null || publicationKey.length() < 8) {
            return false;
        }
        try {
            // Locale.US keeps the pattern's digits ASCII whatever the device's language. The date
            // is parsed in the default time zone.
            Date date = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(publicationKey.substring(publicationKey.length() - 8));
            return isInCloud(id, date);
        } catch (ParseException e) {
            return false;
        }
    }
}
