/*
 * Builds the Reading settings page in the same way as the About page: a preference screen is
 * created through the Settings activity, filled by addReadingPreferences and bound to a ListView.
 * Each check box is seeded from UserSettings when built and writes back through its change
 * listener. The auto-translate entry opens TranslateDialog and refreshes its summary when the
 * dialog closes. The sleep entry opens a single-choice dialog backed by UserSettings. Both static
 * builders can fill any PreferenceGroup, not only this fragment's screen.
 */
package com.evsanor.pressreader.android.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.Settings;
import com.evsanor.pressreader.android.core.preferences.UserSettings;
import com.evsanor.pressreader.android.core.resources.TranslationLanguages;
import com.evsanor.pressreader.android.view.PlaybackRatePreference;

public class ReadingSettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The host must be the Settings activity, because its preferenceManager creates the
        // screen; any other host fails the cast.
        final PreferenceScreen root = ((Settings) getActivity()).preferenceManager.createPreferenceScreen(getActivity());

        addReadingPreferences(getActivity(), root);

        ListView listView = new ListView(getActivity());
        root.bind(listView);

        return listView;
    }

    /**
     * Entries are added in this order: smart zoom, the smart-feature entries, text-to-speech,
     * playback rate, full screen, highlights full screen, then sleep. One TranslationLanguages
     * instance is shared by the auto-translate summary and its dialog, so both read the same
     * state.
     */
    public static void addReadingPreferences(final FragmentActivity activity, PreferenceGroup root) {
        final TranslationLanguages translationLanguages = new TranslationLanguages();

        CheckBoxPreference smartZoomPreference = new CheckBoxPreference(activity);
        smartZoomPreference.setTitle(R.string.smart_zoom);
        smartZoomPreference.setSummary(R.string.smart_zoom_description);

        // The box shows the stored value. The listener returns true so the preference accepts the
        // new checked state; returning false would leave the box unchanged even though the setting
        // had been written.
        smartZoomPreference.setChecked(PressReaderApp.App.getUserSettings().isSmartZoomEnabled());
        smartZoomPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                PressReaderApp.App.getUserSettings().setSmartZoomEnabled((boolean) newValue);
                return true;
            }
        });
        root.addPreference(smartZoomPreference);

        // When smart features are off in config, the new-article-view and auto-translate entries
        // are not added at all.
        if (PressReaderApp.App.getConfig().isSmartFeaturesEnabled()) {

            CheckBoxPreference newArticleViewPreference = new CheckBoxPreference(activity);
            newArticleViewPreference.setTitle(R.string.new_article_view);
            newArticleViewPreference.setSummary(R.string.new_article_view_description);
            newArticleViewPreference.setChecked(PressReaderApp.App.getUserSettings().isNewArticleViewEnabled());
            newArticleViewPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    PressReaderApp.App.getUserSettings().setNewArticleViewEnabled((boolean) newValue);
                    return true;
                }
            });
            root.addPreference(newArticleViewPreference);

            final Preference autoTranslatePreference = new Preference(activity);
            autoTranslatePreference.setTitle(activity.getString(R.string.btn_text_smart) + " " + activity.getString(R.string.autotranslate));

            // The summary shows the current target language name while translation is enabled, and
            // the "off" string otherwise.
            if (translationLanguages.isEnabled()) {
                autoTranslatePreference.setSummary(translationLanguages.getCurrentLanguage().name);
            } else {
                autoTranslatePreference.setSummary(R.string.off);
            }

            autoTranslatePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {

                    TranslateDialog dialog = new TranslateDialog(activity,
                            translationLanguages);
                    // The dialog keeps its own dismiss listener for saving ignored languages, so
                    // the summary refresh goes through this callback. It runs after that save and
                    // uses the same summary rule as at creation.
                    dialog.onDismissCallback = new TranslateDialog.OnDismissCallback() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (translationLanguages.isEnabled()) {
                                preference.setSummary(translationLanguages.getCurrentLanguage().name);
                            } else {
                                preference.setSummary(R.string.off);
                            }
                        }
                    };

                    dialog.show();

                    return true;
                }
            });
            root.addPreference(autoTranslatePreference);
        }

        CheckBoxPreference ttsPreference = new CheckBoxPreference(activity);
        ttsPreference.setTitle(R.string.pref_use_tts);
        ttsPreference.setSummary(R.string.pref_use_tts_summary);
        ttsPreference.setChecked(PressReaderApp.App.getUserSettings().isTtsEnabled());
        ttsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                PressReaderApp.App.getUserSettings().setTtsEnabled((boolean) newValue);
                return true;
            }
        });
        root.addPreference(ttsPreference);

        // No change listener is attached here, unlike the check boxes above; only the title,
        // summary and dialog message are set.
        PlaybackRatePreference playbackRatePreference = new PlaybackRatePreference(activity);
        playbackRatePreference.setTitle(R.string.tts_playback_rate);
        playbackRatePreference.setSummary(R.string.tts_playback_rate_summary);
        playbackRatePreference.setDialogMessage(R.string.tts_playback_rate);
        root.addPreference(playbackRatePreference);

        CheckBoxPreference fullScreenPreference = new CheckBoxPreference(activity);
        fullScreenPreference.setTitle(R.string.full_sreen_setting);
        fullScreenPreference.setSummary(R.string.full_sreen_setting_description);
        fullScreenPreference.setChecked(PressReaderApp.App.getUserSettings().isFullScreen());
        fullScreenPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                PressReaderApp.App.getUserSettings().setFullScreen((boolean) newValue);
                return true;
            }
        });
        root.addPreference(fullScreenPreference);


        CheckBoxPreference highlightsFullScreenPreference = new CheckBoxPreference(activity);
        highlightsFullScreenPreference.setTitle(R.string.show_highlights_full_screen);
        highlightsFullScreenPreference.setSummary(R.string.show_highlights_full_screen_description);
        // This one is seeded from the showHighlightsFullScreen field directly, while writes go
        // through the setter.
        highlightsFullScreenPreference.setChecked(PressReaderApp.App.getUserSettings().showHighlightsFullScreen);
        highlightsFullScreenPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                PressReaderApp.App.getUserSettings().setShowHighlightsFullScreen((boolean) newValue);
                return true;
            }
        });
        root.addPreference(highlightsFullScreenPreference);

        addSleepPreference(activity, root);
    }

    /**
     * Summary and dialog both derive from UserSettings' label array and current index. The index
     * must be a valid position in the labels, or the array lookup throws.
     */
    public static void addSleepPreference(final Activity activity, final PreferenceGroup root) {
        final Preference sleepPreference = new Preference(activity);

        sleepPreference.setTitle(R.string.postpone_sleep);
        // Prefixing "" turns the label into a String for setSummary.
        sleepPreference.setSummary("" + PressReaderApp.App.getUserSettings().getSleepTimeoutLabels()[PressReaderApp.App.getUserSettings().getSleepTimeoutIndex()]);

        sleepPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
                builder.setTitle(R.string.postpone_sleep);
                // The current index is preselected as the checked item.
                builder.setSingleChoiceItems(PressReaderApp.App.getUserSettings().getSleepTimeoutLabels(), PressReaderApp.App.getUserSettings().getSleepTimeoutIndex(), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissing on selection makes one tap both choose and close.
                        dialog.dismiss();
                        UserSettings settings = PressReaderApp.App.getUserSettings();
                        // which is the position within the labels and is used directly as an index
                        // into SLEEP_TIMEOUTS, so both arrays must share order and length. For
                        // example, picking the third label stores SLEEP_TIMEOUTS[2].
                        settings.setSleepTimeout(UserSettings.SLEEP_TIMEOUTS[which]);

                        // The summary is recomputed from the index UserSettings now reports, not
                        // from which, so it reflects what was actually stored.
                        preference.setSummary("" + PressReaderApp.App.getUserSettings().getSleepTimeoutLabels()[PressReaderApp.App.getUserSettings().getSleepTimeoutIndex()]);
                    }
                });

                // Cancel only closes the dialog; the stored timeout and the summary stay as they
                // were.
                builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.show();

                return true;
            }
        });

        root.addPreference(sleepPreference);
    }
}
