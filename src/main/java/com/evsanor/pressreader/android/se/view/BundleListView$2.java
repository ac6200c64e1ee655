package com.evsanor.pressreader.android.se.view;

import android.view.View;

import com.evsanor.pressreader.android.core.catalog.CatalogBundle;

/**
 * A tap on a bundle's row, when the rows are added to a plain container; the row carries the
 * bundle as its tag.
 */
final class BundleListView$2 implements View.OnClickListener {
    final BundleListView listView;
    final View row;

    BundleListView$2(BundleListView listView, View row) {
        this.listView = listView;
        this.row = row;
    }

    @Override
    public void onClick(View v) {
        listView.select((CatalogBundle) row.getTag());
    }
}
