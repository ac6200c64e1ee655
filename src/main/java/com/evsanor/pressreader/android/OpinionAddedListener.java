package com.evsanor.pressreader.android;

import com.evsanor.pressreader.android.dialog.TextViewDialog;
import com.evsanor.pressreader.android.search.model.SearchQuery;

/**
 * Dialog listener that reacts only to added opinions. Every other callback is a no-op.
 */
final class OpinionAddedListener implements TextViewDialog.TextViewListener {
    /**
     * Its textViewDialog and refresh are what this listener uses.
     */
    final OpinionTrendsActivity this$0;

    OpinionAddedListener(OpinionTrendsActivity activity) {
        super();
        this.this$0 = activity;
    }

    @Override
    public final void onBookmarkAdded(String id) {
    }

    @Override
    public final void onCommentCountChanged(String id, int count) {
    }

    @Override
    public final void onCopyRequested() {
    }

    @Override
    public final void onDismissRequested() {
    }

    @Override
    public final void onListenRequested() {
    }

    /**
     * An opinion was added in the open text dialog: the map and the lists load again to show it.
     * Nothing happens when textViewDialog is null.
     */
    @Override
    public final void onOpinionAdded(String script) {
        // The script argument is unused. Only whether a dialog is still set decides whether a
        // refresh runs.
        if(this.this$0.textViewDialog != null) {
            this.this$0.refresh();
        }
    }

    /**
     * Search results and profile requests from the dialog are ignored on this screen.
     */
    @Override
    public final void onSearchResult(SearchQuery query) {
    }

    @Override
    public final void onTextViewRequested() {
    }

    @Override
    public final void onUserProfileRequested(SearchQuery query) {
    }
}
