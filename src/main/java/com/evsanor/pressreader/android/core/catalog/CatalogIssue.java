package com.evsanor.pressreader.android.core.catalog;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One entry of a service's catalog: a publication with its latest issue, as the back end lists
 * it (see Catalog), or a group of publications shown as one entry (isGroup, with its children).
 * The store's lists read entries back from the local catalog database (db.ServiceCatalog).
 */
public class CatalogIssue implements Cloneable {
    /** What a publication is; the catalog's "type" element names it. */
    public enum PublicationType {
        Magazine, Newspaper
    }

    /** issueType of a newspaper and of a magazine; other values are issues of other kinds. */
    public static final int ISSUE_TYPE_NEWSPAPER = 1;
    public static final int ISSUE_TYPE_MAGAZINE = 2;

    /** Who publishes a publication. */
    public static class Provider {
        public String name;

        public Provider(String name) {
            this.name = name;
        }
    }

    /** A section of an issue, for entries that stand for one section. */
    public static class Section {
        public String id;
        public String name;
    }

    /** A supplement of an issue, for entries that stand for one supplement. */
    public static class Supplement {
        public String id;
        public String label;
    }

    /** The entry's key in lists; for a publication, its cid; for a group, "group:" and its name. */
    public String id;
    /** The publication's content id, which orders and the library use. */
    public String cid;
    /** The id that a publication goes by in every service's catalog: its cid. */
    public String productId;
    public String title;
    /** A title shown instead of title in the recently-read row, or null. */
    public String alternateTitle;
    /** The date of the latest issue (of the ordered issue, in the recently-read row); may be null. */
    public Date issueDate;
    /** The issue's key in the library: cid and issue date, "cid_yyyyMMdd"; null without a date. */
    public String publicationKey;
    public String issueNumber;
    public int sequence;
    public PublicationType publicationType;
    /** ISSUE_TYPE_NEWSPAPER, ISSUE_TYPE_MAGAZINE, or 0 for another kind. */
    public int issueType;
    /** How often issues come out: "daily", "weekly", "monthly"...; may be null. */
    public String frequency;
    /** ISO 639 code of the publication's language, or null. */
    public String language;
    /** ISO 3166 code of the country the publication comes from, or null. */
    public String countryCode;
    /** Every country the publication is sold in; empty when only countryCode is known. */
    public List<CountryInfo> countries = new ArrayList<>();
    public List<Category> categories = new ArrayList<>();
    /** The code of the publication's first category, or null. */
    public String category;
    public Provider provider;
    /** Popularity: a higher rate comes first in the "most popular" order. */
    public int rate;
    /** Place in the featured carousel, from 1; 0 when not featured. */
    public int featuredOrder;
    /** The cid of the publication this one is a supplement of, or null. */
    public String parentCid;
    /** How many supplements the publication has. */
    public int supplementCount;
    /** The size of the first page in pixels; 0 when unknown. */
    public int width;
    public int height;

    /** Issues of the publication cost nothing. */
    public boolean free;
    /** The user has the publication among "My publications". */
    public boolean favorite;
    /** The user bought the issue. */
    public boolean owned;
    /** The latest issue came out lately and hasn't been seen. */
    public boolean isNew;
    public boolean hasRadio;
    /** The publisher holds back some content, such as the audio edition. */
    public boolean restricted;
    public boolean smartAvailable;
    public boolean smartEnabled;
    public boolean smartVisible;
    /** The cover is drawn without the frame. */
    public boolean hideFrame;
    /** The issue date is not shown. */
    public boolean dateHidden;

    /** The name of the group the publication belongs to (its editions...), or null. */
    public String groupName;
    /** The entry stands for a group of publications, listed in children. */
    public boolean isGroup;
    public List<CatalogIssue> children = new ArrayList<>();
    public Section section;
    public Supplement supplement;

    /** The same publication in the catalogs of the other services; not saved with the entry. */
    transient List<CatalogIssue> variants;

    /**
     * Final and set only by the constructor, so a clone keeps the service it was listed by.
     */
    private final long serviceId;

    public CatalogIssue(long serviceId) {
        this.serviceId = serviceId;
    }

    /** The id of the service whose catalog lists this entry. */
    public long getServiceId() {
        return serviceId;
    }

    /** The same publication in the catalogs of other services, or null when there is none. */
    public List<CatalogIssue> getVariants() {
        return variants;
    }

    /** Adds the same publication as another service's catalog lists it. */
    public void addVariant(CatalogIssue variant) {
        // Made on first use, so getVariants() stays null while there are none.
        if (variants == null) {
            variants = new ArrayList<>();
        }
        variants.add(variant);
    }

    /** The registered services whose catalogs list the publication, this entry's first. */
    public List<Service> getServices() {
        List<Service> services = new ArrayList<>();
        Service own = ServiceRegistry.get(serviceId);
        // Services that are no longer registered are left out. A service listed by several
        // variants appears once.
        if (own != null) {
            services.add(own);
        }
        if (variants != null) {
            for (CatalogIssue variant : variants) {
                Service service = ServiceRegistry.get(variant.serviceId);
                if (service != null && !services.contains(service)) {
                    services.add(service);
                }
            }
        }
        return services;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isNew() {
        return isNew;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public boolean isSupplement() {
        // An empty parentCid counts as no parent.
        return parentCid != null && !parentCid.isEmpty();
    }

    public boolean hasAlternateTitle() {
        return alternateTitle != null && !alternateTitle.isEmpty();
    }

    /** The country the publication comes from: countryCode, else the first of countries. */
    public String getCountryIsoCode() {
        // countryCode wins whenever it is set.
        if (countryCode == null && !countries.isEmpty()) {
            return countries.get(0).isoCode;
        }
        return countryCode;
    }

    /** Sets the issue date and the library key that goes with it. */
    public void setIssueDate(Date date) {
        issueDate = date;
        // cid is read now, and a later change of cid does not update the key. The date is
        // formatted in the default time zone, the one Catalog parses it in, so the day does not
        // shift.
        publicationKey = date == null ? null
                : cid + "_" + new java.text.SimpleDateFormat("yyyyMMdd", Locale.US).format(date);
    }

    /** Whether issues with this frequency come out every day. */
    public static boolean isDaily(String frequency) {
        // Surrounding spaces and case are ignored, so " Daily " counts as daily.
        return frequency != null && frequency.trim().equalsIgnoreCase("daily");
    }

    /** Whether an issue of this type is a newspaper's or a magazine's, dated as such. */
    public static boolean isNewsstandType(int issueType) {
        return issueType == ISSUE_TYPE_NEWSPAPER || issueType == ISSUE_TYPE_MAGAZINE;
    }

    /** A copy whose lists can be changed without changing this entry's. */
    @Override
    public Object clone() {
        try {
            // Shallow: the three lists are new, but their elements, provider, section, supplement
            // and the variants list are shared with this entry.
            CatalogIssue copy = (CatalogIssue) super.clone();
            copy.countries = new ArrayList<>(countries);
            copy.categories = new ArrayList<>(categories);
            copy.children = new ArrayList<>(children);
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, as the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        // null for an entry whose id was never set.
        return id;
    }

    /** The date of the latest issue, or null. */
    public Date getDate() {
        return issueDate;
    }
}
