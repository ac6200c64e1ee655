package com.evsanor.pressreader.android.core.downloading;

import android.os.Message;
import android.os.RemoteException;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.core.MainThreadHandler;
import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;
import com.evsanor.pressreader.android.core.mylibrary.MyLibrary2;

/**
 * The one way downloads start: it keeps the download service bound to the application, so that
 * it goes on while no library screen is open, and passes it the issues to download (message 3)
 * or to stop (message 4). The client's reply handler needs the main thread, so the client is
 * made and used there, whichever thread asks.
 */
public final class DownloadScheduler {
    private static DownloadServiceClient client;

    private DownloadScheduler() {
    }

    /** The client bound for the running application (made on the main thread). */
    private static DownloadServiceClient getClient() {
        // Made again when there is none or PressReaderApp.App is no longer the context it was made
        // with; each new client is bound once, here.
        if (client == null || client.context != PressReaderApp.App) {
            client = new DownloadServiceClient(PressReaderApp.App);
            client.bind();
        }
        return client;
    }

    private static void onMainThread(Runnable runnable) {
        // init() is called on every post, before handler is read, so the first caller from any
        // thread finds the handler set.
        MainThreadHandler.init();
        MainThreadHandler.handler.post(runnable);
    }

    /** Starts the download service, which then downloads every issue marked for download. */
    public static void start() {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                getClient();
            }
        });
        // Runs on the calling thread right after the post, so it may run before the client exists.
        MyLibrary2.notifyContentChanged();
    }

    /** Has the download service download the issue now (once it is connected). */
    public static void request(final LibraryIssue issue) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                getClient().requestDownload(issue.getId());
            }
        });
    }

    /** Has the download service stop the issue's download. */
    public static void stop(final LibraryIssue issue) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                DownloadServiceClient current = getClient();
                // With no messenger yet, the stop is dropped, not queued for when the service
                // connects.
                if (current.serviceMessenger != null) {
                    try {
                        // Message 4 carries the issue id in arg1, cast to int.
                        current.serviceMessenger.send(Message.obtain(null, 4, (int) issue.getId(), 0));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
