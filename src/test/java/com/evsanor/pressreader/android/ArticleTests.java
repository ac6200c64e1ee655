package com.evsanor.pressreader.android;

import static com.evsanor.pressreader.android.PressReaderApp.App;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.evsanor.pressreader.android.core.LocalResourceChecker;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.downloading.DownloadService;
import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;

import server.Accounts;
import server.StubServer;

/**
 * Where the article tests start: the stub server runs, this device registers with it (and so
 * gets the view files), and issues the account owns download into the library.
 */
public final class ArticleTests {

    /**
     * Null means "not yet"; any other value ends the wait and is returned.
     */
    public interface Check {
        Object value() throws Exception;
    }

    /**
     * Static, so the next test can end the service an earlier test created.
     */
    private static ServiceController<DownloadService> downloads;

    private ArticleTests() {
    }

    /** The server started, this device registered and its view files downloaded. */
    public static StubServer start() throws Exception {
        StubServer server = new StubServer();
        server.start(0);
        App.getUserSettings().getPreferences().edit()
                .putString("service_base_url", "http://127.0.0.1:" + server.getPort() + "/").commit();
        App.getUserSettings().setInternalMemoryAllowed(true);
        // Bound before registration, so the view files and issues have a service to download them.
        bindDownloadService();
        LocalResourceChecker.check(); // online tokens of an earlier test's server
        App.getServiceRegistrar().registerDefaultDevice();
        waitFor(new Check() {
            public Object value() {
                // The view files are there once this file exists.
                return ResourceUrl.accountCreatedImage.getFile().exists() ? Boolean.TRUE : null;
            }
        });
        return server;
    }

    /**
     * Android creates the bound download service; under Robolectric the test does. An earlier
     * test's service is ended first: it listens to the network and storage monitors, which outlive
     * a test, and would take this test's issues with its own downloads.
     */
    public static void bindDownloadService() {
        if (downloads != null) {
            downloads.destroy();
        }
        Intent download = new Intent(App, DownloadService.class);
        downloads = Robolectric.buildService(DownloadService.class, download).create();
        shadowOf(App).setComponentNameAndServiceForBindService(download.getComponent(), downloads.get().onBind(download));
    }

    /** The account in use owns the issue (cid, yyyy-MM-dd): the library syncs, and it downloads. */
    public static LibraryIssue own(StubServer server, final String cid, String date) throws Exception {
        // The server's threads read the shelf too, so it is changed under its lock.
        synchronized (server.catalog.shelf(account(server))) {
            server.catalog.shelf(account(server)).ownedIssues.add(cid + "/" + date);
        }
        App.getMyLibrary().sync(ServiceRegistry.getCurrent());
        // The date must be yyyy-MM-dd, or parse throws; Locale.US keeps the parse the same on any
        // default locale.
        final java.util.Date day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
        return (LibraryIssue) waitFor(new Check() {
            public Object value() {
                LibraryIssue issue = App.getMyLibrary().findIssue(cid, day);
                // An issue found but not downloaded yet keeps the wait going.
                return issue != null && issue.isDownloaded() ? issue : null;
            }
        });
    }

    /** The server's account of the service the app uses now. */
    public static Accounts.Account account(StubServer server) throws Exception {
        return server.accounts.find(ServiceRegistry.getCurrent().activationNumber);
    }

    /** Runs the main looper (its clock too) until the check gives a value, for 30 s at most. */
    public static Object waitFor(Check check) throws Exception {
        // 300 rounds of 100 ms make 30 s of looper clock; the 50 ms sleeps add up to 15 s of real
        // time for the server and background threads.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Object value = check.value();
            if (value != null) {
                return value;
            }
            Thread.sleep(50);
        }
        // An AssertionError fails the test like any failed assert.
        throw new AssertionError("timed out");
    }

    /** The first view of the type in the tree, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        // Depth-first: the view itself comes before its children, and earlier children before
        // later ones.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Draws the activity's window into the file (a PNG). */
    public static void screenshot(Activity activity, String path) throws Exception {
        View view = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, as an unlaid window has.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
