package com.evsanor.pressreader.android.view;

import android.util.DisplayMetrics;
import android.util.Pair;

import com.evsanor.pressreader.android.PressReaderApp;

/**
 * The screen as it is now: its size in pixels and whether it is held upright.
 */
public final class ScreenMetrics {
    public static final int PORTRAIT = 0;
    public static final int LANDSCAPE = 1;

    private ScreenMetrics() {
    }

    /** Width and height of the screen in pixels, in the current orientation. */
    public static Pair<Integer, Integer> getScreenSize() {
        DisplayMetrics metrics = PressReaderApp.App.getResources().getDisplayMetrics();
        // The values follow the current rotation: width and height swap when the device turns.
        return new Pair<Integer, Integer>(metrics.widthPixels, metrics.heightPixels);
    }

    /** PORTRAIT (0) when the screen is at least as high as it is wide, else LANDSCAPE (1). */
    public static int getOrientation() {
        DisplayMetrics metrics = PressReaderApp.App.getResources().getDisplayMetrics();
        // A square screen counts as PORTRAIT.
        return metrics.heightPixels >= metrics.widthPixels ? PORTRAIT : LANDSCAPE;
    }
}
