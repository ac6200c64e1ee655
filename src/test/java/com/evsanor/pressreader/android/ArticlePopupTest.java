/*
 * Drives an opened issue's article popup end to end: a tap on the first article loads the popups
 * page, and the test plays the page's side by calling the bridge object registered as "jwindow".
 * The app's answers are read from the scripts the popup logs under TextViewDialog's tag, and the
 * page's own service requests are sent straight to the stub server by pageCall. The checks cover
 * comment counts, the text view, links to other issues, copy, share, bookmarks, sign-in and
 * offline state. Each test gets a fresh server, a signed-in user and the downloaded issue 1001 of
 * 2024-05-10.
 */
package com.evsanor.pressreader.android;

import static com.evsanor.pressreader.android.ArticleTests.find;
import static com.evsanor.pressreader.android.ArticleTests.waitFor;
import static com.evsanor.pressreader.android.PressReaderApp.App;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.model.Article;
import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.dialog.Sections;
import com.evsanor.pressreader.android.dialog.TextViewDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import server.StubServer;

/**
 * The article popup of an opened issue (NewspaperView's TextViewDialog and its popups page). The
 * page's script does not run under Robolectric: the test makes the page's calls on its bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticlePopupTest {
    private StubServer server;
    private LibraryIssue issue;
    private NewspaperView reader;

    @Before
    public void openAnIssue() throws Exception {
        server = ArticleTests.start();
        // a signed-in user: the popup's online features are a user's
        server.accounts.addUser("reader@example.com", "secret", "Ann", "Reader", App.config.defaultServiceName);
        // Makes this user's service the current one, which ArticleTests.account later looks up by
        // its activation number.
        App.getServiceRegistrar().registerUniversal(null, App.config.defaultServiceName, "reader@example.com", "secret", "Phone");
        issue = ArticleTests.own(server, "1001", "2024-05-10");
        issue.open();
        // issue.open() only records the start under Robolectric, so the reader is built from the
        // intent the application context was given.
        reader = Robolectric.buildActivity(NewspaperView.class, shadowOf(App).getNextStartedActivity()).setup().get();
        waitFor(new ArticleTests.Check() {
            public Object value() {
                // openPopup taps the first rectangle of the first block, so the test waits until
                // the page has been laid out into blocks.
                return reader.renderView.getDisplayBox().getBlocks().isEmpty() ? null : Boolean.TRUE;
            }
        });
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aTappedArticlesPopupOpensOnlineForCommentsAndItsTextViewShowsTheText() throws Exception {
        Object page = openPopup();
        // The online state must carry the account's token as its ticket, which pageCall later
        // reads back from this script.
        assertTrue(scripts().contains("TextViewAPI.SetOnlineState({\"state\":\"online\",\"ticket\":\"" + ArticleTests.account(server).token + "\""));
        assertTrue(scripts().contains("commenting:true"));
        assertTrue(scripts().contains("TextViewAPI.ShowContextMenu({\"id\":\"a1\""));

        // the user writes a comment on the page, which posts it and tells the app its count
        String count = pageCall("post-comment", "&issue=" + issue.getIssueId() + "&article=a1", "A fine story");
        assertEquals("{\"count\":1}", count);
        call(page, "articleCommentsCountUpdate&artid=a1&count=1");

        // After modalSet the popup's web view must become visible.
        call(page, "modalSet");
        waitFor(new ArticleTests.Check() {
            public Object value() {
                return webView(reader.textViewDialog).getVisibility() == View.VISIBLE ? Boolean.TRUE : null;
            }
        });
        // The text view gets its page as data, and that page must show the source line and the
        // comment count of 1 the page reported above.
        call(page, "textview");
        waitFor(new ArticleTests.Check() {
            public Object value() {
                WebView text = find(reader.articleView, WebView.class);
                return reader.articleView.getVisibility() == View.VISIBLE && shadowOf(text).getLastLoadDataWithBaseURL() != null
                        && shadowOf(text).getLastLoadDataWithBaseURL().data.contains("The Morning Herald of 2024-05-10, page 1.")
                        && shadowOf(text).getLastLoadDataWithBaseURL().data.contains("Comments: 1") ? Boolean.TRUE : null;
            }
        });
    }

    @Test
    public void commentCountsComeFromThePopupAndWithEachPage() throws Exception {
        Object page = openPopup();
        // the page posted a comment on the article and tells its count
        call(page, "articleCommentsCountUpdate&artid=a1&count=1");
        waitForComments(issue.index.getArticle("a1"), 1);

        // others' comments on page 2 come with the page
        server.articles.comment(issue.getIssueId(), "a2", "First");
        server.articles.comment(issue.getIssueId(), "a2", "Second");
        // modalReset comes first, and the leftward swipe then turns to page 2, whose load brings
        // the server's two comments on a2.
        call(page, "modalReset");
        swipe(-1);
        waitForComments(issue.index.getArticle("a2"), 2);
    }

    @Test
    public void anotherIssueOpensInTheReaderOrOnItsOrderScreen() throws Exception {
        LibraryIssue other = ArticleTests.own(server, "1002", "2024-05-09");
        Object page = openPopup();

        // An issue in the library opens in a new reader at the asked article.
        call(page, "pageview&artid=a2&issueid=" + other.getIssueId() + "&page=2");
        Intent next = nextActivity();
        assertEquals(NewspaperView.class.getName(), next.getComponent().getClassName());
        assertEquals(other.getIssueId(), next.getStringExtra("issue_id"));
        assertEquals("a2", next.getStringExtra("article_id"));

        // An issue the account does not own leads instead to the order screen, with the cid and
        // date the assertions expect.
        call(page, "pageview&artid=a1&issueid=100120240508&page=1");
        next = nextActivity();
        assertEquals(NewOrder.class.getName(), next.getComponent().getClassName());
        assertEquals("1001", next.getStringExtra("new_order_cid"));
        assertEquals("2024-05-08", next.getStringExtra("new_order_date"));
    }

    @Test
    public void theMenusActionsReachTheApp() throws Exception {
        Object page = openPopup();
        final Article article = issue.index.getArticle("a1");

        // Copy puts the article's title, a blank line and the source line on the clipboard.
        call(page, "copy");
        waitFor(new ArticleTests.Check() {
            public Object value() {
                ClipboardManager clipboard = (ClipboardManager) App.getSystemService(Context.CLIPBOARD_SERVICE);
                return clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText() : null;
            }
        });
        assertEquals(article.getTitle() + "\n\nThe Morning Herald of 2024-05-10, page 1.",
                ((ClipboardManager) App.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());

        call(page, "share.Email&artid=a1&issueid=" + issue.getIssueId() + "&page=1");
        Intent mail = nextActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("/article?issue=" + issue.getIssueId() + "&page=1&id=a1"));

        // the page's Bookmark: the server keeps it, and the page tells the app
        assertTrue(scripts().contains("Bookmarks:{ enable:true}"));
        // The answer to add-bookmark is kept, and the wait below needs it to contain the id the
        // article gets from the bookmarked call.
        final String bookmark = pageCall("add-bookmark", "&issue=" + issue.getIssueId() + "&article=a1", "");
        // preload must now list the bookmark under issue/article as b1.
        assertEquals("{\"bookmarks\":{\"" + issue.getIssueId() + "/a1\":\"b1\"}}", pageCall("preload", "", null));
        call(page, "bookmarked&artid=a1&action=added&bookmarkId=b1");
        waitFor(new ArticleTests.Check() {
            public Object value() {
                return bookmark.contains(article.bookmarkId) ? Boolean.TRUE : null;
            }
        });

        // sign-in, which the user cancels: the page hears of it
        call(page, "signIn");
        // Sign-in is started for a result with request code 2008; delivering RESULT_CANCELED and
        // idling the looper makes the popup run authCancelled on the page.
        ShadowActivity.IntentForResult signIn = shadowOf((Activity) reader).getNextStartedActivityForResult();
        assertEquals(2008, signIn.requestCode);
        assertEquals(Authorization.class.getName(), signIn.intent.getComponent().getClassName());
        shadowOf((Activity) reader).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scripts().contains("TextViewAPI.authCancelled()"));

        // the page asks again for its online state when the server can't be reached
        server.stop();
        call(page, "updateOnlineState");
        waitFor(new ArticleTests.Check() {
            public Object value() {
                return scripts().contains("TextViewAPI.SetOnlineState({ state:'offline'})") ? Boolean.TRUE : null;
            }
        });
    }

    @Test
    public void aBookmarkThePageTellsOfBeforeAnyTapLeavesTheReaderOpen() throws Exception {
        // the page loads with the reader; no article has been tapped yet
        call(shadowOf(webView(reader.textViewDialog)).getJavascriptInterface("jwindow"), "bookmarked&artid=a1&action=added&bookmarkId=b1");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(reader.isFinishing());
    }

    @Test
    public void theNewsFeedListsTheServersChannelsAndTheBookmarksOfThePopup() throws Exception {
        openPopup();
        // The bookmark is added on the server, which is where the Bookmarks section's title is
        // expected to come from.
        pageCall("add-bookmark", "&issue=" + issue.getIssueId() + "&article=a1", "");

        assertEquals("[City council approves the new harbour bridge, Spring markets open across the region, "
                + "Local shipyard wins a record order, Interest rates stay on hold]", feed(Sections.Section.TopNews, 4));
        assertEquals("[The Morning Herald story 1]", feed(Sections.Section.Bookmarks, 1));
        // with the server stopped the feed opens empty
        server.stop();
        assertEquals("[]", feed(Sections.Section.TopNews, 0));
    }

    /** The titles the side menu's section lists once it has loaded as many. */
    private static String feed(Sections.Section section, final int count) throws Exception {
        // The section intent opens the news feed, whose list is the first child of the content
        // frame.
        Newsfeed screen = Robolectric.buildActivity(Newsfeed.class, App.getIntents().getSectionIntent(section)).setup().get();
        final ListView list = (ListView) ((ViewGroup) screen.findViewById(R.id.content_frame)).getChildAt(0);
        waitFor(new ArticleTests.Check() {
            public Object value() {
                // The count must match exactly, so a feed that loads more or fewer items than
                // expected times out.
                return list.getAdapter() != null && list.getAdapter().getCount() == count ? Boolean.TRUE : null;
            }
        });
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // A null convertView makes the adapter build a fresh row, which is read as a TextView;
            // the list's toString gives "[a, b]".
            titles.add(((TextView) list.getAdapter().getView(i, null, list)).getText());
        }
        return titles.toString();
    }

    /** Taps the article of the first page; the popups page loads and says it is ready. */
    private Object openPopup() throws Exception {
        RectF box = reader.renderView.getDisplayBox().getBlocks().get(0).rects.get(0);
        long now = SystemClock.uptimeMillis();
        // Down and up at the block's centre, 50 ms apart, make one tap.
        reader.renderView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, box.centerX(), box.centerY(), 0));
        reader.renderView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, box.centerX(), box.centerY(), 0));
        // The looper is idled past the double-tap timeout, after which a lone tap counts as a
        // single tap and opens the popup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));

        final TextViewDialog popup = reader.textViewDialog;
        WebView view = webView(popup);
        // The popups page is the local popups.html with systemName=Android as its query.
        assertEquals("file://" + new File(ResourceUrl.instance.getBaseDir(), "popups.html") + "?systemName=Android", shadowOf(view).getLastLoadedUrl());
        // the page's script, with the app's bridge, reaches no other file and no other origin
        assertFalse(view.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(view.getSettings().getAllowUniversalAccessFromFileURLs());
        Object page = shadowOf(view).getJavascriptInterface("jwindow");
        // init, then ready, is the order the page would follow, and the dialog is shown only after
        // that.
        call(page, "init");
        call(page, "ready");
        waitFor(new ArticleTests.Check() {
            public Object value() {
                return popup.isShowing() ? Boolean.TRUE : null;
            }
        });
        return page;
    }

    /** A call of the page on the service, with the service address and the ticket the popup gave it. */
    private static String pageCall(String tag, String query, String body) throws Exception {
        String scripts = scripts();
        String url = scripts.substring(scripts.indexOf("serviceUrl:'") + 12, scripts.indexOf("'})", scripts.indexOf("serviceUrl:'")));
        String ticket = scripts.substring(scripts.indexOf("\"ticket\":\"") + 10, scripts.indexOf('"', scripts.indexOf("\"ticket\":\"") + 10));
        HttpURLConnection connection = (HttpURLConnection) new URL(url + tag + "?token=" + ticket + query).openConnection();
        // A null body means a GET request; a body turns on output, which makes HttpURLConnection
        // send a POST with the UTF-8 text.
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The \A delimiter makes next() return the whole response at once.
            return in.useDelimiter("\\A").next();
        }
    }

    private static WebView webView(TextViewDialog popup) {
        return find(popup.getWindow().getDecorView(), WebView.class);
    }

    /** What the page asks of the app: jwindow.call('call?cmd=...'). */
    static void call(Object page, String command) throws Exception {
        // The bridge's type is only known at run time, so its call(String) method is found by
        // reflection; setAccessible lets the call through even if the class is not public.
        java.lang.reflect.Method call = page.getClass().getMethod("call", String.class);
        call.setAccessible(true);
        call.invoke(page, "call?cmd=" + command);
    }

    /** The scripts the popup ran on its page. */
    private static String scripts() {
        StringBuilder all = new StringBuilder();
        // The logs build up over the whole test, so a contains check matches any script run so
        // far, not just the last one.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(TextViewDialog.class.getSimpleName())) {
            all.append(item.msg).append('\n');
        }
        return all.toString();
    }

    private void swipe(int direction) {
        View view = reader.renderView;
        long now = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        // A negative direction moves from 80% to 20% of the width, for example 800 to 200 on a
        // 1000 px view, with one move halfway between them.
        float from = view.getWidth() * (direction < 0 ? 0.8f : 0.2f);
        float to = view.getWidth() * (direction < 0 ? 0.2f : 0.8f);
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, to, y, 0));
    }

    private static void waitForComments(final Article article, final int count) throws Exception {
        waitFor(new ArticleTests.Check() {
            public Object value() {
                return article.commentsCount == count ? Boolean.TRUE : null;
            }
        });
    }

    private Intent nextActivity() throws Exception {
        // A start made through the reader is taken first, and one made through the application
        // context is used if there is none.
        return (Intent) waitFor(new ArticleTests.Check() {
            public Object value() {
                Intent next = shadowOf((Activity) reader).getNextStartedActivity();
                return next != null ? next : shadowOf(App).getNextStartedActivity();
            }
        });
    }
}
