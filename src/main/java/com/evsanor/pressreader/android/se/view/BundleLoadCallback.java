/*
 * Finishes a BundleLoader run after the bundle manager's update completes. It closes the update,
 * fills the view's bundle list if it is not filled yet, processes the list and posts a
 * BundleListPopulator to the main thread. It repeats the fill steps BundleLoader uses when no
 * update is needed.
 */
package com.evsanor.pressreader.android.se.view;

import android.os.Handler;
import android.os.Looper;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.catalog.CatalogBundle;
import com.evsanor.pressreader.android.se.bundle.BundleManager;

import java.util.ArrayList;

import rx.Observable;

final class BundleLoadCallback implements BundleManager.UpdateListener {
    final BundleManager bundleManager;
    final BundleLoader loader;

    BundleLoadCallback(BundleLoader loader, BundleManager bundleManager) {
        this.loader = loader;
        this.bundleManager = bundleManager;
    }

    @Override
    public final void onUpdated() {
        bundleManager.finishUpdate();
        BundleView bundleView = loader.bundleView;

        // Only the first load fills the list. A view that already holds bundles keeps them and
        // goes straight to processing and display.
        if (bundleView.bundles == null) {
            Service service = ServiceRegistry.getCurrent();
            ArrayList<CatalogBundle> bundles = null;
            if (bundleView.category == null) {
                bundles = CatalogBundle.getAll(service.id);
            } else {
                bundles = CatalogBundle.getByCategory(service.id, bundleView.category);
            }

            if (bundleView.bundles == null) {
                bundleView.bundles = new ArrayList<CatalogBundle>();
            } else {
                bundleView.bundles.clear();
            }

            // A null query result is treated as no bundles, so the view ends up with an empty list
            // and the empty message rather than staying unloaded.
            if (bundles ==  null) {
                bundles = new ArrayList<CatalogBundle>();
            }

            Observable.from(bundles)
                    .filter(new BundleView.OfferedBundleFilter(bundleView))
                    .subscribe(new BundleView.BundleCollector(bundleView));
        }

        BundleManager.processBundles(bundleView.bundles);
        // Posting to the main looper keeps the view changes on the UI thread, whatever thread this
        // callback runs on.
        new Handler(Looper.getMainLooper()).post(new BundleListPopulator(bundleView));
    }
}
