package com.evsanor.pressreader.android;

/**
 * The way from the library to the reader.
 */
public final class NavigationHelper {
    /**
     * Static helper only; it is never instantiated.
     */
    private NavigationHelper() {
    }

    /** The reader is about to open the library's current issue: the move is recorded. */
    public static void prepare() {
        PressReaderApp.App.getAnalytics().trackPageView("/pressreader/library/open-issue");
    }
}
