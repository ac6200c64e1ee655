package com.evsanor.pressreader.android.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The progress dialog a screen shows while it waits for work it started.
 */
public class PendingDialog extends ProgressDialog {
    public PendingDialog(Context context) {
        // Behaves as a ProgressDialog; the caller sets message and style.
        super(context);
    }
}
