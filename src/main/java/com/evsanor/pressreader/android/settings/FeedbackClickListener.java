/*
 * Click handler for the feedback entry: it starts the feedback e-mail flow for the stored activity
 * and returns true so the click counts as handled.
 */
package com.evsanor.pressreader.android.settings;

import android.preference.Preference;
import android.support.v4.app.FragmentActivity;

final class FeedbackClickListener implements Preference.OnPreferenceClickListener {
    final FragmentActivity activity;

    FeedbackClickListener(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        AboutFragment.sendFeedback(activity);
        return true;
    }
}
