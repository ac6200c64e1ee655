package com.evsanor.pressreader.android.core.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.downloading.DownloadService;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.utils.DisplayUtils;
import com.evsanor.pressreader.android.localstore.NewspapersBaseAdapter;

import java.io.File;

/**
 * The user's settings: reading modes, storage, downloads, start screen, tips and list views.
 * Everything is kept in the app's default SharedPreferences, which getPreferences() also hands
 * out for the few values other classes store themselves.
 */
public class UserSettings {
    /** Postponed-sleep choices in minutes, parallel to getSleepTimeoutLabels(); 0 is off. */
    public static final int[] SLEEP_TIMEOUTS = new int[] {0, 5, 10, 15, 30};

    /** The SharedPreferences file that holds the tips already shown; resetTips() empties it. */
    private static final String TIPS_PREFERENCES = "tips";

    private final Context context;
    private final SharedPreferences preferences;

    /** The storage folder chosen by the user, or null for the default location. */
    public File storagePath;
    /** The folder chosen before the last change (null: the default), where the files still are until moved. */
    public File previousStoragePath;
    public boolean showHighlights;
    public boolean showHighlightsFullScreen;
    /** The push registration token, or null before the device is registered for push. */
    public String pushDeviceToken;

    // What this build offers; not changed by the user.
    public boolean hasLogin = true;
    public boolean hasInApp = true;
    public boolean showRelated = true;
    /** A remaining-issues counter is shown only below this many issues. */
    public int issuesLimit = 5;
    /** Order of supplements: -1 keeps the catalog order, 0 title descending, 2 title ascending. */
    public int sortOrder = -1;

    public UserSettings(Context context) {
        // The application context is kept so the settings never hold on to an Activity; the given
        // context is used only when it has none.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        String path = preferences.getString("storage_path", null);
        // No saved path leaves storagePath null, the default location.
        storagePath = path != null ? new File(path) : null;
        showHighlights = preferences.getBoolean("show_highlights", true);
        showHighlightsFullScreen = preferences.getBoolean("show_highlights_full_screen", false);
        pushDeviceToken = preferences.getString("push_device_token", null);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    private boolean get(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    private void put(String key, boolean value) {
        // apply() updates the in-memory preferences at once and writes to disk later, so a get
        // right after a put sees the new value.
        preferences.edit().putBoolean(key, value).apply();
    }

    // Reading

    public boolean isFullScreen() {
        return get("full_screen", false);
    }

    public void setFullScreen(boolean enabled) {
        put("full_screen", enabled);
    }

    public boolean isSmartFlowEnabled() {
        return get("smart_flow", false);
    }

    public void setSmartFlowEnabled(boolean enabled) {
        put("smart_flow", enabled);
    }

    public boolean isSmartZoomEnabled() {
        return get("smart_zoom", true);
    }

    public void setSmartZoomEnabled(boolean enabled) {
        put("smart_zoom", enabled);
    }

    public boolean isNewArticleViewEnabled() {
        return get("new_article_view", true);
    }

    public void setNewArticleViewEnabled(boolean enabled) {
        put("new_article_view", enabled);
    }

    public boolean isTtsEnabled() {
        return get("tts", true);
    }

    public void setTtsEnabled(boolean enabled) {
        put("tts", enabled);
    }

    /** The rate text to speech reads at; 1 is the normal rate. */
    public float getTtsPlaybackRate() {
        // Rates are saved as floats; 1 is the default when nothing is saved.
        return preferences.getFloat("tts_playback_rate", 1f);
    }

    public void setTtsPlaybackRate(float rate) {
        preferences.edit().putFloat("tts_playback_rate", rate).apply();
    }

    public void setShowHighlights(boolean show) {
        showHighlights = show;
        put("show_highlights", show);
    }

    public void setShowHighlightsFullScreen(boolean show) {
        showHighlightsFullScreen = show;
        put("show_highlights_full_screen", show);
    }

    /** Single-page mode is remembered per publication. */
    public boolean isSinglePageMode(String cid) {
        // The key is "single_page_" followed by the publication's cid; a null cid gives the key
        // "single_page_null".
        return get("single_page_" + cid, false);
    }

    public void setSinglePageMode(String cid, boolean singlePage) {
        put("single_page_" + cid, singlePage);
    }

    /** A publication read one page at a time has its page fitted to the screen width. */
    public boolean isFitWidth(String cid) {
        // There is no key of its own: fit width changes whenever single-page mode does.
        return isSinglePageMode(cid);
    }

    public CharSequence[] getSleepTimeoutLabels() {
        CharSequence[] labels = new CharSequence[SLEEP_TIMEOUTS.length];
        for (int i = 0; i < SLEEP_TIMEOUTS.length; i++) {
            // Labels keep the order of SLEEP_TIMEOUTS, so a picked label's index selects the
            // minutes.
            labels[i] = SLEEP_TIMEOUTS[i] == 0
                    ? context.getString(R.string.off)
                    : context.getString(R.string.sleep_timeout_minutes, SLEEP_TIMEOUTS[i]);
        }
        return labels;
    }

    /** The index of the saved timeout in SLEEP_TIMEOUTS, 0 (off) when it is not one of them. */
    public int getSleepTimeoutIndex() {
        // Minutes are saved, not the index: a saved 10 gives index 2, and a saved 20, not in the
        // list, gives 0 (off).
        int minutes = preferences.getInt("sleep_timeout", 0);
        for (int i = 0; i < SLEEP_TIMEOUTS.length; i++) {
            if (SLEEP_TIMEOUTS[i] == minutes) {
                return i;
            }
        }
        return 0;
    }

    public void setSleepTimeout(int minutes) {
        // Callers pass minutes from SLEEP_TIMEOUTS, not an index; other values read back as off.
        preferences.edit().putInt("sleep_timeout", minutes).apply();
    }

    // Library and downloads

    /** Days to keep back issues; -1 keeps them forever. */
    public int getCleanupDays() {
        return preferences.getInt("cleanup_days", -1);
    }

    public void setCleanupDays(int days) {
        preferences.edit().putInt("cleanup_days", days).apply();
    }

    public void setStoragePath(File path) {
        // previousStoragePath is kept only in this object and is not saved: a new UserSettings
        // starts with it null.
        previousStoragePath = storagePath;
        storagePath = path;
        if (path != null) {
            // Saved as an absolute path; choosing the default removes the key, so null is read
            // back.
            preferences.edit().putString("storage_path", path.getAbsolutePath()).apply();
        } else {
            preferences.edit().remove("storage_path").apply();
        }
    }

    public boolean isExternalStorageEnabled() {
        return get("external_storage", true);
    }

    public void setExternalStorageEnabled(boolean enabled) {
        put("external_storage", enabled);
    }

    /** The user's answer to keeping issues in internal memory when there is no external storage. */
    public boolean isInternalMemoryAllowed() {
        return get("internal_memory_allowed", false);
    }

    public void setInternalMemoryAllowed(boolean allowed) {
        put("internal_memory_allowed", allowed);
    }

    /** Issues live in internal memory: external storage is switched off or internal was allowed. */
    public boolean isInternalStorageUsed() {
        // Internal memory is used when internal was allowed or external is off; only external on
        // and internal not allowed gives false.
        return isInternalMemoryAllowed() || !isExternalStorageEnabled();
    }

    /** Downloads may also use mobile data. */
    public boolean isDataAccessEnabled() {
        return get("data_access", true);
    }

    public void setDataAccessEnabled(boolean enabled) {
        put("data_access", enabled);
    }

    /** New issues of subscribed publications are delivered (downloaded) automatically. */
    public boolean isAutoDeliveryEnabled() {
        return get("auto_delivery", true);
    }

    /**
     * Turns the automatic delivery of new issues on or off; with reschedule the background
     * download alarm is set or cancelled to match.
     */
    public void setAutoDeliveryEnabled(boolean enabled, boolean reschedule) {
        put("auto_delivery", enabled);
        if (reschedule) {
            // The preference is saved either way; the alarm changes only when reschedule is true.
            DownloadService.scheduleAlarm(enabled);
        }
    }

    /** The background download alarm runs while auto-delivery is on. */
    public boolean isAutoDownloadEnabled() {
        return isAutoDeliveryEnabled();
    }

    /** The build is the full version, as the configuration says. */
    public boolean isFullVersion() {
        return PressReaderApp.App.getConfig().hasFullVersion;
    }

    public boolean isNewRegistrationFlow() {
        return get("new_registration_flow", true);
    }

    // Screens and lists

    /** The class name of the first screen; the store, the launcher, by default. */
    public String getStartScreen() {
        // The default is a class name; renaming LocalStore without changing this string makes the
        // default point at no class.
        return preferences.getString("start_screen", "com.evsanor.pressreader.android.LocalStore");
    }

    public void setStartScreen(String className) {
        preferences.edit().putString("start_screen", className).apply();
    }

    /** The enum constant saved under key, or defaultValue when none or an unknown one is saved. */
    public <T extends Enum<T>> T getEnumValue(String key, T defaultValue) {
        String name = preferences.getString(key, null);
        // With a null default the enum class is unknown, so null is returned even when a value is
        // saved.
        if (name == null || defaultValue == null) {
            return defaultValue;
        }
        try {
            // valueOf needs the exact constant name, so renaming a constant makes its saved values
            // fall back to the default.
            return Enum.valueOf(defaultValue.getDeclaringClass(), name);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    public void setEnumValue(Enum<?> value, String key) {
        if (value != null) {
            // Saved by name(); a null value removes the key, so the default is returned again.
            preferences.edit().putString(key, value.name()).apply();
        } else {
            preferences.edit().remove(key).apply();
        }
    }

    /** The view mode of the store's lists, saved under "local_store_view_mode". */
    public NewspapersBaseAdapter.ViewMode getViewMode() {
        // The default depends on the device: Grid on tablets, GridHorizontal on phones.
        return getViewMode("local_store_view_mode", DisplayUtils.isTablet() ? NewspapersBaseAdapter.ViewMode.Grid : NewspapersBaseAdapter.ViewMode.GridHorizontal);
    }

    /** The view mode saved under key, or defaultMode when none is. */
    public NewspapersBaseAdapter.ViewMode getViewMode(String key, NewspapersBaseAdapter.ViewMode defaultMode) {
        return getEnumValue(key, defaultMode);
    }

    public void setViewMode(NewspapersBaseAdapter.ViewMode viewMode, String key) {
        setEnumValue(viewMode, key);
    }

    /** The order of the store's lists: by title unless the user chose another. */
    public NewspaperFilter.SortMode getSortMode() {
        return getEnumValue("local_store_sort_mode", NewspaperFilter.SortMode.Title);
    }

    public void setSortMode(NewspaperFilter.SortMode sortMode) {
        setEnumValue(sortMode, "local_store_sort_mode");
    }

    /** Forgets which tips were shown, so they all show again. */
    public void resetTips() {
        // Tips live in their own preferences file, so clearing it leaves every other setting
        // untouched.
        context.getSharedPreferences(TIPS_PREFERENCES, Context.MODE_PRIVATE).edit().clear().apply();
    }

    // Crash reports and debugging

    public boolean isAutoSendCrashReports() {
        return get("auto_send_crash_reports", false);
    }

    public void setAutoSendCrashReports(boolean autoSend) {
        put("auto_send_crash_reports", autoSend);
    }

    public boolean isCrashDialogDisabled() {
        return get("crash_dialog_disabled", false);
    }

    public void disableCrashDialog() {
        put("crash_dialog_disabled", true);
    }

    /** Debug items are shown in debuggable builds. */
    public boolean isDebugEnabled() {
        // Read from the installed build's flags, not from a preference, so the user cannot switch
        // it.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
