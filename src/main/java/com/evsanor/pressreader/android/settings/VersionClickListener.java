/*
 * Handles taps on the version entry. It records tap times, keeps the last three, and when their
 * span divided by three is at most 2000 ms it toggles AboutFragment.debugMode. It then disables
 * the entry and recreates the activity, so the settings menu recounts its rows.
 */
package com.evsanor.pressreader.android.settings;

import android.preference.Preference;
import android.support.v4.app.FragmentActivity;

import java.util.List;

final class VersionClickListener implements Preference.OnPreferenceClickListener {
    final List clickTimes;
    final FragmentActivity activity;

    VersionClickListener(List list, FragmentActivity activity) {
        this.clickTimes = list;
        this.activity = activity;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // Three quick taps on the version toggle the debug mode
        this.clickTimes.add(Long.valueOf(System.currentTimeMillis()));
        while (this.clickTimes.size() > 3) {
            this.clickTimes.remove(0);
        }

        // For example, taps at 0, 2500 and 5000 ms give 5000 / 3 ≈ 1667, which is at most 2000, so
        // the toggle fires. In effect, any three taps within 6000 ms qualify.
        if (this.clickTimes.size() >= 3 && ((float) Math.abs(((Long) this.clickTimes.get(0)).longValue() - ((Long) this.clickTimes.get(this.clickTimes
                .size() - 1)).longValue())) * 1.0f / ((float) this.clickTimes.size()) <= 2000.0f) {
            // Clearing the history means a fourth tap cannot re-trigger the toggle from the same
            // burst.
            this.clickTimes.clear();
            AboutFragment.debugMode = !AboutFragment.debugMode;
            preference.setEnabled(false);
            this.activity.recreate();
        }
        return false;
    }
}
