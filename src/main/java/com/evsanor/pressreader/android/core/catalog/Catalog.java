package com.evsanor.pressreader.android.core.catalog;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;

import com.evsanor.pressreader.android.core.Holder;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.Logger;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.Tasks;
import com.evsanor.pressreader.android.core.catalog.db.ServiceCatalog;

import org.xml.sax.Attributes;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import static com.evsanor.pressreader.android.PressReaderApp.App;

/**
 * The catalog of one service: the publications it offers, each with its latest issue, loaded
 * from the back end. There is one Catalog per service (forService), kept while the app runs.
 * update() loads it again in the background; listeners hear on the loading thread when an update
 * starts and ends, and which entries it changed.
 * <p>
 * Each loaded catalog is imported into the local catalog database (db.ServiceCatalog), which the
 * store's lists query.
 * <p>
 * The call is "get-catalog" with no fields (the default-auth block names the service's account).
 * The reply holds one element per publication:
 * &lt;publication&gt;&lt;cid/&gt;&lt;title/&gt;&lt;issue-date&gt;yyyy-MM-dd&lt;/issue-date&gt;&lt;free&gt;0|1&lt;/free&gt;&lt;/publication&gt;,
 * which may also hold: type (newspaper|magazine), issue-type (a number), language (ISO 639),
 * country (ISO 3166, once per country it is sold in, its own first), category (with code and
 * title), rate, featured (place in the carousel, from 1), favorite, owned, new, radio,
 * restricted, smart, hide-frame, hide-date (0|1), parent (the cid it is a supplement of), group,
 * frequency, provider, alternate-title, issue-number, sequence, width and height (of the first
 * page). It also lists the account's recent orders:
 * &lt;recent-order&gt;&lt;cid/&gt;&lt;issue-date/&gt;&lt;width/&gt;&lt;height/&gt;&lt;/recent-order&gt;.
 */
public class Catalog {

    /** Hears about one catalog's updates, on the thread that loads it. */
    public interface CatalogListener {
        /**
         * An update ended. With reset the entries changed (or the catalog was loaded for the first
         * time): lists built from it are to be rebuilt, and issues holds the changed entries (every
         * entry when the set of publications changed). Otherwise nothing changed or the update
         * failed, and issues is empty.
         */
        void onCatalogUpdated(Catalog catalog, boolean reset, List<CatalogIssue> issues);

        /** An update started or ended: loading, updating and loaded may have changed. */
        void onCatalogChanged(Catalog catalog);
    }

    /** How long a loaded catalog stays current. */
    static final long UPDATE_INTERVAL = 15 * 60 * 1000;

    private static final String TAG = "Catalog";
    /**
     * Keyed by service id, and read or changed only while holding its own lock.
     */
    private static final Map<Long, Catalog> catalogs = new HashMap<>();
    /** The application the catalogs were loaded for: a new one (a test's) starts without them. */
    private static Object catalogsApp;

    /** An update runs: the entries may change when it ends. */
    public volatile boolean loading;
    /** The catalog's entries have been loaded at least once. */
    public volatile boolean loaded;
    /** An update has been started and has not ended. */
    public volatile boolean updating;
    /** Counted down when the running update ends; a waiting thread may set it while loading. */
    public volatile CountDownLatch loadingLatch;

    private final List<CatalogListener> listeners = new CopyOnWriteArrayList<>();
    private Service service;
    /** The entries by id, in the order the back end lists them. */
    private Map<String, CatalogIssue> issues = Collections.emptyMap();
    private long updatedAt;

    private Catalog(Service service) {
        this.service = service;
    }

    /**
     * The catalog of the service, made on first use; null for no service. A service registered
     * again (another account) keeps its catalog, which is then due for an update.
     */
    public static Catalog forService(Service service) {
        if (service == null) {
            return null;
        }
        synchronized (catalogs) {
            // Checked under the same lock on every lookup, so a caller never gets a catalog made
            // for an earlier App.
            if (catalogsApp != App) {
                catalogs.clear();
                catalogsApp = App;
            }
            Catalog catalog = catalogs.get(service.id);
            if (catalog == null) {
                catalog = new Catalog(service);
                catalogs.put(service.id, catalog);
            } else {
                // A different Service object with the same id replaces the kept one and resets
                // updatedAt, so needsUpdate() turns true.
                catalog.setService(service);
            }
            return catalog;
        }
    }

    private synchronized void setService(Service service) {
        // Compared by identity: the same object registered again keeps the time of its last load.
        if (this.service != service) {
            this.service = service;
            updatedAt = 0;
        }
    }

    /** Whether the catalog was never loaded, or was loaded longer than UPDATE_INTERVAL ago. */
    public synchronized boolean needsUpdate() {
        // UPDATE_INTERVAL is 900000 ms. A catalog loaded at time t needs an update from t + 900001
        // ms on.
        return !loaded || System.currentTimeMillis() - updatedAt > UPDATE_INTERVAL;
    }

    /**
     * Loads the catalog from the back end on the app's task queue, unless an update runs. The
     * listeners hear that it started before this returns.
     */
    public void update() {
        final Service target;
        synchronized (this) {
            // The check and the set happen under one lock, so two callers cannot both start a
            // load. The second one returns without queuing a task.
            if (updating) {
                return;
            }
            updating = true;
            loading = true;
            // Read under the lock, so the load uses the service that was current when it started,
            // even if setService replaces it meanwhile.
            target = service;
        }
        // This runs outside the lock, so listener code never runs while holding the catalog's
        // monitor.
        notifyChanged();
        App.getTaskQueue().execute(new Tasks.NamedTask("Catalog - update " + target.name) {
            @Override
            public void run() {
                load(target);
            }
        });
    }

    /** Loads the service's catalog again now, however recent it is. */
    public static void reload(Service service) {
        Catalog catalog = forService(service);
        if (catalog != null) {
            synchronized (catalog) {
                // If an update already runs, update() returns without a second load. A successful
                // end of that update sets updatedAt again.
                catalog.updatedAt = 0;
            }
            catalog.update();
        }
    }

    public void addListener(CatalogListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(CatalogListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listens to the service's catalog, and starts its update when it is out of date; a screen
     * that listens again from time to time so keeps the catalog current.
     */
    public static void addListener(Service service, CatalogListener listener) {
        Catalog catalog = forService(service);
        if (catalog != null) {
            catalog.addListener(listener);
            // A second caller racing here is harmless, because update() itself ignores a start
            // while one runs.
            if (catalog.needsUpdate()) {
                catalog.update();
            }
        }
    }

    public static void removeListener(Service service, CatalogListener listener) {
        Catalog catalog = forService(service);
        if (catalog != null) {
            catalog.removeListener(listener);
        }
    }

    private void load(Service target) {
        // received stays null on failure. Then entries, loaded and updatedAt keep their old
        // values, and listeners get reset false with an empty list.
        List<CatalogIssue> received = null;
        List<RecentOrder> recentOrders = new ArrayList<>();
        try {
            received = fetch(target, recentOrders);
            // The database import comes before the in-memory swap. If it throws, the entries are
            // not replaced and the whole update counts as failed.
            ServiceCatalog.DEFAULT.importCatalog(target, received, recentOrders);
        } catch (Exception e) {
            Logger.instance.log(TAG, "Update of the catalog of " + target.name + " failed", e);
            received = null;
        }

        boolean reset = false;
        List<CatalogIssue> changed = new ArrayList<>();
        synchronized (this) {
            if (received != null) {
                // A LinkedHashMap keeps the back end's order. A duplicate id keeps its first place
                // but takes the data of its last entry.
                Map<String, CatalogIssue> map = new LinkedHashMap<>();
                for (CatalogIssue issue : received) {
                    map.put(issue.id, issue);
                }
                // On the first load, or when ids were added or removed, every entry counts as
                // changed. For example, {A, B} then {A, B, C} reports all three.
                boolean newSet = !loaded || !map.keySet().equals(issues.keySet());
                for (CatalogIssue issue : map.values()) {
                    // Otherwise only entries differing in a field compared by same() are reported.
                    // A change in any other field, such as owned, is not.
                    if (newSet || !same(issue, issues.get(issue.id))) {
                        changed.add(issue);
                    }
                }
                // Changed data may move an entry into or out of a list (favourites, free) or
                // within one (by title, rate or date), so any change rebuilds the lists.
                reset = !changed.isEmpty();
                issues = map;
                loaded = true;
                updatedAt = System.currentTimeMillis();
            }
            // Cleared after success and after failure alike, so a failed update never blocks the
            // next one.
            loading = false;
            updating = false;
        }
        // Counted down only after the state above is set, so a thread woken by the latch sees the
        // result.
        CountDownLatch latch = loadingLatch;
        loadingLatch = null;
        if (latch != null) {
            latch.countDown();
        }

        // Listeners run on the loading thread, outside the lock, and hear onCatalogUpdated before
        // onCatalogChanged.
        for (CatalogListener listener : listeners) {
            listener.onCatalogUpdated(this, reset, changed);
        }
        notifyChanged();
    }

    /** Asks the back end for the service's catalog; its recent orders go to recentOrders. */
    private static List<CatalogIssue> fetch(final Service target, final List<RecentOrder> recentOrders) throws Exception {
        final List<CatalogIssue> received = new ArrayList<>();
        // The Holders carry the element being read from one SAX callback to the next.
        final Holder<CatalogIssue> current = new Holder<>();
        final Holder<Category> category = new Holder<>();
        final Holder<RecentOrder> order = new Holder<>();

        HttpRequestHelper request = new HttpRequestHelper("get-catalog");
        Element publication = request.rootElement.getChild("publication");
        publication.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // Each publication element starts a fresh entry, and the field listeners below
                // fill it.
                current.value = new CatalogIssue(target.id);
            }
        });
        publication.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // An entry without a cid can't be ordered or found again, so it is left out.
                if (current.value.cid != null && !current.value.cid.isEmpty()) {
                    // For a publication, id and productId are both its cid.
                    current.value.id = current.value.cid;
                    current.value.productId = current.value.cid;
                    received.add(current.value);
                }
            }
        });
        // field is final per loop pass, so each listener sets its own field.
        for (final String field : FIELDS) {
            publication.getChild(field).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    set(current.value, field, body.trim(), target);
                }
            });
        }
        Element categoryElement = publication.getChild("category");
        categoryElement.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                category.value = new Category(null, null);
            }
        });
        categoryElement.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // A category without a code is dropped. One without a title takes its code as the
                // title.
                if (category.value.code != null) {
                    if (category.value.title == null) {
                        category.value.title = category.value.code;
                    }
                    current.value.categories.add(category.value);
                    // The first category with a code becomes the entry's main category.
                    if (current.value.category == null) {
                        current.value.category = category.value.code;
                    }
                }
            }
        });
        categoryElement.getChild("code").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                category.value.code = body.trim();
            }
        });
        categoryElement.getChild("title").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                category.value.title = body.trim();
            }
        });

        Element recent = request.rootElement.getChild("recent-order");
        recent.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                order.value = new RecentOrder();
                order.value.serviceId = target.id;
            }
        });
        recent.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // An order without a cid or a readable date is dropped. A missing width or height
                // stays 0.
                if (order.value.cid != null && order.value.issueDate != null) {
                    recentOrders.add(order.value);
                }
            }
        });
        recent.getChild("cid").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                order.value.cid = body.trim();
            }
        });
        recent.getChild("issue-date").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                order.value.issueDate = parseDate(body.trim(), target);
            }
        });
        recent.getChild("width").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                order.value.width = parseInt(body.trim());
            }
        });
        recent.getChild("height").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                order.value.height = parseInt(body.trim());
            }
        });

        request.execute(target);
        return received;
    }

    /** The text elements of a publication, read by set(). */
    private static final String[] FIELDS = {"cid", "title", "issue-date", "free", "type", "issue-type", "language",
            "country", "rate", "featured", "favorite", "owned", "new", "radio", "restricted", "smart", "hide-frame",
            "hide-date", "parent", "group", "frequency", "provider", "alternate-title", "issue-number", "sequence",
            "width", "height"};

    private static void set(CatalogIssue issue, String field, String value, Service target) {
        // "1" or "true" in any case gives true. Anything else, "0" and "" included, gives false.
        boolean flag = "1".equals(value) || "true".equalsIgnoreCase(value);
        switch (field) {
            case "cid":
                issue.cid = value;
                break;
            case "title":
                issue.title = value;
                break;
            case "issue-date":
                issue.setIssueDate(parseDate(value, target));
                break;
            case "free":
                issue.free = flag;
                break;
            case "type":
                issue.publicationType = "magazine".equalsIgnoreCase(value) ? CatalogIssue.PublicationType.Magazine
                        : "newspaper".equalsIgnoreCase(value) ? CatalogIssue.PublicationType.Newspaper : null;
                // type sets issueType only while it is 0, so an issue-type element wins whether it
                // comes before or after type.
                if (issue.issueType == 0 && issue.publicationType != null) {
                    issue.issueType = issue.publicationType == CatalogIssue.PublicationType.Magazine
                            ? CatalogIssue.ISSUE_TYPE_MAGAZINE : CatalogIssue.ISSUE_TYPE_NEWSPAPER;
                }
                break;
            case "issue-type":
                issue.issueType = parseInt(value);
                break;
            case "language":
                // Locale.US keeps lowercasing the same on every device, whatever its language.
                issue.language = value.toLowerCase(Locale.US);
                break;
            case "country":
                // Unknown country codes are skipped. The first known one becomes countryCode.
                CountryInfo country = CountryInfo.findByCode(value);
                if (country != null) {
                    if (issue.countryCode == null) {
                        issue.countryCode = country.isoCode;
                    }
                    issue.countries.add(country);
                }
                break;
            case "rate":
                issue.rate = parseInt(value);
                break;
            case "featured":
                issue.featuredOrder = parseInt(value);
                break;
            case "favorite":
                issue.favorite = flag;
                break;
            case "owned":
                issue.owned = flag;
                break;
            case "new":
                issue.isNew = flag;
                break;
            case "radio":
                issue.hasRadio = flag;
                break;
            case "restricted":
                issue.restricted = flag;
                break;
            case "smart":
                issue.smartAvailable = flag;
                // One element sets all three smart flags to the same value.
                issue.smartEnabled = flag;
                issue.smartVisible = flag;
                break;
            case "hide-frame":
                issue.hideFrame = flag;
                break;
            case "hide-date":
                issue.dateHidden = flag;
                break;
            case "parent":
                // An empty parent or group is kept as null, so the entry is neither a supplement
                // nor grouped.
                issue.parentCid = value.isEmpty() ? null : value;
                break;
            case "group":
                issue.groupName = value.isEmpty() ? null : value;
                break;
            case "frequency":
                issue.frequency = value;
                break;
            case "provider":
                issue.provider = new CatalogIssue.Provider(value);
                break;
            case "alternate-title":
                issue.alternateTitle = value;
                break;
            case "issue-number":
                issue.issueNumber = value;
                break;
            case "sequence":
                issue.sequence = parseInt(value);
                break;
            case "width":
                issue.width = parseInt(value);
                break;
            case "height":
                issue.height = parseInt(value);
                break;
        }
    }

    private static Date parseDate(String value, Service target) {
        try {
            // A new formatter on each call, since SimpleDateFormat is not thread-safe. It parses
            // in the default time zone, and text after the date is ignored. An unreadable date
            // gives null, so the entry has no publicationKey.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(value);
        } catch (ParseException e) {
            Logger.instance.log(TAG, "Bad issue date " + value + " in the catalog of " + target.name, e);
            return null;
        }
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // A missing or bad number gives 0: not featured for featuredOrder, unknown for width
            // and height.
            return 0;
        }
    }

    /** Whether the entry b holds the same data as a; false when b is null. */
    private static boolean same(CatalogIssue a, CatalogIssue b) {
        return b != null
                && a.free == b.free
                && a.favorite == b.favorite
                && a.rate == b.rate
                && a.featuredOrder == b.featuredOrder
                && Objects.equals(a.title, b.title)
                && Objects.equals(a.issueDate, b.issueDate);
    }

    private void notifyChanged() {
        for (CatalogListener listener : listeners) {
            listener.onCatalogChanged(this);
        }
    }
}
