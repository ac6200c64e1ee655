package com.evsanor.pressreader.android.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.config.Configuration;

/**
 * The dialog a user sees when no service is set up yet: sign in with an account, or continue
 * without one (this device is then registered). With a service set up there is nothing to choose,
 * so show() goes straight on to sign-in. Backing out of the dialog, or going on without an
 * account, ends it as finished.
 */
public class ServiceDialog {

    /** Choice: sign in with an account. */
    public static final int SIGN_IN = 1;
    /** Choice: continue without an account. */
    public static final int NO_ACCOUNT = 2;

    private final Activity activity;
    private BaseAuthorizer.OnAuthCallback onAuthorized;
    private BaseAuthorizer.OnAuthFinished onFinished;
    private Configuration config;
    private int options = SIGN_IN | NO_ACCOUNT;

    public ServiceDialog(Activity activity) {
        this.activity = activity;
    }

    public ServiceDialog setOnAuthorized(BaseAuthorizer.OnAuthCallback onAuthorized) {
        this.onAuthorized = onAuthorized;
        return this;
    }

    public ServiceDialog setOnFinished(BaseAuthorizer.OnAuthFinished onFinished) {
        this.onFinished = onFinished;
        return this;
    }

    /** The configuration whose brand name the texts use; null for the app's name. */
    public ServiceDialog setConfig(Configuration config) {
        this.config = config;
        return this;
    }

    /** The choices offered, SIGN_IN and/or NO_ACCOUNT. */
    public ServiceDialog setOptions(int options) {
        this.options = options;
        return this;
    }

    public void show() {
        // With a service set up, no dialog is shown and onFinished is not called; sign-in starts
        // at once.
        if (ServiceRegistry.getCurrent() != null) {
            if (onAuthorized != null) {
                onAuthorized.onAuthorize();
            }
            return;
        }
        // A finishing activity gets no dialog, and neither callback runs.
        if (activity.isFinishing()) {
            return;
        }

        String appName = config != null ? config.brandName : activity.getString(R.string.app_name);
        // Options are bit flags: SIGN_IN | NO_ACCOUNT = 3 offers both choices; 0 leaves a dialog
        // with no buttons that only Back closes.
        boolean noAccount = (options & NO_ACCOUNT) != 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.service_dialog_title, appName))
            .setMessage(activity.getString(noAccount ? R.string.service_dialog_message : R.string.service_dialog_message_sign_in, appName))
            .setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    finished();
                }
            });
        if ((options & SIGN_IN) != 0) {
            builder.setPositiveButton(R.string.service_dialog_sign_in, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // Sign-in does not call onFinished; only Back and going on without an account
                    // do.
                    if (onAuthorized != null) {
                        onAuthorized.onAuthorize();
                    }
                }
            });
        }
        if (noAccount) {
            builder.setNegativeButton(R.string.service_dialog_no_account, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    if (onAuthorized != null) {
                        // Device registration is requested before the finished callback runs.
                        onAuthorized.onDeviceAuthRequested();
                    }
                    finished();
                }
            });
        }
        AlertDialog dialog = builder.create();
        // Touching outside doesn't close the dialog; Back still cancels it, and that counts as
        // finished.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void finished() {
        if (onFinished != null) {
            onFinished.onFinished();
        }
    }
}
