/*
 * Fills the bundle list screen on the main thread once the loaders have gathered the view's
 * bundles. It reads the view's bundle list and list container, then shows one of three things: an
 * empty message, a ListView backed by a BundleAdapter, or a plain ViewGroup with one adapter row
 * added per bundle. In every case it then hides the loading indicator.
 */
package com.evsanor.pressreader.android.se.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.core.catalog.CatalogBundle;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.se.bundle.BundleAdapter;

import java.util.List;

final class BundleListPopulator implements Runnable {
    final BundleView bundleView;

    BundleListPopulator(BundleView bundleView) {
        this.bundleView = bundleView;
    }

    @Override
    public final void run() {
        BundleListView listView = bundleView.bundleListView;
        List<CatalogBundle> bundles = bundleView.bundles;

        View sourceView = listView.findViewById(R.id.bundle_list);
        // An empty list shows the empty-text view and leaves the list itself hidden, as
        // loadBundles left it GONE.
        if (bundles.size() == 0) {
            View textView = listView.findViewById(R.id.bundle_list_empty_text);
            textView.setVisibility(View.VISIBLE);
        }
        else if(sourceView instanceof ListView) {
            ListView bundlesList = (ListView)listView.findViewById(R.id.bundle_list);
            bundlesList.setVisibility(View.VISIBLE);
            if (bundles != null) {
                bundlesList.setAdapter(new BundleAdapter(PressReaderApp.App.getApplicationContext(), bundles));
            }
            bundlesList.setOnItemClickListener(new BundleListView.ListItemClickListener(listView, bundlesList));

        }
        else {
            // When bundle_list is not a ListView, every row is built up front with no view
            // recycling. Only rows that carry a tag get a click listener.
            ViewGroup bundlesList = (ViewGroup)listView.findViewById(R.id.bundle_list);
            bundlesList.setVisibility(View.VISIBLE);
            if (bundles != null) {
                BundleAdapter adapter = new BundleAdapter(PressReaderApp.App.getApplicationContext(), bundles);
                for (int i = 0; i < adapter.getCount(); i++) {
                    View bundleView = adapter.getView(i, null, null);
                    bundlesList.addView(bundleView);
                    if (bundleView.getTag() != null) {
                        bundleView.setOnClickListener(new BundleListView.RowClickListener(listView, bundleView));
                    }
                }
            }
        }

        // Runs after every branch, so the loading indicator that loadBundles showed is always
        // hidden.
        View textView = listView.findViewById(R.id.bundle_categories_loading);
        textView.setVisibility(View.GONE);
    }
}
