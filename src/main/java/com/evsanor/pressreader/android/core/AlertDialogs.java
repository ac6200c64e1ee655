/*
 * Builds the app's dialogs on an AlertDialog.Builder or a ProgressDialog. The static helpers only
 * build them. The instance create uses createProgressDialog and shows the result at once, while
 * createErrorDialog returns its dialog unshown.
 */
package com.evsanor.pressreader.android.core;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

/**
 * The app's plain dialogs: progress, error and message dialogs.
 */
public class AlertDialogs {

    public static AlertDialog.Builder create(Context context) {
        return new AlertDialog.Builder(context);
    }

    /**
     * Returns the dialog unshown, so the caller chooses when to call show().
     */
    public static Dialog createProgressDialog(Context context, String title, String message, boolean indeterminate, boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    /**
     * Unlike createProgressDialog, shows the dialog before returning it, so the caller only has to
     * dismiss it later.
     */
    public Dialog create(Context context, String title, String message, boolean indeterminate, boolean cancelable) {
        Dialog dialog = createProgressDialog(context, title, message, indeterminate, cancelable);
        dialog.show();
        return dialog;
    }

    public AlertDialog createErrorDialog(Context context, String title, String message) {
        // The OK button dismisses the dialog itself; create() only builds it, so the caller still
        // has to show it.
        return create(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
    }

    /**
     * Shows a message where no activity is at hand: a dialog needs an activity's window, so an
     * application context gets a toast instead.
     */
    public static void show(Context context, String title, String header, String message) {
        if (context instanceof android.app.Activity) {
            // Header and message are joined with no separator, so any space or line break between
            // them must already end the header.
            create(context).setTitle(title).setMessage(header + message).setPositiveButton(android.R.string.ok, null).show();
        } else {
            Toast.makeText(context, header + message, Toast.LENGTH_LONG).show();
        }
    }
}
