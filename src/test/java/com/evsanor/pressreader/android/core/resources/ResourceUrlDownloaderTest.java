/*
 * Tests the download of the view files the app's web pages read. After device setup the files sit
 * under ResourceUrl's base directory, and the stored release version is "1". Each test runs
 * ResourceUrlDownloader.download(false) and blocks until it ends, then checks the files and
 * ResourceUrl.instance.version. release makes the server offer a given archive as version "1.10";
 * zip builds a one-entry archive in memory.
 */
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import server.StubServer;

/** The view files the web pages of the app read, as the server releases them. */
@RunWith(RobolectricTestRunner.class)
public class ResourceUrlDownloaderTest {
    private StubServer server;
    /**
     * Every file check below resolves names against this directory.
     */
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
        // The stored version of the online-view-files release after the first download is "1".
        assertEquals("1", App.getSharedPreferences(ResourceUrl.PREFS_NAME, Context.MODE_PRIVATE).getString("online-view-files", null));
    }

    @Test
    public void onlyANewerReleaseIsFetchedAgain() {
        File script = new File(views, "scripts/TVScript.js");
        assertTrue(script.delete());
        // lastOrDefault blocks until the download completes, so the checks after it see its
        // finished result.
        new ResourceUrlDownloader().download(false).toBlocking().lastOrDefault(null);
        // The version has not changed, so nothing is fetched again and the deleted script stays
        // missing.
        assertFalse(script.exists());

        // Only after the server announces the newer version "1.10" is the release downloaded again
        // and the script restored.
        server.articles.setVersion("online-view-files", "1.10");
        new ResourceUrlDownloader().download(false).toBlocking().lastOrDefault(null);
        assertTrue(script.exists());
        assertEquals("1.10", ResourceUrl.instance.version);
    }

    @Test
    public void anArchiveInTheReleaseUnpacksIntoItsOwnFolder() throws Exception {
        // An archive inside the release is unpacked into a folder named after it without the
        // extension: fonts.zip holding serif.css gives fonts/serif.css.
        release(zip("fonts.zip", zip("serif.css", "body {}".getBytes())));
        new ResourceUrlDownloader().download(false).toBlocking().lastOrDefault(null);
        assertTrue(new File(views, "fonts/serif.css").exists());
    }

    @Test
    public void aBrokenReleaseIsNotTakenForTheNewOne() throws Exception {
        byte[] broken = zip("print.css", "body {}".getBytes());
        // A zip's local header is 30 fixed bytes followed by the entry name, with no extra field
        // here. This offset is therefore the first byte of the entry's packed data.
        broken[30 + "print.css".length()] = (byte) 0xFF; // its packed data: a block of no known type
        release(broken);
        // The failure may surface as a RuntimeException from the blocking call. It is caught so
        // the version check below still runs.
        try {
            new ResourceUrlDownloader().download(false).toBlocking().lastOrDefault(null);
        } catch (RuntimeException told) {
            // the download ends in the archive's error
        }
        // The stored version stays "1", so the next check will still see "1.10" as newer.
        assertEquals("1", ResourceUrl.instance.version);
    }

    /** The server releases the view files as this archive, version 1.10. */
    private void release(final byte[] archive) {
        server.handle("resources/online-view-files.zip", new StubServer.Call() {
            public StubServer.Reply answer(StubServer.Request request) {
                return StubServer.Reply.file("application/zip", archive);
            }
        });
        // The version is raised only after the handler is in place, so the download it causes
        // fetches this archive.
        server.articles.setVersion("online-view-files", "1.10");
    }

    private static byte[] zip(String name, byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the ZipOutputStream, which finishes the archive before its
        // bytes are taken.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(data);
        }
        return bytes.toByteArray();
    }
}
