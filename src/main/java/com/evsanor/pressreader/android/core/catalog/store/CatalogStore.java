package com.evsanor.pressreader.android.core.catalog.store;

/**
 * The version of the local catalog's content: it goes up each time a service's catalog is
 * imported, so that a query (NewspaperFilter.catalogVersion) can tell which content it was made
 * for.
 */
public final class CatalogStore {
    public static volatile long catalogVersion;

    private CatalogStore() {
    }

    /** A catalog was imported: the content has a new version. */
    public static synchronized void onCatalogImported() {
        // Synchronized because ++ on a volatile is a separate read and write; two imports at once
        // could otherwise lose a version.
        catalogVersion++;
    }
}
