/*
 * Drives the article text screen under Robolectric against a stub server: before each test a
 * server is started, an issue is owned and prepared, and article a1 is opened, and the server is
 * stopped after each test. One test reads the HTML last given to the web view and fetches its
 * picture through the URL in it. It compares those bytes with the issue's layout archive, then
 * probes the machine's non-loopback, non-link-local addresses on that URL's port. Another clicks
 * the vote buttons, polls the bar's counts and checks the server's tally. The tablet test reports
 * a page width through the page's script bridge, fakes a drag and waits for the snap animation.
 */
package com.evsanor.pressreader.android;

import static com.evsanor.pressreader.android.ArticleTests.find;
import static com.evsanor.pressreader.android.ArticleTests.waitFor;
import static com.evsanor.pressreader.android.PressReaderApp.App;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import server.StubServer;

/** An article in its own text screen (ArticleView): its text and pictures in the text view, and its votes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArticleViewTest {
    /**
     * Replaced before each test and stopped after it; the vote test reads its per-article counts.
     */
    private StubServer server;
    /**
     * The issue owned under "1001" and "2024-05-10"; its layout archive is what the served picture
     * is compared with.
     */
    private LibraryIssue issue;
    /**
     * The vote test rebinds this to a second activity when it reopens the article, so helpers that
     * read it at poll time follow the new screen.
     */
    private ArticleView screen;

    @Before
    public void openAnArticle() throws Exception {
        server = ArticleTests.start();
        issue = ArticleTests.own(server, "1001", "2024-05-10");
        // Prepared before the screen is built, so the article screen opens on an issue that has
        // already gone through prepare.
        issue.prepare();
        // setup takes the activity through create, start and resume, so its views exist when the
        // tests look them up.
        screen = Robolectric.buildActivity(ArticleView.class, App.getIntents().articleIntent("a1")).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theTextViewShowsTheArticlesText() throws Exception {
        final WebView text = find(screen.findViewById(R.id.article_text), WebView.class);
        // Polls until the shadow has recorded a loadDataWithBaseURL call, then uses that recorded
        // page; until then the check gives null.
        ShadowWebView.LoadDataWithBaseURL page = (ShadowWebView.LoadDataWithBaseURL) waitFor(new ArticleTests.Check() {
            public Object value() {
                return shadowOf(text).getLastLoadDataWithBaseURL();
            }
        });
        assertTrue(page.data.contains("<h1>" + screen.article.getTitle() + "</h1>"));
        assertTrue(page.data.contains("<p>The Morning Herald of 2024-05-10, page 1.</p>"));
        // The base URL is the resource directory as a file URL ending in a slash, so relative
        // references in the page resolve inside that directory.
        assertEquals("file://" + ResourceUrl.instance.getBaseDir() + "/", page.baseUrl);

        // its picture comes from the issue's layout archive through the view's local server
        Matcher img = Pattern.compile("<img src='([^']*)'").matcher(page.data);
        // Only the first img tag is checked; its src runs up to the closing single quote.
        assertTrue(img.find());
        ZipFile layout = new ZipFile(issue.getSmartLayoutFile());
        // The page escapes & as &amp; inside the attribute, which must be undone before the
        // address is opened.
        URL picture = new URL(img.group(1).replace("&amp;", "&"));
        // The served bytes must equal the archive's p1.png entry exactly; the finally closes the
        // archive even when the read or the comparison fails.
        try (InputStream served = picture.openStream()) {
            assertArrayEquals(layout.getInputStream(layout.getEntry("p1.png")).readAllBytes(), served.readAllBytes());
        } finally {
            layout.close();
        }

        // that server is for this device only: on the device's network addresses nothing answers
        for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(network.getInetAddresses())) {
                // Loopback and link-local addresses are skipped; each other address must refuse
                // the port, and it goes into the failure message so the one that answered is
                // named.
                if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                    assertFalse(address.toString(), answers(address, picture.getPort()));
                }
            }
        }
    }

    /**
     * Tries a TCP connect with a two-second timeout; any IOException, whether refused, unreachable
     * or timed out, counts as no answer, and try-with-resources closes the socket either way.
     */
    private static boolean answers(InetAddress address, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address, port), 2000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void aVoteReachesTheServerAndTheCountsShow() throws Exception {
        screen.findViewById(R.id.vote_up).performClick();
        waitForCounts("1", "0");
        // After the up vote only the second of the three slots is 1; after the down vote only the
        // third, so the first vote was taken back rather than added to.
        assertArrayEquals(new int[] {0, 1, 0}, server.articles.counts(issue.getIssueId(), "a1"));

        // a second vote replaces the first
        screen.findViewById(R.id.vote_down).performClick();
        waitForCounts("0", "1");
        assertArrayEquals(new int[] {0, 0, 1}, server.articles.counts(issue.getIssueId(), "a1"));
        // Taken after both votes, while the bar reads 0 up and 1 down.
        ArticleTests.screenshot(screen, "target/article-view.png");

        // opened again with the counts the reader got with its page, the article shows its bar
        issue.loadIndexAsync().toBlocking().single();
        issue.updateCommentCounts(Collections.singletonList(1));
        // The field now points at the new activity, so waitForCounts from here reads this screen.
        screen = Robolectric.buildActivity(ArticleView.class, App.getIntents().articleIntent("a1")).setup().get();
        waitForCounts("0", "1");
        View bar = screen.findViewById(R.id.vote_bar);
        // With 0 up and 1 down the bar has a width and its down part takes all of it.
        assertTrue(bar.getWidth() > 0);
        assertEquals(bar.getWidth(), screen.findViewById(R.id.vote_bar_down).getWidth());
    }

    /**
     * On a tablet the text flows into columns paged sideways; a drag of a quarter page snaps back.
     * DisplayUtils keeps the first screen size it reads, so this case gets a sandbox of its own.
     */
    @Test
    @Config(qualifiers = "xlarge-land", instrumentedPackages = "com.evsanor.pressreader.android.view")
    public void onATabletADragOfAQuarterPageSnapsBack() throws Exception {
        // The check also waits for layout, since the drag coordinates and the reported page width
        // are derived from the view's width.
        final View view = screen.findViewById(R.id.article_text);
        final WebView text = find(view, WebView.class);
        ShadowWebView.LoadDataWithBaseURL page = (ShadowWebView.LoadDataWithBaseURL) waitFor(new ArticleTests.Check() {
            public Object value() {
                return view.getWidth() > 0 ? shadowOf(text).getLastLoadDataWithBaseURL() : null;
            }
        });
        assertTrue(page.data.contains("var iPad=1"));
        // the page tells its width in CSS pixels: three pages
        int width = view.getWidth();
        // The width goes to the page's jwindow bridge in CSS pixels: three view widths divided by
        // the display density and truncated, so a 1280-pixel view at density 2.0 reports 1920.
        ArticlePopupTest.call(shadowOf(text).getJavascriptInterface("jwindow"),
                "dimensions&width=" + (int) (3 * width / screen.getResources().getDisplayMetrics().density));

        // the user drags the text a quarter page (the web view scrolls with the finger) and lifts it
        long now = SystemClock.uptimeMillis();
        // Down is at the middle of the view, while move and up come a second later at a quarter of
        // the width; scrollTo shifts the web view by hand, as the finger's drag would.
        text.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, width / 2f, 100, 0));
        text.scrollTo(width / 4, 0);
        text.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_MOVE, width / 4f, 100, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, width / 4f, 100, 0));
        waitFor(new ArticleTests.Check() {
            public Object value() {
                List<Animation> snaps = shadowOf(text).getAnimations();
                // Done once the most recent animation on the web view has ended; while none has
                // started the list is empty and the check keeps polling.
                return !snaps.isEmpty() && snaps.get(snaps.size() - 1).hasEnded() ? Boolean.TRUE : null;
            }
        });
        // After the snap the web view is back on its first page, at scroll offset 0.
        assertEquals(0, text.getScrollX());
    }

    /**
     * Polls both count texts until they equal the given strings exactly, looking the views up on
     * the current screen each time so it follows a reopened article.
     */
    private void waitForCounts(final String up, final String down) throws Exception {
        waitFor(new ArticleTests.Check() {
            public Object value() {
                return up.contentEquals(((TextView) screen.findViewById(R.id.vote_bar_up_text)).getText())
                        && down.contentEquals(((TextView) screen.findViewById(R.id.vote_bar_down_text)).getText()) ? Boolean.TRUE : null;
            }
        });
    }
}
