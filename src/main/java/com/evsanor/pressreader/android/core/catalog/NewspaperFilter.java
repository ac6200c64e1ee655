package com.evsanor.pressreader.android.core.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.db.ServiceCatalog;
import com.evsanor.pressreader.android.localstore.NewspapersBaseAdapter;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * A query of the local catalog (db.ServiceCatalog) and the store page that shows its result:
 * which publications (type, services, search text, category, language, country, publication
 * type, group, parent...), in which order, how many, and how the page shows them. A filter is
 * cloned before it is changed for another page, saved with the store's page stack (Gson) and
 * handed to the store in an intent (Parcelable).
 */
public class NewspaperFilter implements Parcelable, Cloneable {
    /** Which publications a filter takes. */
    public enum FilterType {
        /** Every publication of the services. */
        All,
        /** The issues the account ordered lately, newest first. */
        Recently,
        /** The publications of one service (setService). */
        LinkedService,
        /** Same, shown with their issue dates, newest first. */
        LinkedServiceWithDates,
        /** The downloaded issues: the library's, not the catalog's. */
        Downloaded,
        /** The issues offered for purchase: the library's, not the catalog's. */
        PurchaseAdvices,
        /** The carousel's publications, in the featured order. */
        Featured,
        /** "My publications". */
        Favorites,
        /** The publications that cost nothing. */
        Free
    }

    /** The order of the result. */
    public enum SortMode {
        /** By title, A to Z. */
        Title,
        /** Most popular first. */
        Rate,
        /** Latest issue first. */
        Date,
        /** The carousel's order. */
        FeaturedOrder
    }

    // What the filter takes

    public FilterType type = FilterType.All;
    /** The services whose catalogs are asked; null or empty asks none. */
    public List<Service> services;
    /** Words the title must hold; null or empty for any title. */
    public String searchText;
    public Category category;
    public Language language;
    public CountryInfo country;
    public CatalogIssue.PublicationType publicationType;
    /** One publication, by cid. */
    public String cid;
    /** The entry tapped on the page the filter comes from: a publication, or a group to list. */
    public CatalogIssue catalogIssue;
    /** The publication whose supplements are listed. */
    public CatalogIssue parent;
    public CatalogIssue.Section section;
    public CatalogIssue.Supplement supplement;
    /** The group whose publications are listed. */
    public String groupName;
    /** The service that the filter panel entry the filter comes from is about, or null. */
    public Service groupId;
    /** Only entries that have an issue to show. */
    public boolean onlyAvailable;

    // How the query runs

    /** The columns of the newspapers table to read; null reads ServiceCatalog.DEFAULT_COLUMNS. */
    public String[] columns;
    /**
     * Null orders by title. The Recently type ignores it and orders by order date.
     */
    public SortMode sortMode;
    /** The first entry to return. */
    public int offset;
    /** How many entries to return at most; 0 or less for all. */
    public int maxCount;
    /** Publications of one group are returned as one entry (see canGroup). */
    public boolean grouped;
    /** The page wants the whole result, not only a first page of it. */
    public boolean fullLoad;
    /** The catalog that answers the filter. */
    public transient ServiceCatalog serviceCatalog;
    /** The version of the catalog the filter was made for. */
    public long catalogVersion;
    /** The result is to be read again from the database, not taken from a page already shown. */
    public boolean refresh;

    // The page that shows the result

    /** The page's title (breadcrumb). */
    public String title;
    /** The page has been opened (pushed on the store's stack). */
    public boolean opened;
    public NewspapersBaseAdapter.ViewMode viewMode;
    /** Opened from a filter panel entry other than its first ("all publications"). */
    public boolean flag;
    /** Shown on a detailed list page rather than in a row of the hub. */
    public boolean detailed;
    /** The row showing the result is shown. */
    public boolean visible = true;

    public NewspaperFilter() {
        PressReaderApp app = PressReaderApp.App;
        // Before PressReaderApp.App is set there are no user settings to read, so titles order the
        // result.
        sortMode = app != null ? app.getUserSettings().getSortMode() : SortMode.Title;
    }

    public NewspaperFilter(FilterType type) {
        this();
        this.type = type;
    }

    public NewspaperFilter(FilterType type, CatalogIssue.PublicationType publicationType) {
        this(type);
        this.publicationType = publicationType;
    }

    /** With the publication type as the catalog codes it: ISSUE_TYPE_NEWSPAPER, ISSUE_TYPE_MAGAZINE, or 0 for any. */
    public NewspaperFilter(FilterType type, byte publicationType) {
        // Any other byte, 0 included, leaves the publication type null, which means any type.
        this(type, publicationType == CatalogIssue.ISSUE_TYPE_NEWSPAPER ? CatalogIssue.PublicationType.Newspaper
                : publicationType == CatalogIssue.ISSUE_TYPE_MAGAZINE ? CatalogIssue.PublicationType.Magazine : null);
    }

    /** Restricts the filter to one service. */
    public void setService(Service service) {
        // This is always a new list, and a null service leaves it empty. An empty list makes
        // ServiceCatalog return nothing, while a null one asks every registered service.
        services = new ArrayList<>();
        if (service != null) {
            services.add(service);
        }
    }

    /**
     * Whether publications of one group can be shown as one entry: when asked for (grouped), and
     * the filter lists neither one group, one publication, supplements nor issues by date.
     */
    public boolean canGroup() {
        return grouped && groupName == null && cid == null && parent == null
                && type != FilterType.Recently && type != FilterType.LinkedServiceWithDates
                && type != FilterType.Featured;
    }

    /** A copy whose services list can be changed without changing this filter's. */
    @Override
    public Object clone() {
        try {
            // Only the services list is copied. Category, language, catalogIssue, parent, columns
            // and the rest stay shared, so change those by replacing them, never in place.
            NewspaperFilter copy = (NewspaperFilter) super.clone();
            if (services != null) {
                copy.services = new ArrayList<>(services);
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            // Can't happen, since the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    /** What the filter takes and in which order: two filters taking the same have the same text. */
    @Override
    public String toString() {
        // Example: type All, services 1 and 2, search "times" and sort Title give
        // "All,s=1,s=2,q=times,sort=Title". Paging, columns, onlyAvailable and the page fields are
        // left out, so filters differing only in those share a text.
        StringBuilder text = new StringBuilder(String.valueOf(type));
        if (services != null) {
            for (Service service : services) {
                text.append(",s=").append(service.id);
            }
        }
        append(text, "q", searchText);
        append(text, "cat", category);
        append(text, "lang", language);
        append(text, "country", country);
        append(text, "pt", publicationType);
        append(text, "cid", cid);
        append(text, "issue", catalogIssue);
        append(text, "parent", parent);
        append(text, "group", groupName);
        append(text, "gs", groupId != null ? groupId.id : null);
        append(text, "sort", sortMode);
        return text.toString();
    }

    private static void append(StringBuilder text, String key, Object value) {
        if (value != null) {
            // Null values are left out, so a missing key means the field was null.
            text.append(',').append(key).append('=').append(value);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Gson skips the transient serviceCatalog, so it comes back null, and it leaves out null
        // fields.
        dest.writeString(new Gson().toJson(this));
    }

    public static final Creator<NewspaperFilter> CREATOR = new Creator<NewspaperFilter>() {
        @Override
        public NewspaperFilter createFromParcel(Parcel source) {
            // Gson fills a filter made by the no-argument constructor. A field that was null in
            // the sent filter therefore comes back with its default: a null sortMode returns as
            // the user's sort mode.
            return new Gson().fromJson(source.readString(), NewspaperFilter.class);
        }

        @Override
        public NewspaperFilter[] newArray(int size) {
            return new NewspaperFilter[size];
        }
    };
}
