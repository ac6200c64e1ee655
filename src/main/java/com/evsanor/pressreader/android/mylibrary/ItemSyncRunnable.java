/*
 * Runs on the main thread after a download progress event for one issue id: if the weakly held
 * view still shows that issue, it refreshes the view and, for a complete or modified issue, queues
 * a ForceSyncItemStateTask on the app task queue.
 */
package com.evsanor.pressreader.android.mylibrary;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.localstore.IssueInfo;

final class ItemSyncRunnable
  implements Runnable
{
    final MyLibraryBase.ItemCallbacks.WeakItemHolder holder;
    final long id;

    ItemSyncRunnable(MyLibraryBase.ItemCallbacks.WeakItemHolder paramWeakItemHolder, long paramLong)
    {
        this.holder = paramWeakItemHolder;
        this.id = paramLong;
    }

    public final void run()
    {
        MyLibraryBase.ItemCallbacks.WeakItemHolder localWeakItemHolder = holder;
        long l = id;
        IssueInfo localIssueInfo = (IssueInfo)localWeakItemHolder.itemRef.get();
        LibraryItem localLibraryItem = null;
        if (localIssueInfo != null)
            localLibraryItem = localIssueInfo.getMyLibraryGroupItem();
        // The item stays null when the view was collected, and matchesId is false for null, so
        // localIssueInfo is dereferenced only when it is non-null.
        if (MyLibraryBase.ItemCallbacks.WeakItemHolder.matchesId(localLibraryItem, l))
        {
            localIssueInfo.onDataChanged();
            if ((localLibraryItem.issue.isComplete()) || (localLibraryItem.issue.isModified()))
                PressReaderApp.App.getTaskQueue().execute(new ForceSyncItemStateTask(localWeakItemHolder, "Start forceSyncItemState", localLibraryItem));
        }
    }
}
