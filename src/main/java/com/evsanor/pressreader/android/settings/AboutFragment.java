/*
 * Builds the About settings page: a feedback entry and a version entry are added to a preference
 * screen created through the host Settings activity, and the screen is bound to a plain ListView.
 * Tapping feedback calls sendFeedback, which prepares the log file on an I/O thread and hands it
 * to FeedbackEmailAction on the main thread to compose an e-mail. Tapping the version three times
 * quickly flips the static debugMode flag, which SettingsMenuFragment reads to decide whether to
 * show its extra menu row.
 */
package com.evsanor.pressreader.android.settings;

import android.app.Activity;
import android.os.Bundle;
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
import com.evsanor.pressreader.android.core.Logger;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.schedulers.Schedulers;

public class AboutFragment extends Fragment {

    /**
     * Held only in memory for the life of the process. VersionClickListener flips it, and
     * SettingsMenuFragment.getMenuItemCount reads it.
     */
    public static boolean debugMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be the Settings activity, because its preferenceManager creates the
        // screen; any other host throws ClassCastException at this cast.
        final PreferenceScreen root = ((Settings) getActivity()).preferenceManager.createPreferenceScreen(getActivity());

        addAboutPreferences(getActivity(), root);

        ListView listView = new ListView(getActivity());
        root.bind(listView);

        return listView;
    }

    public static void sendFeedback(final Activity activity) {
        Logger logger = Logger.instance;
        // Gets the log file in the background, then composes the feedback e-mail with it
        Observable.create(new Logger.LogFileWriter(logger)).subscribeOn(Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new FeedbackEmailAction(activity));
    }

    public static void addAboutPreferences(final FragmentActivity activity, final PreferenceGroup root) {

        // Tap history shared with the version listener. A new empty list is made on each call, so
        // every rebuild of the page starts counting from zero.
        final List<Long> debugModeCounter = new ArrayList<Long>();

        Preference prefFeedback = new Preference(activity);
        prefFeedback.setTitle(R.string.pref_feedback);
        prefFeedback.setSummary(R.string.pref_feedback_summary);
        prefFeedback.setOnPreferenceClickListener(new FeedbackClickListener(activity));
        root.addPreference(prefFeedback);

        Preference prefVersion = new Preference(activity);
        prefVersion.setTitle(R.string.pref_version);
        final String version = PressReaderApp.App.config.getDisplayVersion();
        prefVersion.setSummary(PressReaderApp.App.getString(
                R.string.pref_version_caption,
                PressReaderApp.App.getString(R.string.app_name),
                version));

        prefVersion.setOnPreferenceClickListener(new VersionClickListener(debugModeCounter, activity));

        root.addPreference(prefVersion);
    }
}
