package com.evsanor.pressreader.android.core.analytics;

import android.content.Context;

import com.evsanor.pressreader.android.core.Logger;

/**
 * Records what the user looks at: screens as page-view paths ("/pressreader/library") and the
 * reader's events (issue opened, page turned, article opened). The analytics service the app
 * once reported to is not part of it, so each record goes to the app's log (core.Logger).
 * The app-wide tracker is PressReaderApp.getAnalytics().
 */
public class AnalyticsTracker {
    private static final String TAG = "Analytics";

    /** The path of a page of the issue being read; the page number follows it. */
    static final String READER_PAGE_PATH = "/pressreader/newspaper/page/";

    /** Made once by the application; the log it writes to needs no context. */
    public AnalyticsTracker(Context context) {
    }

    /** Records that the screen at this path was shown. */
    public void trackPageView(String path) {
        Logger.instance.log(TAG, "page view " + path);
    }

    /** Records that the reader turned to this page (1-based) of the open issue. */
    public void trackPageView(int pageNumber) {
        // The page number is appended as it is, with no check: page 3 gives
        // "/pressreader/newspaper/page/3", and page 0 gives ".../page/0".
        trackPageView(READER_PAGE_PATH + pageNumber);
    }

    /** Records that an issue was opened in the reader. */
    public void trackIssueOpened() {
        trackEvent("issue", "opened");
    }

    /** Records that an article was opened from a page of the reader. */
    public void trackArticleOpened() {
        trackEvent("article", "opened");
    }

    private void trackEvent(String category, String action) {
        // Events share the log with page views and read, for example, "event issue/opened".
        Logger.instance.log(TAG, "event " + category + "/" + action);
    }
}
