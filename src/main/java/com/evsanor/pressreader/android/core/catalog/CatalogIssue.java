package com.evsanor.pressreader.android.core.catalog;

import java.util.Date;

/**
 * One entry of a service's catalog: a publication with its latest issue, as the back end lists
 * it (see Catalog).
 */
public class CatalogIssue {
    /** The entry's key in lists; for a publication, its cid. */
    public String id;
    /** The publication's content id, which orders and the library use. */
    public String cid;
    public String title;
    /** The date of the latest issue; null when the catalog gave none. */
    public Date issueDate;
    /** Issues of the publication cost nothing. */
    public boolean free;

    private final long serviceId;

    public CatalogIssue(long serviceId) {
        this.serviceId = serviceId;
    }

    /** The id of the service whose catalog lists this entry. */
    public long getServiceId() {
        return serviceId;
    }
}
