package com.evsanor.pressreader.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.ArticleCollection;
import com.evsanor.pressreader.android.core.model.Article;
import com.evsanor.pressreader.android.core.model.IssueIndex;
import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;
import com.evsanor.pressreader.android.dialog.TextViewWebViewController;
import com.evsanor.pressreader.android.search.SearchLayout;
import com.evsanor.pressreader.android.search.SearchResults;
import com.evsanor.pressreader.android.search.model.SearchQuery;

/**
 * The article view laid over the pages (the reader) or the library: a web view that shows one
 * article at a time, or a search's results (see TextViewWebViewController). It stays invisible
 * until something is shown, and tells its listener what it shows.
 */
public class ArticleHtmlWebViewRoot extends FrameLayout {

    /** Told what the article view shows; every method does nothing unless overridden. */
    public abstract static class Callback {
        /** The view was closed by the user (Back, or a page view of the article). */
        public void onClose() {
        }

        /** Another article, or the search results, or nothing is shown now. */
        public void onArticleChanged() {
        }

        /** The article shown is on another page, which is now the issue's current page. */
        public void onPageChanged() {
        }

        public void onCommentsCountChanged(String articleId, int count) {
        }

        public void onBookmarkChanged(String articleId, String bookmarkId) {
        }

        /** The user asked to see the article on its page. */
        public void onArticleSelected(Article article, boolean finishRequested, boolean showArticle) {
        }

        /** The title of what is shown: the article's, the search's, or null when closed. */
        public void onTitleReceived(String title) {
        }

        public void onArticleChanged(ArticleCollection.Article article, boolean z, boolean z2) {
        }

        /** The view was shown or hidden. */
        public void onViewChanged() {
        }

        public void onArticleLoaded(com.evsanor.pressreader.android.core.article.Article article, boolean z, boolean z2) {
        }

        public void onReloadRequested() {
        }
    }

    public Callback listener;
    private TextViewWebViewController controller;
    private WebView webView;
    private SearchLayout searchLayout;
    private boolean needsReload;
    private boolean myLibraryClickFinish = true;
    private boolean searchesLibrary;

    public ArticleHtmlWebViewRoot(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the view up for an issue, in SmartFlow or Search mode; with no issue, the library is
     * searched. The container is the screen's content the view lies over.
     */
    public void init(ViewGroup container, LibraryIssue issue, IssueIndex index, TextViewWebViewController.Mode mode) {
        // The web view is created once. A later init swaps only the controller.
        if (webView == null) {
            webView = new WebView(getContext());
            addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        controller = new TextViewWebViewController(this, webView, issue, index, mode);
        // With no issue, showPage opens the article's own issue in the reader instead of following
        // it in place.
        searchesLibrary = issue == null;
    }

    /** The controller of what is shown; null until init. */
    public TextViewWebViewController getArticleController() {
        return controller;
    }

    /** The search box whose search the view shows. */
    public void setSearchLayout(SearchLayout searchLayout) {
        this.searchLayout = searchLayout;
    }

    /** Keeps the content clear of the navigation bar, which comes and goes in full screen. */
    public void notifySystemInsets() {
        Rect frame = new Rect();
        getWindowVisibleDisplayFrame(frame);
        // This is the part of the root view below the visible frame. With a root height of 1920
        // and frame.bottom 1794, the padding is 126. Negative values become 0. Padding is set only
        // on a change, to avoid a needless layout.
        int hidden = getRootView().getHeight() - frame.bottom;
        int bottom = Math.max(0, hidden);
        if (getPaddingBottom() != bottom) {
            setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), bottom);
        }
    }

    /**
     * Shows an article. With none, the article shown stays unless the page changed meanwhile
     * (setNeedsReload); otherwise the first article of the current page is shown.
     */
    public void showArticle(Article article) {
        if (controller == null) {
            return;
        }
        // A null article reloads only after a page change, or when nothing is shown yet.
        if (article != null || needsReload || controller.currentArticle == null) {
            controller.showArticle(article);
        }
        // This is cleared even when an article was given, because that article already replaced
        // the old one.
        needsReload = false;
        show();
    }

    public void showSearchResults(SearchQuery query) {
        if (controller == null) {
            return;
        }
        controller.showSearchResults(query);
        if (searchLayout != null) {
            searchLayout.clearFocus();
        }
        show();
    }

    /** Shows what a search found: the article the user picked among them, or the list. */
    public void showSearchResult(SearchResults.Result result) {
        if (controller == null) {
            return;
        }
        controller.showResult(result);
        show();
    }

    /** Goes to the comments of the article shown, after the user added an opinion. */
    public void showComments(String webName) {
        if (controller != null) {
            show();
            controller.showComments(webName);
        }
    }

    public void showUserProfile(SearchQuery profile) {
        if (controller != null) {
            controller.showUserProfile(profile);
            show();
        }
    }

    private void show() {
        // onViewChanged fires only on the change from hidden to shown, not on each new content.
        boolean wasShown = getVisibility() == VISIBLE;
        setVisibility(VISIBLE);
        bringToFront();
        controller.setActive(true);
        onContentChanged();
        if (!wasShown && listener != null) {
            listener.onViewChanged();
        }
    }

    /** Hides the view; without keep, what it showed is dropped. */
    public void hide(boolean animate, boolean keep) {
        // Hiding an already hidden view does nothing, and the listener hears nothing.
        if (getVisibility() != VISIBLE) {
            return;
        }
        setVisibility(INVISIBLE);
        if (controller != null) {
            controller.setActive(false);
            if (!keep) {
                // With the article dropped, the next showArticle(null) shows the current page's
                // first article.
                controller.currentArticle = null;
            }
        }
        if (listener != null) {
            listener.onArticleChanged();
            listener.onTitleReceived(null);
            listener.onViewChanged();
        }
    }

    /** What is shown changed: the listener learns it, with its title. */
    public void onContentChanged() {
        // controller must be set by init before this runs with a listener, because it is read
        // without a check.
        if (listener == null) {
            return;
        }
        listener.onArticleChanged();
        listener.onArticleChanged((ArticleCollection.Article) null, false, false);
        Article article = controller.currentArticle;
        if (article != null) {
            listener.onTitleReceived(article.getTitle());
        } else if (controller.mode == TextViewWebViewController.Mode.Search && controller.searchQuery != null) {
            listener.onTitleReceived(getContext().getString(R.string.search_results));
        }
    }

    /** The page shown under the view changed; an article asked for without one follows it. */
    public void setNeedsReload(boolean needsReload) {
        this.needsReload = needsReload;
    }

    /** Whether the library finishes when an article found there is opened on its page. */
    public void setMyLibraryClickFinish(boolean finish) {
        myLibraryClickFinish = finish;
    }

    /**
     * Shows the article on its page. The reader follows it itself; an article the library found
     * opens its issue in the reader at the article.
     */
    public void showPage(Article article) {
        if (listener != null) {
            listener.onArticleSelected(article, false, true);
        }
        LibraryIssue issue = article.info != null ? article.info.issue : null;
        // The reader can be opened only when the article knows both its issue and its page.
        // article itself must not be null.
        if (searchesLibrary && getContext() instanceof Activity && issue != null && article.page != null) {
            Intent intent = PressReaderApp.App.getIntents().createReaderIntent();
            intent.putExtra("issue_id", issue.getIssueId());
            intent.putExtra("article_id", article.getId());
            // The page number is sent as a String.
            intent.putExtra("page_number", String.valueOf(article.page.pageNumber));
            getContext().startActivity(intent);
            if (myLibraryClickFinish) {
                ((Activity) getContext()).finish();
            }
        }
        // This runs in every case and needs init to have been called.
        controller.close();
    }
}
