package com.evsanor.pressreader.android.se.view;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evsanor.pressreader.android.core.catalog.CatalogBundle;

/**
 * A tap on a bundle of the list, when the bundles are shown as a ListView.
 */
final class BundleListView$1 implements AdapterView.OnItemClickListener {
    final BundleListView listView;
    final ListView bundlesList;

    BundleListView$1(BundleListView listView, ListView bundlesList) {
        this.listView = listView;
        this.bundlesList = bundlesList;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        listView.select((CatalogBundle) bundlesList.getItemAtPosition(position));
    }
}
