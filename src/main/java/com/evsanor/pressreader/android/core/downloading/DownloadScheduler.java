package com.evsanor.pressreader.android.core.downloading;

import android.os.Message;
import android.os.RemoteException;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;
import com.evsanor.pressreader.android.core.mylibrary.MyLibrary2;

/**
 * The one way downloads start: it keeps the download service bound to the application, so that
 * it goes on while no library screen is open, and passes it the issues to download (message 3)
 * or to stop (message 4).
 */
public final class DownloadScheduler {
    private static DownloadServiceClient client;

    private DownloadScheduler() {
    }

    private static synchronized DownloadServiceClient getClient() {
        if (client == null) {
            client = new DownloadServiceClient(PressReaderApp.App);
            client.bind();
        }
        return client;
    }

    /** Starts the download service, which then downloads every issue marked for download. */
    public static void start() {
        getClient();
        MyLibrary2.notifyContentChanged();
    }

    /** Has the download service download the issue now (once it is connected). */
    public static void request(LibraryIssue issue) {
        getClient().requestDownload(issue.getId());
    }

    /** Has the download service stop the issue's download. */
    public static void stop(LibraryIssue issue) {
        DownloadServiceClient current = getClient();
        if (current.serviceMessenger != null) {
            try {
                current.serviceMessenger.send(Message.obtain(null, 4, (int) issue.getId(), 0));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
