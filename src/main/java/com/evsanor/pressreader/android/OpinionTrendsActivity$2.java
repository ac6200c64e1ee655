package com.evsanor.pressreader.android;

import com.evsanor.pressreader.android.dialog.TextViewDialog;
import com.evsanor.pressreader.android.search.SearchResults;

/**
 * Dialog listener that reacts only to added opinions. Every other callback is a no-op.
 */
final class OpinionTrendsActivity$2 implements TextViewDialog.TextViewListener {
    final OpinionTrendsActivity this$0;

    OpinionTrendsActivity$2(OpinionTrendsActivity activity) {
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
     * Hands the script to the open text dialog. Nothing happens when textViewDialog is null.
     */
    @Override
    public final void onOpinionAdded(String script) {
        if(this.this$0.textViewDialog != null) {
            this.this$0.textViewDialog.runJavaScriptLater(script);
        }
    }

    @Override
    public final void onSearchResult(SearchResults.SearchQuery query) {
    }

    @Override
    public final void onTextViewRequested() {
    }

    @Override
    public final void onUserProfileRequested(SearchResults.SearchQuery query) {
    }
}
