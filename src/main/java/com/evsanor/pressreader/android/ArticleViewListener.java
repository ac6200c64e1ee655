/*
 * Forwards events from the library's article web view to the MyLibrary activity. An article change
 * refreshes the search layout, close hides the article view, and a view change rebuilds the
 * options menu and the title.
 */
package com.evsanor.pressreader.android;

import com.evsanor.pressreader.android.core.ArticleCollection;
import com.evsanor.pressreader.android.view.ArticleHtmlWebViewRoot;

final class ArticleViewListener extends ArticleHtmlWebViewRoot.Callback {
    final MyLibrary library;

    ArticleViewListener(MyLibrary library) {
        this.library = library;
    }

    @Override
    public final void onArticleChanged(ArticleCollection.Article arg0, boolean arg1, boolean arg2) {
        // searchLayout is null until onCreateOptionsMenu sets it, and again when search is hidden,
        // so the refresh is skipped then.
        if (library.searchLayout != null) {
            library.searchLayout.refresh();
        }
    }

    @Override
    public final void onClose() {
        if (library.articleView != null) {
            library.articleView.hide(false, false);
        }
    }

    @Override
    public final void onViewChanged() {
        library.supportInvalidateOptionsMenu();
        library.refreshTitle();
    }
}
