/*
 * Stand-in for Janrain's LogUtils (Janrain Engage, a sign-in service, can't be had).
 */
package com.janrain.android.utils;

public final class LogUtils {
    private LogUtils() {
    }

    /** A misuse of the library: thrown, so that it shows while the app is being made. */
    public static void throwDebugException(RuntimeException e) {
        throw e;
    }
}
