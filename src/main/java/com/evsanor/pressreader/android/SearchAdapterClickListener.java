/*
 * Click handler that runs the opinion trends search on the adapter's activity with the query fixed
 * when the listener was created.
 */
package com.evsanor.pressreader.android;

import android.view.View;

final class SearchAdapterClickListener implements View.OnClickListener {
    final OpinionTrendsActivity.SearchAdapter adapter;
    final String query;

    SearchAdapterClickListener(OpinionTrendsActivity.SearchAdapter searchAdapter, String str) {
        this.adapter = searchAdapter;
        this.query = str;
    }

    @Override
    public final void onClick(View view) {
        OpinionTrendsActivity.search(this.adapter.activity, this.query);
    }
}
