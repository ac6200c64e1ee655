/*
 * Tests that an issue's ad pictures arrive with it. The activation names a portrait and a
 * landscape picture, and no banner. Each test gets a server with the device set up from
 * ArticleTests.start. ArticleTests.own then takes an issue, which downloads its ads. The expected
 * bytes are read straight from the stub server's ads path. answer replaces the server's reply for
 * one picture, so a test can cut the download short and then let AdDownloader fetch it again.
 */
package com.evsanor.pressreader.android.core.downloading;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evsanor.pressreader.android.ArticleTests;
import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import server.StubServer;

/** An issue's own ad pictures, which its activation names. */
@RunWith(RobolectricTestRunner.class)
public class AdDownloaderTest {
    private StubServer server;

    @Before
    public void registerTheDevice() throws Exception {
        server = ArticleTests.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theIssuesAdPicturesArriveWithIt() throws Exception {
        // Owning issue 1001 of that date downloads its ads. side.png becomes the portrait file and
        // bar.png the landscape file, and no banner file is written.
        LibraryIssue issue = ArticleTests.own(server, "1001", "2024-05-10");
        assertArrayEquals(picture("side.png"), Files.readAllBytes(issue.getPortraitAdFile().toPath()));
        assertArrayEquals(picture("bar.png"), Files.readAllBytes(issue.getLandscapeAdFile().toPath()));
        assertFalse(issue.getBannerAdFile().exists());
    }

    @Test
    public void aPictureCutOffOnTheWayIsFetchedAgainWhole() throws Exception {
        // The whole picture is read before the reply is replaced, so it can serve as the expected
        // bytes.
        byte[] side = picture("side.png");
        // With the cut reply, the download during own gets only part of the picture. A later
        // downloadAds must see that the file is incomplete and fetch it again.
        answer("side.png", StubServer.Reply.cut("image/png", side));
        LibraryIssue issue = ArticleTests.own(server, "1001", "2024-05-10");

        answer("side.png", StubServer.Reply.file("image/png", side));
        assertTrue(AdDownloader.getInstance().downloadAds(issue));
        assertArrayEquals(side, Files.readAllBytes(issue.getPortraitAdFile().toPath()));
    }

    /** The server answers the ad picture with the reply. */
    private void answer(String name, final StubServer.Reply reply) {
        // Registers this call for the ads path, so the server answers that picture with the fixed
        // reply instead of its own.
        server.handle("ads/" + name, new StubServer.Call() {
            public StubServer.Reply answer(StubServer.Request request) {
                return reply;
            }
        });
    }

    /**
     * Reads the picture over plain HTTP from the stub server. The finally block closes the stream
     * even when reading fails.
     */
    private byte[] picture(String name) throws Exception {
        InputStream in = new URL("http://127.0.0.1:" + server.getPort() + "/ads/" + name).openStream();
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }
}
