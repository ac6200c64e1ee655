package com.evsanor.pressreader.android.core.catalog;

import com.evsanor.pressreader.android.core.Service;

import java.util.Collections;
import java.util.List;

import static com.evsanor.pressreader.android.PressReaderApp.App;

/**
 * The user's favourite publications ("My publications") across the registered services, as their
 * catalogs hold them. Reached as PressReaderApp.getFavoritesManager().
 */
public class FavoritesManager {

    /**
     * The favourites of the services the server answers for; with includeChecking also of those
     * still being asked, with includeOffline also of those it couldn't be reached for.
     */
    public List<CatalogIssue> getFavorites(boolean includeChecking, boolean includeOffline) {
        List<Service> services = App.getServiceCatalogs().getServices(includeChecking, includeOffline);
        // With no service to ask, the catalog isn't queried, and the empty list returned here
        // can't be changed.
        if (services.isEmpty()) {
            return Collections.emptyList();
        }
        NewspaperFilter filter = new NewspaperFilter(NewspaperFilter.FilterType.Favorites);
        // The filter's other fields keep their defaults: the sort mode from the user settings, no
        // paging and no grouping.
        filter.services = services;
        return App.getCatalog().getIssues(filter);
    }

    /** The favourites can't be relied on while the services are still being checked. */
    public boolean isLocked() {
        return App.getServiceCatalogs().isUpdating();
    }
}
