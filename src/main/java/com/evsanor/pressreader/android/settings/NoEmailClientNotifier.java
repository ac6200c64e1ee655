/*
 * Runnable posted when no e-mail app can take the feedback intent. It shows a short toast on the
 * action's activity and skips it when that activity is already finishing.
 */
package com.evsanor.pressreader.android.settings;

import android.widget.Toast;

import com.evsanor.pressreader.android.R;

final class NoEmailClientNotifier implements Runnable {
    final FeedbackEmailAction action;

    NoEmailClientNotifier(FeedbackEmailAction action) {
        this.action = action;
    }

    @Override
    public final void run() {
        if (!action.activity.isFinishing()) {
            Toast.makeText(action.activity, action.activity.getString(R.string.dlg_no_email_client),
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }
}
