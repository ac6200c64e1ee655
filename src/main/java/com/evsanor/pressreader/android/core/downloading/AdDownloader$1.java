package com.evsanor.pressreader.android.core.downloading;

import com.evsanor.pressreader.android.core.Tasks;
import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;

/**
 * Task that fetches an issue's ads on a queue and then calls the optional callback, whether or not
 * anything was downloaded.
 */
public final class AdDownloader$1 extends Tasks.NamedTask {

    final AdDownloader downloader;

    final LibraryIssue issue;

    final AdDownloader.Callback callback;

    public final void run() {
        AdDownloader.getInstance().downloadAds(issue);
        if (callback != null) {
            callback.onComplete();
        }
    }

    public AdDownloader$1(AdDownloader downloader, String name, LibraryIssue issue, AdDownloader.Callback callback) {
        super(name);
        this.downloader = downloader;
        this.issue = issue;
        this.callback = callback;
    }
}
