/*
 * Builds the main settings screen: an account section unless the config disables accounts, then
 * the inherited sections, with the display and feedback sections produced by the shared builders
 * of the sibling fragments. The finished screen is bound to a ListView that serves as the
 * fragment's view.
 */
package com.evsanor.pressreader.android.settings2;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.Settings;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.se.AppConfig;
import com.evsanor.pressreader.android.settings.BaseSettingsFragment;

public final class SettingsFragment extends BaseSettingsFragment {

	@Override
	protected void addFeedbackPreferences(PreferenceCategory root) {
		// Delegates to the shared static builder, so the same entries appear here and in the
		// standalone feedback screen.
		FeedbackPreferencesFragment.addFeedbackPreferences(getActivity(), root);
	}

	@Override
	protected void addDisplayPreferences(PreferenceCategory root) {
		// Delegates to the shared static builder, so the same entries appear here and in the
		// standalone display screen.
		DisplayPreferencesFragment.addDisplayPreferences(getActivity(), root);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		PreferenceScreen root = ((Settings) getActivity()).preferenceManager.createPreferenceScreen(getActivity());

		if (!((AppConfig) PressReaderApp.App.getConfig()).accountDisabled) {
			PreferenceCategory accountCategory = new PreferenceCategory(getActivity());
			accountCategory.setTitle(R.string.my_account);
			root.addPreference(accountCategory);

			// This entry is added to the screen itself, right after the category header, not
			// inside the category.
			Preference accountPreference = new Preference(getActivity());
			accountPreference.setTitle(R.string.my_account);
			accountPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Opens the account screen through the intent provided by the app's intent
					// factory.
					getActivity().startActivity(PressReaderApp.App.getIntents().getAccountIntent());
					return true;
				}
			});

			root.addPreference(accountPreference);
		}

		// The inherited sections follow any account entries.
		addPreferences(root);

		ListView list = new ListView(getActivity());

		root.bind(list);

		return list;
	}
}
