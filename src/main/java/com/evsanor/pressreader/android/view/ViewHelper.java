package com.evsanor.pressreader.android.view;

import android.graphics.Rect;
import android.view.View;

/**
 * Small helpers for placing and showing views.
 */
public final class ViewHelper {
    /**
     * In milliseconds.
     */
    private static final long FADE_DURATION = 300;

    private ViewHelper() {
    }

    /**
     * The view's bounds, and those of the window content it is in, both in screen coordinates
     * (for a tooltip that points at the view).
     */
    public static void getBounds(View view, Rect viewRect, Rect containerRect) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // The same rectangles as ViewBounds.measure.
        viewRect.set(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
        View root = view.getRootView();
        root.getLocationOnScreen(location);
        containerRect.set(location[0], location[1], location[0] + root.getWidth(), location[1] + root.getHeight());
    }

    /** Shows the view by raising its opacity from nothing. */
    public static void fadeIn(View view) {
        // Opacity is set to 0 first, so the fade always starts from invisible, even for a view
        // already partly shown.
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(FADE_DURATION).start();
    }
}
