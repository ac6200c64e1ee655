package com.evsanor.pressreader.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.core.downloading.DownloadScheduler;

/**
 * The hourly alarm of the automatic download (DownloadService.scheduleAlarm): the library is
 * brought in step with the server, which brings in the issues delivered since, and the download
 * service downloads them.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The refresh is asked for before the scheduler starts, so the downloads can take up
        // issues the refresh brings in.
        PressReaderApp.App.getMyLibrary().refresh();
        DownloadScheduler.start();
    }
}
