package com.evsanor.pressreader.android;

import static com.evsanor.pressreader.android.PressReaderApp.App;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.catalog.Catalog;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import server.Accounts;
import server.OrderCalls;
import server.StubServer;

/** The order screen as a user reaches it, against the stub server (for the order tests). */
public final class OrderScreens {
    public final StubServer server = new StubServer();
    /** The order screen opened last. */
    public ActivityController<NewOrder> controller;

    public interface Check {
        Object value();
    }

    /** Starts the server, points the app at it and registers the device, as the first start does. */
    public OrderScreens() throws Exception {
        // Port 0 takes any free port; the base URL is then built from the port the server got.
        server.start(0);
        // commit() writes at once, so the URL is in place before the device registers below.
        App.getUserSettings().getPreferences().edit()
                .putString("service_base_url", "http://127.0.0.1:" + server.getPort() + "/").commit();
        App.getUserSettings().setInternalMemoryAllowed(true);
        ArticleTests.bindDownloadService();
        App.getServiceRegistrar().registerDefaultDevice();
    }

    /** Signs a user in to the default service (in place of the device's account). */
    public void signIn() throws Exception {
        // The user must exist on the server before the app signs in with the same name and
        // password.
        server.accounts.addUser("reader@example.com", "secret", "Ann", "Reader", App.config.defaultServiceName);
        App.getServiceRegistrar().registerUniversal(null, App.config.defaultServiceName, "reader@example.com", "secret", "Phone");
    }

    /** The server's wallet of the account the app uses now. */
    public OrderCalls.Wallet wallet() throws Exception {
        return server.orders.wallet(account());
    }

    public Accounts.Account account() throws Exception {
        // Follows the service in use, so after signIn() it finds the signed-in user's account.
        return server.accounts.find(ServiceRegistry.getCurrent().activationNumber);
    }

    /** The store's intent for the publication's order screen, for the service in use. */
    public static Intent intent(String cid) {
        return App.getIntents().getNewOrderIntent().putExtra("new_order_cid", cid)
                .putExtra("service_name", current().name).putExtra("title", cid).putExtra("favorites", false);
    }

    public NewOrder open(String cid, String date) throws Exception {
        // A null date leaves out new_order_date.
        return open(date == null ? intent(cid) : intent(cid).putExtra("new_order_date", date));
    }

    /** Opens the order screen as the store does, and waits until it has loaded. */
    public NewOrder open(Intent intent) throws Exception {
        // The store has loaded the accounts' catalogs (the catalogs of an earlier test stay in memory)
        for (Service service : ServiceRegistry.getServices()) {
            // Reloads every service's catalog and waits until it is no longer updating, so no
            // screen reads a catalog left by an earlier test.
            final Catalog catalog = Catalog.forService(service);
            Catalog.reload(service);
            waitFor(new Check() {
                public Object value() {
                    return catalog.updating ? null : Boolean.TRUE;
                }
            });
        }
        controller = Robolectric.buildActivity(NewOrder.class, intent).setup();
        final NewOrder order = controller.get();
        waitFor(new Check() {
            public Object value() {
                // A screen that closes at once also ends the wait instead of timing out.
                return order.isFinishing() || loaded(order) ? Boolean.TRUE : null;
            }
        });
        idle();
        return order;
    }

    /** The screen has its issue's state (status, subscriptions, dates) from the server. */
    public static boolean loaded(NewOrder order) {
        // False until the screen has created the task; the cast through Object allows the
        // AsyncTask status check whatever loadStateTask's declared type.
        return order.loadStateTask != null && ((AsyncTask<?, ?, ?>) (Object) order.loadStateTask).getStatus() == AsyncTask.Status.FINISHED;
    }

    /** Runs the main looper until the background work has given a value, for 20 s at most. */
    public static Object waitFor(Check check) throws InterruptedException {
        // 200 rounds of 100 ms make the 20 s; the looper runs before each check so results posted
        // to the main thread are in.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object value = check.value();
            if (value != null) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    public static void idle() throws InterruptedException {
        // About 0.5 s: five looper runs with 100 ms between them.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    /** The next dialog shown after the one showing now (the order's steps show one after another). */
    public static Dialog nextDialog(final Dialog before) throws InterruptedException {
        return (Dialog) waitFor(new Check() {
            public Object value() {
                Dialog d = ShadowDialog.getLatestDialog();
                // Waits past the dialog given, for an AlertDialog that is showing.
                return d != before && d instanceof AlertDialog && d.isShowing() ? d : null;
            }
        });
    }

    public static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The next screen started (by the activity or by the app). */
    public static Intent nextStarted() throws InterruptedException {
        return (Intent) waitFor(new Check() {
            public Object value() {
                // Null until a screen is started, which keeps the wait going.
                return shadowOf(App).getNextStartedActivity();
            }
        });
    }

    public static void screenshot(View view, String path) throws Exception {
        // At least 1×1, as a bitmap can't be created with zero width or height, which a view not
        // yet laid out has.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(new File(path));
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }

    public void stop() {
        server.stop();
    }

    public static Service current() {
        return ServiceRegistry.getCurrent();
    }
}
