package com.evsanor.pressreader.android.localstore;

import android.app.Activity;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.Tasks;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.catalog.CatalogIssue;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Resets the catalog updater and waits for every catalog that is loading. The page's refreshing
 * state is cleared when the last one reports onCatalogChanged, or at once when none is loading.
 */
final class RefreshTask extends Tasks.NamedTask
{
    final LocalStoreMain localStoreMain;

    RefreshTask(LocalStoreMain localStoreMain, String s)
    {
        super(s);
        this.localStoreMain = localStoreMain;
    }

    @Override
    public final void run()
    {
        final AtomicInteger remaining = new AtomicInteger();

        PressReaderApp.App.getCatalogUpdater().reset();

        for (Service service : PressReaderApp.App.getServiceCatalogs().getServices(false, false))
        {
            final Catalog catalog = Catalog.forService(service);
            System.currentTimeMillis();

            // Only catalogs that are loading are counted. If none are, the refresh ends after the
            // loop.
            if (catalog.loading)
            {
                remaining.incrementAndGet();
                catalog.addListener(new Catalog.CatalogListener()
                {
                    @Override
                    public final void onCatalogUpdated(Catalog catalog, boolean reload, List<CatalogIssue> issues)
                    {
                    }

                    @Override
                    public final void onCatalogChanged(Catalog catalog)
                    {
                        // The listener removes itself so each catalog is counted down only once.
                        catalog.removeListener(this);

                        // The counter reaches 0 only on the last catalog. When the activity is
                        // finishing, the decrement is skipped, so no UI is touched.
                        if (!((Activity) localStoreMain.getContext()).isFinishing() && remaining.decrementAndGet() == 0)
                        {
                            // Posted to the view, because the state and spinner must change on the
                            // main thread.
                            localStoreMain.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    localStoreMain.refreshing = false;
                                    localStoreMain.refreshLayout.setRefreshing(false);
                                    if(localStoreMain.callback != null)
                                    {
                                        localStoreMain.callback.onReloadRequested();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }

        // No catalog is loading, so no listener will end the refresh: it ends here.
        if (remaining.get() == 0)
        {
            localStoreMain.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    localStoreMain.refreshing = false;
                    localStoreMain.refreshLayout.setRefreshing(false);
                }
            });
        }
    }

}
