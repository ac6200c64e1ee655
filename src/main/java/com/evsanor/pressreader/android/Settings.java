package com.evsanor.pressreader.android;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.se.AppConfig;
import com.evsanor.pressreader.android.settings.AboutFragment;
import com.evsanor.pressreader.android.settings.ReadingSettingsFragment;
import com.evsanor.pressreader.android.settings.SettingsFragment;
import com.evsanor.pressreader.android.settings.SettingsMenuFragment;
import com.evsanor.pressreader.android.view.ThemedActivity;

import java.lang.reflect.Constructor;

/**
 * The settings screen: the menu of pages (SettingsMenuFragment) beside the page picked, 1 General,
 * 2 Reading, 3 Information, 4 and 5 the offers for publishers and hot spot sponsors, 6 the debug
 * page. The edition (its configuration is a se.AppConfig) has a single page of its own
 * (settings2.SettingsFragment) instead. The pages build their preference screens with
 * preferenceManager and bind them to plain lists.
 */
@ThemedActivity
public class Settings extends BaseActivity {
    /** Makes the pages' preference screens; the preferences keep no values themselves. */
    public PreferenceManager preferenceManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        setTitle(R.string.main_settings);
        // Made before any page is added, since the pages build their screens with it.
        preferenceManager = createPreferenceManager(this);

        // The edition is told by its configuration class, se.AppConfig.
        boolean edition = PressReaderApp.App.getConfig() instanceof AppConfig;
        findViewById(R.id.settings_menu).setVisibility(edition ? View.GONE : View.VISIBLE);
        // After a recreation the fragment manager restores the pages itself. Adding them again
        // would stack a second copy.
        if (savedInstanceState == null) {
            if (edition) {
                getSupportFragmentManager().beginTransaction().add(R.id.settings_page, new com.evsanor.pressreader.android.settings2.SettingsFragment()).commit();
            } else {
                // The menu opens its first page itself.
                getSupportFragmentManager().beginTransaction().add(R.id.settings_menu, new SettingsMenuFragment()).commit();
            }
        }
    }

    /** Shows the page (1-based) picked in the menu list, and marks it there. */
    public void showSettingsPage(ListView list, int page) {
        // List positions start at 0 and pages at 1, so page 1 checks item 0.
        list.setItemChecked(page - 1, true);
        Fragment fragment;
        switch (page) {
            case 1:
                fragment = new SettingsFragment();
                break;
            case 2:
                fragment = new ReadingSettingsFragment();
                break;
            case 3:
                fragment = new AboutFragment();
                break;
            case 4:
                fragment = TextPage.create(getString(R.string.publishers_text, PressReaderApp.App.getConfig().feedbackEmail));
                break;
            case 5:
                fragment = TextPage.create(getString(R.string.hotspotsponsors_text, PressReaderApp.App.getConfig().feedbackEmail));
                break;
            // Page 6 and any other number show the debug text.
            default:
                fragment = TextPage.create(getDebugText());
                break;
        }
        // Replaced, not added, so only one page is ever in settings_page.
        getSupportFragmentManager().beginTransaction().replace(R.id.settings_page, fragment).commit();
    }

    /** What support asks for: the device, the server and the registered services. */
    private static String getDebugText() {
        StringBuilder text = new StringBuilder();
        text.append("Device id: ").append(PressReaderApp.App.config.deviceId)
                .append("\nVersion: ").append(PressReaderApp.App.config.getDisplayVersion())
                .append("\nServer: ").append(ResourceUrl.getServerUrl());
        // One line per registered service. A service without authorization shows "not signed in"
        // in place of its account name.
        for (Service service : ServiceRegistry.getServices()) {
            text.append("\nService: ").append(service.name).append(" (").append(service.registrationType)
                    .append(", ").append(service.isAuthorized() ? service.accountName : "not signed in").append(")");
        }
        return text.toString();
    }

    /**
     * The framework makes a PreferenceManager only for its own preference screens and fragments;
     * its constructor for an activity is not public.
     */
    private static PreferenceManager createPreferenceManager(Activity activity) {
        try {
            // A missing constructor or a refused access ends in the IllegalStateException below,
            // so the screen fails in onCreate.
            Constructor<PreferenceManager> constructor = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            constructor.setAccessible(true);
            return constructor.newInstance(activity, 100);
        } catch (Exception e) {
            throw new IllegalStateException("No preference manager", e);
        }
    }

    /** A page of plain text. */
    public static final class TextPage extends Fragment {
        static TextPage create(String text) {
            TextPage page = new TextPage();
            Bundle arguments = new Bundle();
            arguments.putString("text", text);
            page.setArguments(arguments);
            return page;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView view = new TextView(getActivity());
            // 16 dp in pixels: with density 2.0 the padding is 32 px.
            int padding = (int) (16 * getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
            // Selectable, so the debug text can be copied out.
            view.setTextIsSelectable(true);
            view.setText(getArguments().getString("text"));
            return view;
        }
    }
}
