package com.evsanor.pressreader.android.core.catalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A bundle a service sells (the edition's bundle purchase): a number of issues, picked by the
 * user among the publications it names, at one price. The service's bundles are kept here as the
 * back end last listed them (se.bundle.BundleManager updates them).
 */
public class CatalogBundle {
    /**
     * Read or changed only while holding its own lock.
     */
    private static final Map<Long, List<CatalogBundle>> stored = new HashMap<Long, List<CatalogBundle>>();

    public long id;
    public long serviceId;
    public String title;
    public String description;
    /** The category the bundle is sold in, or null. */
    public String category;
    /** How many issues the bundle holds. */
    public int size;
    /** The price as the back end gives it, with its currency, such as "9.99 USD". */
    public String price;
    /** The publications the issues are picked among. */
    public final List<String> cids = new ArrayList<String>();
    /** The catalog's entries of those publications, found by BundleManager.processBundles. */
    public List<CatalogIssue> issues = Collections.emptyList();

    /** The service's bundles, as last listed; empty before the first listing. */
    public static ArrayList<CatalogBundle> getAll(long serviceId) {
        synchronized (stored) {
            List<CatalogBundle> bundles = stored.get(serviceId);
            // A copy, so callers may change the returned list without touching the stored one. The
            // bundles themselves are shared.
            return bundles != null ? new ArrayList<CatalogBundle>(bundles) : new ArrayList<CatalogBundle>();
        }
    }

    /** The service's bundles sold in the category. */
    public static ArrayList<CatalogBundle> getByCategory(long serviceId, String category) {
        ArrayList<CatalogBundle> bundles = getAll(serviceId);
        // Walks backwards so that removing an element never skips the next one.
        for (int i = bundles.size() - 1; i >= 0; i--) {
            // category must not be null. Bundles whose category is null never match.
            if (!category.equals(bundles.get(i).category)) {
                bundles.remove(i);
            }
        }
        return bundles;
    }

    /** Keeps the service's bundles as the back end listed them, in place of the earlier ones. */
    public static void store(long serviceId, List<CatalogBundle> bundles) {
        synchronized (stored) {
            // The list is copied, so later changes to the caller's list are not kept. The bundles
            // are shared.
            stored.put(serviceId, new ArrayList<CatalogBundle>(bundles));
        }
    }

    @Override
    public String toString() {
        return title;
    }
}
