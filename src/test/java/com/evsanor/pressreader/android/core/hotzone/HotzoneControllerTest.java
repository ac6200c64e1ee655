/*
 * Tests hot-zone detection in HotzoneController against a stub server whose venues have Wi-Fi
 * access points and beacons. The controller sends the server what the device finds and sets its
 * status from each answer. scan sets Robolectric's Wi-Fi results and moves the main looper's clock
 * on by the controller's call interval, so the next poll happens. waitForFirstStatus and
 * waitForStatus poll the controller's fields through OrderScreens.waitFor until the wanted state
 * is reached and no reload is running. A recording listener keeps the order of the status changes
 * for comparison.
 */
package com.evsanor.pressreader.android.core.hotzone;

import static com.evsanor.pressreader.android.PressReaderApp.App;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.evsanor.pressreader.android.NewOrder;
import com.evsanor.pressreader.android.OrderScreens;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.view.OrderHotZoneLogo;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Hot-zone detection against the stub server, whose hot zones are venues with Wi-Fi access points
 * and beacons: the controller polls get-hotspot-status with what the device finds.
 */
@RunWith(RobolectricTestRunner.class)
public class HotzoneControllerTest {
    /**
     * Access-point ids from the stub's venues. The tests expect RIVERSIDE_AP to make the status
     * Active and HARBOUR_AP to make it Disabled.
     */
    private static final String RIVERSIDE_AP = "02:00:5e:10:00:01";
    private static final String HARBOUR_AP = "02:00:5e:10:00:03";

    private OrderScreens screens;
    /**
     * Records each status passed to the listener, in order. The list is synchronized, so adding
     * and reading it at the same time does no harm.
     */
    private final List<HotzoneController.Status> heard = Collections.synchronizedList(new ArrayList<HotzoneController.Status>());
    private final HotzoneController.StatusListener listener = new HotzoneController.StatusListener() {
        @Override
        public void onStatusChanged(HotzoneController.Status status, boolean noListeners) {
            heard.add(status);
        }
    };

    @Before
    public void start() throws Exception {
        screens = new OrderScreens();
    }

    @After
    public void stop() {
        // The controller is reached through the app object, so the listener is removed here to
        // keep it from recording anything after this test ends.
        App.getHotzone().unsubscribe(listener);
        screens.server.stop();
    }

    @Test
    public void aHotZoneAccessPointInTheScanMakesTheStatusActiveAndTheOrderScreenShowsTheSponsor() throws Exception {
        screens.wallet().planEnd = "2099-12-31";
        NewOrder order = screens.open("1001", null);
        waitForFirstStatus();
        // Nothing has been found before the first scan, so the first answer is NotAvailable.
        assertEquals(HotzoneController.Status.NotAvailable, App.getHotzone().status);

        scan(RIVERSIDE_AP);
        final WebView logo = ((OrderHotZoneLogo) order.findViewById(R.id.orderHotZoneLogo)).getWebView();
        // Waits until the logo's WebView has been given page data, which happens only after the
        // status turns Active.
        OrderScreens.waitFor(new OrderScreens.Check() {
            public Object value() {
                return shadowOf(logo).getLastLoadDataWithBaseURL();
            }
        });

        assertEquals(HotzoneController.Status.Active, App.getHotzone().status);
        assertTrue(shadowOf(logo).getLastLoadDataWithBaseURL().data.contains("Free reading courtesy of Riverside Cafe"));
        // the logo is laid out, and shows once the page reports its height
        assertEquals(View.INVISIBLE, order.findViewById(R.id.orderHotZoneLogo).getVisibility());
    }

    @Test
    public void theStatusFollowsTheZonesTheDeviceFinds() throws Exception {
        App.getHotzone().subscribe(listener);
        waitForFirstStatus();

        // a venue that is switched off
        scan(HARBOUR_AP);
        waitForStatus(HotzoneController.Status.Disabled);

        // gone from there, then by a beacon of an active venue
        scan();
        waitForStatus(HotzoneController.Status.NotAvailable);
        // A beacon whose three ids match an active venue makes the status Active on the next poll,
        // even though the Wi-Fi scan found nothing.
        App.getHotzone().onBeaconsInRange(Collections.singletonList(new Beacon.Builder()
                .setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6").setId2("1").setId3("7").setBluetoothAddress("00:1A:7D:DA:71:13").build()), null);
        waitForStatus(HotzoneController.Status.Active);

        // out of range
        App.getHotzone().onBeaconsInRange(new ArrayList<Beacon>(), new Region("PR-beacons", null, null, null));
        waitForStatus(HotzoneController.Status.NotAvailable);
        // The first poll's NotAvailable has no entry in the list, which then holds one entry for
        // each later change in order.
        assertEquals(Arrays.asList(HotzoneController.Status.Disabled, HotzoneController.Status.NotAvailable,
                HotzoneController.Status.Active, HotzoneController.Status.NotAvailable), heard);
    }

    @Test
    public void aFailedStatusRequestDoesNotStopThePolling() throws Exception {
        App.getHotzone().subscribe(listener);
        waitForFirstStatus();
        scan(RIVERSIDE_AP);
        waitForStatus(HotzoneController.Status.Active);

        int port = screens.server.getPort();
        // The port is kept so the server can come back at the same address. With it stopped, the
        // next poll fails and the status falls to NotAvailable instead of staying Active.
        screens.server.stop();
        scan(RIVERSIDE_AP);
        waitForStatus(HotzoneController.Status.NotAvailable);

        // The server restarts on the same port because the app's base URL still names it. Reaching
        // Active again shows the polling went on after the failed request.
        screens.server.start(port);
        scan(RIVERSIDE_AP);
        waitForStatus(HotzoneController.Status.Active);
    }

    /** The controller has its bloom filter and has asked for the status once. */
    private void waitForFirstStatus() throws Exception {
        OrderScreens.waitFor(new OrderScreens.Check() {
            public Object value() {
                HotzoneController hotzone = App.getHotzone();
                // Answers null until the controller has its bloom filter, has polled at least once
                // and is not reloading. Null means keep waiting.
                return hotzone.bloomFilter != null && hotzone.lastUpdateTime > 0 && !hotzone.reloading ? Boolean.TRUE : null;
            }
        });
    }

    /** The Wi-Fi scan finds these access points; the controller asks again after the server's interval. */
    private void scan(String... bssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String bssid : bssids) {
            ScanResult result = new ScanResult();
            result.BSSID = bssid;
            result.SSID = "Venue Wi-Fi";
            results.add(result);
        }
        shadowOf((WifiManager) App.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
        // Advancing the clock by exactly callIntervalMs makes the controller's next poll run, and
        // that poll carries these scan results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(App.getHotzone().callIntervalMs));
    }

    private void waitForStatus(final HotzoneController.Status status) throws Exception {
        OrderScreens.waitFor(new OrderScreens.Check() {
            public Object value() {
                // The status alone is not enough: the controller must also have stopped reloading,
                // so that the status is settled.
                return App.getHotzone().status == status && !App.getHotzone().reloading ? Boolean.TRUE : null;
            }
        });
    }
}
