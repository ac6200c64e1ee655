/*
 * Applies a choice from the cleanup dialog: maps the chosen row to a day count, stores it in user
 * settings and refreshes the preference summary.
 */
package com.evsanor.pressreader.android.settings;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.preference.Preference;
import android.support.v4.app.FragmentActivity;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApp;

final class CleanupSelectListener implements OnClickListener
{
	final SettingsFragment.CleanupOptions options;
	final Preference preference;
	final FragmentActivity activity;

	CleanupSelectListener(SettingsFragment.CleanupOptions cleanup, Preference pref, FragmentActivity act)
	{
		options = cleanup;
		preference = pref;
		activity = act;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();

		// Row 0 is the never option, stored as -1; row n maps to cleanupDays[n-1], so row 2 gives
		// 7 days.
		final int days = which == 0 ? -1 : options.cleanupDays[which - 1];
		PressReaderApp.App.getUserSettings().setCleanupDays(days);
		preference.setSummary(days == -1 ? activity.getString(R.string.cleanup_never) : activity.getString(R.string.keep_back_issues, days));
	}
}
