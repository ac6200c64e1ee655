package com.evsanor.pressreader.android;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Suggestion adapter whose rows come from the captured view list, not from the cursor, so bindView
 * and newView are never used by getView.
 */
final class SuggestionsTask$6 extends CursorAdapter {
    final List val$views;
    final SuggestionsTask this$1;

    SuggestionsTask$6(SuggestionsTask outer, Context context, Cursor cursor, List views) {
        super(context, cursor);
        this.this$1 = outer;
        this.val$views = views;
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent) {
        return null;
    }

    // rows are prebuilt views, one per position
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // The position must be within the list, or get throws. convertView is never reused.
        return (View) this.val$views.get(position);
    }
}
