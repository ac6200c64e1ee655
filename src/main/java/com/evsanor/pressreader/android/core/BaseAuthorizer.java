package com.evsanor.pressreader.android.core;

import android.app.Activity;

import com.evsanor.pressreader.android.core.config.Configuration;

/**
 * The common part of the app's authorizers: the activity whose window shows their dialogs, the
 * callback for an authorization that ends without a result, and what the ServiceDialog they show
 * when no service is set up offers.
 */
public abstract class BaseAuthorizer {

    /** Told when an authorization ends without a result: the user cancelled it or gave up. */
    public interface OnAuthFinished {
        /**
         * Not called when the authorization yields a service.
         */
        void onFinished();
    }

    /** The user's choice in ServiceDialog; each caller overrides the choice it handles. */
    public abstract static class OnAuthCallback {

        /** The user goes on to sign in (also at once when a service is already set up). */
        public void onAuthorize() {
        }

        /** The user continues without an account, so this device is to be registered. */
        public void onDeviceAuthRequested() {
        }
    }

    /** Told by a silent authorizer, which shows no dialog, that the user must be asked. */
    public interface SilentAuthListener {
        void onAuthorizationRequired();
    }

    /**
     * The activity whose window shows the authorizer's dialogs.
     */
    protected final Activity activity;

    public SilentAuthListener silentAuthListener;
    /** Names the app in ServiceDialog; null for the app's own name. */
    public Configuration dialogConfig;
    /** The choices ServiceDialog offers: ServiceDialog.SIGN_IN and/or ServiceDialog.NO_ACCOUNT. */
    public int dialogOptions = ServiceDialog.SIGN_IN | ServiceDialog.NO_ACCOUNT;

    private OnAuthFinished onFinished;

    public BaseAuthorizer(Activity activity) {
        this.activity = activity;
    }

    public void setOnFinished(OnAuthFinished onFinished) {
        this.onFinished = onFinished;
    }

    /** Tells the caller that the authorization ended without a result. */
    protected final void notifyFinished() {
        // With no listener set, the end is not reported.
        if (onFinished != null) {
            onFinished.onFinished();
        }
    }

    /** Stops the authorization in progress, if any. */
    public abstract void cancelTask();

    /** Makes sure a service is set up: the current one, a registered device or a sign-in. */
    public abstract void startAuthorization();
}
