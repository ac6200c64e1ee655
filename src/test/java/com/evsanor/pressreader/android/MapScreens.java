package com.evsanor.pressreader.android;

import static com.evsanor.pressreader.android.PressReaderApp.App;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.support.v7.widget.SearchView;
import android.widget.Adapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.LocalResourceChecker;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.search.SearchListItem;
import com.evsanor.pressreader.android.view.MenuEntry;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import server.Accounts;
import server.StubServer;

/**
 * The maps screens as a user reaches them (for the Opinion Trends and HotSpot tests): the stub
 * server, a signed-in reader in central London, and the side menu that opens the screens.
 */
final class MapScreens {
    /**
     * One server per instance, and stop() shuts it down.
     */
    final StubServer server = new StubServer();

    /**
     * A value() of null means "not yet". Any other value ends waitFor and is returned from it.
     */
    interface Check {
        Object value();
    }

    /** Starts the server, signs a reader in and puts the device by the Thames (location allowed). */
    MapScreens() throws Exception {
        // Port 0 lets the system pick a free port. The base URL below is built from the port it
        // actually got.
        server.start(0);
        // online tokens of an earlier test's server are kept by the app: a new server knows none
        LocalResourceChecker.check();
        // commit() writes synchronously, so the address is stored before the registration below
        // runs.
        App.getUserSettings().getPreferences().edit()
                .putString("service_base_url", "http://127.0.0.1:" + server.getPort() + "/").commit();
        server.accounts.addUser("reader@example.com", "secret", "Ann", "Reader", App.config.defaultServiceName);
        // Uses the same address, password and service name as the account just added on the
        // server.
        App.getServiceRegistrar().registerUniversal(null, App.config.defaultServiceName, "reader@example.com", "secret", "Phone");
        shadowOf(App).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(51.5010);
        location.setLongitude(-0.1240);
        LocationManager manager = (LocationManager) App.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        // The wait ends once the catalogs have stopped updating.
        waitFor(new Check() {
            public Object value() {
                return App.getServiceCatalogs().isUpdating() ? null : Boolean.TRUE;
            }
        });
    }

    Accounts.Account account() throws Exception {
        return server.accounts.find(ServiceRegistry.getCurrent().activationNumber);
    }

    /** Opens the side menu of a screen, taps the entry with this title and opens what it starts. */
    <T extends Activity> T openFromMenu(Class<T> screen, int title) throws Exception {
        Newsfeed home = Robolectric.buildActivity(Newsfeed.class).setup().get();
        idle();
        ListView menu = home.drawer.drawerList;
        for (int i = 0; i < menu.getCount(); i++) {
            Object item = menu.getItemAtPosition(i);
            // Only MenuEntry items are compared. There is no break, so every entry whose title
            // matches is clicked.
            if (item instanceof MenuEntry && App.getString(title).equals(((MenuEntry) item).getTitle())) {
                menu.getAdapter().getView(i, null, menu).performClick();
            }
        }
        // This is null when no entry matched or when the click started nothing.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertNotNull("the menu entry started nothing", next);
        T activity = Robolectric.buildActivity(screen, next).setup().get();
        idle();
        return activity;
    }

    /** Waits for the suggestion row of this type showing this text (a tag row: its first tag). */
    static View suggestion(final SearchView search, final Class<?> type, final String text) throws Exception {
        return (View) waitFor(new Check() {
            public Object value() {
                // Each round moves the main looper's clock on by 1.1 s, so posts delayed by up to
                // that much become due. A plain idle() runs only what is already due.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
                return find(search, type, text);
            }
        });
    }

    static View find(SearchView search, Class<?> type, String text) {
        Adapter adapter = search.getSuggestionsAdapter();
        // A null adapter counts as having no rows.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, null);
            TextView label = row instanceof SearchListItem ? ((SearchListItem) row).label
                    : row instanceof OpinionTrendsActivity.TrendsViewHolder ? (TextView) ((OpinionTrendsActivity.TrendsViewHolder) row).container.getChildAt(0).findViewById(R.id.title) : null;
            if (type.isInstance(row) && text.equals(label.getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /** Taps a row of the suggestions dropdown. */
    static void pick(SearchView search, View row) {
        Adapter adapter = search.getSuggestionsAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by identity, so the adapter must hand back the same view object. If
            // nothing matches, nothing is tapped.
            if (adapter.getView(i, null, null) == row) {
                ((AutoCompleteTextView) search.findViewById(R.id.search_src_text)).getOnItemClickListener().onItemClick(null, row, i, i);
            }
        }
    }

    void stop() {
        server.stop();
    }

    /** Runs the main looper until the background work has given a value, for 20 s at most. */
    static Object waitFor(Check check) throws InterruptedException {
        // 200 rounds with a 100 ms sleep each come to about 20 s, plus the time the looper takes.
        for (int i = 0; i < 200; i++) {
            idle();
            Object value = check.value();
            if (value != null) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void screenshot(View view, String path) throws Exception {
        // createBitmap rejects a width or height of 0, which a view that has not been laid out
        // has. Such a view gives a 1×1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
