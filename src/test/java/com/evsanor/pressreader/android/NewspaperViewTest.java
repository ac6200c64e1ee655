/*
 * Drives the newspaper reader end to end under Robolectric with native graphics. Each test starts
 * a stub server, downloads or builds an issue, opens the reader and acts on its real views. The
 * static helpers below are shared with the tablet test: startServer points the app at the server,
 * download and read open an issue, open waits until pages are laid out, and tap, swipe and
 * pickInActionsMenu send input followed by idle so the main looper drains before asserting. pixel
 * and screenshot draw views into bitmaps to check rendering. read sets controller and reader,
 * which the instance helpers use, so every test calls read before them.
 */
package com.evsanor.pressreader.android;

import static com.evsanor.pressreader.android.PressReaderApp.App;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;
import com.evsanor.pressreader.android.core.util.FileUtils;
import com.evsanor.pressreader.android.newspaperview.ArticleBox;
import com.evsanor.pressreader.android.newspaperview.BaseRenderView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import server.StubServer;

/**
 * The reader (issue 11) as a user runs it: the library downloads an issue of the stub server
 * (4 pages, one article a page titled "The Morning Herald story N", its words in the word
 * index) and opens it; the test swipes, picks pages, searches and taps on the real views.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewspaperViewTest {
    /**
     * A fresh server is started before each test and stopped after it, so tests never share one.
     */
    StubServer server;
    /**
     * Set by read. Tests use it for lifecycle steps such as pause and resume.
     */
    ActivityController<NewspaperView> controller;
    /**
     * The activity of controller. It is refreshed when a test action may replace it.
     */
    NewspaperView reader;

    @Before
    public void start() throws Exception {
        server = startServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void theLibrarysIssueOpensOnItsFirstPage() throws Exception {
        read(download(server, "1001", "2024-05-10"));
        assertEquals(1, reader.currentPage);
        assertEquals("10 May 2024 | Page 1 of 4", reader.getSupportActionBar().getSubtitle());
        // the page's picture comes, in place of the empty page that waits for it
        ArticleTests.waitFor(new ArticleTests.Check() {
            public Object value() {
                // Samples near the page's bottom-left corner. A null result keeps waitFor polling
                // until that spot stops being plain white.
                return pixel(reader, 0.05f, 0.95f) != Color.WHITE ? Boolean.TRUE : null;
            }
        });
        // the page fills the height between the action bar and the page slider
        RectF page = reader.renderView.getDisplayBox().getPageBoxes().get(0).rect;
        // Top and bottom are each checked within 1 px: 2 px inside the action bar and 2 px inside
        // the slider.
        assertEquals(reader.getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material) + 2, page.top, 1);
        assertEquals(reader.renderView.getHeight() - reader.getResources().getDimensionPixelSize(R.dimen.slider_sections_height) - 2, page.bottom, 1);
        screenshot(reader, "target/reader-first-page.png");
    }

    @Test
    public void swipesTheTableOfContentsAndTheSliderTurnPages() throws Exception {
        read(download(server, "1001", "2024-05-10"));
        // Two swipes from page 1 reach page 3.
        swipe(reader.renderView);
        swipe(reader.renderView);
        assertPage(3);
        screenshot(reader, "target/reader-page3.png");

        // Page rows in the actions menu move backward as well as forward.
        pickInActionsMenu("Page 1");
        assertPage(1);
        pickInActionsMenu("Page 3");
        assertPage(3);
        // the page slider's sections: News, Business, News, Business
        withText(reader.pageSlider, "News").performClick();
        idle();
        assertPage(1);
    }

    @Test
    public void searchHighlightsAWordFindsItsArticlesAndSaysWhatTheIssueLacks() throws Exception {
        read(download(server, "1001", "2024-05-10"));
        // page 1's title words: The Morning Herald story 1, in a row at the top of its article
        int story = pixel(reader, 0.66f, 0.225f);
        int herald = pixel(reader, 0.42f, 0.225f);
        // With submit false the query only highlights. With submit true it also runs the search
        // and shows the results.
        reader.searchLayout.setQuery("story", false);
        idle();
        assertNotEquals(story, pixel(reader, 0.66f, 0.225f));
        assertEquals(herald, pixel(reader, 0.42f, 0.225f));
        screenshot(reader, "target/reader-highlight.png");

        reader.searchLayout.setQuery("story", true);
        String html = waitForHtml("Search results: story");
        // Each page's article must appear as a link in the results.
        for (int page = 1; page <= 4; page++) {
            assertTrue(html.contains(">The Morning Herald story " + page + "</a>"));
        }
        reader.searchLayout.setQuery("zebra", true);
        html = waitForHtml("Search results: zebra");
        // The message is compared after HTML encoding, as it is embedded in the results page.
        assertTrue(html.contains(TextUtils.htmlEncode(reader.getString(R.string.search_no_results, "zebra"))));
    }

    @Test
    public void extrasPickTheIssueAndItsPageAndAMissingIssueEndsTheReader() throws Exception {
        LibraryIssue issue = download(server, "1001", "2024-05-10");
        // The page number travels as a string extra.
        read(new Intent(App, NewspaperView.class).putExtra("issue_id", issue.getIssueId()).putExtra("page_number", "3"));
        assertPage(3);
        // the article's page wins over the page number
        read(new Intent(App, NewspaperView.class).putExtra("id", issue.getId()).putExtra("page_number", "4").putExtra("article_id", "a2"));
        assertPage(2);

        // Only create is run, not setup with a wait, because the reader finishes during create and
        // its pages would never show.
        NewspaperView missing = Robolectric.buildActivity(NewspaperView.class,
                new Intent(App, NewspaperView.class).putExtra("issue_id", "100119990101")).create().get();
        assertTrue(missing.isFinishing());
        assertEquals(1, shadowOf(missing).getResultCode());
    }

    @Test
    public void theReaderEndsWithResult3WhenTheIssuesStorageIsGone() throws Exception {
        read(download(server, "1001", "2024-05-10"));
        // Pausing before the storage is deleted means the check happens on resume.
        controller.pause();
        FileUtils.deleteRecursively(reader.issue.getDirectory(true));
        controller.resume();
        assertTrue(reader.isFinishing());
        assertEquals(3, shadowOf(reader).getResultCode());
    }

    @Test
    public void listeningReturnsToThePageOfTheArticleHeard() throws Exception {
        read(download(server, "1001", "2024-05-10"));
        swipe(reader.renderView);
        // After one swipe page 2 is showing, so the listen request names its article, a2.
        pickInActionsMenu(reader.getString(R.string.btn_listen));
        Intent listen = shadowOf(reader).getNextStartedActivityForResult().intent;
        assertEquals("a2", listen.getStringExtra("issue_article_id"));

        // The player is built from the very intent the reader started.
        final ListenActivity player = Robolectric.buildActivity(ListenActivity.class, listen).setup().get();
        final TextView title = ArticleTests.find(player.getWindow().getDecorView(), TextView.class);
        ArticleTests.waitFor(new ArticleTests.Check() {
            public Object value() {
                return title.getText().toString().equals("The Morning Herald story 2") ? Boolean.TRUE : null;
            }
        });
        // The row after the title. Two clicks on its third child move the player two articles on,
        // from page 2's article to page 4's.
        View next = ((android.view.ViewGroup) title.getParent()).getChildAt(1);
        ((android.view.ViewGroup) next).getChildAt(2).performClick();
        ((android.view.ViewGroup) next).getChildAt(2).performClick();
        player.onBackPressed();
        assertEquals(3, shadowOf(player).getResultCode());
        // Robolectric does not route results by itself, so the player's result is handed to the
        // reader here.
        shadowOf(reader).receiveResult(listen, 3, shadowOf(player).getResultIntent());
        idle();
        assertPage(4);
    }

    /** A folder issue whose first page holds a link, a page or article reference, or media, one a row. */
    @Test
    public void linksAndMediaOnAPageDoWhatTheyName() throws Exception {
        // Each row is one tenth of the page's height: row i runs from i/10 to (i+1)/10, so row 3
        // covers 0.3 to 0.4.
        String[] rows = {"<link type='Phone' value='5550100'", "<link type='Email' value='desk@example.org'",
            "<link type='Url' value='example.org/story'", "<media type='imageGallery' resources='g1.jpg,g2.jpg'",
            "<media type='webView' url='http://example.org/live'", "<media type='video' url='http://example.org/v.mp4'",
            "<articlelink article='a3'"};
        StringBuilder page = new StringBuilder();
        for (int i = 0; i < rows.length; i++) {
            page.append(rows[i]).append(" left='0' right='1' top='").append(i / 10f).append("' bottom='").append((i + 1) / 10f).append("'/>");
        }
        File folder = new File(App.getFilesDir(), "folder-issue");
        // The first page holds the rows, the second is empty, and the third holds article a3 and a
        // link to page 2 covering the whole page. The two gallery pictures are zip entries.
        zip(new File(folder, "layout.zip"), "layout.xml", "<issue><page>" + page + "</page><page/><page><article id='a3'/>"
                + "<pagelink page='2' left='0' right='1' top='0' bottom='1'/></page></issue>", "g1.jpg", "1", "g2.jpg", "2");
        // issue_folder opens the issue from this folder instead of from the library.
        read(new Intent(App, NewspaperView.class).putExtra("issue_folder", folder.getPath()).putExtra("issue_mid", 1L));

        assertEquals("tel:5550100", tapRow(0).getDataString());
        // The @ is percent-encoded in the mail address.
        assertEquals("mailto:desk%40example.org", tapRow(1).getDataString());
        tapRow(2);
        // A web link asks for confirmation first. The browser intent is started only after the
        // positive button.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("http://example.org/story", shadowOf(reader).getNextStartedActivity().getDataString());
        List<String> pictures = tapRow(3).getStringArrayListExtra("resource_ids");
        assertEquals(2, pictures.size());
        // The second picture is given as a file path ending in its entry name, and that file
        // exists on disk.
        assertTrue(pictures.get(1).endsWith("/g2.jpg") && new File(pictures.get(1)).exists());
        assertEquals("http://example.org/live", tapRow(4).getDataString());
        // The video plays inside contentContainer instead of starting an activity, and back
        // removes it.
        tapRow(5);
        assertNotNull(ArticleTests.find(reader.contentContainer, VideoView.class));
        reader.onBackPressed();
        assertEquals(null, ArticleTests.find(reader.contentContainer, VideoView.class));

        // The article link jumps to page 3, where a3 lies. A tap at the page's centre then hits
        // the page link back to page 2.
        tapRow(6);
        assertPage(3);
        tap(reader.renderView, 0.5f, 0.5f);
        assertPage(2);
    }

    /** Full screen from the actions menu: the bars hide and come back with a tap; tips; the rating prompt. */
    @Test
    public void fullScreenBarsTipsAndTheRatingPromptAfterPageTurns() throws Exception {
        StringBuilder pages = new StringBuilder("<issue>");
        for (int page = 1; page <= 4; page++) {
            pages.append("<page><article id='a").append(page).append("'><box left='0.2' top='0.2' right='0.8' bottom='0.8'/><p>Text</p></article></page>");
        }
        File folder = new File(App.getFilesDir(), "folder-issue");
        zip(new File(folder, "layout.zip"), "layout.xml", pages + "</issue>");
        read(new Intent(App, NewspaperView.class).putExtra("issue_folder", folder.getPath()).putExtra("issue_mid", 1L));
        // reader is refetched from controller after the full-screen switch.
        pickInActionsMenu(reader.getString(R.string.full_sreen_setting));
        reader = controller.get();
        ArticleTests.waitFor(new ArticleTests.Check() {
            public Object value() {
                // Waits until the index is loaded and the action bar is hidden.
                return reader.issue.index != null && !reader.getSupportActionBar().isShowing() ? Boolean.TRUE : null;
            }
        });
        assertTrue(App.getUserSettings().isFullScreen());
        // Moving the clock on 2 s lets the tip popup show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(reader.toolTips.popup.isShowing());
        reader.toolTips.popup.dismiss();
        // The tap is near the top-left corner, outside the article box (0.2 to 0.8), so it brings
        // the bars back instead of hitting the article.
        tap(reader.renderView, 0.05f, 0.05f);
        assertTrue(reader.getSupportActionBar().isShowing());

        // Three swipes reach page 4. The back press after them shows the rating prompt instead of
        // finishing.
        for (int turn = 0; turn < 3; turn++) {
            swipe(reader.renderView);
        }
        reader.onBackPressed();
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing() && !reader.isFinishing());
        // The neutral button closes the prompt, and the next back press finishes the reader.
        rate.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
    }

    /** The server started and this device registered, with the download service the library binds. */
    static StubServer startServer() throws Exception {
        StubServer server = new StubServer();
        // Port 0 takes a free port, which getPort then reports.
        server.start(0);
        // commit writes the base URL synchronously, before the download service binds and the
        // device registers.
        App.getUserSettings().getPreferences().edit()
                .putString("service_base_url", "http://127.0.0.1:" + server.getPort() + "/").commit();
        App.getUserSettings().setInternalMemoryAllowed(true);
        ArticleTests.bindDownloadService();
        App.getServiceRegistrar().registerDefaultDevice();
        return server;
    }

    /** The account owns the issue (the test's own grant): the library takes it in and downloads it. */
    static LibraryIssue download(StubServer server, String cid, String date) throws Exception {
        return ArticleTests.own(server, cid, date);
    }

    /** The library opens the issue: the reader starts from its intent and shows the pages. */
    void read(LibraryIssue issue) throws Exception {
        // issue.open starts the reader through the app, and the intent it fired is picked up from
        // the app's shadow.
        issue.open();
        read(shadowOf(App).getNextStartedActivity());
    }

    void read(Intent intent) throws Exception {
        controller = open(intent);
        reader = controller.get();
    }

    /** The reader started from the intent, once its pages show. */
    static ActivityController<NewspaperView> open(Intent intent) throws Exception {
        // setup runs the activity through create, start and resume, but the issue loads
        // afterwards, hence the wait.
        final ActivityController<NewspaperView> controller = Robolectric.buildActivity(NewspaperView.class, intent).setup();
        ArticleTests.waitFor(new ArticleTests.Check() {
            public Object value() {
                NewspaperView reader = controller.get();
                // The reader counts as ready once the index is loaded, the progress bar is gone
                // and at least one page box is laid out.
                return reader.issue.index != null && reader.progressBar.getVisibility() == View.GONE
                        && !reader.currentRenderView().getDisplayBox().getPageBoxes().isEmpty() ? Boolean.TRUE : null;
            }
        });
        return controller;
    }

    void assertPage(int page) {
        assertEquals(page, reader.currentPage);
        // The activity's page, the issue's stored page and the end of the subtitle must all agree.
        assertEquals(page, reader.issue.getCurrentPage());
        assertTrue(String.valueOf(reader.getSupportActionBar().getSubtitle()).endsWith("Page " + page + " of " + reader.issue.getPageCount()));
    }

    /** Opens the actions menu and clicks the row of that title. */
    void pickInActionsMenu(String title) throws Exception {
        shadowOf(reader).clickMenuItem(R.id.menu_actions);
        idle();
        // The popup's content is a ListView. Rows are built from its adapter with getView and
        // clicked directly.
        ListView list = (ListView) shadowOf(App).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                row.performClick();
                idle();
                return;
            }
        }
        // Fails the test when no row has that title.
        throw new AssertionError("no " + title);
    }

    /** Taps the middle of a row of the folder issue's first page; what the reader started, if anything. */
    Intent tapRow(int row) throws Exception {
        // The tap goes to the row's vertical centre, (row + 0.5) / 10, so row 0 is tapped at 0.05.
        // The result is null when nothing started.
        tap(reader.renderView, 0.5f, (row + 0.5f) / 10f);
        return shadowOf(reader).getNextStartedActivity();
    }

    static void tap(BaseRenderView view, float x, float y) throws Exception {
        // toView maps a point given in page fractions into view coordinates. The rect has zero
        // size, so left and top are the point.
        RectF place = view.getDisplayBox().getPageBoxes().get(0).toView(new RectF(x, y, x, y));
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, place.left, place.top, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, place.left, place.top, 0));
        // Waiting past the double-tap timeout lets the gesture be taken as a single tap, not the
        // first half of a double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
        idle();
    }

    /** A swipe to the left: the next page. */
    static void swipe(View view) throws Exception {
        long now = SystemClock.uptimeMillis();
        // Drags at mid height from 80% to 20% of the width within 40 ms.
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() * 0.8f, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, view.getWidth() * 0.5f, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, view.getWidth() * 0.2f, y, 0));
        idle();
    }

    /** The colour the page view draws at a place of its first page (fractions of the page). */
    static int pixel(NewspaperView reader, float x, float y) {
        BaseRenderView view = reader.currentRenderView();
        // At least 1 px each way, as createBitmap rejects a zero width or height before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        ArticleBox page = view.getDisplayBox().getPageBoxes().get(0);
        // Fractions are offset from the page's own rect: x 0.5 on a page running from 100 to 500
        // gives pixel column 300.
        return bitmap.getPixel((int) (page.rect.left + x * page.rect.width()), (int) (page.rect.top + y * page.rect.height()));
    }

    String waitForHtml(final String text) throws Exception {
        return (String) ArticleTests.waitFor(new ArticleTests.Check() {
            public Object value() {
                View web = ArticleTests.find(reader.articleView, android.webkit.WebView.class);
                // Falls back to an empty string before any data is loaded, so contains fails and
                // the wait goes on.
                String html = shadowOf((android.webkit.WebView) web).getLastLoadDataWithBaseURL() != null
                        ? shadowOf((android.webkit.WebView) web).getLastLoadDataWithBaseURL().data : "";
                return reader.isArticleShown() && html.contains(text) ? html : null;
            }
        });
    }

    /** The first text view in the tree that shows the text. */
    static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // A depth-first search. Views that are not groups skip the loop and yield null unless they
        // matched themselves.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = withText(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void idle() throws Exception {
        // Five passes with 20 ms pauses let background threads post their results, which the next
        // idle then runs.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** A zip of the entries: name, text, name, text... */
    static void zip(File file, String... entries) throws Exception {
        file.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        // Arguments come in name/content pairs. An odd count throws when entries[i + 1] is read.
        for (int i = 0; i < entries.length; i += 2) {
            out.putNextEntry(new ZipEntry(entries[i]));
            out.write(entries[i + 1].getBytes("UTF-8"));
        }
        out.close();
    }

    static void screenshot(Activity activity, String path) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if its folder
        // is missing.
        FileOutputStream out = new FileOutputStream(new File(path));
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
