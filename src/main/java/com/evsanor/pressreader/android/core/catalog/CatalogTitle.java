package com.evsanor.pressreader.android.core.catalog;

/**
 * The publication a bundle offer is for, as the offer names it: its cid and title.
 */
public class CatalogTitle {
    public String cid;
    public String title;

    /**
     * Both values are kept as given; either may be null.
     */
    public CatalogTitle(String cid, String title) {
        this.cid = cid;
        this.title = title;
    }
}
