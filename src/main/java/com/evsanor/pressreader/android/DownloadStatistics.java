package com.evsanor.pressreader.android;

/**
 * Records the downloads of issues.
 */
public final class DownloadStatistics {
    private DownloadStatistics() {
    }

    /** An issue finished downloading. */
    public static void onIssueDownloaded() {
        // One page view is recorded per downloaded issue, always under this fixed path.
        PressReaderApp.App.getAnalytics().trackPageView("/pressreader/library/downloaded");
    }
}
