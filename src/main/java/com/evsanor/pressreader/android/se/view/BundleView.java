/*
 * Shows a bundle purchase flow as three child views: a list of bundles, the items of a chosen
 * bundle and an invoice. Construction inflates the layout, wires each child's listener to the next
 * step and starts loading bundles through BundleLoader on an io thread. If the load cannot
 * proceed, retryLoad allows up to three more attempts. Choosing items starts a PurchaseTask, whose
 * callbacks update the invoice view and forward progress, errors and purchases to the host's
 * BundleViewListener on the main thread. The load subscription is held in a CompositeSubscription
 * that is ended when the view leaves the window.
 */
package com.evsanor.pressreader.android.se.view;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.catalog.CatalogBundle;
import com.evsanor.pressreader.android.core.catalog.CatalogIssue;
import com.evsanor.pressreader.android.core.catalog.CatalogTitle;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.se.bundle.PurchaseTask;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class BundleView extends LinearLayout {
    /**
     * Host callbacks. The calls driven by purchaseCallback are posted to the main thread, and
     * onPurchase is also called directly when a user who is not authorized confirms an invoice.
     */
    public interface BundleViewListener {
        public void onDone();
        public void onError();
        public void onLoading();
        public void onRetry();
        void onPurchase(final CatalogBundle bundle, final List<CatalogIssue> items);
    }

    BundleListView bundleListView;
    private BundleItemsView bundleItemsView;
    private BundleInvoiceView bundleInvoiceView;
    /**
     * Null until a loader fills it. BundleLoader and BundleLoadCallback only query the catalog
     * while it is null, so later loads reuse the same list.
     */
    protected ArrayList<CatalogBundle> bundles;

    /**
     * Read by OfferedBundleFilter on the loader thread when bundles are first collected, and
     * passed to the items view when a bundle is selected.
     */
    public long bundleId;
    /**
     * Null means bundles of all categories are queried. If it is still null at purchase time, the
     * first item's category is used instead.
     */
    public String category = null;
    protected CompositeSubscription subscriptions;

    private Handler mainHandler;
    private BundleViewListener listener;
    private View rootView;

    public BundleView(Context context) {
        super(context);
        init(context);
    }

    public BundleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ends any bundle load subscription still held once the view leaves the window.
        subscriptions.unsubscribe();
    }

    private void init(Context context) {
        subscriptions = new CompositeSubscription();

        // Inflation must come first, because the child lookups below rely on the bundle_view
        // layout being in place.
        inflate(context, R.layout.bundle_view, this);

        this.bundleListView = (BundleListView)findViewById(R.id.bundle_list_view);
        this.bundleItemsView = (BundleItemsView)findViewById(R.id.bundle_items_view);
        this.bundleInvoiceView = (BundleInvoiceView)findViewById(R.id.bundle_invoice_view);

        mainHandler = new Handler(Looper.getMainLooper());
        rootView = findViewById(R.id.root_view);

        bundleListView.setOnBundleSelectedListener(new BundleListView.OnBundleSelectedListener() {
            @Override
            public void onBundleSelected(CatalogBundle bundle) {
                bundleItemsView.setBundle(bundle, category, bundleId);
                bundleInvoiceView.setVisibility(GONE);

                // The scroll is posted so it runs after the current main-thread work rather than
                // inside the selection callback.
                if (rootView instanceof ScrollView) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ScrollView scrollView = (ScrollView) rootView;
                            scrollView.scrollTo(0, bundleItemsView.getTop());
                        }
                    });
                }
            }
        });

        bundleItemsView.setOnBundleItemsListener(new BundleItemsView.OnBundleItemsListener() {
            @Override
            public void onItemsSelected(CatalogBundle bundle, List<CatalogIssue> items) {
                // A null or empty selection starts no purchase, which also guarantees that
                // startPurchase can read items.get(0) on this path.
                if (items == null || items.size() == 0) {
                    return;
                }

                startPurchase(bundle, items, false);
            }
        });

        bundleInvoiceView.setOnPurchaseConfirmListener(new BundleInvoiceView.OnPurchaseConfirmListener() {
            @Override
            public void onPurchaseConfirmed(CatalogBundle bundle, List<CatalogIssue> items) {
                // Authorized users buy with their account; otherwise the host is handed the bundle
                // and items through its listener.
                if (ServiceRegistry.getCurrent().isAuthorized()) {
                    startPurchase(bundle, items, true);
                } else {
                    listener.onPurchase(bundle, items);
                }
            }
        });

        // Loading starts during construction, before a host can call setBundleViewListener.
        loadBundles();
    }

    private void loadBundles() {
        BundleListView listView = this.bundleListView;
        // Shows the loading indicator and hides the list; BundleListPopulator reverses both when
        // the load reaches display.
        listView.findViewById(R.id.bundle_categories_loading).setVisibility(VISIBLE);
        listView.findViewById(R.id.bundle_list).setVisibility(GONE);
        // The work runs on an io thread and is observed on the main thread. The subscription is
        // kept so that onDetachedFromWindow can end it.
        subscriptions.add(Observable.create(new BundleLoader(this))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1() {
            @Override
            public void call(Object o) {
                // BundleLoader updates the view itself, no items are emitted
            }
        }));
    }

    public void setBundleViewListener(BundleViewListener listener) {
        this.listener = listener;
    }

    /**
     * Counts the extra loads made over the view's lifetime; nothing resets it.
     */
    private int retryCount;
    final boolean retryLoad() {
        // Example: the first three calls (count 0, 1, 2) each start a new load, and the fourth and
        // later calls do nothing. The result is false either way.
        if (retryCount < 3) {
            retryCount++;
            loadBundles();
        }
        return false;
    }

    final void startPurchase(CatalogBundle bundle, List<CatalogIssue> items, boolean useAccount) {
        String category = this.category;
        if (category == null) {
            // Falls back to the first item's category, so callers must pass at least one item when
            // the view has no category.
            category = items.get(0).category;
        }
        PurchaseTask task = new PurchaseTask(purchaseCallback, bundle, items, category, useAccount);
        // Runs on the shared thread pool rather than AsyncTask's default serial executor, so it
        // does not queue behind other tasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Bridges PurchaseTask progress to the invoice view and the host. Each host call is posted to
     * the main thread and is skipped while no listener is set.
     */
    private PurchaseTask.Listener purchaseCallback = new PurchaseTask.Listener() {
        @Override
        public void onInvoiceLoading() {
            bundleInvoiceView.setLoading();
        }
        @Override
        public void onInvoiceLoaded(boolean loaded) {
            // A failed invoice load leaves the invoice view as setLoading left it.
            if (loaded) {
                BundleInvoiceView view = bundleInvoiceView;
                view.contentView.setVisibility(VISIBLE);
                view.actionsView.setVisibility(VISIBLE);
                view.progressView.setVisibility(GONE);
            }
        }
        @Override
        public void onInvoiceReady(final CatalogTitle publication, final CatalogBundle bundle, final List<CatalogIssue> issues) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    bundleInvoiceView.setupInvoice(publication, bundle, issues, mainHandler);
                    // Only layouts whose root is a horizontal scroller slide the invoice into
                    // view.
                    if (rootView instanceof HorizontalScrollView) {
                        HorizontalScrollView scrollView = (HorizontalScrollView) rootView;
                        scrollView.smoothScrollTo(bundleInvoiceView.getLeft(), 0);
                    }
                }
            });
        }
        @Override
        public void onPurchase(final CatalogBundle bundle, final List<CatalogIssue> items) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onPurchase(bundle, items);
                }
            });
        }
        @Override
        public void onError() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onError();
                }
            });
        }
        @Override
        public void onLoading() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onLoading();
                }
            });
        }
        @Override
        public void onRetry() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onRetry();
                }
            });
        }
        @Override
        public void onDone() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onDone();
                }
            });
        }
    };

    /**
     * Adds each bundle the loaders keep to the view's list.
     */
    static final class BundleCollector implements Action1<CatalogBundle> {
        final BundleView bundleView;

        BundleCollector(BundleView bundleView) {
            this.bundleView = bundleView;
        }

        @Override
        public void call(CatalogBundle bundle) {
            // Relies on the loader having set bundles to a list before subscribing.
            bundleView.bundles.add(bundle);
        }
    }

    /**
     * Keeps the bundles the view offers: the one its host named (bundleId), or all for none (0).
     */
    static final class OfferedBundleFilter implements Func1<CatalogBundle, Boolean> {
        final BundleView bundleView;

        OfferedBundleFilter(BundleView bundleView) {
            this.bundleView = bundleView;
        }

        @Override
        public Boolean call(CatalogBundle bundle) {
            // Example: with bundleId 7, a bundle with id 7 passes and one with id 8 is dropped.
            return bundleView.bundleId == 0 || bundle.id == bundleView.bundleId;
        }
    }
}
