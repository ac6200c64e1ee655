package com.evsanor.pressreader.android.core.resources;

import static com.evsanor.pressreader.android.PressReaderApp.App;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evsanor.pressreader.android.ArticleTests;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import server.StubServer;

/** The view files the web pages of the app read, as the server releases them. */
@RunWith(RobolectricTestRunner.class)
public class ResourceUrlDownloaderTest {
    private StubServer server;
    private final File views = ResourceUrl.instance.getBaseDir();

    @Before
    public void registerTheDevice() throws Exception {
        server = ArticleTests.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theViewFilesArriveOnceTheDeviceIsRegistered() {
        for (String name : new String[] {"popups.html", "signalrproxy.html", "styles/style-core.css", "scripts/TVScript.js"}) {
            assertTrue(name, new File(views, name).length() > 0);
        }
        assertTrue(ResourceUrl.accountCreatedImage.getFile().length() > 0);
        assertEquals("1", App.getSharedPreferences(ResourceUrl.PREFS_NAME, Context.MODE_PRIVATE).getString("online-view-files", null));
    }

    @Test
    public void onlyANewerReleaseIsFetchedAgain() {
        File script = new File(views, "scripts/TVScript.js");
        assertTrue(script.delete());
        new ResourceUrlDownloader().download(false).toBlocking().lastOrDefault(null);
        assertFalse(script.exists());

        server.articles.setVersion("online-view-files", "1.10");
        new ResourceUrlDownloader().download(false).toBlocking().lastOrDefault(null);
        assertTrue(script.exists());
        assertEquals("1.10", ResourceUrl.instance.version);
    }
}
