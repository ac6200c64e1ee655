package com.evsanor.pressreader.android.core.ads;

import android.view.Gravity;

/**
 * The screen edge an ad popup is shown against.
 */
public enum AdPlacement {
    LEFT, RIGHT, TOP, BOTTOM;

    /** The placement named by the server ("left", "right", "top", "bottom"), any case. */
    public static AdPlacement parse(String value) {
        // Locale.US, so that "right" uppercases to RIGHT even under a Turkish locale. Null throws
        // NullPointerException, and an unknown name throws IllegalArgumentException.
        return valueOf(value.trim().toUpperCase(java.util.Locale.US));
    }

    /** The popup gravity of a placement; a missing placement is an error. */
    public static int toGravity(AdPlacement placement) {
        // A null placement throws NullPointerException here; default serves BOTTOM.
        switch (placement) {
            case LEFT:
                return Gravity.LEFT | Gravity.TOP;
            case RIGHT:
                return Gravity.RIGHT | Gravity.TOP;
            case TOP:
                return Gravity.TOP | Gravity.LEFT;
            default:
                return Gravity.BOTTOM | Gravity.LEFT;
        }
    }
}
