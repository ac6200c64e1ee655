package com.evsanor.pressreader.android.core.catalog;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceCatalogs;

/**
 * Keeps the catalogs of the services the server answers for up to date: whenever the services
 * or their state change, each catalog that is out of date is loaded again. reset() loads them
 * all again now, as the store's pull to refresh asks.
 */
public class CatalogUpdater implements ServiceCatalogs.ServiceChangeListener {

    /**
     * Registers at once, so every later change of the services reaches onServicesChanged.
     */
    public CatalogUpdater(ServiceCatalogs serviceCatalogs) {
        serviceCatalogs.addListener(this);
    }

    @Override
    public void onServicesChanged() {
        // Services still being checked or offline are skipped, and a catalog that is still current
        // is not loaded again.
        for (Service service : PressReaderApp.App.getServiceCatalogs().getServices(false, false)) {
            Catalog catalog = Catalog.forService(service);
            if (catalog.needsUpdate()) {
                catalog.update();
            }
        }
    }

    /** Starts the update of every catalog, however recent; an update already running goes on. */
    public void reset() {
        for (Service service : PressReaderApp.App.getServiceCatalogs().getServices(false, false)) {
            Catalog.reload(service);
        }
    }
}
