/*
 * Base for library screens that binds a download service client, watches the library items and
 * groups URIs, and opens, orders or repairs issues picked in the layout. Observer changes call the
 * subclass's onLibraryChanged with true for groups and false for items. Download progress goes
 * from the client into ItemCallbacks, which matches each id against IssueInfo views registered by
 * onPublicationIssueSelected and posts an ItemSyncRunnable to the main thread. After release the
 * downloader is null, so the missing-files dialog's download action does nothing.
 */
package com.evsanor.pressreader.android.mylibrary;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.MainScreenActivity;
import com.evsanor.pressreader.android.NavigationHelper;
import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.IssueOrderHelper;
import com.evsanor.pressreader.android.core.MainThreadHandler;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.StorageUtils;
import com.evsanor.pressreader.android.core.catalog.CatalogIssue;
import com.evsanor.pressreader.android.core.catalog.IssueDate;
import com.evsanor.pressreader.android.core.downloading.DownloadScheduler;
import com.evsanor.pressreader.android.core.downloading.DownloadServiceClient;
import com.evsanor.pressreader.android.core.graphics.DrawableCache;
import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;
import com.evsanor.pressreader.android.core.mylibrary.MyLibrary2;
import com.evsanor.pressreader.android.core.mylibrary.storage.IssueStorage;
import com.evsanor.pressreader.android.localstore.IssueInfo;

import java.lang.ref.WeakReference;
import java.util.Date;

public abstract class MyLibraryBase
  implements MyLibraryLayout.Listener
{
  /**
   * Also read by DeleteItemTask and OpenIssueListener, and cast to MainScreenActivity in openItem
   * and openIssueOnDate, so those paths need that activity type.
   */
  final Activity activity;
  public android.support.v7.view.ActionMode actionMode;
  private MyLibraryBase.ItemCallbacks itemCallbacks;
  /**
   * sizeOf is not overridden, so each entry counts as 1 and at most 20 bitmaps are kept.
   */
  final android.support.v4.util.LruCache<String, Bitmap> bitmapCache = new android.support.v4.util.LruCache(20);
  final DrawableCache imageLoader;
  public boolean multiSelect;
  private ContentObserver groupsObserver;
  private ContentObserver itemsObserver;
  Menu optionsMenu;
  /**
   * Nulled by release; the download action of the missing-files dialog checks it before doing any
   * work.
   */
  DownloadServiceClient downloader;

  public MyLibraryBase(Activity paramActivity)
  {
    this.activity = paramActivity;
    this.imageLoader = new DrawableCache();
    this.downloader = new DownloadServiceClient(paramActivity);
    this.itemCallbacks = new MyLibraryBase.ItemCallbacks();
    // The listener is set before bind, so progress that arrives once the service connects already
    // reaches ItemCallbacks.
    this.downloader.listener = this.itemCallbacks;
    this.downloader.bind();
    // Each observer's Handler is created on the constructing thread, so that thread needs a Looper
    // and onChange runs on it.
    this.groupsObserver = new ContentObserver(new Handler())
    {
      public final void onChange(boolean paramAnonymousBoolean) {
        try {
          // Exceptions from the subclass are printed and swallowed, so a failing refresh does not
          // escape the observer callback.
          MyLibraryBase.this.onLibraryChanged(true);
          return;
        } catch (Throwable localThrowable) {
          localThrowable.printStackTrace();
        }
      }
    };
    this.itemsObserver = new ContentObserver(new Handler())
    {
      public final void onChange(boolean paramAnonymousBoolean) {
        try {
          MyLibraryBase.this.onLibraryChanged(false);
          return;
        } catch (Throwable localThrowable) {
          localThrowable.printStackTrace();
        }
      }
    };
    // notifyForDescendants is false, so only changes reported for these exact URIs trigger the
    // observers.
    this.activity.getContentResolver().registerContentObserver(MyLibrary2.ITEMS_URI, false, this.itemsObserver);
    this.activity.getContentResolver().registerContentObserver(MyLibrary2.GROUPS_URI, false, this.groupsObserver);
  }

  public final void setActionMenu(android.support.v7.view.ActionMode actionMode, Menu paramMenu)
  {
    this.actionMode = actionMode;
    this.optionsMenu = paramMenu;
  }

  @Override
  public void onItemSelected(LibraryAdapter.LibraryEntry entry)
  {
  }

  @Override
  public void onEmptyChanged(boolean isEmpty)
  {
  }

  // Tracks views of issues that are downloading so progress updates can refresh them.
  @Override
  public final void onPublicationIssueSelected(LibraryItem item, IssueInfo info)
  {
    // Only a downloading issue is tracked; the key is the view's hash code, so registering the
    // same view again replaces its holder instead of adding a second one.
    if ((item != null) && (item.issue != null) && (item.issue.isDownloading(true))) {
      MyLibraryBase.ItemCallbacks callbacks = this.itemCallbacks;
      callbacks.holders.put(info.hashCode(), callbacks.new WeakItemHolder(info));
    }
  }

  /**
   * Called from the content observers: true when the groups URI changed, false when the items URI
   * changed.
   */
  public abstract void onLibraryChanged(boolean paramBoolean);

  public void onItemsUpdated()
  {
  }

  @Override
  public final void onPublicationSelected(LibraryItem item)
  {
    openItem(item.issue, true);
  }

  public final void openOrderedIssue(LibraryIssue issue) {
    // Null is ignored, as when findIssue finds no local copy after an order.
    if (issue != null) {
      issue.open();
      onDataChanged();
    }
  }

  /**
   * A local non-sample issue is checked on disk; otherwise an unpaid issue or a sample is prepared
   * and opened in the reader; otherwise a paid remote issue goes through the order flow with
   * OpenIssueListener.
   */
  public final void openItem(final LibraryIssue issue, boolean ask) {
    // The new flag is cleared first, even when the files then turn out to be missing.
    issue.isNew = false;

    if ((!issue.isRemote()) && (!issue.isSample())) {
      // A missing issue directory shows the repair dialog instead of opening.
      if (!issue.getDirectory(true).exists()) {
        showMissingFilesDialog(issue);
      } else if (issue.isDownloaded()) {
        // A fully downloaded issue opens only when ask is true; with false the call only refreshes
        // the data.
        if (ask) {
          issue.open();
        }
      } else {
        ((MainScreenActivity)activity).runWhenReady(new Runnable() {
          // A partly downloaded issue waits until the main screen is ready: online it opens
          // directly, offline it is marked for download and the scheduler starts, and the data is
          // refreshed in both cases.
          public final void run() {
            if (NetworkMonitor.isOnline()) {
              issue.open();
            } else {
              issue.markForDownload();
              DownloadScheduler.start();
            }
            MyLibraryBase.this.onDataChanged();
          }
        });
      }
      // Runs at once for every local case, before the deferred runnable.
      onDataChanged();
    } else if ((!issue.isPaid) || (issue.isSample())) {
      issue.prepare();

      // prepare runs first, so hasFiles sees the prepared state; no files shows the repair dialog.
      if (!issue.hasFiles())
        showMissingFilesDialog(issue);
      else {
        NavigationHelper.prepare();
        // The reader is started for a result with request code 1.
        activity.startActivityForResult(PressReaderApp.App.getIntents().createReaderIntent(), 1);
      }
    } else {
      // A paid remote issue is ordered by its service and issue id, starting with no catalog
      // issue.
      Service service = ServiceRegistry.get(issue.getServiceId());
      IssueOrderHelper orderHelper = PressReaderApp.App.createOrderHelper(activity);
      orderHelper.setIssue(issue.getIssueId(), service);
      orderHelper.setIssueListener(new OpenIssueListener(this));
      orderHelper.startOrder((CatalogIssue) null);
    }
  }

  public void onDataChanged()
  {
  }

  public final void release()
  {
    // Call once when the owner goes away; the observers are unregistered and the client's listener
    // is cleared before unbinding, so no further progress reaches ItemCallbacks.
    this.activity.getContentResolver().unregisterContentObserver(this.itemsObserver);
    this.activity.getContentResolver().unregisterContentObserver(this.groupsObserver);

    if (this.downloader != null) {
      this.downloader.listener = null;
      DownloadServiceClient client = this.downloader;
      // Detach from the download service before unbinding
      if (client.bound) {
        if (client.serviceMessenger != null) {
          try {
            // A RemoteException while sending is printed and unbinding still goes ahead.
            Message message = Message.obtain(null, 2);
            message.replyTo = client.replyMessenger;
            client.serviceMessenger.send(message);
          } catch (RemoteException localRemoteException) {
            localRemoteException.printStackTrace();
          }
        }
        // bound is reset after unbinding, and the downloader is then nulled, so a second release
        // skips this block.
        client.context.unbindService(client.connection);
        client.bound = false;
      }
      this.downloader = null;
    }
  }

  public final void showMissingFilesDialog(final LibraryIssue issue)
  {
    if (issue == null) {
      return;
    }

    // With external storage unavailable and internal storage not chosen, only an error dialog with
    // no actions is shown.
    if ((!StorageUtils.isAvailable()) && (!PressReaderApp.App.getUserSettings().isInternalStorageUsed())) {
      new android.support.v7.app.AlertDialog.Builder(this.activity).setTitle(R.string.error_dialog_title).setMessage(R.string.error_storage_not_available).show();
      return;
    }

    // Otherwise the dialog offers Download to reset and fetch the issue again, Delete to remove
    // it, and Cancel.
    new android.support.v7.app.AlertDialog.Builder(this.activity).setTitle(R.string.error_dialog_title).setMessage(R.string.error_missing_or_corrupted_files).setPositiveButton(R.string.btn_download, new DialogInterface.OnClickListener()
    {
      public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
      {
        // Each button ignores clicks once the activity is finishing; an exception from dismiss is
        // printed and the action still proceeds.
        if (MyLibraryBase.this.activity.isFinishing()) {
          return;
        }
        try
        {
          paramAnonymousDialogInterface.dismiss(); } catch (Exception localException) {
          localException.printStackTrace();
        }

        new AsyncTask() {
          // On a pool thread, state, progress and errors are reset and the stored files cleared
          // before the scheduler starts and download(true) is called; nothing runs if release has
          // already nulled the downloader.
          protected final Object doInBackground(Object[] paramAnonymous2ArrayOfObject) {
            if (MyLibraryBase.this.downloader != null) {
              issue.resetState();
              issue.resetProgress();
              issue.resetErrors();
              IssueStorage.clear(issue);
              DownloadScheduler.start();
              issue.download(true);
            }
            return null;
          }

          protected final void onPostExecute(Object paramAnonymous2Object)
          {
            if (MyLibraryBase.this.activity.isFinishing()) {
              return;
            }
            // Lets the subclass refresh once the repair has been started, unless the activity is
            // finishing.
            MyLibraryBase.this.onItemsUpdated();
          }
        }
        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
      }
    }).setNeutralButton(R.string.btn_delete, new DialogInterface.OnClickListener()
    {
      public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
      {
        if (MyLibraryBase.this.activity.isFinishing()) {
          return;
        }
        try
        {
          paramAnonymousDialogInterface.dismiss(); } catch (Exception localException) {
          localException.printStackTrace();
        }

        // The progress dialog has an empty title and stays up until DeleteItemTask finishes the
        // delete off the main thread.
        ProgressDialog progressDialog = ProgressDialog.show(MyLibraryBase.this.activity, "", MyLibraryBase.this.activity.getString(R.string.dlg_processing));
        new DeleteItemTask(MyLibraryBase.this, issue, progressDialog).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
      }
    }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
    {
      public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
      {
        if (MyLibraryBase.this.activity.isFinishing()) {
          return;
        }
        try
        {
          paramAnonymousDialogInterface.dismiss(); } catch (Exception localException) {
          localException.printStackTrace();
        }
      }
    }).show();
  }

  public final void openIssue(LibraryItem item, CatalogIssue issue)
  {
    // Uses the catalog issue's own date; a null issueDate makes openIssueOnDate return at once.
    openIssueOnDate(item, issue, issue.issueDate);
  }

  public final void openIssueOnDate(LibraryItem item, final CatalogIssue issue, final Date actualIssueDate)
  {
    if (actualIssueDate == null) {
      return;
    }

    // An item that already carries an order id is opened as owned instead of being ordered again.
    if ((item != null) && (item.issue != null) && (!TextUtils.isEmpty(item.issue.getOrderId()))) {
      onPublicationSelected(item);
      return;
    }

    // Otherwise the order context gets the publication id and the requested date, which may differ
    // from the catalog issue's date.
    IssueOrderHelper orderHelper = PressReaderApp.App.createOrderHelper(activity);
    orderHelper.orderContext.publicationId = issue.id;
    orderHelper.orderContext.issueDate = new IssueDate(actualIssueDate);
    // Handles sign-up and sign-in the same way OpenIssueListener does.
    orderHelper.setIssueListener(new IssueOrderHelper.OrderListener() {
    	public final void onSignUp(GetIssuesResponse issue) {
            MyLibraryBase.this.activity.startActivity(PressReaderApp.App.getIntents().createSignUpIntent(issue));
        }

        public final void onSignIn(GetIssuesResponse issue) {
            MyLibraryBase.this.activity.startActivity(PressReaderApp.App.getIntents().createSignInIntent(false, issue));
        }
      });
    orderHelper.resultListener = new IssueOrderHelper.CompletionListener() {
      public final void onFinished(boolean result) {
        // A false result does nothing; a true one waits for the main screen before opening.
        if (result) {
          ((MainScreenActivity)MyLibraryBase.this.activity).runWhenReady(new Runnable() {
            public final void run() {
              if (NetworkMonitor.isOnline()) {
                // After a successful order, and only when online, the library copy for this id and
                // date is looked up and passed to openOrderedIssue, which opens it and then calls
                // onDataChanged.
                MyLibraryBase.this.openOrderedIssue(PressReaderApp.App.getMyLibrary().findIssue(issue.id, actualIssueDate));
              }
            }
          });
        }
      }
    };
    // Unlike openItem, the order starts from the catalog issue itself.
    orderHelper.startOrder(issue);
  }

  /**
   * Receives download progress ids from the client and posts work to the main thread for each
   * tracked view whose item matches; ItemSyncRunnable checks the match again because by then the
   * view may be collected or show another item.
   */
  final class ItemCallbacks
    implements DownloadServiceClient.ProgressListener
  {
    /**
     * Keyed by IssueInfo hash code.
     */
    final SparseArray<MyLibraryBase.ItemCallbacks.WeakItemHolder> holders = new SparseArray();

    private ItemCallbacks()
    {
    }

    public final void onProgress(long paramLong)
    {
      for (int i = 0; i < this.holders.size(); i++) {
        MyLibraryBase.ItemCallbacks.WeakItemHolder localWeakItemHolder = this.holders.valueAt(i);
        IssueInfo localIssueInfo = localWeakItemHolder.itemRef.get();
        if (MyLibraryBase.ItemCallbacks.WeakItemHolder.matchesId(localIssueInfo != null ? localIssueInfo.getMyLibraryGroupItem() : null, paramLong))
        {
          MainThreadHandler.init();
          MainThreadHandler.handler.post(new ItemSyncRunnable(localWeakItemHolder, paramLong));
        }
      }
    }

    final class WeakItemHolder
    {
      /**
       * The weak reference keeps a tracked view collectable; holders whose view is gone simply
       * stop matching.
       */
      final WeakReference<IssueInfo> itemRef;

      public WeakItemHolder(IssueInfo info)
      {
        this.itemRef = new WeakReference(info);
      }

      /**
       * False for a null item or a null issue; an item whose issue id is 42 matches only the id
       * 42.
       */
      static boolean matchesId(LibraryItem item, long id) {
        return (item != null) && (item.issue != null) && (item.issue.getId() == id);
      }
    }
  }
}
