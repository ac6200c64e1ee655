/*
 * Drives the library and the order screen under Robolectric against a stub server, with the real
 * download service bound, so issues really download into the app's storage. Tests give the
 * server's account an issue by adding it to the account's shelf under its lock, then refresh the
 * library and poll until the issue is downloaded. The screens are then checked through their
 * views, dialogs, menus and the intents they start. Every wait goes through waitFor, which idles
 * the main looper and polls a Check for a non-null value, for 30 s at most. The setup must run
 * first, to set the server URL, bind the download service and register the device's service.
 */
package com.evsanor.pressreader.android;

import static com.evsanor.pressreader.android.PressReaderApp.App;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.StorageUtils;
import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;
import com.evsanor.pressreader.android.core.util.FileUtils;
import com.evsanor.pressreader.android.localstore.NewspapersBaseAdapter;
import com.evsanor.pressreader.android.mylibrary.MyLibraryLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import server.CatalogCalls;
import server.LibraryCalls;
import server.StubServer;

/** The library and its downloads, against the stub server, through the real download service. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyLibraryTest {
    /**
     * Fresh for each test; stop shuts it down after each test.
     */
    private StubServer server;
    /**
     * The service registered in start; its name goes into the order intents.
     */
    private Service service;

    @Before
    public void start() throws Exception {
        server = new StubServer();
        server.start(0);
        App.getUserSettings().getPreferences().edit()
                .putString("service_base_url", "http://127.0.0.1:" + server.getPort() + "/").commit();
        App.getUserSettings().setInternalMemoryAllowed(true);
        ArticleTests.bindDownloadService();
        // shelf() reads the first of the server's accounts, so this registration must come before
        // any shelf change.
        service = App.getServiceRegistrar().registerDefaultDevice();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aFreeIssueOrderedOnTheOrderScreenDownloadsShowsWithItsCoverAndOpens() throws Exception {
        // An issue intent for a catalog id and date, carrying the service, as the order screen is
        // given it.
        Intent intent = App.getIntents().getIssueIntent("1002").putExtra("service_name", service.name)
                .putExtra("new_order_date", "2024-05-09");
        final NewOrder order = Robolectric.buildActivity(NewOrder.class, intent).setup().get();
        // The order screen is ready once OK is enabled and its progress dialog has gone.
        waitFor(new Check() {
            public Object value() {
                return order.okButton.isEnabled() && order.progressDialog2 == null ? Boolean.TRUE : null;
            }
        });
        order.okButton.performClick();
        // Polls the library for the issue with this id and day until it reports the issue
        // downloaded.
        LibraryIssue issue = waitForDownload("1002", "2024-05-09");

        File folder = issue.getDirectory(true);
        // Each of these files must be non-empty: the cover, the zipped parts and two of their
        // unpacked entries.
        for (String name : new String[] {"cover.jpg", "layout.zip", "layout/layout.xml", "index.zip", "thumbnails.zip", "zoom.zip", "zoom/4.png"}) {
            assertTrue(name, new File(folder, name).length() > 0);
        }
        assertEquals(4, issue.getPageCount());
        // the order opened the issue in the reader while it downloaded
        assertEquals(NewspaperView.class.getName(), shadowOf(App).getNextStartedActivity().getComponent().getClassName());

        // the download-complete notification opens the issue from the library
        Notification done = shadowOf((NotificationManager) App.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
        // The notification's PendingIntent is unwrapped through the shadow to get the intent it
        // would send.
        Intent open = shadowOf(done.contentIntent).getSavedIntent();
        // Cleared so the assert below proves the library set it again.
        App.getMyLibrary().currentIssue = null;
        MyLibrary library = Robolectric.buildActivity(MyLibrary.class, open).setup().get();
        assertEquals(NewspaperView.class.getName(), shadowOf(App).getNextStartedActivity().getComponent().getClassName());
        assertEquals(issue, App.getMyLibrary().currentIssue);

        List<View> tiles = waitForTiles(library, 1);
        // The cover must be a loaded bitmap.
        assertTrue(((ImageView) tiles.get(0).findViewById(R.id.cover)).getDrawable() instanceof BitmapDrawable);
        screenshot(library, "target/library.png");
        // Cleared again so the tile's click is what sets it.
        App.getMyLibrary().currentIssue = null;
        tiles.get(0).performClick();
        assertEquals(NewspaperView.class.getName(), shadowOf(App).getNextStartedActivity().getComponent().getClassName());
        assertEquals(issue, App.getMyLibrary().currentIssue);
    }

    @Test
    public void aSampleOfAPaidPublicationOpensFromTheLibraryWithoutAnOrder() throws Exception {
        // The grant is marked as a sample before the issue reaches the library.
        server.library.grant(shelf(), "1001/2024-05-10").sample = true;
        LibraryIssue sample = own("1001", "2024-05-10");
        MyLibrary library = Robolectric.buildActivity(MyLibrary.class).setup().get();
        // Cleared so the click below is what sets it.
        App.getMyLibrary().currentIssue = null;
        waitForTiles(library, 1).get(0).performClick();
        assertEquals(NewspaperView.class.getName(), shadowOf(App).getNextStartedActivity().getComponent().getClassName());
        assertEquals(sample, App.getMyLibrary().currentIssue);
    }

    @Test
    public void editModeLocksAndDeletesTheSelectionAndTheCleanUpKeepsLockedIssues() throws Exception {
        LibraryIssue kept = own("1002", "2024-05-08");
        LibraryIssue old = own("1001", "2024-05-09");
        ActivityController<MyLibrary> screen = Robolectric.buildActivity(MyLibrary.class).setup();
        MyLibrary library = screen.get();
        // Two tiles: old, ordered last, comes first, and kept second.
        List<View> tiles = waitForTiles(library, 2);
        // the last ordered first; a long tap selects the issue in edit mode
        tiles.get(1).performLongClick();
        // The long tap starts an action mode; its menu's items are run directly by id.
        Menu edit = library.libraryController.actionMode.getMenu();
        edit.performIdentifierAction(R.id.my_library_edit_toolbar_lock, 0);
        assertTrue(kept.isLocked());
        assertFalse(old.isLocked());
        final MyLibrary shown = library;
        // The lock badge can show later than the lock is set, so it is polled for on the second
        // tile.
        waitFor(new Check() {
            public Object value() {
                return waitForTiles(shown, 2).get(1).findViewById(R.id.lock).getVisibility() == View.VISIBLE ? Boolean.TRUE : null;
            }
        });
        // Ending the action mode gives the activity's own menu back for the View menu.
        library.libraryController.actionMode.finish();

        // View, Clean up, keep back issues 3 days: the issues of May 2024 go but the locked one
        viewMenu(library, R.string.pref_cleanup);
        AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
        // The days list's item at position 1 sets three days, as the next assert checks.
        days.getListView().performItemClick(null, 1, 0);
        assertEquals(3, App.getUserSettings().getCleanupDays());
        // The clean-up then runs on this resume, removing old issues but skipping the locked one.
        screen.pause().resume();
        waitFor(new Check() {
            public Object value() {
                return App.getMyLibrary().getDownloaded().size() == 1 ? Boolean.TRUE : null;
            }
        });
        assertEquals(Arrays.asList(kept), App.getMyLibrary().getDownloaded());
        assertFalse(old.getDirectory(true).exists());

        // Selection none, then delete and cancel, must leave the issue; selection all, then delete
        // and confirm, removes it.
        waitForTiles(library, 1).get(0).performLongClick();
        edit = library.libraryController.actionMode.getMenu();
        edit.performIdentifierAction(R.id.my_library_edit_toolbar_none, 0);
        edit.performIdentifierAction(R.id.my_library_edit_toolbar_delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        edit.performIdentifierAction(R.id.my_library_edit_toolbar_all, 0);
        edit.performIdentifierAction(R.id.my_library_edit_toolbar_delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Check() {
            public Object value() {
                return App.getMyLibrary().getDownloaded().isEmpty() ? Boolean.TRUE : null;
            }
        });
        // Deleting removes the locked issue's folder too: the lock keeps issues only from the
        // clean-up.
        assertFalse(kept.getDirectory(true).exists());
        // A count of zero also waits, until no tile is shown.
        waitForTiles(library, 0);
    }

    @Test
    public void anIssueWhoseFilesWereRemovedOffersToDownloadItAgain() throws Exception {
        final LibraryIssue issue = own("1002", "2024-05-10");
        MyLibrary library = Robolectric.buildActivity(MyLibrary.class).setup().get();
        View tile = waitForTiles(library, 1).get(0);
        // The files are removed after the tile is shown, so the library still lists the issue.
        FileUtils.deleteRecursively(issue.getDirectory(true));

        tile.performClick();
        // The tap finds the files gone and shows this error dialog.
        AlertDialog missing = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(App.getString(R.string.error_missing_or_corrupted_files), ((TextView) missing.findViewById(android.R.id.message)).getText().toString());
        missing.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Check() {
            public Object value() {
                return issue.isDownloaded() && new File(issue.getDirectory(true), "zoom.zip").exists() ? Boolean.TRUE : null;
            }
        });
        // the tile follows the download, and the server hears that the issue is on the device
        final View progress = waitForTiles(library, 1).get(0).findViewById(R.id.progress);
        // The server sets this flag when the app reports the issue as downloaded.
        final LibraryCalls.Grant grant = server.library.grant(shelf(), "1002/2024-05-10");
        waitFor(new Check() {
            public Object value() {
                return progress.getVisibility() == View.GONE && grant.downloaded ? Boolean.TRUE : null;
            }
        });
    }

    @Test
    public void theHourlyAlarmBringsNewIssuesWhileAutoDeliveryIsOn() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) App.getSystemService(Context.ALARM_SERVICE));
        // Turning auto-delivery off must leave no alarm scheduled.
        App.getUserSettings().setAutoDeliveryEnabled(false, true);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // The shelf is changed under its lock, as the server's threads read it.
        synchronized (shelf()) {
            shelf().ownedIssues.add("1002/2024-05-08");
        }
        // Turning it on fetches the owned issue at once and schedules a repeating alarm.
        App.getUserSettings().setAutoDeliveryEnabled(true, true);
        waitForDownload("1002", "2024-05-08");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // 60 * 60 * 1000 ms is one hour.
        assertEquals(60 * 60 * 1000, alarm.getIntervalMs());
        synchronized (shelf()) {
            shelf().ownedIssues.add("1002/2024-05-09");
        }
        // Runs the alarm's intent now; it must fetch the issue added after the first run.
        alarms.fireAlarm(alarm);
        waitForDownload("1002", "2024-05-09");

        App.getUserSettings().setAutoDeliveryEnabled(false, true);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void searchShowsTheDownloadedArticlesInTheArticleView() throws Exception {
        own("1002", "2024-05-10");
        final MyLibrary library = Robolectric.buildActivity(MyLibrary.class).setup().get();
        waitForTiles(library, 1);
        library.searchLayout.setQuery("story 3", true);
        waitFor(new Check() {
            public Object value() {
                return library.articleView.getVisibility() == View.VISIBLE ? Boolean.TRUE : null;
            }
        });
        // The article is loaded into a WebView with loadDataWithBaseURL, and the shadow keeps the
        // last data for the check.
        String html = shadowOf(library.articleView.getArticleController().webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("City Evening Post story 3"));
        screenshot(library, "target/library-search.png");
        library.onBackPressed();
        // Back hides the article view as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, library.articleView.getVisibility());
    }

    @Test
    public void theViewModeChangesAndAPublicationsPageOpensFromTheTitle() throws Exception {
        own("1002", "2024-05-10");
        own("1001", "2024-05-10");
        own("1001", "2024-05-09");
        MyLibrary library = Robolectric.buildActivity(MyLibrary.class).setup().get();
        // Three issues of two publications give two tiles.
        waitForTiles(library, 2);
        viewMenu(library, R.string.list);
        // Stored under mylibrary_view_mode; Grid is only the default handed back when nothing is
        // stored.
        assertEquals(NewspapersBaseAdapter.ViewMode.List, App.getUserSettings().getEnumValue("mylibrary_view_mode", NewspapersBaseAdapter.ViewMode.Grid));
        assertEquals(NewspapersBaseAdapter.ViewMode.List, ((MyLibraryLayout) library.flipper.getCurrentView()).getAdapter().viewMode);
        waitForTiles(library, 2);
        screenshot(library, "target/library-list.png");

        TextView title = (TextView) library.getSupportActionBar().getCustomView().findViewById(R.id.title);
        // at phone width the action bar leaves the title picker the room of its text
        assertTrue(title.getWidth() >= title.getTotalPaddingLeft() + title.getTotalPaddingRight() + (int) title.getPaint().measureText(title.getText().toString()));
        // The title opens a dialog listing the library's publications.
        title.performClick();
        final Dialog publications = ShadowDialog.getLatestDialog();
        // The row is the parent of the text showing the name; polled, as the dialog's list can
        // fill later.
        View row = (View) waitFor(new Check() {
            public Object value() {
                List<View> rows = new ArrayList<View>();
                findText(publications.getWindow().getDecorView(), "The Morning Herald", rows);
                return rows.isEmpty() ? null : rows.get(0).getParent();
            }
        });
        row.performClick();
        // Picking a publication pushes its page onto the flipper, giving two children.
        assertEquals(2, library.flipper.getChildCount());
        final MyLibraryLayout page = (MyLibraryLayout) library.flipper.getCurrentView();
        waitFor(new Check() {
            public Object value() {
                // The page's adapter must list that publication's two issues.
                return page.getAdapter() != null && page.getAdapter().getCount() == 2 ? Boolean.TRUE : null;
            }
        });
        screenshot(library, "target/library-publication.png");
        library.onBackPressed();
        assertEquals(1, library.flipper.getChildCount());

        // "+" goes to the store, which shows what it showed last
        shadowOf(library).clickMenuItem(R.id.menu_add);
        Intent store = shadowOf(library).getNextStartedActivity();
        assertEquals(LocalStore.class.getName(), store.getComponent().getClassName());
        // restore_state asks the store to rebuild the pages it showed last.
        assertTrue(store.getBooleanExtra("restore_state", false));
    }

    @Test
    public void aMemoryCardThatComesIsOfferedTheContentOfInternalMemory() throws Exception {
        final LibraryIssue issue = own("1002", "2024-05-10");
        File internal = issue.getDirectory(true);
        MyLibrary library = Robolectric.buildActivity(MyLibrary.class).setup().get();
        waitForTiles(library, 1);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The card is made to appear: the environment reports it mounted and the broadcast names
        // the app's external files folder.
        App.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(App.getExternalFilesDir(null))));
        // The dialog shown before the broadcast is kept so the wait can tell the new one from it.
        final Dialog before = ShadowDialog.getLatestDialog();
        AlertDialog move = (AlertDialog) waitFor(new Check() {
            public Object value() {
                return ShadowDialog.getLatestDialog() != before ? ShadowDialog.getLatestDialog() : null;
            }
        });
        assertEquals(App.getString(R.string.dlg_confirm_transfer_internal_memory), ((TextView) move.findViewById(android.R.id.message)).getText().toString());
        move.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final File card = App.getExternalFilesDir(null);
        // Returns the issue's folder once it lies under the card's path, holds zoom.zip and the
        // device's storage is recorded.
        File moved = (File) waitFor(new Check() {
            public Object value() {
                File folder = issue.getDirectory(true);
                // the move ends with the card recorded as this device's storage
                return folder.getPath().startsWith(card.getPath()) && new File(folder, "zoom.zip").exists()
                        && !StorageUtils.isNewDevice() ? folder : null;
            }
        });
        // the issue's files left internal memory (its ad pictures may still come in late there)
        assertFalse(new File(internal, "zoom.zip").exists());
        waitForTiles(library, 1).get(0).performClick();
        assertEquals(NewspaperView.class.getName(), shadowOf(App).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLinkToAnIssueOrdersItWhenTheLibraryHasNoCopyAndOpensIt() throws Exception {
        // Waits until the catalog knows the issue, so the link below can be resolved.
        waitFor(new Check() {
            public Object value() {
                return App.getCatalog().findIssue((Long) null, "1002");
            }
        });
        // A library intent with a cid and a yyyyMMdd date works as a link to that issue.
        Robolectric.buildActivity(MyLibrary.class, link("1002", "20240508")).setup();
        // The reader starts while the download runs, so the started intent is polled for.
        Intent reader = (Intent) waitFor(new Check() {
            public Object value() {
                return shadowOf(App).getNextStartedActivity();
            }
        });
        assertEquals(NewspaperView.class.getName(), reader.getComponent().getClassName());
        LibraryIssue issue = waitForDownload("1002", "2024-05-08");
        assertEquals(issue, App.getMyLibrary().currentIssue);

        // the same link again opens the copy in the library
        App.getMyLibrary().currentIssue = null;
        Robolectric.buildActivity(MyLibrary.class, link("1002", "20240508")).setup();
        assertEquals(NewspaperView.class.getName(), shadowOf(App).getNextStartedActivity().getComponent().getClassName());
        assertEquals(issue, App.getMyLibrary().currentIssue);
    }

    @Test
    public void aCrashReportIsSentOnceTheUserAgrees() throws Exception {
        final File report = new File(App.getFilesDir(), "crashes/1.txt");
        report.getParentFile().mkdirs();
        FileUtils.writeStringToFile("main\njava.lang.IllegalStateException: test crash", report);
        // A report file in the crashes folder, together with this flag, makes the library ask to
        // send it.
        PressReaderApp.crashOccurred = true;
        Robolectric.buildActivity(MyLibrary.class).setup();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The report file is deleted once it has been sent.
        waitFor(new Check() {
            public Object value() {
                return report.exists() ? null : Boolean.TRUE;
            }
        });
        assertEquals(1, server.library.crashReports.size());
        assertTrue(server.library.crashReports.get(0).contains("test crash"));
        // Agreeing also turns on automatic sending of later reports.
        assertTrue(App.getUserSettings().isAutoSendCrashReports());
    }

    private static Intent link(String cid, String date) {
        // The date is given as yyyyMMdd, e.g. "20240508", unlike the dashed dates of the shelf
        // keys.
        return App.getIntents().getMyLibraryIntent().putExtra("new_order_cid", cid).putExtra("new_order_date", date);
    }

    private CatalogCalls.Shelf shelf() {
        // The first account's shelf; its lists are read by the server's threads, so callers change
        // them under its lock.
        return server.catalog.shelf(server.accounts.all().get(0));
    }

    /** An issue the account owns comes into the library with its next refresh and downloads. */
    private LibraryIssue own(String cid, String date) throws Exception {
        synchronized (shelf()) {
            // The key joins id and date, e.g. "1002/2024-05-10".
            shelf().ownedIssues.add(cid + "/" + date);
        }
        // The issue comes in only with a refresh; the wait then covers both the listing and the
        // download.
        App.getMyLibrary().refresh();
        return waitForDownload(cid, date);
    }

    private static LibraryIssue waitForDownload(final String cid, String date) throws Exception {
        // Parsed with Locale.US so the digits read the same whatever the default locale; findIssue
        // takes the resulting Date.
        final java.util.Date day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
        return (LibraryIssue) waitFor(new Check() {
            public Object value() {
                LibraryIssue issue = App.getMyLibrary().findIssue(cid, day);
                // A listed issue that is still downloading keeps the wait going.
                return issue != null && issue.isDownloaded() ? issue : null;
            }
        });
    }

    /** The library's issue tiles on screen, once there are that many. */
    private static List<View> waitForTiles(final Activity activity, final int count) {
        // Each cover's grandparent is taken as its tile; the count must match exactly.
        return (List<View>) waitFor(new Check() {
            public Object value() {
                List<View> covers = new ArrayList<View>();
                find(activity.getWindow().getDecorView(), R.id.cover, covers);
                List<View> tiles = new ArrayList<View>();
                for (View cover : covers) {
                    tiles.add((View) cover.getParent().getParent());
                }
                return tiles.size() == count ? tiles : null;
            }
        });
    }

    private static void find(View view, int id, List<View> found) {
        // Only shown views count, so covers of pages hidden behind the current one are left out.
        if (view.getId() == id && view.isShown()) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    private static void findText(View view, String text, List<View> found) {
        // Unlike find, this does not check isShown.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findText(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    /** Opens the library's view menu and picks the entry of that text. */
    private static void viewMenu(MyLibrary library, int text) {
        shadowOf(library).clickMenuItem(R.id.menu_actions);
        // The popup is the latest one the application made, and its content is taken as a
        // ListView.
        ListView menu = (ListView) shadowOf(App).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            View entry = menu.getAdapter().getView(i, null, menu);
            // contains, since an entry's text joins the texts of all its children.
            if (text(entry).contains(App.getString(text))) {
                entry.performClick();
                return;
            }
        }
        throw new AssertionError("no entry " + App.getString(text));
    }

    /** The texts of a view and its children. */
    private static String text(View view) {
        // A TextView gives its own text; a group joins its children's texts, each followed by a
        // newline, e.g. "List\n" for one text child.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(text(((ViewGroup) view).getChildAt(i))).append('\n');
            }
        }
        return text.toString();
    }

    interface Check {
        Object value();
    }

    /** Runs the main looper until the background work has given a value, for 30 s at most. */
    static Object waitFor(Check check) {
        // 300 polls, 100 ms apart, make the 30 s limit; a sleep's interruption becomes a failure,
        // so this can be called from inside a Check.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object value = check.value();
            if (value != null) {
                return value;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    static void screenshot(Activity activity, String path) throws Exception {
        View view = activity.getWindow().getDecorView();
        // At least 1 by 1, since createBitmap rejects a zero size, which a view not yet laid out
        // has.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Closed in finally, so the file is released even if compressing fails.
        FileOutputStream out = new FileOutputStream(new File(path));
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
