/*
 * Keeps one manager per service id in a shared map and lists each service's bundles from the
 * server on the app's task queue. A caller checks isUpdateNeeded and then calls update with a
 * listener; that listener must call finishUpdate, the only place the updating flag is cleared, and
 * until then isUpdateNeeded answers false. fetch parses the reply with SAX listeners into
 * CatalogBundle objects, and update stores them under the service id. processBundles later
 * attaches the catalog's issues to each bundle by its cids.
 */
package com.evsanor.pressreader.android.se.bundle;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.Logger;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.Tasks;
import com.evsanor.pressreader.android.core.catalog.CatalogBundle;
import com.evsanor.pressreader.android.core.catalog.CatalogIssue;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps a service's bundles current. The call is "get-bundles" with no fields; the reply lists
 * &lt;bundle&gt;&lt;id/&gt;&lt;title/&gt;&lt;description/&gt;&lt;category/&gt;&lt;size/&gt;&lt;price/&gt;&lt;cid/&gt;...&lt;/bundle&gt;,
 * one cid per publication the bundle's issues are picked among. The bundles are kept in
 * CatalogBundle.
 */
public final class BundleManager {

    /** Hears, on the updating thread, that an update ended; it then calls finishUpdate(). */
    public interface UpdateListener {
        void onUpdated();
    }

    /** How long a listing stays current. */
    private static final long UPDATE_INTERVAL = 15 * 60 * 1000;
    /**
     * Keyed by service id and guarded by synchronizing on the map itself in getInstance.
     */
    private static final Map<Long, BundleManager> managers = new HashMap<Long, BundleManager>();

    private final Service service;
    /**
     * Time of the last successful listing in milliseconds. It is 0 until one succeeds, and a
     * failed fetch leaves it unchanged.
     */
    private long updatedAt;
    /**
     * Set by update and cleared only by finishUpdate, so a listener that never calls finishUpdate
     * makes every later isUpdateNeeded return false.
     */
    private boolean updating;

    private BundleManager(Service service) {
        this.service = service;
    }

    /** The manager of the service's bundles; null for no service. */
    public static BundleManager getInstance(Service service) {
        if (service == null) {
            return null;
        }
        synchronized (managers) {
            BundleManager manager = managers.get(service.id);
            // The != test compares objects, not ids. A new Service object with a cached id
            // therefore replaces the manager, and its update time and flag start over.
            if (manager == null || manager.service != service) {
                manager = new BundleManager(service);
                managers.put(service.id, manager);
            }
            return manager;
        }
    }

    /** Whether the bundles were never listed, or longer ago than UPDATE_INTERVAL, and no update runs. */
    public synchronized boolean isUpdateNeeded() {
        // With UPDATE_INTERVAL at 900000 ms, a listing made at time t stays current through
        // t+900000, and at t+900001 an update is needed.
        return !updating && (updatedAt == 0 || System.currentTimeMillis() - updatedAt > UPDATE_INTERVAL);
    }

    /** Lists the bundles anew on the app's task queue; a failed call keeps the earlier ones. */
    public void update(final UpdateListener listener) {
        synchronized (this) {
            // Set before the task is queued, so a concurrent isUpdateNeeded already sees the
            // update as running.
            updating = true;
        }
        PressReaderApp.App.getTaskQueue().execute(new Tasks.NamedTask("BundleManager - update " + service.name) {
            @Override
            public void run() {
                try {
                    // If fetch throws, store is not called and the bundles stored earlier remain.
                    CatalogBundle.store(service.id, fetch());
                    synchronized (BundleManager.this) {
                        updatedAt = System.currentTimeMillis();
                    }
                } catch (Exception e) {
                    Logger.instance.log("BundleManager", "No bundles for " + service.name, e);
                }
                // Called after success and failure alike, on the task queue's thread.
                listener.onUpdated();
            }
        });
    }

    public synchronized void finishUpdate() {
        updating = false;
    }

    /** Finds each bundle's publications in the catalog; those it doesn't list are left out. */
    public static void processBundles(List<CatalogBundle> bundles) {
        for (CatalogBundle bundle : bundles) {
            List<CatalogIssue> issues = new ArrayList<CatalogIssue>();
            for (String cid : bundle.cids) {
                // A cid the catalog can't find is dropped, so a bundle can have fewer issues than
                // cids, or none.
                CatalogIssue issue = PressReaderApp.App.getCatalog().findIssue(bundle.serviceId, cid);
                if (issue != null) {
                    issues.add(issue);
                }
            }
            bundle.issues = issues;
        }
    }

    private List<CatalogBundle> fetch() throws Exception {
        final List<CatalogBundle> bundles = new ArrayList<CatalogBundle>();
        // A one-slot array lets the anonymous listeners share and replace the bundle being parsed.
        final CatalogBundle[] current = new CatalogBundle[1];
        HttpRequestHelper request = new HttpRequestHelper("get-bundles");
        Element bundle = request.rootElement.getChild("bundle");
        bundle.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // Each bundle start makes a fresh bundle tied to this service; its child elements
                // fill it, and its end adds it to the list.
                current[0] = new CatalogBundle();
                current[0].serviceId = service.id;
            }
        });
        bundle.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                bundles.add(current[0]);
            }
        });
        bundle.getChild("id").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // A non-numeric id makes Long.parseLong throw NumberFormatException while the
                // reply is parsed.
                current[0].id = Long.parseLong(body.trim());
            }
        });
        bundle.getChild("title").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                current[0].title = body;
            }
        });
        bundle.getChild("description").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                current[0].description = body;
            }
        });
        bundle.getChild("category").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                current[0].category = body;
            }
        });
        bundle.getChild("size").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                current[0].size = Integer.parseInt(body.trim());
            }
        });
        bundle.getChild("price").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                current[0].price = body;
            }
        });
        bundle.getChild("cid").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // Each cid element appends in reply order, so one bundle can name many
                // publications.
                current[0].cids.add(body);
            }
        });
        // The listeners above fill bundles while execute parses the reply, so the list is complete
        // only once execute returns.
        request.execute(service);
        return bundles;
    }
}
