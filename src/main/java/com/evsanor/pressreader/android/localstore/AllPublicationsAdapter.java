/*
 * Builds the store filter panel's entries from the catalog. loadItems copies the panel's filter
 * into a base over the given services and the current search text. It then adds an
 * all-publications entry, one entry per service when there are several, newspaper and magazine
 * entries, and headed groups of categories, countries and languages. Each entry gets its own
 * titled clone of the base, with one narrowing field set. Header entries carry no filter.
 * setSearchText triggers a reload only when the text really changes.
 */
package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.text.TextUtils;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.CatalogIssue;
import com.evsanor.pressreader.android.core.catalog.Category;
import com.evsanor.pressreader.android.core.catalog.CountryInfo;
import com.evsanor.pressreader.android.core.catalog.Language;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.db.ServiceCatalog;
import com.evsanor.pressreader.android.core.graphics.DrawableCache;

import java.util.ArrayList;
import java.util.List;

/**
 * The filter panel of the store: the ways to narrow the publications of a filter. First all of
 * them, then each service when there are several, newspapers and magazines, and the categories,
 * countries and languages the publications have. Each entry opens the filter narrowed so, with
 * the entry's title as the page title.
 */
public class AllPublicationsAdapter extends SectionAdapter {
    /** The filter the entries narrow. */
    protected final NewspaperFilter filter;
    protected final DrawableCache drawableCache;
    protected final LayoutMetrics layoutMetrics;
    private String searchText;

    public AllPublicationsAdapter(Context context, DrawableCache drawableCache, NewspaperFilter filter, LayoutMetrics layoutMetrics) {
        super(context);
        this.filter = filter;
        this.drawableCache = drawableCache;
        this.layoutMetrics = layoutMetrics;
        // Set before loadNow, because loadItems reads searchText through base while building the
        // entries.
        this.searchText = filter.searchText;
        loadNow();
    }

    /** The services whose publications the panel narrows. */
    protected List<Service> getServices() {
        return filter.services;
    }

    /** Narrows the entries to the publications with the search text; loads them again if it changed. */
    public void setSearchText(String text) {
        // TextUtils.equals treats two nulls as equal, so setting null over null causes no reload;
        // null and an empty string still count as different.
        if (!TextUtils.equals(searchText, text)) {
            searchText = text;
            reload();
        }
    }

    @Override
    protected List<SectionItem> loadItems() {
        List<SectionItem> items = new ArrayList<>();
        List<Service> services = getServices();
        // Without services, the panel stays empty and the catalog is never queried.
        if (services == null || services.isEmpty()) {
            return items;
        }
        NewspaperFilter base = base(services);
        ServiceCatalog catalog = PressReaderApp.App.getCatalog();

        items.add(new SectionItem(context.getString(R.string.all_publications), titled(base, context.getString(R.string.publications)), null, null));
        // With a single service, its entry would list the same publications as the
        // all-publications entry, so per-service entries appear only from two services up.
        if (services.size() > 1) {
            for (Service service : services) {
                NewspaperFilter byService = titled(base, service.title);
                items.add(new SectionItem(service.title, byService, base.category, service));
            }
        }
        // The type split is offered only while the base does not already fix a publication type.
        if (base.publicationType == null) {
            NewspaperFilter newspapers = titled(base, context.getString(R.string.newspapers));
            newspapers.publicationType = CatalogIssue.PublicationType.Newspaper;
            NewspaperFilter magazines = titled(base, context.getString(R.string.magazines));
            magazines.publicationType = CatalogIssue.PublicationType.Magazine;
            // Both entries are added only when each type has issues. In a catalog of only
            // magazines, the newspaper count is 0, so neither entry shows; all-publications
            // already lists the same issues.
            if (catalog.getIssueCount(newspapers) > 0 && catalog.getIssueCount(magazines) > 0) {
                items.add(new SectionItem(newspapers.title, newspapers, base.category, null));
                items.add(new SectionItem(magazines.title, magazines, base.category, null));
            }
        }
        // A base already narrowed to a category gets no category group. A single category still
        // gets a header and an entry, unlike countries and languages below, which need more than
        // one.
        List<Category> categories = base.category == null ? catalog.getCategories(base, true) : new ArrayList<Category>();
        if (!categories.isEmpty()) {
            items.add(new SectionItem(context.getString(R.string.categories), null, null, null));
            for (Category category : categories) {
                NewspaperFilter byCategory = titled(base, category.title);
                byCategory.category = category;
                items.add(new SectionItem(category.title, byCategory, category, null));
            }
        }
        List<CountryInfo> countries = base.country == null ? catalog.getCountries(base) : new ArrayList<CountryInfo>();
        // With one country, narrowing by it would change nothing, so the group needs at least two.
        if (countries.size() > 1) {
            items.add(new SectionItem(context.getString(R.string.countries), null, null, null));
            for (CountryInfo country : countries) {
                NewspaperFilter byCountry = titled(base, country.name);
                byCountry.country = country;
                items.add(new SectionItem(country.name, byCountry, base.category, null));
            }
        }
        List<Language> languages = base.language == null ? catalog.getLanguages(base) : new ArrayList<Language>();
        if (languages.size() > 1) {
            items.add(new SectionItem(context.getString(R.string.languages), null, null, null));
            for (Language language : languages) {
                NewspaperFilter byLanguage = titled(base, language.name);
                byLanguage.language = language;
                items.add(new SectionItem(language.name, byLanguage, base.category, null));
            }
        }
        return items;
    }

    /** The filter the entries start from: the panel's, for a plain list of publications. */
    private NewspaperFilter base(List<Service> services) {
        // Cloning keeps the panel's own filter unchanged. The services are copied into a fresh
        // list, so the clone does not share the caller's list.
        NewspaperFilter base = (NewspaperFilter) filter.clone();
        base.services = new ArrayList<>(services);
        base.searchText = searchText;
        // Drops the selected issue and resets offset and maxCount, so each entry's filter starts
        // from the first publication.
        base.catalogIssue = null;
        base.offset = 0;
        base.maxCount = -1;
        // Linked-service, free and favourites filters keep their type. Any other type becomes All,
        // so entries list every publication of the services.
        if (base.type != NewspaperFilter.FilterType.LinkedService && base.type != NewspaperFilter.FilterType.Free
                && base.type != NewspaperFilter.FilterType.Favorites) {
            base.type = NewspaperFilter.FilterType.All;
        }
        return base;
    }

    private static NewspaperFilter titled(NewspaperFilter base, String title) {
        // Each entry gets its own clone, so setting its category, country, language or publication
        // type leaves the base and the other entries unchanged. opened is cleared on each copy.
        NewspaperFilter filter = (NewspaperFilter) base.clone();
        filter.title = title;
        filter.opened = false;
        return filter;
    }
}
