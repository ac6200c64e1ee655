package com.evsanor.pressreader.android.localstore;

import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;

/**
 * A list page of the store as it is saved with the page stack (Gson): its filter, whether it is
 * the stack's first page, the first entry shown, and whether its services follow the store's.
 */
public class LocalStoreState implements Cloneable {
    /**
     * Must not be null: the constructor and clone() read it.
     */
    public NewspaperFilter filter;
    /** The page is the first of the stack, with no hub under it. */
    public boolean isRoot = true;
    /** The id of the first entry shown, to scroll back to; null for the top. */
    public String firstIssueId;
    /** The filter's services are the store's current ones, taken again at each load. */
    public boolean servicesFromCache;

    public LocalStoreState(NewspaperFilter filter) {
        this.filter = filter;
        // Linked-service and group filters keep the services they were made with. Any other filter
        // takes the store's services again at each load.
        this.servicesFromCache = filter.type != NewspaperFilter.FilterType.LinkedService
                && filter.type != NewspaperFilter.FilterType.LinkedServiceWithDates && filter.groupId == null;
    }

    /** A copy with its own copy of the filter. */
    @Override
    public Object clone() {
        try {
            LocalStoreState copy = (LocalStoreState) super.clone();
            // The filter is copied so that changing the copy's filter leaves this state's filter
            // as it was. The other fields are copied by super.clone().
            copy.filter = (NewspaperFilter) filter.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable.
            throw new AssertionError(e);
        }
    }
}
