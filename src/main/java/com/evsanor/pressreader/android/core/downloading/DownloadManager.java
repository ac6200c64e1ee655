/*
 * Holds one MyLibraryItemDownloader per issue, keyed by the issue's local id, together with a
 * fixed pool of four threads whose waiting tasks are ordered by priority. DownloadService locks
 * the map while it looks up, creates or stops entries.
 */
package com.evsanor.pressreader.android.core.downloading;

import android.util.LongSparseArray;

import com.evsanor.pressreader.android.core.Tasks;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItemDownloader;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class DownloadManager {
    LongSparseArray<MyLibraryItemDownloader> tasks = new LongSparseArray<>();
    /**
     * A PriorityBlockingQueue orders waiting runnables by their natural ordering, so tasks given
     * to this pool must be mutually comparable. Because the core and maximum sizes are both four,
     * the pool stays at four threads.
     */
    final Tasks executor = new Tasks("DownloadManager",
            new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS,
                    new PriorityBlockingQueue<Runnable>(),
                    new Tasks.NamedThreadFactory("DownloadManager")));
}
