/*
 * Client side of the download service's message protocol. bind starts the service if needed. Once
 * connected, the client registers its reply messenger with code 1, so state messages with code 5
 * reach the ProgressListener. requestDownload sends code 3 with the issue id, and retries every
 * second through a Timer until the connection exists.
 */
package com.evsanor.pressreader.android.core.downloading;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.Timer;
import java.util.TimerTask;

public final class DownloadServiceClient {
    public ProgressListener listener;
    public boolean bound;
    Observer observer;
    public final Messenger replyMessenger = new Messenger(new ReplyHandler());
    public Messenger serviceMessenger;
    public final ServiceConnection connection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The reply messenger is registered as soon as the connection is up. Without this, the
            // service never sends progress messages to this client.
            serviceMessenger = new Messenger(iBinder);
            try {
                Message message = Message.obtain(null, 1);
                message.replyTo = replyMessenger;
                serviceMessenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                if (observer != null) {

                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Clearing the messenger sends later requestDownload calls back to the timed retry
            // path.
            serviceMessenger = null;
        }
    };
    public final Context context;

    public DownloadServiceClient(Context context) {
        this.context = context;
    }

    public final void bind() {
        // Records whether bindService accepted the binding. The connection itself arrives later
        // through onServiceConnected.
        this.bound = this.context.bindService(new Intent(this.context, DownloadService.class), this.connection, Context.BIND_AUTO_CREATE);
    }

    public final void requestDownload(final long issueId) {
        Messenger messenger = this.serviceMessenger;
        if (messenger == null) {
            // A new Timer is made for each retry and cancelled inside its own task, so its thread
            // ends after one run. Retries continue without limit until a messenger is available.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public final void run() {
                    timer.cancel();
                    DownloadServiceClient.this.requestDownload(issueId);
                }
            }, 1000L);
            return;
        }
        try {
            // The id is cast to int to fit arg1, which the service reads back as an int id.
            messenger.send(Message.obtain(null, 3, (int) issueId, 0));
        } catch (RemoteException remoteException) {
            remoteException.printStackTrace();
        }
    }

    public interface ProgressListener {
        void onProgress(long issueId);
    }

    public interface Observer {
    }

    private final class ReplyHandler extends Handler {
        private ReplyHandler() {
        }

        /**
         * Runs on the looper of the thread that created this client. A code-5 message is reported
         * as its arg1 issue id, widened to long, and is dropped when no listener is set.
         */
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    if (listener != null) {
                        listener.onProgress(msg.arg1);
                        break;
                    }
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
}
