package com.evsanor.pressreader.android.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.R;

/**
 * Asks the user to rate the app in the store. "Rate" opens the app's store page, "No, thanks"
 * stops the question for good, and "Later" asks again after a few days.
 */
public class RateUsDialog {
    private static final String DONE = "rate_us_done";
    private static final String NEXT_TIME = "rate_us_next_time";
    /**
     * Three days in milliseconds: 3 × 24 × 60 × 60 × 1000 = 259,200,000. The 3L keeps the product
     * in long.
     */
    private static final long LATER = 3L * 24 * 60 * 60 * 1000;

    private final Activity activity;
    private final SharedPreferences preferences;

    public RateUsDialog(Activity activity) {
        this.activity = activity;
        this.preferences = PressReaderApp.App.getUserSettings().getPreferences();
    }

    /** Not when the user rated the app or declined, nor before the time "Later" set. */
    public boolean shouldShow() {
        // NEXT_TIME defaults to 0, so the dialog is due from the first call until the user rates
        // or declines.
        return !preferences.getBoolean(DONE, false)
                && System.currentTimeMillis() >= preferences.getLong(NEXT_TIME, 0L);
    }

    public void show() {
        // Asked once a session at most: a dismissed question counts as "Later".
        later();
        // "Later" needs no listener, because the next time was set before the dialog opened.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_us_title)
                .setMessage(activity.getString(R.string.rate_us_message, activity.getString(R.string.app_name)))
                .setPositiveButton(R.string.rate_us_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Marked done before the store opens, so the question stops even when no
                        // store app is found.
                        preferences.edit().putBoolean(DONE, true).apply();
                        openStore();
                    }
                })
                .setNeutralButton(R.string.rate_us_later, null)
                .setNegativeButton(R.string.rate_us_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preferences.edit().putBoolean(DONE, true).apply();
                    }
                })
                .show();
    }

    private void later() {
        preferences.edit().putLong(NEXT_TIME, System.currentTimeMillis() + LATER).apply();
    }

    private void openStore() {
        try {
            // With no app for the market: scheme, the exception is caught and nothing opens.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            // no store on the device
            e.printStackTrace();
        }
    }
}
