package com.evsanor.pressreader.android.core;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * The spinning "please wait" dialog that long steps show while they run in the background.
 */
public final class ProgressDialogs {
    private ProgressDialogs() {
    }

    /** Shows an indeterminate, non-cancelable progress dialog with the message. */
    public static ProgressDialog show(Activity activity, CharSequence message) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        // Not cancelable, so Back doesn't dismiss it; the caller must dismiss the returned dialog
        // once the step ends.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
}
