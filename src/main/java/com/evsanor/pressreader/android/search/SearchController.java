package com.evsanor.pressreader.android.search;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.core.MainThreadHandler;
import com.evsanor.pressreader.android.core.Tasks;
import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;
import com.evsanor.pressreader.android.search.model.SearchQuery;

/**
 * Runs the searches of a search box. A search that is sent (the search key) goes first to the
 * listener's onSearch, which may show it itself; otherwise the controller finds the articles and
 * hands the result to onSearchRequested. Typed text gives suggestions: the articles found so far.
 */
public class SearchController {

    /** Told of the searches; each method returns whether it handled the search. */
    public interface Listener {
        /**
         * Returning true ends submit here, and no article search runs.
         */
        default boolean onSearch(SearchQuery query) {
            return false;
        }

        default boolean onSearchRequested(SearchResults.Result result) {
            return false;
        }
    }

    /** Told of the suggestions for the text typed. */
    interface SuggestionListener {
        void onSuggestions(SearchResults.Result result);
    }

    public Listener listener;
    /** The issue searched; the whole library when null. */
    public LibraryIssue issue;
    /** The last text searched, which restoreState puts back in the box. */
    String lastQuery;
    SuggestionListener suggestionListener;
    private Tasks.NamedTask pendingSuggestions;

    /** Sends a search: the listener shows it, or the articles found are handed to it. */
    public void submit(final String text) {
        // Kept even when the listener handles the search, so restoreState can put it back.
        lastQuery = text;
        final SearchQuery query = new SearchQuery(text);
        if (listener != null && listener.onSearch(query)) {
            return;
        }
        // The result arrives on the main thread. What onSearchRequested returns is ignored here.
        find(query, new SuggestionListener() {
            @Override
            public void onSuggestions(SearchResults.Result result) {
                if (listener != null) {
                    listener.onSearchRequested(result);
                }
            }
        });
    }

    /** The user picked one of the suggested articles. */
    public void select(SearchResults.Result result) {
        // If onSearchRequested declines the pick, it falls back to onSearch with the pick's query.
        // Without a listener nothing happens.
        if (listener != null && !listener.onSearchRequested(result)) {
            listener.onSearch(result.query);
        }
    }

    /** Looks for the typed text; the suggestions arrive on the main thread. Blank text gives none. */
    public void suggest(String text) {
        // Any new text, even blank, cancels the search still running for older text.
        if (pendingSuggestions != null) {
            pendingSuggestions.cancel();
            pendingSuggestions = null;
        }
        // Fewer than two characters after trimming gives no search; " a " trims to "a".
        if (text == null || text.trim().length() < 2 || suggestionListener == null) {
            return;
        }
        pendingSuggestions = find(new SearchQuery(text.trim()), suggestionListener);
    }

    private Tasks.NamedTask find(final SearchQuery query, final SuggestionListener target) {
        // The issue is read once, here, so changing issue later does not change a search already
        // queued.
        final LibraryIssue searched = issue;
        Tasks.NamedTask task = new Tasks.NamedTask("SearchController find") {
            @Override
            public void run() {
                final SearchResults.Result result = SearchResults.find(query, searched);
                // The check comes after the search, so a cancelled search still runs to the end,
                // but its result is dropped.
                if (cancelled.get()) {
                    return;
                }
                MainThreadHandler.init();
                MainThreadHandler.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        target.onSuggestions(result);
                    }
                });
            }
        };
        PressReaderApp.App.getTaskQueue().execute(task);
        // suggest keeps this to cancel it. submit drops it, so only suggestion searches can be
        // cancelled.
        return task;
    }
}
