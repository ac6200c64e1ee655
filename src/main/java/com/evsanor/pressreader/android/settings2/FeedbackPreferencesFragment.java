/*
 * Builds the feedback and version entries for a preference group, shown as a standalone screen
 * here or inside another settings screen. Feedback opens the configured feedback URL in a viewer
 * and falls back to AboutFragment.sendFeedback when no URL is set. The version entry shows the
 * display version and toggles AboutFragment's debug flag after three taps close together, then
 * recreates the activity.
 */
package com.evsanor.pressreader.android.settings2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.Settings;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.util.StringUtils;
import com.evsanor.pressreader.android.se.AppConfig;
import com.evsanor.pressreader.android.settings.AboutFragment;

import java.util.ArrayList;

public final class FeedbackPreferencesFragment extends AboutFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		PreferenceScreen root = ((Settings) getActivity()).preferenceManager.createPreferenceScreen(getActivity());
		addFeedbackPreferences(getActivity(), root);

		ListView list = new ListView(getActivity());
		root.bind(list);
		return list;
	}

	public static void addFeedbackPreferences(final FragmentActivity activity, PreferenceGroup root) {
		Preference feedbackPreference = new Preference(activity);
		feedbackPreference.setTitle(R.string.pref_feedback);
		feedbackPreference.setSummary(R.string.pref_feedback_summary);
		feedbackPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				openFeedback(activity);
				return true;
			}
		});
		root.addPreference(feedbackPreference);

		final Preference versionPreference = new Preference(activity);
		versionPreference.setTitle(R.string.pref_version);
		versionPreference
				.setSummary(PressReaderApp.App.config.getDisplayVersion());

		// Three quick taps on the version entry toggle debug mode
		versionPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			// Belongs to this listener instance and holds at most the three most recent tap times.
			final ArrayList<Long> clickTimes = new ArrayList<>();

			@Override
			public boolean onPreferenceClick(Preference preference) {
				final long currentTime = System.currentTimeMillis();
				clickTimes.add(currentTime);
				// Older taps are dropped so the check always measures the latest three.
				while (clickTimes.size() > 3)
					clickTimes.remove(0);

				if (clickTimes.size() >= 3) {
					// The span between the first and third tap is divided by 3, the number of
					// taps, not by the 2 gaps between them. Example: taps at 0, 2500 and 5000 ms
					// give 5000 / 3 ≈ 1667 ms, which toggles; a span of 6001 ms gives about 2000.3
					// ms, which does not.
					final long timeDiff = Math.abs(clickTimes.get(0) - clickTimes.get(clickTimes.size() - 1));
					final float avgTime = 1f * timeDiff / clickTimes.size();
					if (avgTime <= 2000) {
						// Clearing means the next toggle needs three fresh taps.
						clickTimes.clear();
						AboutFragment.debugMode = !AboutFragment.debugMode;
						// Disabled to block further taps until recreate rebuilds the screen.
						preference.setEnabled(false);
						activity.recreate();
					}
				}

				return false;
			}
		});

		root.addPreference(versionPreference);
	}

	public static void openFeedback(FragmentActivity activity) {
		String url = ((AppConfig) PressReaderApp.App.getConfig()).feedbackUrl;
		// A null or blank URL takes the fallback path.
		if (!StringUtils.isBlank(url)) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			activity.startActivity(i);
		} else {
			AboutFragment.sendFeedback(activity);
		}
	}
}
