package com.evsanor.pressreader.android.settings;

import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;

import com.evsanor.pressreader.android.R;

/**
 * A settings page that holds all settings in one screen, one category each: General, Reading and
 * Information. A page changes what the Reading and Information categories hold by overriding
 * addDisplayPreferences and addFeedbackPreferences.
 */
public abstract class BaseSettingsFragment extends Fragment {

    /** Adds the three categories to the screen, each with its settings. */
    protected void addPreferences(PreferenceScreen root) {
        // A category must be on the screen before preferences are added to it.
        PreferenceCategory general = new PreferenceCategory(getActivity());
        general.setTitle(R.string.general);
        root.addPreference(general);
        // General is filled by SettingsFragment itself, not through an overridable method.
        SettingsFragment.populatePreferences(getActivity(), general);

        PreferenceCategory display = new PreferenceCategory(getActivity());
        display.setTitle(R.string.reading);
        root.addPreference(display);
        // The hook runs after the category is on the screen, so an override can add to it right
        // away.
        addDisplayPreferences(display);

        PreferenceCategory feedback = new PreferenceCategory(getActivity());
        feedback.setTitle(R.string.information);
        root.addPreference(feedback);
        // Every step uses getActivity(), so this must run while the fragment is attached.
        addFeedbackPreferences(feedback);
    }

    /** The reading settings, as on the Reading page. */
    protected void addDisplayPreferences(PreferenceCategory root) {
        ReadingSettingsFragment.addReadingPreferences(getActivity(), root);
    }

    /** Feedback and version, as on the Information page. */
    protected void addFeedbackPreferences(PreferenceCategory root) {
        AboutFragment.addAboutPreferences(getActivity(), root);
    }
}
