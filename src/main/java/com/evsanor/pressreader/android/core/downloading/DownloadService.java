/*
 * A bound Android service that starts and stops issue downloads when library content, network
 * state or storage state changes, and when clients send messages. Each start or stop is posted to
 * the app's task queue. There it either sweeps all library issues (id -1) or drives one issue
 * through the MyLibraryItemDownloader kept in DownloadManager's map. A single-issue start installs
 * a listener on the issue that refreshes a shared progress notification, posts a completion
 * notification and forwards a state message (what 5) to every registered client messenger. Clients
 * register with code 1, unregister with code 2, and request a start or stop with codes 3 and 4.
 */
package com.evsanor.pressreader.android.core.downloading;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.DownloadStatistics;
import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.StorageUtils;
import com.evsanor.pressreader.android.core.Tasks;
import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;
import com.evsanor.pressreader.android.core.mylibrary.MyLibrary2;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItemDownloader;
import com.evsanor.pressreader.android.mylibrary.MyLibraryView;
import com.evsanor.pressreader.android.receivers.AlarmReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DownloadService extends BaseService {
    /** The notification channel of the download notifications (Android 8 and later). */
    static final String NOTIFICATION_CHANNEL = "downloads";

    /**
     * Incoming messages are handled by IncomingHandler on the looper of the thread that creates
     * the service. onBind hands out only this messenger's binder.
     */
    private final Messenger messenger = new Messenger(new IncomingHandler());
    /**
     * Clients are added and removed on the main-thread handler but iterated on the task queue
     * thread inside download listeners, so the list is shared across threads under its own lock.
     */
    final List<Messenger> clients = Collections.synchronizedList(new ArrayList<Messenger>());
    private DownloadManager downloadManager;
    private ContentObserver contentObserver;
    /**
     * The builder of the progress notification (id 101), shared by start and stop tasks. Null
     * means no progress notification is current. It is reset to null whenever that notification is
     * cancelled, so the next update builds a fresh one.
     */
    volatile NotificationCompat.Builder notificationBuilder = null;
    private NetworkMonitor.NetworkConnectionListener connectionListener;
    private StorageUtils.StorageListener storageListener;

    public DownloadService() {
    }

    @Override
    public void onCreate() {
        this.downloadManager = new DownloadManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.downloading_new_issue), NotificationManager.IMPORTANCE_LOW));
        }
        // Any change at the library content URI triggers a sweep of all issues with checkAll
        // false. The observer's Handler is bound to the thread running onCreate.
        this.contentObserver = new ContentObserver(new Handler()) {
            @Override
            public final void onChange(boolean selfChange) {
                DownloadService.this.startDownloading(-1, false);
            }
        };
        this.getContentResolver().registerContentObserver(MyLibrary2.CONTENT_URI, false, this.contentObserver);
        // Besides setting the alarm, this refreshes the library when auto-download is enabled.
        DownloadService.scheduleAlarm(true);

        // The listener objects are kept so that onDestroy can remove exactly these registrations.
        this.connectionListener = NetworkMonitor.addListener(new NetworkMonitor.NetworkConnectionListener() {
            @Override
            public void onConnectionChanged(boolean networkState) {
                updateDownloading();
            }
        });

        this.storageListener = StorageUtils.addListener(new StorageUtils.StorageListener() {
            @Override
            public void onStorageStateChanged(boolean readable, boolean writable) {
                updateDownloading();
            }
        });

        // The listeners only fire on later changes, so the current state is evaluated once here.
        updateDownloading();
    }

    private void updateDownloading() {
        // Downloading runs only when the device is online, downloads are allowed, and storage is
        // usable. Storage is usable when internal storage is used, or when external storage is
        // both readable and writable. For example, online and allowed but with external storage
        // mounted read-only gives false, so every issue is stopped.
        boolean downloading = NetworkMonitor.isOnline()
                && NetworkMonitor.isDownloadAllowed()
                && (PressReaderApp.App.getUserSettings().isInternalStorageUsed()
                || (StorageUtils.isReadable() && StorageUtils.isWritable()));
        if (downloading) {
            Log.d("DOWNLOAD SERVICE", "!!! startDownloading");
            this.startDownloading(-1, true);
        } else {
            Log.d("DOWNLOAD SERVICE", "!!! stopDownloading");
            this.stopDownloading(-1);
        }
    }

    @Override
    public void onDestroy() {
        // The stop is only posted to the task queue, so it may run after the observer and
        // listeners below have been removed.
        this.stopDownloading(-1);
        this.getContentResolver().unregisterContentObserver(this.contentObserver);
        scheduleAlarm(false);

        NetworkMonitor.removeListener(connectionListener);
        StorageUtils.removeListener(storageListener);

        super.onDestroy();
    }

    /**
     * Cancelling first removes any earlier alarm built from an equal intent with request code 0,
     * so repeated calls never stack alarms. With start true and auto-download enabled, the library
     * is refreshed and an inexact alarm is set to first fire one hour from now and then repeat
     * every 3,600,000 ms. With start false, the method only cancels.
     */
    public static void scheduleAlarm(boolean start) {
        AlarmManager alarmManager = (AlarmManager) PressReaderApp.App.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(PressReaderApp.App, AlarmReceiver.class);
        intent.putExtra("do-get-messages-only", 1);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(PressReaderApp.App, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(pendingIntent);
        if (start && PressReaderApp.App.getUserSettings().isAutoDownloadEnabled()) {
            PressReaderApp.App.getMyLibrary().refresh();
            // Repeat the alarm hourly
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60 * 60 * 1000, 60 * 60 * 1000, pendingIntent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.messenger.getBinder();
    }

    /**
     * A negative issueId means every issue in the library. checkAll is passed through to each
     * issue's startDownload only in that sweep. The work runs on the task queue, so callers on the
     * main thread return at once.
     */
    private void startDownloading(final int issueId, final boolean checkAll) {
        PressReaderApp.App.getTaskQueue().execute(new Tasks.NamedTask("Download service start downloading") {
            @Override
            public void run() {
                if (issueId < 0) {
                    final List<LibraryIssue> allIssues = PressReaderApp.App.getMyLibrary().getItems();
                    // The list is sorted with IssueComparator, which decides the order in which
                    // the sweep starts downloads.
                    Collections.sort(allIssues, new MyLibraryView.IssueComparator());

                    for (LibraryIssue issue : allIssues) {
                        // Null entries, finished issues and paused issues are skipped.
                        if (issue != null && !issue.isDownloaded() && !issue.isPaused()) {
                            issue.startDownload(checkAll);
                        }
                    }
                } else {
                    final LibraryIssue item = PressReaderApp.App.getMyLibrary().getIssue(issueId);
                    if (item != null) {
                        Log.d("DOWNLOAD SERVICE", "!!! startItemDownloading");
                        // This listener replaces any listener already on the issue. The reason it
                        // receives is forwarded unchanged to clients as arg2.
                        item.downloadListener = new LibraryIssue.DownloadListener() {
                            @Override
                            public void onStateChanged(int reason) {
                                try {
                                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                    // The progress notification is built lazily, once per cycle.
                                    // It is ongoing, alerts only the first time, and opens the
                                    // library when tapped.
                                    if (notificationBuilder == null) {
                                        Context context = getApplicationContext();
                                        Intent openLibraryIntent = PressReaderApp.App.getIntents().getMainActivityIntent();
                                        openLibraryIntent.setAction("OPEN LIBRARY");
                                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, openLibraryIntent, PendingIntent.FLAG_IMMUTABLE);
                                        NotificationCompat.Builder builder = new NotificationCompat.Builder(DownloadService.this, NOTIFICATION_CHANNEL)
                                                .setContentTitle(getString(R.string.downloading_new_issue))
                                                .setSmallIcon(android.R.drawable.stat_sys_download);
                                        builder.setContentIntent(pendingIntent);
                                        builder.setOngoing(true);
                                        builder.setOnlyAlertOnce(true);
                                        notificationBuilder = builder;
                                    }

                                    StringBuilder description = new StringBuilder();
                                    int count = 0;
                                    int all = 0;
                                    int done = 0;
                                    // Each non-silent issue that is still downloading adds 100 to
                                    // all and its progress to done. For example, two issues at 30
                                    // and 80 give all 200, done 110 and count 2, and the text
                                    // reads "A, B".
                                    Iterator<LibraryIssue> iterator = PressReaderApp.App.getMyLibrary().getItems().iterator();
                                    while (iterator.hasNext()) {
                                        LibraryIssue libraryIssue = iterator.next();
                                        if (!libraryIssue.isDownloading() || libraryIssue.isSilent() || libraryIssue.isDownloaded()) {
                                            continue;
                                        }
                                        if (count > 0) {
                                            description.append(", ");
                                        }
                                        done += libraryIssue.downloadProgress.get();
                                        all += 100;
                                        count++;

                                        description.append(libraryIssue.getTitle());
                                    }
                                    // With nothing left or everything complete, the notification
                                    // is cancelled and the builder is dropped.
                                    if (all <= 0 || done >= all || count <= 0) {
                                        notificationManager.cancel(101);
                                        notificationBuilder = null;
                                    } else {
                                        NotificationCompat.Builder builder = notificationBuilder;
                                        builder.setProgress(all, done, false);
                                        builder.setContentText(description.toString()).setNumber(count);
                                        notificationManager.notify(101, notificationBuilder.build());
                                    }
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                                Context context = getApplicationContext();
                                LibraryIssue downloadedItem = item;
                                // Downloads are counted in statistics for every finished issue,
                                // silent ones included. The user-visible completion notice below
                                // is only for non-silent issues.
                                if (downloadedItem.isDownloaded()) {
                                    DownloadStatistics.onIssueDownloaded();
                                }
                                if (downloadedItem.isDownloaded() && !downloadedItem.isSilent()) {
                                    Intent openItemIntent = PressReaderApp.App.getIntents().getMainActivityIntent();
                                    openItemIntent.putExtra("issue_id", downloadedItem.getId());
                                    openItemIntent.setAction("OPEN ITEM");
                                    // With the same request code and action, earlier pending
                                    // intents match this one. FLAG_UPDATE_CURRENT therefore
                                    // replaces their issue_id extra with this issue's id. The
                                    // completion notice reuses id 100, so each one replaces the
                                    // previous one.
                                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, openItemIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                    NotificationCompat.Builder messageNotificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL);
                                    NotificationCompat.Builder titledBuilder = messageNotificationBuilder
                                            .setContentTitle(getString(R.string.download_issue_complete, downloadedItem.getTitle()))
                                            .setSmallIcon(R.drawable.i_downloaded);
                                    titledBuilder.setAutoCancel(true);
                                    titledBuilder.setContentText(downloadedItem.getFormattedDate(getString(R.string.date_format_1))).setContentIntent(pendingIntent);

                                    NotificationManager messageNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                    messageNotificationManager.notify(100, messageNotificationBuilder.build());
                                }

                                // A synchronized list must be locked by hand while it is iterated.
                                // The index only advances after a successful send. A client whose
                                // send throws RemoteException is removed, and the same index is
                                // tried again, which now holds the next client. The message
                                // carries what 5, the issue id cast to int as arg1 and the reason
                                // as arg2.
                                synchronized (clients) {
                                    int i = 0;
                                    while (i < clients.size()) {
                                        Messenger target = clients.get(i);
                                        try {
                                            target.send(Message.obtain(null, 5, (int) downloadedItem.getId(), reason));
                                            i++;
                                        } catch (RemoteException e) {
                                            clients.remove(i);
                                        }
                                    }
                                }
                            }
                        };
                        // An issue with a local path but no file on disk is stopped and reset
                        // instead of resumed. The stop is posted to the queue, so it runs after
                        // resetDownload.
                        if (item.getLocalPath() != null && !item.getLocalFile(true).exists()) {
                            stopDownloading((int) item.getId());
                            item.resetDownload();
                        } else {
                            // Under the map lock there is at most one downloader per local id. An
                            // existing downloader is pointed at the issue object just fetched and
                            // then updated.
                            synchronized (downloadManager.tasks) {
                                MyLibraryItemDownloader downloader = downloadManager.tasks.get(item.getLocalId().longValue());
                                if (downloader == null) {
                                    downloader = new MyLibraryItemDownloader(item, downloadManager.executor);
                                    downloadManager.tasks.put(item.getLocalId(), downloader);
                                }
                                downloader.item = item;
                                downloader.update();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * A negative issueId stops every issue. A single issue first loses its listener, so it sends
     * no more notifications or client messages. Then each pending subtask of its downloader is
     * removed, and its first-page render is cancelled. getAndSet(null) hands each task over
     * exactly once, even if another thread reads the same field.
     */
    private void stopDownloading(final int issueId) {
        PressReaderApp.App.getTaskQueue().execute(new Tasks.NamedTask("Download service start downloading") {
            @Override
            public void run() {
                if (issueId < 0) {
                    for (LibraryIssue issue : PressReaderApp.App.getMyLibrary().getItems()) {
                        issue.stopDownload();
                    }
                } else {
                    LibraryIssue item = PressReaderApp.App.getMyLibrary().getIssue(issueId);
                    if (item != null) {
                        item.downloadListener = null;
                        Log.d("DOWNLOAD SERVICE", "!!! stopItemDownloading");
                        synchronized (downloadManager.tasks) {
                            MyLibraryItemDownloader downloader = downloadManager.tasks.get(item.getLocalId().longValue());
                            if (downloader != null) {
                                downloader.removeTask(downloader.firstPageTask.getAndSet(null));
                                downloader.removeTask(downloader.smartLayoutTask.getAndSet(null));
                                downloader.removeTask(downloader.thumbnailTask.getAndSet(null));
                                downloader.removeTask(downloader.zoomTask.getAndSet(null));
                                downloader.removeTask(downloader.downloadTask.getAndSet(null));
                                downloader.removeTask(downloader.wordIndexTask.getAndSet(null));
                                Tasks.NamedTask pendingTask = downloader.firstPageRender.getAndSet(null);
                                if (pendingTask != null) {
                                    pendingTask.cancel();
                                }
                            }
                        }
                    }
                }

                // After stopping, the progress notification is recomputed the same way as in the
                // download listener, so issues that are no longer downloading drop out of its
                // count and text.
                try {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationBuilder == null) {
                        Context context = getApplicationContext();
                        Intent openLibraryIntent = PressReaderApp.App.getIntents().getMainActivityIntent();
                        openLibraryIntent.setAction("OPEN LIBRARY");
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, openLibraryIntent, PendingIntent.FLAG_IMMUTABLE);
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(DownloadService.this, NOTIFICATION_CHANNEL)
                                .setContentTitle(getString(R.string.downloading_new_issue))
                                .setSmallIcon(android.R.drawable.stat_sys_download);
                        builder.setContentIntent(pendingIntent);
                        builder.setOngoing(true);
                        builder.setOnlyAlertOnce(true);
                        notificationBuilder = builder;
                    }

                    StringBuilder description = new StringBuilder();
                    int count = 0;
                    int all = 0;
                    int done = 0;
                    Iterator<LibraryIssue> iterator = PressReaderApp.App.getMyLibrary().getItems().iterator();
                    while (iterator.hasNext()) {
                        LibraryIssue libraryIssue = iterator.next();
                        if (!libraryIssue.isDownloading() || libraryIssue.isSilent() || libraryIssue.isDownloaded()) {
                            continue;
                        }
                        if (count > 0) {
                            description.append(", ");
                        }
                        done += libraryIssue.downloadProgress.get();
                        all += 100;
                        count++;

                        description.append(libraryIssue.getTitle());
                    }
                    if (all <= 0 || done >= all || count <= 0) {
                        notificationManager.cancel(101);
                        notificationBuilder = null;
                    } else {
                        NotificationCompat.Builder builder = notificationBuilder;
                        builder.setProgress(all, done, false);
                        builder.setContentText(description.toString()).setNumber(count);
                        notificationManager.notify(101, notificationBuilder.build());
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Codes 3 and 4 pass arg1 as the issue id, where -1 means all issues. Codes 1 and 2 add and
     * remove the sender's replyTo messenger.
     */
    private final class IncomingHandler extends Handler {
        private IncomingHandler() {
        }

        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    DownloadService.this.startDownloading(msg.arg1, false);
                    break;
                case 4:
                    DownloadService.this.stopDownloading(msg.arg1);
                    break;
                case 1:
                    // The list does no deduplication, so a client that registers twice receives
                    // every message twice until it unregisters twice.
                    DownloadService.this.clients.add(msg.replyTo);
                    break;
                case 2:
                    DownloadService.this.clients.remove(msg.replyTo);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
}
