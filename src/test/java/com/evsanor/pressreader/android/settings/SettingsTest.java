/*
 * Drives the settings screen under Robolectric against a StubServer, with the device registered
 * before each test. Setup stores the server's address as the service_base_url preference and gives
 * Robolectric a DownloadService binder for screens that bind to it; stop() shuts the server down
 * after each test. Tests reach pages through page(), which builds the Settings activity once and
 * keeps it in the settings field. setting() and tap() find preferences by title, dialog() returns
 * the latest dialog, and idle() runs the main looper with real sleeps so work on other threads can
 * post its results.
 */
package com.evsanor.pressreader.android.settings;

import static com.evsanor.pressreader.android.PressReaderApp.App;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.ListView;

import com.evsanor.pressreader.android.LocalStore;
import com.evsanor.pressreader.android.MyLibrary;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.Settings;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.StorageUtils;
import com.evsanor.pressreader.android.core.downloading.DownloadService;
import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;
import com.evsanor.pressreader.android.view.DrawerLayoutExTest;
import com.evsanor.pressreader.android.view.MenuEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import server.StubServer;

/** The settings screen of a registered device, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Created and started again for each test; it is started with 0, and the port it reports
     * through getPort() goes into the base URL.
     */
    private StubServer server;
    /**
     * The activity page() reuses; setting it to null makes the next page() call build a new
     * Settings.
     */
    private Settings settings;

    @Before
    public void register() throws Exception {
        server = new StubServer();
        server.start(0);
        // commit() writes synchronously, so the URL is already stored when the binding and the
        // registration below run.
        App.getUserSettings().getPreferences().edit()
                .putString("service_base_url", "http://127.0.0.1:" + server.getPort() + "/").commit();
        // Android creates the download service the screens bind to; under Robolectric the test does
        Intent download = new Intent(App, DownloadService.class);
        // Without this, binding to DownloadService would get no binder under Robolectric; the
        // binder comes from a service instance that Robolectric builds and creates here.
        shadowOf(App).setComponentNameAndServiceForBindService(download.getComponent(),
                Robolectric.buildService(DownloadService.class, download).create().get().onBind(download));
        // Runs after the URL is stored, so any request it makes goes to this test's server.
        App.getServiceRegistrar().registerDefaultDevice();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Each pass runs the queued main-looper work and then sleeps 100 ms, so idle(10) spans about a
     * second; a count of zero or less does nothing.
     */
    static void idle(int tenths) throws InterruptedException {
        for (int i = 0; i < tenths; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    /** Runs the main looper until the file is gone, for 30 s at most. */
    static void waitUntilGone(File file) throws InterruptedException {
        // 300 passes of about 100 ms each give the 30 s bound; on time-out it returns without
        // failing, so the caller's own assertions report that the file is still there.
        for (int i = 0; i < 300 && file.exists(); i++) {
            idle(1);
        }
    }

    /** Opens the page (1-based) from the settings menu; its list. */
    private ListView page(int page) throws InterruptedException {
        // Built only when no activity is cached, so repeated calls switch pages on the same
        // screen.
        if (settings == null) {
            settings = Robolectric.buildActivity(Settings.class, App.getIntents().getSettingsIntent()).setup().get();
        }
        ListView menu = (ListView) settings.getSupportFragmentManager().findFragmentById(R.id.settings_menu).getView();
        // Page n is position n - 1 of the menu list; idle(2) lets the page fragment be swapped in
        // before it is read.
        menu.performItemClick(menu, page - 1, 0);
        idle(2);
        return (ListView) settings.getSupportFragmentManager().findFragmentById(R.id.settings_page).getView();
    }

    /** Taps the page's setting with this title, unless it is only looked at; the setting. */
    static Preference setting(ListView page, String title, boolean tap) {
        for (int i = 0; i < page.getAdapter().getCount(); i++) {
            Preference preference = (Preference) page.getAdapter().getItem(i);
            // String.valueOf turns a null title into the text "null" instead of throwing; the
            // first matching row wins.
            if (title.equals(String.valueOf(preference.getTitle()))) {
                if (tap) {
                    page.performItemClick(page, i, i);
                }
                return preference;
            }
        }
        // A missing title fails the test, naming the title it looked for.
        throw new AssertionError("no setting " + title);
    }

    static Preference tap(ListView page, int title) {
        return setting(page, App.getString(title), true);
    }

    /**
     * Casts to the support-library AlertDialog; the start-screen test casts its dialog to the
     * framework AlertDialog instead.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void theCleanupDaysChosenInSettingsOpenedFromTheDrawerAreTheLibrarys() throws Exception {
        // idle(10) gives the store about a second to load before its drawer is tapped.
        LocalStore store = Robolectric.buildActivity(LocalStore.class).setup().get();
        idle(10);
        Intent intent = DrawerLayoutExTest.tap(store.drawer, R.string.main_settings);
        // Built from the Intent the drawer started, so the pages below belong to the screen that
        // was reached from the drawer.
        settings = Robolectric.buildActivity(Settings.class, intent).setup().get();

        Preference cleanup = tap(page(1), R.string.pref_cleanup);
        // Picks position 2 of the cleanup choices; its summary must then read keep_back_issues
        // formatted with 7.
        dialog().getListView().performItemClick(dialog().getListView(), 2, 2);
        assertEquals(App.getString(R.string.keep_back_issues, 7), cleanup.getSummary());

        MyLibrary library = Robolectric.buildActivity(MyLibrary.class).setup().get();
        // The library's actions popup must show the same value in the details of its cleanup
        // entry; the loop returns after that check, and an entry that is missing fails the test.
        shadowOf(library).clickMenuItem(R.id.menu_actions);
        ListView menu = (ListView) shadowOf(App).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            MenuEntry entry = (MenuEntry) menu.getAdapter().getItem(i);
            if (App.getString(R.string.pref_cleanup).equals(entry.getTitle())) {
                assertEquals(App.getString(R.string.keep_back_issues, 7), entry.details);
                return;
            }
        }
        throw new AssertionError("the library has no cleanup entry");
    }

    @Test
    public void withDownloadedAsStartScreenTheLauncherOpensTheLibrary() throws Exception {
        // Opens the start-screen chooser on page 1 and picks position 0.
        tap(page(1), R.string.start_screen);
        ListView screens = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        screens.performItemClick(screens, 0, 0);
        // the dialog closes itself on its window's next pass, which Robolectric does not make
        ShadowDialog.getLatestDialog().dismiss();
        idle(1);

        // A launcher Intent makes LocalStore apply the chosen start screen: it must start
        // MyLibrary and finish itself.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LocalStore store = Robolectric.buildActivity(LocalStore.class, main).setup().get();
        assertEquals(MyLibrary.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());
        assertTrue(store.isFinishing());
    }

    @Test
    public void readingSettingsAreKept() throws Exception {
        // One tap must leave both the checkbox and the stored user setting on.
        CheckBoxPreference fullScreen = (CheckBoxPreference) tap(page(2), R.string.full_sreen_setting);
        assertTrue(fullScreen.isChecked());
        assertTrue(App.getUserSettings().isFullScreen());

        // This title is two strings joined by a space; tapping it opens a dialog whose chEnabled
        // box is clicked before the dialog is dismissed.
        Preference translate = setting(page(2), App.getString(R.string.btn_text_smart) + " " + App.getString(R.string.autotranslate), true);
        CheckBox enabled = (CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.chEnabled);
        enabled.performClick();
        ShadowDialog.getLatestDialog().dismiss();
        idle(1);
        assertEquals(new com.evsanor.pressreader.android.core.resources.TranslationLanguages().getCurrentLanguage().name, translate.getSummary());

        // Dropping the cached activity makes page() build a new Settings, so the check reads the
        // stored value and not the old screen's state.
        settings = null;
        assertTrue(((CheckBoxPreference) setting(page(2), App.getString(R.string.full_sreen_setting), false)).isChecked());
    }

    @Test
    public void theStorageMoveTakesTheDownloadedIssueFromInternalMemoryToTheCard() throws Exception {
        // the app began in internal memory; then a card came in
        App.getUserSettings().setInternalMemoryAllowed(true);
        // Gives the server's first account an owned issue, then syncs the library so it has an
        // item to download; idle(20) allows about 2 s for the sync.
        server.catalog.shelf(server.accounts.all().get(0)).ownedIssues.add("1002/2024-05-10");
        App.getMyLibrary().sync(ServiceRegistry.getCurrent());
        idle(20);
        LibraryIssue issue = App.getMyLibrary().getItems().get(0);
        issue.startDownload(true);
        // Up to 300 passes, about 30 s; the asserts below fail if the download never completed.
        for (int i = 0; i < 300 && !issue.isDownloaded(); i++) {
            idle(1);
        }
        File issues = new File(StorageUtils.getInternalStorage(), "issues");
        String[] downloaded = issues.list();
        assertEquals(1, downloaded.length);
        // the library downloaded the issue's files from the server
        Set<String> files = new TreeSet<String>(Arrays.asList(new File(issues, downloaded[0]).list()));
        assertTrue(files.contains("cover.jpg"));
        // External storage is mounted only now, so the download above went to internal memory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        tap(page(1), R.string.data_storage_path);
        // Picks the first storage choice and confirms; the move runs in the background, so the
        // test waits for the issue's old folder to disappear.
        dialog().getListView().performItemClick(dialog().getListView(), 0, 0);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntilGone(new File(issues, downloaded[0]));
        idle(2);

        assertFalse(new File(issues, downloaded[0]).exists());
        // The same set of file names must now be under issues in
        // StorageUtils.getDefaultStorageDir(false), and the setting must no longer report internal
        // storage.
        assertEquals(files, new TreeSet<String>(Arrays.asList(new File(StorageUtils.getDefaultStorageDir(false), "issues/" + downloaded[0]).list())));
        assertFalse(App.getUserSettings().isInternalStorageUsed());
    }

    @Test
    public void feedbackIsMailedWithTheLogAttached() throws Exception {
        // idle(10) leaves about a second for the mail Intent to be started before it is read.
        tap(page(3), R.string.pref_feedback);
        idle(10);
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The recipient is the scheme-specific part of the SENDTO URI; the attached stream must be
        // a file that is not empty.
        assertEquals(App.getConfig().feedbackEmail, mail.getData().getSchemeSpecificPart());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("[PressReader]"));
        assertTrue(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
    }

    @Test
    public void theInformationPageShowsTheAppsVersion() throws Exception {
        assertEquals("PressReader 1.0 (1)", setting(page(3), App.getString(R.string.pref_version), false).getSummary().toString());
    }

    @Test
    public void threeQuickTapsOnTheVersionToggleDebugMode() throws Exception {
        // Three taps on the version row switch on AboutFragment.debugMode, a static field, so the
        // flag outlives this activity.
        ListView about = page(3);
        for (int i = 0; i < 3; i++) {
            tap(about, R.string.pref_version);
        }
        assertTrue(AboutFragment.debugMode);
        // A new Settings built with the flag on must show 6 entries in its menu.
        settings = Robolectric.buildActivity(Settings.class).setup().get();
        ListView menu = (ListView) settings.getSupportFragmentManager().findFragmentById(R.id.settings_menu).getView();
        assertEquals(6, menu.getAdapter().getCount());

        // Three more taps switch the static flag off again, so it is also off for the tests that
        // run after this one.
        about = page(3);
        for (int i = 0; i < 3; i++) {
            tap(about, R.string.pref_version);
        }
        assertFalse(AboutFragment.debugMode);
    }
}
