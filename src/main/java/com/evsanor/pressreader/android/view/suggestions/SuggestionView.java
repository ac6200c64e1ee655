package com.evsanor.pressreader.android.view.suggestions;

import android.content.Context;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;

/**
 * A search box that reports its text: every change goes to textCallback and a submitted query
 * to textSelectCallback (each may be null). The suggestions shown under it are the screen's.
 */
public class SuggestionView extends SearchView {

    public interface TextCallback {
        void onTextChanged(String text);
    }

    public interface TextSelectCallback {
        void onTextSelected(String text);
    }

    /**
     * Read at each event, so a callback can be set, changed or cleared at any time.
     */
    public TextCallback textCallback;
    public TextSelectCallback textSelectCallback;

    public SuggestionView(Context context) {
        this(context, null);
    }

    public SuggestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnQueryTextListener(new OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (textSelectCallback != null) {
                    textSelectCallback.onTextSelected(query);
                }
                // Returning true keeps SearchView from running its default submit action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (textCallback != null) {
                    textCallback.onTextChanged(newText);
                }
                // Returning true keeps SearchView from showing suggestions of its own. The screen
                // shows them.
                return true;
            }
        });
    }
}
