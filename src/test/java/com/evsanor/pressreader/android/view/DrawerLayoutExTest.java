/*
 * Checks the navigation drawer and the profile button of the app's screens under Robolectric,
 * against a StubServer. Before each test a server is started, service_base_url is pointed at it,
 * DownloadService is made unbindable, and one user account is added. openStore() then registers
 * the device with that user's password, builds LocalStore and opens the drawer. row() and tap()
 * find drawer entries by title and return the row or the started Intent; SettingsTest reuses tap()
 * to reach Settings. idle() runs the main looper with real 100 ms sleeps so that replies from the
 * server can arrive.
 */
package com.evsanor.pressreader.android.view;

import static com.evsanor.pressreader.android.AuthorizationTest.read;
import static com.evsanor.pressreader.android.PressReaderApp.App;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evsanor.pressreader.android.Accounts;
import com.evsanor.pressreader.android.HotSpotMapActivity;
import com.evsanor.pressreader.android.LocalStore;
import com.evsanor.pressreader.android.MyLibrary;
import com.evsanor.pressreader.android.NewOrder;
import com.evsanor.pressreader.android.Newsfeed;
import com.evsanor.pressreader.android.OpinionTrendsActivity;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.Settings;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.downloading.DownloadService;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import server.Accounts.User;
import server.StubServer;

/** The side menu and the profile button of the store, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class DrawerLayoutExTest {
    private StubServer server;
    /**
     * Added before each test; openStore signs in with its email and password, and the social
     * sign-in test links a key to it.
     */
    private User ann;

    @Before
    public void start() throws Exception {
        server = new StubServer();
        server.start(0);
        App.getUserSettings().getPreferences().edit()
                .putString("service_base_url", "http://127.0.0.1:" + server.getPort() + "/").commit();
        // Binding to DownloadService then fails under Robolectric instead of needing a running
        // service.
        shadowOf(App).declareComponentUnbindable(new ComponentName(App, DownloadService.class));
        ann = server.accounts.addUser("ann@example.com", "secret", "Ann", "Reader", App.config.defaultServiceName);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Signs Ann in with her password and opens the store. */
    private LocalStore openStore() throws Exception {
        // Registers by email and password under a device name; idle(20) allows about 2 s for the
        // store to load. The false argument opens the drawer without animation, so its entries are
        // there at once.
        App.getServiceRegistrar().registerUniversal(null, App.config.defaultServiceName, "ann@example.com", "secret", "My Phone");
        LocalStore store = Robolectric.buildActivity(LocalStore.class).setup().get();
        idle(20);
        store.drawer.drawerLayout.openDrawer(GravityCompat.START, false);
        return store;
    }

    static void idle(int tenths) throws InterruptedException {
        for (int i = 0; i < tenths; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    /** The row of the list's entry with this title, as the list shows it. */
    public static View row(ListView list, String title) {
        // Only MenuEntry items are matched, so other rows such as the header are skipped. getView
        // with no recycled view builds a detached row, and the tests rely on the clicks of that
        // row to act on the entry.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object entry = list.getAdapter().getItem(i);
            if (entry instanceof MenuEntry && title.equals(((MenuEntry) entry).getTitle())) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError("no entry " + title);
    }

    /** Taps the drawer's entry with this title; the screen it started, or null. */
    public static Intent tap(DrawerLayoutEx drawer, int title) {
        // getNextStartedActivity takes the next Intent the app started, or null when nothing was
        // started.
        row(drawer.drawerList, App.getString(title)).performClick();
        return shadowOf(App).getNextStartedActivity();
    }

    @Test
    public void eachEntryStartsItsScreen() throws Exception {
        DrawerLayoutEx drawer = openStore().drawer;
        // the first time the menu opens, its tip points at the news feed
        idle(2);
        // idle(2) above lets the tip show before it is checked.
        assertTrue(drawer.tooltipController.isShowing());

        Intent intent = tap(drawer, R.string.newsfeed);
        assertEquals(Newsfeed.class.getName(), intent.getComponent().getClassName());
        assertEquals("TopNews", intent.getStringExtra("section"));
        assertEquals("Bookmarks", tap(drawer, R.string.bookmarks).getStringExtra("section"));
        // the store is the screen open: it is told, nothing starts
        assertNull(tap(drawer, R.string.local_store_title));
        assertEquals(MyLibrary.class.getName(), tap(drawer, R.string.downloaded).getComponent().getClassName());
        assertEquals(HotSpotMapActivity.class.getName(), tap(drawer, R.string.hotspothub_title).getComponent().getClassName());
        assertEquals(OpinionTrendsActivity.class.getName(), tap(drawer, R.string.opinion_trends).getComponent().getClassName());
        assertEquals(Accounts.class.getName(), tap(drawer, R.string.my_account).getComponent().getClassName());
        assertEquals(Settings.class.getName(), tap(drawer, R.string.main_settings).getComponent().getClassName());
        // Help is offered once the server's resource listing has given the help center's
        // address: the menu as built after it arrived
        for (int i = 0; i < 200 && ResourceUrl.helpCenter.resolve(null).isEmpty(); i++) {
            idle(1);
        }
        // The loop above waits up to 200 passes, about 20 s, for the help center address;
        // rebuilding the menu afterwards adds the Help entry.
        drawer.buildMenu();
        // each opens a page of the server, as a browser would fetch it
        assertTrue(read(tap(drawer, R.string.about_us).getDataString()).contains("<title>About us</title>"));
        assertTrue(read(tap(drawer, R.string.blog).getDataString()).contains("<title>Blog</title>"));
        assertTrue(read(tap(drawer, R.string.help_center).getDataString()).contains("<title>Help center</title>"));
    }

    @Test
    public void favouritesAndDownloadsShowUnderTheirEntries() throws Exception {
        DrawerLayoutEx drawer = openStore().drawer;
        // Gives the server's first account an owned issue and syncs, then starts its download; the
        // drawer item at index 2 must then show the badge "1".
        server.catalog.shelf(server.accounts.all().get(0)).ownedIssues.add("1002/2024-05-10");
        App.getMyLibrary().sync(ServiceRegistry.getCurrent());
        idle(20);
        App.getMyLibrary().getItems().get(0).startDownload(true);
        idle(10);
        assertEquals("1", drawer.getAdapter().getItem(2).badge);

        // a favourite marked on another device comes with the catalog; the next screen's menu lists it
        server.catalog.shelf(server.accounts.all().get(0)).favorites.add("1001");
        // Reloading the catalog brings in the favourite added on the server; idle(20) allows about
        // 2 s for that.
        com.evsanor.pressreader.android.core.catalog.Catalog.reload(ServiceRegistry.getCurrent());
        idle(20);
        // A new MyLibrary activity builds its own drawer, which replaces the one held so far.
        drawer = Robolectric.buildActivity(MyLibrary.class).setup().get().drawer;
        idle(10);
        // Tapping the arrow of the store entry expands it; the row titled with the favourite's
        // name must then start NewOrder with that favourite's id.
        row(drawer.drawerList, App.getString(R.string.local_store_title)).findViewById(R.id.arrow).performClick();
        row(drawer.drawerList, "The Morning Herald").performClick();
        Intent intent = shadowOf(App).getNextStartedActivity();
        assertEquals(NewOrder.class.getName(), intent.getComponent().getClassName());
        assertEquals("1001", intent.getStringExtra("new_order_cid"));
    }

    @Test
    public void theHeaderNamesTheUserOfASocialSignIn() throws Exception {
        // Links a key to the user and registers by that key instead of a password.
        server.accounts.linkKey("ann.social", ann);
        App.getServiceRegistrar().registerByKey(null, App.config.defaultServiceName, "ann.social", "My Phone");
        LocalStore store = Robolectric.buildActivity(LocalStore.class).setup().get();
        idle(20);

        // Position 0 of the drawer adapter is the header; its title and its account line must both
        // show the user's email.
        View header = store.drawer.drawerList.getAdapter().getView(0, null, null);
        assertEquals("ann@example.com", ((TextView) header.findViewById(R.id.title)).getText().toString());
        assertEquals("ann@example.com", ((TextView) header.findViewById(R.id.account)).getText().toString());
    }

    /**
     * Depth-first search of the view tree: returns the view itself if it has the type, otherwise
     * the first match among its children in order, or null. The loop's condition both checks that
     * the view is a ViewGroup and bounds the index.
     */
    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The xlarge-land qualifier sets the screen configuration for this test, which then requires
     * the profile button to be visible.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void signOutFromTheProfilePopupUnregistersWithTheServer() throws Exception {
        LocalStore store = openStore();
        ProfileMenuItem profile = (ProfileMenuItem) find(store.getWindow().getDecorView(), ProfileMenuItem.class);
        assertEquals(View.VISIBLE, profile.getVisibility());
        // The button shows the email in upper case.
        assertEquals("ANN@EXAMPLE.COM", ((TextView) profile.findViewById(R.id.title)).getText().toString());

        profile.performClick();
        ListView popup = (ListView) shadowOf(App).getLatestPopupWindow().getContentView();
        row(popup, App.getString(R.string.sign_out)).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Sign-out goes through the popup entry and the confirmation's positive button; idle(30)
        // allows about 3 s for the calls to the server.
        idle(30);

        // the user's account is gone; the device has its own again
        assertEquals(1, server.accounts.all().size());
        // The one remaining account must be a device account, and the app's current registration
        // must be a device account too.
        assertTrue(server.accounts.all().get(0).device);
        assertTrue(ServiceRegistry.getCurrent().isDeviceAccount());
    }
}
