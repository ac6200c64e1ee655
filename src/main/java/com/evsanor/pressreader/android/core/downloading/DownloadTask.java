/*
 * Fetches each of a task's mirror URLs in turn through download(), which streams the body into
 * target plus ".part" and renames it onto target only when the copy is whole. run() turns the
 * outcome into the failure count, which outlives a run on the same task object and sets the pause
 * before the completion listener is told. Listeners and the URL list may be swapped from other
 * threads while the task runs, so they are held in volatile fields and each is read once where it
 * is used.
 */
package com.evsanor.pressreader.android.core.downloading;

import com.evsanor.pressreader.android.core.Logger;
import com.evsanor.pressreader.android.core.Tasks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads one file from the first of its URLs that answers (the others are mirrors), through a
 * temporary file, telling the progress as it goes and the result at the end. A failed download
 * ends after a pause that grows with each failure (2 s, 4 s... up to a minute), so a task that
 * is queued again at once does not hammer the server. In a priority queue, a task of higher
 * priority runs first.
 */
public class DownloadTask extends Tasks.NamedTask {

    public interface CompletionListener {
        void onComplete(boolean success);
    }

    public interface ProgressListener {
        void onProgress(long downloaded, long total);
    }

    /**
     * The pause after a failure is RETRY_DELAY times the failure count, capped at MAX_RETRY_DELAY:
     * for example 3 failures give 6000 ms, and 30 or more give 60000 ms.
     */
    private static final long RETRY_DELAY = 2000;
    private static final long MAX_RETRY_DELAY = 60 * 1000;

    final int priority;
    final File target;
    private volatile List<String> urls;
    private volatile CompletionListener completionListener;
    private volatile ProgressListener progressListener;
    /**
     * Only run() changes this: one more after a run where every URL failed, back to 0 after a
     * success.
     */
    private int failures;

    public DownloadTask(int priority, List<String> urls, File target) {
        super("DownloadTask " + target.getName());
        this.priority = priority;
        this.urls = urls;
        this.target = target;
    }

    public DownloadTask setCompletionListener(CompletionListener listener) {
        this.completionListener = listener;
        return this;
    }

    public DownloadTask setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
        return this;
    }

    public DownloadTask setUrls(List<String> urls) {
        this.urls = urls;
        return this;
    }

    @Override
    public int compareTo(Tasks.NamedTask other) {
        if (other instanceof DownloadTask && ((DownloadTask) other).priority != priority) {
            // Returns 1 when the other task's priority is higher, so that task sorts first; for
            // example, this at 1 and the other at 5 gives 1. Equal priorities fall back to the
            // base ordering.
            return ((DownloadTask) other).priority > priority ? 1 : -1;
        }
        return super.compareTo(other);
    }

    @Override
    public void run() {
        if (cancelled.get()) {
            return;
        }
        boolean success = false;
        // Iterates over a copy so that setUrls during a run does not change the list being walked.
        for (String url : new ArrayList<String>(urls)) {
            if (cancelled.get()) {
                return;
            }
            if (download(url)) {
                success = true;
                break;
            }
        }
        if (success) {
            failures = 0;
        } else {
            failures++;
            try {
                Thread.sleep(Math.min(MAX_RETRY_DELAY, RETRY_DELAY * failures));
            } catch (InterruptedException e) {
                // An interrupt during the pause ends the run without calling the completion
                // listener.
                return;
            }
        }
        // Reads the volatile field once, so a listener cleared between the check and the call
        // cannot cause a null call.
        CompletionListener listener = completionListener;
        if (!cancelled.get() && listener != null) {
            listener.onComplete(success);
        }
    }

    private boolean download(String url) {
        File temp = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            target.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15 * 1000);
            connection.setReadTimeout(60 * 1000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.instance.log("DownloadTask", "HTTP " + connection.getResponseCode() + " for " + url);
                return false;
            }
            long total = connection.getContentLength();
            long downloaded = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[16 * 1024];
                for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                    if (cancelled.get()) {
                        return false;
                    }
                    out.write(buffer, 0, read);
                    downloaded += read;
                    ProgressListener listener = progressListener;
                    if (listener != null) {
                        // When the server sends no length (getContentLength gives -1), the bytes
                        // so far stand for the total.
                        listener.onProgress(downloaded, total > 0 ? total : downloaded);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A body shorter than the announced length counts as failed; this check is skipped
            // when no length was sent.
            if (total > 0 && downloaded != total) {
                return false;
            }
            // Clears an earlier copy so the rename puts the new file in its place.
            if (target.exists()) {
                target.delete();
            }
            return temp.renameTo(target);
        } catch (IOException e) {
            Logger.instance.log("DownloadTask", "Unable to download " + url, e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Removes the partial file after a failure or cancellation; after a successful rename
            // it no longer exists.
            if (temp.exists()) {
                temp.delete();
            }
        }
    }
}
