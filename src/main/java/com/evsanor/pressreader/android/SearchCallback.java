/*
 * Takes search results that the search controller asks to show and hands them to the library's UI
 * thread for display. It returns false when the library has no article view to show them in.
 */
package com.evsanor.pressreader.android;

import com.evsanor.pressreader.android.search.SearchController;
import com.evsanor.pressreader.android.search.SearchResults;

final class SearchCallback implements SearchController.Listener {
    final MyLibrary library;

    SearchCallback(MyLibrary library) {
        this.library = library;
    }

    @Override
    public final boolean onSearchRequested(SearchResults.Result data) {
        if (library.articleView != null) {
            library.runOnUiThread(
                new ShowSearchResultRunnable(this, data));
            // true is returned at once, before the result is shown on the UI thread.
            return true;
        }

        return false;
    }
}
