package com.evsanor.pressreader.android.view;

import android.graphics.Rect;
import android.view.View;

/**
 * Where a view is on the screen, for placing tips that point at it.
 */
public final class ViewBounds {
    private ViewBounds() {
    }

    /**
     * Fills outBounds with the view's rectangle and outParentBounds with its window's content
     * rectangle, both in screen coordinates.
     */
    public static void measure(View view, Rect outBounds, Rect outParentBounds) {
        // One array serves both lookups, and each lookup overwrites it.
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        outBounds.set(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());

        // The root view's rectangle is its window. For a dialog, that can be smaller than the
        // screen.
        View root = view.getRootView();
        root.getLocationOnScreen(location);
        outParentBounds.set(location[0], location[1], location[0] + root.getWidth(), location[1] + root.getHeight());
    }
}
