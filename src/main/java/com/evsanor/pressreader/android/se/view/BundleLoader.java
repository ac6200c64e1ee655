/*
 * Loads the bundles a BundleView shows, running as an Rx OnSubscribe on the io scheduler that
 * BundleView.loadBundles picks. It first waits for any catalog load in progress. It then takes one
 * of three paths, chosen by the current service's bundle manager: retry through the view when
 * there is no manager, start an update that BundleLoadCallback completes, or fill, process and
 * display the bundles at once. No items are emitted, and the subscriber is completed on the last
 * two paths.
 */
package com.evsanor.pressreader.android.se.view;

import android.os.Handler;
import android.os.Looper;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.catalog.CatalogBundle;
import com.evsanor.pressreader.android.se.bundle.BundleManager;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import rx.Observable;
import rx.Subscriber;

final class BundleLoader implements Observable.OnSubscribe {
    final BundleView bundleView;

    BundleLoader(BundleView bundleView) {
        this.bundleView = bundleView;
    }

    @Override
    public final void call(Object o) {
        Subscriber subscriber = (Subscriber)o;

        Catalog catalog = Catalog.forService(ServiceRegistry.getCurrent());
        // While the catalog is loading, this thread blocks on a fresh one-count latch stored on
        // the catalog until the latch is counted down. An interrupt or other exception is printed
        // and loading goes on. The wait happens off the main thread because
        // subscribeOn(Schedulers.io()) moves this call there.
        if(catalog.loading) {
            CountDownLatch latch = catalog.loadingLatch = new CountDownLatch(1);
            try {
                latch.await();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ArrayList<CatalogBundle> bundles = null;
        BundleManager bundleManager = BundleManager.getInstance(ServiceRegistry.getCurrent());

        // With no manager the load is retried through the view on the main thread, since it
        // changes views, and the subscriber is not completed on this path.
        if (bundleManager == null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    bundleView.retryLoad();
                }
            });
            return;
        }
        else if (bundleManager.isUpdateNeeded()) {
            // The fill and display below are left to BundleLoadCallback, which the manager calls
            // once it is updated. The subscriber is completed as soon as update returns.
            bundleManager.update(new BundleLoadCallback(this, bundleManager));
        }
        else {
            if (bundleView.bundles == null) {
                Service service = ServiceRegistry.getCurrent();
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

                if (bundles ==  null) {
                    bundles = new ArrayList<CatalogBundle>();
                }

                // Example: with bundleId 0 every queried bundle is kept; with bundleId 42 only the
                // bundle whose id is 42 lands in bundleView.bundles.
                Observable.from(bundles)
                        .filter(new BundleView.OfferedBundleFilter(bundleView))
                        .subscribe(new BundleView.BundleCollector(bundleView));
            }

            BundleManager.processBundles(bundleView.bundles);
            new Handler(Looper.getMainLooper()).post(new BundleListPopulator(bundleView));
        }

        subscriber.onCompleted();
    }
}
