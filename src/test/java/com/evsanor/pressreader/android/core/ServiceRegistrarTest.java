/*
 * Tests device registration through the app's ServiceRegistrar and HttpRequestHelper against a
 * stub server started fresh for each test. The base URL preference is set before any call, so
 * every request goes to that server. The tests cover four cases: a first and a repeated
 * registration, an activation that is not ready at first, signing out and registering again, and
 * failures. Each test checks the app's ServiceRegistry and the server's account list against each
 * other.
 */
package com.evsanor.pressreader.android.core;

import static com.evsanor.pressreader.android.PressReaderApp.App;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/**
 * The device's registration with the back end, through the app's own ServiceRegistrar and
 * HttpRequestHelper, against the stub server on a free port of this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceRegistrarTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer();
        server.start(0);
        App.getUserSettings().getPreferences().edit()
                .putString("service_base_url", "http://127.0.0.1:" + server.getPort() + "/").commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void firstStartRegistersTheDeviceAnonymously() throws Exception {
        // Nothing is registered before the first call, so the count of one below comes from this
        // registration alone.
        assertEquals(0, ServiceRegistry.getServiceCount());

        Service service = App.getServiceRegistrar().registerDefaultDevice();

        assertTrue(service.isDeviceAccount());
        assertNotNull(service.activationNumber);
        assertTrue(service.serviceUrl.startsWith("http://127.0.0.1:" + server.getPort() + "/"));
        assertEquals(1, ServiceRegistry.getServiceCount());
        assertEquals(service.activationNumber, ServiceRegistry.get(App.config.defaultServiceName).activationNumber);
        assertEquals(1, server.accounts.all().size());
        // The server stores the device id from the app's config with the account, which shows the
        // registration carried it.
        assertEquals(App.config.deviceId, server.accounts.all().get(0).deviceId);
        // a second start keeps the registered device
        assertEquals(service.activationNumber, App.getServiceRegistrar().registerDefaultDevice().activationNumber);
        assertEquals(1, server.accounts.all().size());
    }

    @Test
    public void aNotReadyReplyIsRetried() throws Exception {
        // For 500 ms the stub answers that the activation is not ready. The registration below
        // gets an activation number only by asking again. A single server account shows that
        // asking again did not create a second one.
        server.accounts.setActivationDelay(500);

        Service service = App.getServiceRegistrar().registerDefaultDevice();

        assertNotNull(service.activationNumber);
        assertEquals(1, server.accounts.all().size());
    }

    @Test
    public void signOutUnregistersAndTheDeviceRegistersAgain() throws Exception {
        Service first = App.getServiceRegistrar().registerDefaultDevice();

        // Unregistering clears both sides: no service in the registry and no account on the
        // server.
        ServiceRegistrar.unregisterDevice(first, true);
        assertEquals(0, ServiceRegistry.getServiceCount());
        assertTrue(server.accounts.all().isEmpty());

        Service second = App.getServiceRegistrar().registerDefaultDevice();
        // Registering again gives a new activation number rather than reusing the old one.
        assertNotEquals(first.activationNumber, second.activationNumber);
        assertEquals(1, server.accounts.all().size());
    }

    @Test
    public void aServerErrorCarriesItsCodeAndAnUnreachableServerFailsTheRegistration() throws Exception {
        Service service = App.getServiceRegistrar().registerDefaultDevice();
        // Once the server has forgotten the account, the unregister request is refused. The error
        // reaches the caller as a ResponseException carrying HTTP code 401.
        server.accounts.remove(service.activationNumber);
        try {
            new HttpRequestHelper("unregister").unregister(service);
            fail();
        } catch (HttpRequestHelper.ResponseException e) {
            assertEquals(401, e.code);
        }

        // The device is dropped locally and the server is stopped. The next registration can then
        // reach no server and must fail with InvalidResponseException. It must leave no service
        // behind in the registry.
        ServiceRegistrar.unregisterDevice(service, true);
        server.stop();
        try {
            App.getServiceRegistrar().registerDefaultDevice();
            fail();
        } catch (HttpRequestHelper.InvalidResponseException expected) {
            assertNull(ServiceRegistry.get(App.config.defaultServiceName));
            assertFalse(ServiceRegistry.getServiceCount() > 0);
        }
    }
}
