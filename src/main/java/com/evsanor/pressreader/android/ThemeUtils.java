package com.evsanor.pressreader.android;

import android.support.v7.app.AppCompatDelegate;

/**
 * The app's screens are drawn in its light theme (Theme.Pressreader), whatever the system's
 * night mode, so that covers and texts look the same everywhere.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** Keeps AppCompat's day (light) resources for the screens created from now on. */
    public static void apply() {
        // Sets the mode only when it differs, so repeated calls leave AppCompat alone.
        if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_NO) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }
}
