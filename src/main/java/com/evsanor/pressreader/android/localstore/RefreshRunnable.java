/*
 * Starts a manual catalog refresh without the pull gesture: it turns the spinner on, then, if no
 * refresh is running, sets the page's refreshing flag and queues a RefreshTask.
 */
package com.evsanor.pressreader.android.localstore;

import com.evsanor.pressreader.android.PressReaderApp;

public final class RefreshRunnable implements Runnable
{
    final LocalStoreMain localStoreMain;

    public RefreshRunnable(LocalStoreMain localStoreMain)
    {
        this.localStoreMain = localStoreMain;
    }

    @Override
    public final void run()
    {
        localStoreMain.refreshLayout.setRefreshing(true);
        if(!localStoreMain.refreshing)
        {
            localStoreMain.refreshing = true;
            PressReaderApp.App.getTaskQueue().execute(new RefreshTask(localStoreMain, "Localstore manual refresh"));
        }
    }
}
