package com.evsanor.pressreader.android.se.analytics.tracking;

import com.evsanor.pressreader.android.core.Logger;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * The edition's events: each is a set of named values, such as name=textview with the issue and
 * the page. Like the app's own tracker (core.analytics.AnalyticsTracker), it records each event in
 * the app's log, its values in name order.
 */
public final class AnalyticsTracker {
    private static final String TAG = "Analytics";
    private static final AnalyticsTracker instance = new AnalyticsTracker();

    private AnalyticsTracker() {
    }

    public static AnalyticsTracker getInstance() {
        return instance;
    }

    /** Records an event with these values. */
    public void track(Map<String, String> values) {
        // The TreeMap copy puts the values in name order for the log. A null name makes TreeMap
        // throw NullPointerException, and an empty map logs "event {}".
        Logger.instance.log(TAG, "event " + new TreeMap<String, String>(values));
    }

    /** Records an event with one value. */
    public void track(String key, String value) {
        // Goes through the same path as a map of one entry, so both forms log alike.
        track(Collections.singletonMap(key, value));
    }
}
