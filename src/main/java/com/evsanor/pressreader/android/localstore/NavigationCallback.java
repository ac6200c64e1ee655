package com.evsanor.pressreader.android.localstore;

import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;

/**
 * What the store's pages ask of the screen that stacks them (LocalStore): open a filter as a new
 * page (or the issue page of a single publication), go back, reload.
 */
public interface NavigationCallback {
    /** Opens the filter's page on top of the stack, or the screen of the publication it names. */
    void openFilter(NewspaperFilter filter);

    /** Goes back to the page at index (a breadcrumb). */
    void popToPage(int index);

    /** Goes back to the first page. */
    void popAllPages();

    /** The catalogs were loaded again: the screen applies what it waited for. */
    void onReloadRequested();
}
