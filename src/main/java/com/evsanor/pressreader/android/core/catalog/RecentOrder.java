package com.evsanor.pressreader.android.core.catalog;

import java.util.Date;

/**
 * An issue the account ordered lately, as the catalog reply lists it: the store's "recently read"
 * row shows these (see db.RecentOrdersTable).
 */
public class RecentOrder {
    public long serviceId;
    public String cid;
    public Date issueDate;
    /** The size of the issue's first page, in pixels; 0 when unknown. */
    public int width;
    /**
     * The height of that first page, in pixels; 0 when unknown.
     */
    public int height;
}
