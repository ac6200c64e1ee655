package com.evsanor.pressreader.android.social;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.evsanor.pressreader.android.R;

/**
 * The wait dialog shown while a social sign-in is checked with the server (the network's token is
 * exchanged for the server's key); one at a time, dismissed when the check ends.
 */
final class SplashWaitDialog {
    private static Dialog current;

    private SplashWaitDialog() {
    }

    /** Shows the wait dialog, in place of any shown before. */
    static synchronized void show(Context context) {
        dismiss();
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.dlg_processing));
        dialog.setCancelable(false);
        dialog.show();
        current = dialog;
    }

    /** Hides the wait dialog, if one is shown. */
    static synchronized void dismiss() {
        if (current != null) {
            if (current.isShowing()) {
                current.dismiss();
            }
            current = null;
        }
    }
}
