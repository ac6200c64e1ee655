/*
 * Builds the display and reading settings in code and adds them to a given group, which is a
 * standalone screen in this fragment or a category passed in by another settings screen. Each
 * checkbox takes its initial state from user settings, and its change listener writes the new
 * value back and returns true so the checkbox accepts the change. The new-article-view and
 * translate entries appear only when the app config enables the new article view. Text-to-speech,
 * playback rate, full screen and the sleep entry are always added, in that order.
 */
package com.evsanor.pressreader.android.settings2;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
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
import com.evsanor.pressreader.android.core.resources.TranslationLanguages;
import com.evsanor.pressreader.android.settings.ReadingSettingsFragment;
import com.evsanor.pressreader.android.settings.TranslateDialog;
import com.evsanor.pressreader.android.view.PlaybackRatePreference;

public final class DisplayPreferencesFragment extends ReadingSettingsFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cast requires the host activity to be a Settings activity, whose preference manager
		// creates the screen.
		PreferenceScreen root = ((Settings) getActivity()).preferenceManager.createPreferenceScreen(getActivity());
		addDisplayPreferences(getActivity(), root);

		ListView list = new ListView(getActivity());
		// The screen's entries are bound to a plain ListView, which is returned as the fragment's
		// view instead of an inflated layout.
		root.bind(list);
		return list;
	}

	public static void addDisplayPreferences(final FragmentActivity activity, PreferenceGroup root) {
		// One instance is shared by the summary setup and the dialog callback, so the summary
		// reflects choices made in the dialog.
		final TranslationLanguages translations = new TranslationLanguages();
		CheckBoxPreference usePaperRenderer = new CheckBoxPreference(activity);

		// The translate entry is built and added only in this branch.
		if (PressReaderApp.App.getConfig().hasNewArticleView()) {

			CheckBoxPreference newArticleView = new CheckBoxPreference(activity);
			newArticleView.setTitle(R.string.new_article_view);
			newArticleView.setSummary(R.string.new_article_view_description);
			newArticleView.setChecked(PressReaderApp.App.getUserSettings().isNewArticleViewEnabled());
			newArticleView.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// A CheckBoxPreference reports its new state as a Boolean, so the cast holds
					// for this listener.
					PressReaderApp.App.getUserSettings().setNewArticleViewEnabled(((Boolean) newValue).booleanValue());
					return true;
				}
			});
			root.addPreference(newArticleView);

			final Preference translate = new Preference(activity);
			// The title joins the two strings with a single space.
			translate.setTitle(activity.getString(R.string.btn_text_smart) + " "
					+ activity.getString(R.string.autotranslate));
			// The summary shows the current language name when translation is on, otherwise the
			// "off" string.
			if (translations.isEnabled()) {
				translate.setSummary(translations.getCurrentLanguage().name);
			} else {
				translate.setSummary(R.string.off);
			}

			translate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					TranslateDialog translateDialog = new TranslateDialog(activity, translations);
					// The summary is recomputed with the same rule when the dialog closes, since
					// the dialog may have changed the language or turned translation off.
					translateDialog.onDismissCallback = new TranslateDialog.OnDismissCallback() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (translations.isEnabled()) {
								translate.setSummary(translations.getCurrentLanguage().name);
							} else {
								translate.setSummary(R.string.off);
							}
						}
					};
					translateDialog.show();
					// Returning true marks the click as handled.
					return true;
				}
			});
			root.addPreference(translate);
		}

		CheckBoxPreference useTTS = new CheckBoxPreference(activity);
		useTTS.setTitle(R.string.pref_use_tts);
		useTTS.setSummary(R.string.pref_use_tts_summary);
		useTTS.setChecked(PressReaderApp.App.getUserSettings().isTtsEnabled());
		useTTS.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				PressReaderApp.App.getUserSettings().setTtsEnabled(((Boolean) newValue).booleanValue());
				return true;
			}
		});
		root.addPreference(useTTS);

		// No change listener is attached here, unlike the checkboxes.
		PlaybackRatePreference ttsPlaybackRate = new PlaybackRatePreference(activity);
		ttsPlaybackRate.setTitle(R.string.tts_playback_rate);
		ttsPlaybackRate.setSummary(R.string.tts_playback_rate_summary);
		ttsPlaybackRate.setDialogMessage(R.string.tts_playback_rate);
		root.addPreference(ttsPlaybackRate);

		CheckBoxPreference fullScreen = new CheckBoxPreference(activity);
		fullScreen.setTitle(R.string.full_sreen_setting);
		fullScreen.setSummary(R.string.full_sreen_setting_description);
		fullScreen.setChecked(PressReaderApp.App.getUserSettings().isFullScreen());
		fullScreen.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				PressReaderApp.App.getUserSettings().setFullScreen(((Boolean) newValue).booleanValue());
				return true;
			}
		});
		root.addPreference(fullScreen);
		// The sleep entry is added last, after full screen.
		addSleepPreference(activity, root);
	}
}
