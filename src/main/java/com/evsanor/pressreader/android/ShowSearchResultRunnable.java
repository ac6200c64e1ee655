package com.evsanor.pressreader.android;

import com.evsanor.pressreader.android.search.SearchResults;
import com.evsanor.pressreader.android.view.ArticleHtmlWebViewRoot;

/**
 * Opens a search result in the library's article view; posted to the UI thread by SearchCallback.
 */
final class ShowSearchResultRunnable implements Runnable {
    final SearchCallback callback;
    final SearchResults.Result result;

    ShowSearchResultRunnable(SearchCallback callback, SearchResults.Result result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public final void run() {
        ArticleHtmlWebViewRoot articleView = callback.library.articleView;
        // The runnable runs later on the UI thread, and the article view may be gone by then. The
        // title is refreshed only when a result is shown.
        if (articleView != null) {
            articleView.showSearchResult(result);
            callback.library.refreshTitle();
        }
    }
}
