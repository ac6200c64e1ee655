/*
 * Stand-in for Google Play services' GooglePlayServicesUtil. No Play services app is on the
 * machines the app runs on here, so every check answers SERVICE_MISSING, and the error dialog
 * says so.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        // SUCCESS gets a dialog here; Play services returns null.
        return new AlertDialog.Builder(activity)
                .setMessage(errorCode == ConnectionResult.SUCCESS ? "Google Play services are ready." : "Google Play services are not available on this device (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
