package com.evsanor.pressreader.android.search;

import android.content.Context;
import android.database.MatrixCursor;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.evsanor.pressreader.android.core.model.Article;

/**
 * The search box of the action bar (a menu item's action view). The text typed is the page
 * highlight of the reader and gives suggestions of articles under the box; the search key sends
 * the search to the controller.
 */
public class SearchLayout extends SearchView {
    /**
     * CursorAdapter needs a column named "_id"; here it holds the article's index in the result.
     */
    private static final String[] COLUMNS = {"_id", "title"};

    /** The box's text field, which also shows the suggestions. */
    public final AutoCompleteTextView suggestionView;
    private final SearchController controller = new SearchController();
    private SearchResults.Result suggestions;

    public SearchLayout(Context context) {
        this(context, null);
    }

    public SearchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The text field SearchView already holds, found by the appcompat id.
        suggestionView = (AutoCompleteTextView) findViewById(android.support.v7.appcompat.R.id.search_src_text);
        // No cursor until the first suggestions arrive.
        setSuggestionsAdapter(new SimpleCursorAdapter(context, android.R.layout.simple_list_item_1, null,
                new String[] {"title"}, new int[] {android.R.id.text1}, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER));
        controller.suggestionListener = new SearchController.SuggestionListener() {
            @Override
            public void onSuggestions(SearchResults.Result result) {
                showSuggestions(result);
            }
        };
        setOnQueryTextListener(new OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                controller.submit(query);
                // Closes the dropdown so old suggestions don't stay over the results.
                suggestionView.dismissDropDown();
                // true tells SearchView the submit was handled, so it does not run its own default
                // search.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                controller.suggest(text);
                return true;
            }
        });
        setOnSuggestionListener(new OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                // false leaves a highlighted suggestion to SearchView's default handling.
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                // The position is the cursor row, the same as the article's index, since
                // showSuggestions adds one row per article in order. The bound check covers a pick
                // after the list changed.
                if (suggestions != null && position < suggestions.articles.size()) {
                    // A new Result, so selected is not set on the one kept for the dropdown; both
                    // share the articles list.
                    SearchResults.Result picked = new SearchResults.Result(suggestions.query, suggestions.articles);
                    picked.selected = suggestions.articles.get(position);
                    controller.select(picked);
                }
                return true;
            }
        });
    }

    private void showSuggestions(SearchResults.Result result) {
        suggestions = result;
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        int id = 0;
        for (Article article : result.articles) {
            cursor.addRow(new Object[] {id++, article.getTitle()});
        }
        // changeCursor also closes the previous cursor.
        getSuggestionsAdapter().changeCursor(cursor);
    }

    public SearchController getController() {
        return controller;
    }

    /** The text field of the box. */
    public EditText getSearchView() {
        return suggestionView;
    }

    /** Puts the last search back in the box after the screen comes back. */
    public void restoreState() {
        // Only an empty box is filled, so text the user typed is kept. false puts the text back
        // without submitting it.
        if (!TextUtils.isEmpty(controller.lastQuery) && TextUtils.isEmpty(getQuery())) {
            setQuery(controller.lastQuery, false);
        }
    }

    /** Shows the suggestions again for what the box holds, for example after the library changed. */
    public void refresh() {
        // The two-character rule applies: shorter text only cancels the pending search.
        controller.suggest(getQuery().toString());
    }

    public void setSuggestionOnFocusChangeListener(View.OnFocusChangeListener listener) {
        setOnQueryTextFocusChangeListener(listener);
    }

    /** Closes the box to its icon. */
    public void collapse() {
        // Clearing the query without submitting it also cancels pending suggestions through
        // onQueryTextChange.
        setQuery("", false);
        setIconified(true);
    }
}
