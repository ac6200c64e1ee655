/*
 * Tests signing in through ServiceAuthorizer once the device already holds a registered device
 * account on the stub server. Each test starts the stub server, points the app's service base URL
 * at it, adds one user account, registers the default device and opens a RegistrationActivity.
 * signIn then waits on two things: the listener's answer, which it stores in result, and any new
 * dialog. Each test checks the outcome on both sides: the app's ServiceRegistry and the server's
 * account list.
 */
package com.evsanor.pressreader.android.core;

import static com.evsanor.pressreader.android.PressReaderApp.App;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.evsanor.pressreader.android.RegistrationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

/** Signing in through ServiceAuthorizer on a device that is registered, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ServiceAuthorizerTest {
    private StubServer server;
    private Activity activity;
    /**
     * A one-element array lets the anonymous listener store its answer. Null means the listener
     * has not answered yet; the listener otherwise stores TRUE or FALSE.
     */
    private final Boolean[] result = new Boolean[1];

    @Before
    public void start() throws Exception {
        server = new StubServer();
        server.start(0);
        // The base URL must be stored before registerDefaultDevice, so that registration goes to
        // this server's port rather than another address.
        App.getUserSettings().getPreferences().edit()
                .putString("service_base_url", "http://127.0.0.1:" + server.getPort() + "/").commit();
        server.accounts.addUser("reader@example.com", "secret", "Ann", "Reader", App.config.defaultServiceName);
        // Registers before the activity is built, so every test starts with the device account
        // current and exactly one account on the server.
        App.getServiceRegistrar().registerDefaultDevice();
        activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Signs in with the password; with none, sets up the service in use as the first start's Continue does. */
    private void signIn(String password) throws InterruptedException {
        ServiceAuthorizer authorizer = new ServiceAuthorizer(activity);
        authorizer.listener = new ServiceAuthorizer.AuthListener() {
            @Override
            public void onAuthorizationResult(boolean success) {
                result[0] = success;
            }
        };
        // Remembering the latest dialog lets the wait loop notice when a new dialog, such as an
        // error message, is shown.
        Dialog before = ShadowDialog.getLatestDialog();
        if (password == null) {
            authorizer.startAuthorization();
        } else {
            authorizer.authorizeAccount("reader@example.com", password, "My Phone", App.config.defaultServiceName);
        }
        // Waits at most 100 rounds of about 100 ms, roughly 10 s. It stops as soon as the listener
        // has answered or a different dialog has appeared; idling the main looper runs the
        // callbacks the authorizer posted.
        for (int i = 0; i < 100 && result[0] == null && ShadowDialog.getLatestDialog() == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    @Test
    public void aRefusedSignInShowsTheServersMessageAndTheDeviceStaysRegistered() throws Exception {
        signIn("wrong");

        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        // The dialog shows the stub server's refusal text as is.
        assertEquals("Invalid user name or password.", message.getText().toString());
        assertTrue(ServiceRegistry.getCurrent().isDeviceAccount());
        // The refused sign-in added no account on the server, so the only one left is the
        // device's.
        assertEquals(1, server.accounts.all().size());
    }

    @Test
    public void aSignInReplacesTheDeviceAccountWithTheUsers() throws Exception {
        signIn("secret");

        assertEquals(Boolean.TRUE, result[0]);
        Service service = ServiceRegistry.getCurrent();
        assertTrue(service.isUserAccount());
        assertTrue(service.isAuthorized());
        // One service and one server account mean the user's account took the device account's
        // place rather than being added beside it.
        assertEquals(1, ServiceRegistry.getServiceCount());
        assertEquals(1, server.accounts.all().size());
    }

    @Test
    public void theRegisteredDeviceIsReportedAuthorized() throws Exception {
        App.getUserSettings().setInternalMemoryAllowed(true);
        signIn(null);

        assertEquals(Boolean.TRUE, result[0]);
        assertTrue(ServiceRegistry.getCurrent().isDeviceAccount());
    }
}
