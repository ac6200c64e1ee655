/*
 * A named task that hands one item's issue to MyLibrary2.forceSyncItemState with the flag true;
 * ItemSyncRunnable queues it, and the label given to the constructor goes to the NamedTask base.
 */
package com.evsanor.pressreader.android.mylibrary;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.core.Tasks;
import com.evsanor.pressreader.android.core.mylibrary.MyLibrary2;

final class ForceSyncItemStateTask extends Tasks.NamedTask
{
    final MyLibraryBase.ItemCallbacks.WeakItemHolder holder;
    final LibraryItem item;

    ForceSyncItemStateTask(MyLibraryBase.ItemCallbacks.WeakItemHolder paramWeakItemHolder, String paramString, LibraryItem paramLibraryItem)
    {
        super(paramString);
        this.holder = paramWeakItemHolder;
        this.item = paramLibraryItem;
    }

    public final void run()
    {
        PressReaderApp.App.getMyLibrary();
        MyLibrary2.forceSyncItemState(item.issue, true);
    }
}
