/*
 * Holds a single lazily created Handler on the main looper; init must run before handler is read.
 */
package com.evsanor.pressreader.android.core;

import android.os.Handler;
import android.os.Looper;

public final class MainThreadHandler {
    public static Handler handler;

    public static void init() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
    }
}
