/*
 * Walks the first start from launch to the store on one stub server and saves three screenshots
 * along the way. The launcher activity is found through the package manager, and each following
 * screen is built from the intent the previous one started. Background work is waited out with
 * waitFor, which runs the main looper and polls a condition. The server is stopped in a finally
 * block so that it doesn't keep running after a failed step.
 */
package com.evsanor.pressreader.android;

import static com.evsanor.pressreader.android.PressReaderApp.App;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.downloading.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import server.StubServer;

/**
 * The start, as a user sees it: the stub server runs, the app starts through its launcher, the
 * store, which sends a device with no service to the first start's screen (target/start.png);
 * the user goes on without an account, the device is registered with the server
 * (target/start-registered.png), and the store opens with the server's publications
 * (target/start-store.png).
 * Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void firstStart() throws Exception {
        StubServer server = new StubServer();
        server.start(0);
        try {
            // The base URL has to be in place before the launcher screen is built; commit writes
            // it synchronously.
            App.getUserSettings().getPreferences().edit()
                    .putString("service_base_url", "http://127.0.0.1:" + server.getPort() + "/").commit();

            // Android creates the download service the screens bind to; under Robolectric the test does
            Intent download = new Intent(App, DownloadService.class);
            // A real DownloadService is created here and its binder registered for that component,
            // so the screens' bindService calls connect to it.
            shadowOf(App).setComponentNameAndServiceForBindService(download.getComponent(),
                    Robolectric.buildService(DownloadService.class, download).create().get().onBind(download));

            // Resolves the launcher entry from the manifest, so the test starts whichever activity
            // the launcher would start.
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(App.getPackageName());
            ResolveInfo launcher = App.getPackageManager().resolveActivity(main, 0);
            Activity store = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class),
                    main.setClassName(App, launcher.activityInfo.name)).setup().get();
            // A device with no service is sent from the store to the first start's screen, which
            // is built from that intent.
            Activity activity = start(waitForNextActivity(store));
            screenshot(activity.getWindow().getDecorView(), "target/start.png");

            activity.findViewById(R.id.registration_continue).performClick();
            AlertDialog dialog = (AlertDialog) waitFor(new Check() {
                public Object value() {
                    return ShadowDialog.getLatestDialog();
                }
            });
            // The negative button of this dialog is the path without an account.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Registration is complete once the registry holds a service.
            waitFor(new Check() {
                public Object value() {
                    return ServiceRegistry.getServiceCount() > 0 ? Boolean.TRUE : null;
                }
            });
            screenshot(activity.getWindow().getDecorView(), "target/start-registered.png");
            // without external storage the app asks whether internal memory may be used: yes
            final AlertDialog choice = dialog;
            AlertDialog storage = (AlertDialog) waitFor(new Check() {
                public Object value() {
                    return ShadowDialog.getLatestDialog() != choice ? ShadowDialog.getLatestDialog() : null;
                }
            });
            storage.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            assertTrue(ServiceRegistry.getCurrent().isDeviceAccount());
            // The server has exactly one account, the device's.
            assertEquals(1, server.accounts.all().size());
            Intent next = waitForNextActivity(activity);
            assertEquals(App.getUserSettings().getStartScreen(), next.getComponent().getClassName());
            final Activity hub = start(next);
            // The empty-list hint hides once publications arrive; if the store stays empty, the
            // wait times out.
            final View empty = hub.findViewById(R.id.txtEmptyHint);
            waitFor(new Check() {
                public Object value() {
                    return empty.isShown() ? null : Boolean.TRUE;
                }
            });
            screenshot(hub.getWindow().getDecorView(), "target/start-store.png");
        } finally {
            server.stop();
        }
    }

    interface Check {
        Object value();
    }

    /** Runs the main looper until the background work has given a value, for 20 s at most. */
    private static Object waitFor(Check check) throws InterruptedException {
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

    /**
     * Loads the activity class the intent names and takes it through setup to a resumed screen.
     */
    private static Activity start(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    private static Intent waitForNextActivity(final Activity activity) throws InterruptedException {
        Intent next = (Intent) waitFor(new Check() {
            public Object value() {
                // getNextStartedActivity removes the intent it returns, so each intent is found
                // only once.
                return shadowOf(activity).getNextStartedActivity();
            }
        });
        assertNotNull(next);
        return next;
    }

    static void screenshot(View view, String path) throws Exception {
        // Zero sizes are raised to 1 because createBitmap rejects a width or height of 0, for
        // example for a view that hasn't been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(new File(path));
        try {
            // PNG is lossless, so the quality 100 has no effect; the stream is closed in finally
            // even if compress fails.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
