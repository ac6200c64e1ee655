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

import org.xml.sax.Attributes;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.evsanor.pressreader.android.PressReaderApp.App;

/**
 * The catalog of one service: the publications it offers, each with its latest issue, loaded
 * from the back end. There is one Catalog per service (forService), kept while the app runs.
 * update() loads it again in the background; listeners hear on the loading thread when an update
 * starts and ends, and which entries it changed.
 * <p>
 * The call is "get-catalog" with no fields (the default-auth block names the service's account).
 * The reply holds one element per publication:
 * &lt;publication&gt;&lt;cid/&gt;&lt;title/&gt;&lt;issue-date&gt;yyyy-MM-dd&lt;/issue-date&gt;&lt;free&gt;0|1&lt;/free&gt;&lt;/publication&gt;.
 */
public class Catalog {

    /** Hears about one catalog's updates, on the thread that loads it. */
    public interface CatalogListener {
        /**
         * An update ended. With reset the set of publications changed (or the catalog was loaded
         * for the first time): lists built from it are to be rebuilt, and issues holds every entry.
         * Otherwise issues holds the entries whose data changed; it is empty when nothing changed
         * or the update failed.
         */
        void onCatalogUpdated(Catalog catalog, boolean reset, List<CatalogIssue> issues);

        /** An update started or ended: loading, updating and loaded may have changed. */
        void onCatalogChanged(Catalog catalog);
    }

    /** How long a loaded catalog stays current. */
    static final long UPDATE_INTERVAL = 15 * 60 * 1000;

    private static final String TAG = "Catalog";
    private static final Map<Long, Catalog> catalogs = new HashMap<>();

    /** An update runs and the catalog has no entries yet. */
    public volatile boolean loading;
    /** The catalog's entries have been loaded at least once. */
    public volatile boolean loaded;
    /** An update has been started and has not ended. */
    public volatile boolean updating;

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
            Catalog catalog = catalogs.get(service.id);
            if (catalog == null) {
                catalog = new Catalog(service);
                catalogs.put(service.id, catalog);
            } else {
                catalog.setService(service);
            }
            return catalog;
        }
    }

    private synchronized void setService(Service service) {
        if (this.service != service) {
            this.service = service;
            updatedAt = 0;
        }
    }

    /** Whether the catalog was never loaded, or was loaded longer than UPDATE_INTERVAL ago. */
    public synchronized boolean needsUpdate() {
        return !loaded || System.currentTimeMillis() - updatedAt > UPDATE_INTERVAL;
    }

    /** Loads the catalog from the back end on the app's task queue, unless an update runs. */
    public synchronized void update() {
        if (updating) {
            return;
        }
        updating = true;
        loading = !loaded;
        final Service target = service;
        App.getTaskQueue().execute(new Tasks.NamedTask("Catalog - update " + target.name) {
            @Override
            public void run() {
                load(target);
            }
        });
    }

    public void addListener(CatalogListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(CatalogListener listener) {
        listeners.remove(listener);
    }

    private void load(Service target) {
        notifyChanged();

        List<CatalogIssue> received = null;
        try {
            received = fetch(target);
        } catch (Exception e) {
            Logger.instance.log(TAG, "Update of the catalog of " + target.name + " failed", e);
        }

        boolean reset = false;
        List<CatalogIssue> changed = new ArrayList<>();
        synchronized (this) {
            if (received != null) {
                Map<String, CatalogIssue> map = new LinkedHashMap<>();
                for (CatalogIssue issue : received) {
                    map.put(issue.id, issue);
                }
                reset = !loaded || !map.keySet().equals(issues.keySet());
                for (CatalogIssue issue : map.values()) {
                    if (reset || !same(issue, issues.get(issue.id))) {
                        changed.add(issue);
                    }
                }
                issues = map;
                loaded = true;
                updatedAt = System.currentTimeMillis();
            }
            loading = false;
            updating = false;
        }

        for (CatalogListener listener : listeners) {
            listener.onCatalogUpdated(this, reset, changed);
        }
        notifyChanged();
    }

    /** Asks the back end for the service's catalog. */
    private static List<CatalogIssue> fetch(final Service target) throws Exception {
        final List<CatalogIssue> received = new ArrayList<>();
        final Holder<CatalogIssue> current = new Holder<>();
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        HttpRequestHelper request = new HttpRequestHelper("get-catalog");
        Element publication = request.rootElement.getChild("publication");
        publication.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                current.value = new CatalogIssue(target.id);
            }
        });
        publication.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // An entry without a cid can't be ordered or found again, so it is left out.
                if (current.value.cid != null && !current.value.cid.isEmpty()) {
                    current.value.id = current.value.cid;
                    received.add(current.value);
                }
            }
        });
        publication.getChild("cid").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                current.value.cid = body.trim();
            }
        });
        publication.getChild("title").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                current.value.title = body;
            }
        });
        publication.getChild("issue-date").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                try {
                    current.value.issueDate = dateFormat.parse(body.trim());
                } catch (ParseException e) {
                    Logger.instance.log(TAG, "Bad issue date " + body + " in the catalog of " + target.name, e);
                }
            }
        });
        publication.getChild("free").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                current.value.free = "1".equals(body.trim()) || "true".equalsIgnoreCase(body.trim());
            }
        });

        request.execute(target);
        return received;
    }

    /** Whether the entry b holds the same data as a; false when b is null. */
    private static boolean same(CatalogIssue a, CatalogIssue b) {
        return b != null
                && a.free == b.free
                && Objects.equals(a.title, b.title)
                && Objects.equals(a.issueDate, b.issueDate);
    }

    private void notifyChanged() {
        for (CatalogListener listener : listeners) {
            listener.onCatalogChanged(this);
        }
    }
}
