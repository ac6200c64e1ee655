package com.evsanor.pressreader.android.view;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * View helpers for screens that are being torn down.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Detaches the drawables of a view and of all views below it from their views, and empties
     * the view groups, so that a destroyed screen's bitmaps and views can be collected at once.
     * Adapter views are left to their adapters, which do not allow removeAllViews.
     */
    public static void unbindDrawables(View view) {
        Drawable background = view.getBackground();
        if (background != null) {
            // Clearing the callback drops the drawable's reference to the view, so a drawable that
            // outlives the view no longer keeps it alive.
            background.setCallback(null);
        }
        if (view instanceof ImageView) {
            Drawable image = ((ImageView) view).getDrawable();
            if (image != null) {
                image.setCallback(null);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children are unbound first, while the group still holds them.
                unbindDrawables(group.getChildAt(i));
            }
            // AdapterView throws UnsupportedOperationException from removeAllViews.
            if (!(view instanceof AdapterView)) {
                group.removeAllViews();
            }
        }
    }
}
