/*
 * Checks that opening the library screen shows a timed ad popup sized and filled for its
 * placement, and that the popup then closes by itself. Each test runs against a fresh stub server
 * started by ArticleTests.start.
 */
package com.evsanor.pressreader.android;

import static com.evsanor.pressreader.android.ArticleTests.find;
import static com.evsanor.pressreader.android.ArticleTests.waitFor;
import static com.evsanor.pressreader.android.PressReaderApp.App;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.evsanor.pressreader.android.core.ads.AdPlacement;
import com.evsanor.pressreader.android.view.AdPopup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/** The timed ads of the library screen, as the server lists them. */
@RunWith(RobolectricTestRunner.class)
public class AdLoadTaskTest {
    private StubServer server;

    @Before
    public void registerTheDevice() throws Exception {
        // Starts the stub server, registers the device and waits for the view files, so the
        // library screen has a service to ask for ads.
        server = ArticleTests.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void anAdShowsOnTheLibraryScreenAndClosesByItself() throws Exception {
        Robolectric.buildActivity(MyLibrary.class).setup();
        // the ad last shown: the bottom one (after 1 s), or the side one (after 10 s) on a slow machine
        final AdPopup ad = (AdPopup) waitFor(new ArticleTests.Check() {
            public Object value() {
                return shadowOf(App).getLatestPopupWindow() instanceof AdPopup ? shadowOf(App).getLatestPopupWindow() : null;
            }
        });
        DisplayMetrics screen = App.getResources().getDisplayMetrics();
        // The expected size depends on the placement: a side ad is 120 px wide and screen-high,
        // while a bottom ad is screen-wide and 100 px high.
        boolean side = ad.adInfo.placement == AdPlacement.RIGHT;
        assertEquals(side ? 120 : screen.widthPixels, ad.getWidth());
        assertEquals(side ? screen.heightPixels : 100, ad.getHeight());
        // The ad's web view must have loaded the image the stub server serves for that placement,
        // under the server's own port.
        assertEquals("http://127.0.0.1:" + server.getPort() + "/ads/" + (side ? "side.png" : "bar.png"),
                shadowOf(find(ad.getContentView(), WebView.class)).getLastLoadedUrl());
        // Nothing closes the ad here, so it must stop showing on its own within waitFor's 30 s of
        // looper time.
        waitFor(new ArticleTests.Check() {
            public Object value() {
                return ad.isShowing() ? null : Boolean.TRUE;
            }
        });
    }
}
