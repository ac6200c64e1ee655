package com.evsanor.pressreader.android.localstore;

/**
 * A page of the store's stack (LocalStore's ViewFlipper): the hub (LocalStoreMain) or a list
 * of publications (LocalStoreDetailedList).
 */
public interface Page {
    /** The page's breadcrumb title. */
    String getTitle();

    /** Shows the catalog's current content again, keeping the page's place. */
    void configureListView();

    /** The page came to the top of the stack. */
    void onActivated();

    /** The page is no longer shown: the screen is paused or another page covers it. */
    void onDeactivated();

    /** Whether the page is the first of the stack, not one opened from another. */
    boolean isRootPage();

    /**
     * Points the page at the services registered now, and tells whether it can still be shown;
     * false when a service it shows is gone.
     */
    boolean validateServices();

    /** The search text changed: the page drops what belongs to the old search (open menus). */
    void refreshSearch();
}
