/*
 * Drives the store activity under Robolectric as a user would, against a stub server created for
 * each test and reached at the port it reports. Each test opens the store with an intent. It then
 * taps, drags, searches or picks menu entries by sending touch events to views found by their
 * text, and checks the pages on the store's view flipper. Catalogs load in the background, so
 * every check goes through waitFor, which idles the main looper and polls a Check every 100 ms
 * until it gives a non-null value. The setup step must run first: it points the base URL at the
 * server, binds the download service and registers a device.
 */
package com.evsanor.pressreader.android;

import static com.evsanor.pressreader.android.PressReaderApp.App;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.catalog.CatalogIssue;
import com.evsanor.pressreader.android.localstore.HorizontalAdapter;
import com.evsanor.pressreader.android.localstore.LocalStoreDetailedList;
import com.evsanor.pressreader.android.localstore.LocalStoreMain;
import com.evsanor.pressreader.android.localstore.NewspapersBaseAdapter;
import com.evsanor.pressreader.android.view.ListLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.CatalogCalls;
import server.StubServer;

/** The store's jobs as a user runs them, against the stub server's catalog (stubs/server/data/catalog.xml). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalStoreTest {
    /**
     * Fresh for each test: created and started in start, stopped in stop, so no test sees
     * another's shelf changes.
     */
    private StubServer server;
    /**
     * The activity under test; open replaces it, so after finish and a new open every helper reads
     * the new store.
     */
    private LocalStore store;

    /**
     * A poll for waitFor: null means not yet, and any other value ends the wait and is returned,
     * often the view that was found.
     */
    interface Check {
        Object value();
    }

    @Before
    public void start() throws Exception {
        server = new StubServer();
        // Port 0 lets the server pick its own port, which is why the base URL below is built from
        // getPort and not from a fixed number.
        server.start(0);
        // Written with commit, which stores the value synchronously, so the URL is in place before
        // any store activity is built.
        App.getUserSettings().getPreferences().edit()
                .putString("service_base_url", "http://127.0.0.1:" + server.getPort() + "/").commit();
        App.getUserSettings().setInternalMemoryAllowed(true);
        ArticleTests.bindDownloadService();
        // Tests that edit a shelf read server.accounts.all().get(0), so this registration must
        // come before them.
        App.getServiceRegistrar().registerDefaultDevice();
        // the first-run tips were seen (but in the test of the tips)
        App.getSharedPreferences("tips", 0).edit().putBoolean("localstore_tools_details_invisibility", true)
                .putBoolean("localstore_featured_tools_invisibility", true).commit();
    }

    @After
    public void stop() {
        // Each test starts its own server, so each one is stopped here, after the test, whether it
        // passed or failed.
        server.stop();
    }

    /** Opens the store and waits until its first page shows publications. */
    private void open(Intent intent) throws Exception {
        // setup runs create, start and resume; the catalog then loads in the background, hence the
        // wait that follows.
        store = Robolectric.buildActivity(LocalStore.class, intent).setup().get();
        // Looked up once: the wait ends only when this hint is hidden and the flipper holds a
        // page.
        final View empty = store.findViewById(R.id.txtEmptyHint);
        waitFor(new Check() {
            public Object value() {
                // Boolean.TRUE rather than false: a Check ends the wait on any non-null value, and
                // null keeps it polling.
                return !empty.isShown() && store.viewFlipper.getCurrentView() != null ? Boolean.TRUE : null;
            }
        });
    }

    /** Waits until the top page's list shows these titles, in this order. */
    private LocalStoreDetailedList waitForList(final String... titles) throws Exception {
        // With no titles this waits for an empty list, which the nothing-found search relies on.
        final List<String> expected = Arrays.asList(titles);
        // A one-element array, so the anonymous Check can record what it last saw for the failure
        // message below.
        final Object[] last = {null};
        try {
            return (LocalStoreDetailedList) waitFor(new Check() {
                public Object value() {
                    View page = store.viewFlipper.getCurrentView();
                    if (!(page instanceof LocalStoreDetailedList)) {
                        // A page of another type, such as the hub, is recorded as it is, so a
                        // failure names what was shown instead.
                        last[0] = page;
                        return null;
                    }
                    last[0] = titles(((LocalStoreDetailedList) page).listLayout);
                    // List equality is order-sensitive, so a list showing B then A does not match
                    // [A, B]; the sort tests depend on this.
                    return expected.equals(last[0]) ? page : null;
                }
            });
        } catch (AssertionError e) {
            // Replaces the bare timeout with both sides, e.g. "expected [Le Matin de Lyon], shown
            // [City Evening Post, Le Matin de Lyon]".
            throw new AssertionError("expected " + expected + ", shown " + last[0]);
        }
    }

    private static List<String> titles(ListLayout list) {
        List<String> titles = new ArrayList<>();
        // Any other adapter, or none yet, gives an empty list, which matches only a waitForList
        // with no titles.
        if (list.getAdapter() instanceof HorizontalAdapter) {
            for (CatalogIssue issue : ((HorizontalAdapter) list.getAdapter()).getIssues()) {
                titles.add(issue.title);
            }
        }
        return titles;
    }

    /** The view showing this text (a filter button), or the cover of this publication. */
    private View find(View root, String text) {
        // Depth-first, and the first match wins; only shown views count, so hidden views with the
        // same text are skipped.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // null when nothing matches; callers that poll through waitFor read this as not yet.
        return null;
    }

    /** A finger's tap in the middle of the view. */
    private static void tap(View view) throws InterruptedException {
        // A drag of zero length: just a down and an up at the centre, followed by the same frames
        // and looper steps as a drag.
        drag(view, 0, 0);
    }

    /** A finger put on the middle of the view and moved by dx, dy before it is lifted. */
    private static void drag(View view, int dx, int dy) throws InterruptedException {
        // Window coordinates, since the events are dispatched to the root view, whose origin is
        // the window's.
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        // The view's centre, e.g. a view at x 100 with width 300 gives x 250.
        float x = xy[0] + view.getWidth() / 2f;
        float y = xy[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Skipped for a tap. A drag sends 10 moves, 50 ms apart, each a tenth further: for dy 400
        // the finger passes y+40, y+80, up to y+400.
        for (int i = 1; i <= 10 && (dx != 0 || dy != 0); i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10f, y + dy * i / 10f, 0));
        }
        // The up comes 600 ms after the down, at the drag's end point.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 600, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // what the gesture started (the pull to refresh's spinner) runs on: frames are drawn, the
        // last ones a second later
        frame(root);
        // Advances the looper's clock a second, so work posted with delays in that time runs
        // before the last two frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        frame(root);
        frame(root);
        // Gives background work that the gesture set off time to post its results, which the
        // idling then runs.
        idle();
    }

    /** Draws the window as a device's frame at this time does, which runs the views' animations. */
    private static void frame(View root) {
        // mAttachInfo is a hidden View field with no public accessor, so reflection reads it.
        Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
        if (attachInfo == null) { // a popup's window: nothing to draw
            return;
        }
        // Setting the drawing time to now makes animations compute their state for the current
        // clock.
        ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        // Drawing into a throwaway bitmap of the root's size is what steps the views' draw-time
        // animations.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void idle() throws InterruptedException {
        // Five rounds of idling and 100 ms sleeps, about half a second, let threads post results
        // that the next idle runs.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    /** Runs the main looper until the background work has given a value, for 20 s at most. */
    private static Object waitFor(Check check) throws InterruptedException {
        // 200 polls with 100 ms sleeps make the 20 s limit; the looper is idled before each check
        // so posted results are in place.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object value = check.value();
            if (value != null) {
                return value;
            }
            Thread.sleep(100);
        }
        // Reported as a test failure; waitForList catches it to add its own message.
        throw new AssertionError("timed out");
    }

    @Test
    public void theHubShowsTheServersPublications() throws Exception {
        open(new Intent());
        final LocalStoreMain hub = (LocalStoreMain) store.viewFlipper.getCurrentView();
        // the carousel shows the featured publications in their order, a row the free newspapers
        final List<List<String>> rows = new ArrayList<>();
        // The row list is rebuilt on each poll, in the container's child order, and the wait ends
        // once a row shows only City Evening Post.
        waitFor(new Check() {
            public Object value() {
                rows.clear();
                for (int i = 0; i < hub.listContainer.getChildCount(); i++) {
                    View row = hub.listContainer.getChildAt(i);
                    if (row instanceof ListLayout && row.isShown()) {
                        rows.add(titles((ListLayout) row));
                    }
                }
                return rows.contains(Arrays.asList("City Evening Post")) ? Boolean.TRUE : null;
            }
        });
        StartExample.screenshot(store.getWindow().getDecorView(), "target/store-hub.png");
        // The first shown row must list exactly these three, in this order.
        assertEquals(Arrays.asList("The Morning Herald", "Le Matin de Lyon", "Weekly Science Review"), rows.get(0));
        // Only presence is checked for this row, not where it is among the rows.
        assertTrue(rows.toString(), rows.contains(Arrays.asList("Saveurs de France")));
    }

    /** Opens the store's hub and taps the category's button there. */
    private void tapCategory(String name) throws Exception {
        open(new Intent());
        // The category buttons only appear once the catalog has loaded, so the Newspapers button
        // is polled for.
        View newspapers = (View) waitFor(new Check() {
            public Object value() {
                return find(store.viewFlipper, "Newspapers");
            }
        });
        // the category buttons go on past the screen's edge: the user slides them along
        drag((View) newspapers.getParent(), -300, 0);
        // Looked up after the drag, so the tap lands where the button now is.
        tap(find(store.viewFlipper, name));
    }

    @Test
    public void aCategoryListsItsPublicationsByTitleAndBackReturnsToTheHub() throws Exception {
        tapCategory("Lifestyle");
        // Exactly two publications, in title order.
        waitForList("Garden & Home Monthly", "Saveurs de France");
        StartExample.screenshot(store.getWindow().getDecorView(), "target/store-category.png");

        store.onBackPressed();
        idle();
        assertTrue(store.viewFlipper.getCurrentView() instanceof LocalStoreMain);
        // One child: the category page was removed from the flipper, not only hidden.
        assertEquals(1, store.viewFlipper.getChildCount());
    }

    @Test
    public void aSearchListsTheMatchingPublicationsAndAnEmptyOneSaysNothingFound() throws Exception {
        open(new Intent());
        // Submitting with true runs the search at once; the list must show exactly the two
        // matches, in title order.
        store.searchView.setQuery("ev", true);
        waitForList("City Evening Post", "Weekly Science Review");

        store.searchView.setQuery("zzz", true);
        // No title matches, so this waits for an empty list; the page must still be a
        // LocalStoreDetailedList.
        LocalStoreDetailedList list = waitForList();
        // The hint is polled for separately, as it can appear after the list empties.
        assertEquals(App.getString(R.string.local_store_nothing_found), ((TextView) waitFor(new Check() {
            public Object value() {
                return find(store.viewFlipper, App.getString(R.string.local_store_nothing_found));
            }
        })).getText().toString());
    }

    @Test
    public void tappingAnIssueStartsTheOrderScreenWithItsExtras() throws Exception {
        open(new Intent());
        tap((View) waitFor(new Check() {
            public Object value() {
                return find(store.viewFlipper, "Magazines");
            }
        }));
        LocalStoreDetailedList list = waitForList("Garden & Home Monthly", "Saveurs de France", "Weekly Science Review");
        // The extra idle lets the list build its item views before the first one is tapped.
        idle();
        ViewGroup items = (ViewGroup) list.listLayout.getCurrentList();
        // The first item's first child is the view that takes the tap.
        tap(((ViewGroup) items.getChildAt(0)).getChildAt(0));
        // The shadow returns the intent the store passed to startActivity without launching
        // anything, so its extras can be read.
        Intent order = shadowOf(store).getNextStartedActivity();
        assertEquals(NewOrder.class.getName(), order.getComponent().getClassName());
        assertEquals("3001", order.getStringExtra("new_order_cid"));
        assertEquals("Garden & Home Monthly", order.getStringExtra("title"));
        assertEquals(App.config.defaultServiceName, order.getStringExtra("service_name"));
        // Read with a default of true, so a missing extra fails the assert as well as a true one.
        assertEquals(false, order.getBooleanExtra("favorites", true));
    }

    /** Taps the popup menu's entry. */
    private void choose(String entry) throws InterruptedException {
        // Idling first makes the popup that the tap opened the latest popup window.
        idle();
        tap(find(shadowOf(App).getLatestPopupWindow().getContentView(), entry));
    }

    @Test
    public void aSortReordersTheListAndIsKeptForTheNextList() throws Exception {
        open(new Intent());
        tap(find(store.viewFlipper, "Newspapers"));
        // Three newspapers in title order, before any sort is picked.
        waitForList("City Evening Post", "Le Matin de Lyon", "The Morning Herald");

        tap(store.findViewById(R.id.menu_actions));
        choose(App.getString(R.string.most_popular));
        // The same three, reordered by the chosen sort, on the same page.
        waitForList("The Morning Herald", "Le Matin de Lyon", "City Evening Post");
        // the MENU key shows the same menu
        store.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        choose(App.getString(R.string.most_current));
        waitForList("City Evening Post", "The Morning Herald", "Le Matin de Lyon");

        // Finishing and reopening with a plain intent: the list still comes in the most-current
        // order, so the sort outlives the activity.
        store.finish();
        open(new Intent());
        tap(find(store.viewFlipper, "Newspapers"));
        waitForList("City Evening Post", "The Morning Herald", "Le Matin de Lyon");
    }

    /** The hub's row with this title. */
    private ListLayout row(final String title) throws InterruptedException {
        return (ListLayout) waitFor(new Check() {
            public Object value() {
                View text = find(store.viewFlipper, title);
                // The title's grandparent is taken as the row, so this depends on the title
                // sitting two levels inside its ListLayout.
                return text == null ? null : text.getParent().getParent();
            }
        });
    }

    /** Waits until the hub's row with this title shows these publications. */
    private ListLayout waitForRow(String title, final String... titles) throws InterruptedException {
        final ListLayout row = row(title);
        waitFor(new Check() {
            public Object value() {
                // Compared in order, like waitForList, but against one hub row rather than the top
                // page.
                return titles(row).equals(Arrays.asList(titles)) ? Boolean.TRUE : null;
            }
        });
        return row;
    }

    @Test
    public void theListsViewModeComesFromTheMenuAndIsKept() throws Exception {
        open(new Intent());
        tap(find(store.viewFlipper, "Magazines"));
        LocalStoreDetailedList list = waitForList("Garden & Home Monthly", "Saveurs de France", "Weekly Science Review");
        tap(store.findViewById(R.id.menu_actions));
        choose(App.getString(R.string.list));
        assertEquals(NewspapersBaseAdapter.ViewMode.List, list.viewMode);
        // Both the page and its adapter must have switched to List.
        assertEquals(NewspapersBaseAdapter.ViewMode.List, ((HorizontalAdapter) list.listLayout.getAdapter()).viewMode);
        StartExample.screenshot(store.getWindow().getDecorView(), "target/store-list-mode.png");

        store.onBackPressed();
        tap(find(store.viewFlipper, "Newspapers"));
        // After back and another category, the new page opens in List mode too.
        assertEquals(NewspapersBaseAdapter.ViewMode.List, waitForList("City Evening Post", "Le Matin de Lyon", "The Morning Herald").viewMode);
    }

    @Test
    public void theStoreOpensOnThePagesTheIntentAsksFor() throws Exception {
        // a country (a publication sold in several countries included), then its magazines
        open(new Intent().putExtra("countrycode", "fr").putExtra("publication_type", "magazines"));
        waitForList("Garden & Home Monthly", "Saveurs de France");
        // Three children: the hub, the country's page and its magazines page.
        assertEquals(3, store.viewFlipper.getChildCount());
        store.onBackPressed();
        // The country's page lists every type, so it adds Le Matin de Lyon to the two magazines.
        waitForList("Garden & Home Monthly", "Le Matin de Lyon", "Saveurs de France");
    }

    @Test
    public void theStoreOpensAgainOnThePagesItShowedLast() throws Exception {
        open(new Intent());
        tap(find(store.viewFlipper, "Magazines"));
        waitForList("Garden & Home Monthly", "Saveurs de France", "Weekly Science Review");
        store.finish();

        // restore_state rebuilds the pages shown when the store finished: the hub and the
        // Magazines page, hence two children.
        open(new Intent().putExtra("restore_state", true));
        waitForList("Garden & Home Monthly", "Saveurs de France", "Weekly Science Review");
        assertEquals(2, store.viewFlipper.getChildCount());
    }

    @Test
    public void aRecentlyReadIssueOpensTheOrderScreenOnItsDate() throws Exception {
        CatalogCalls.Shelf shelf = server.catalog.shelf(server.accounts.all().get(0));
        // The shelf's lists are also used by the server's threads, so changes are made under the
        // shelf's lock.
        synchronized (shelf) {
            // A catalog id paired with an issue date; the order intent must carry this same date.
            shelf.recentOrders.add(new String[] {"1001", "2024-05-08"});
        }
        open(new Intent());
        ListLayout recent = waitForRow(App.getString(R.string.recently_read), "The Morning Herald");
        idle();
        // The same two-level descent as in a category list: the first item's first child is
        // tapped.
        tap(((ViewGroup) ((ViewGroup) recent.getCurrentList()).getChildAt(0)).getChildAt(0));
        Intent order = shadowOf(store).getNextStartedActivity();
        assertEquals("1001", order.getStringExtra("new_order_cid"));
        assertEquals("2024-05-08", order.getStringExtra("new_order_date"));
    }

    @Test
    public void pullingTheHubDownLoadsTheCatalogsAgain() throws Exception {
        open(new Intent());
        // The first load must finish before the shelf changes; otherwise the favorite could arrive
        // in that load and the refresh would prove nothing.
        waitForRow(App.getString(R.string.top_free_magazines), "Saveurs de France");
        CatalogCalls.Shelf shelf = server.catalog.shelf(server.accounts.all().get(0));
        synchronized (shelf) {
            shelf.favorites.add("2001");
        }
        LocalStoreMain hub = (LocalStoreMain) store.viewFlipper.getCurrentView();
        // A 400-pixel downward drag on the hub is the pull to refresh.
        drag(hub, 0, 400);
        waitForRow(App.getString(R.string.my_publications), "Weekly Science Review");
        // The spinner must have stopped by the time the new row shows.
        assertTrue(!hub.refreshing);
    }

    @Test
    public void theDownloadedButtonOpensTheLibrary() throws Exception {
        open(new Intent());
        tap(store.findViewById(R.id.menu_downloaded));
        assertEquals(MyLibrary.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aListShowsItsTipUntilTheUserTapsIt() throws Exception {
        // Undoes the tip flags set in start, so the list's first-run tip shows.
        App.getUserSettings().resetTips();
        open(new Intent());
        tap(find(store.viewFlipper, "Magazines"));
        waitForList("Garden & Home Monthly", "Saveurs de France", "Weekly Science Review");
        // The tip is a popup window, reached through the application's shadow and not through the
        // activity's views.
        PopupWindow tip = shadowOf(App).getLatestPopupWindow();
        assertTrue(tip.isShowing());
        assertTrue(find(tip.getContentView(), App.getString(R.string.tips_view_modes)) != null);
        tap(tip.getContentView());
        assertTrue(!tip.isShowing());

        store.onBackPressed();
        tap(find(store.viewFlipper, "Newspapers"));
        waitForList("City Evening Post", "Le Matin de Lyon", "The Morning Herald");
        // On the next list either no new popup was made or the latest one is hidden: the tip does
        // not come back.
        assertTrue(tip == shadowOf(App).getLatestPopupWindow() || !shadowOf(App).getLatestPopupWindow().isShowing());
    }

    @Test
    public void withoutAConnectionTheStoreSaysSo() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) App.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Built directly rather than through open, since open waits for a page that cannot load
        // without a network.
        store = Robolectric.buildActivity(LocalStore.class).setup().get();
        final TextView hint = (TextView) store.findViewById(R.id.txtEmptyHint);
        waitFor(new Check() {
            public Object value() {
                return hint.getText().toString().equals(App.getString(R.string.error_connection)) ? Boolean.TRUE : null;
            }
        });
        assertTrue(hint.isShown());
    }

    @Test
    public void aCountryOrALanguagePickedOnACategoryPageKeepsTheCategory() throws Exception {
        tapCategory("News");
        LocalStoreDetailedList news = waitForList("City Evening Post", "Le Matin de Lyon", "The Morning Herald");
        tap(news.findViewById(R.id.filterPanelExpand));
        // France is a country filter in the panel that was just expanded.
        tap(find(news, "France"));
        waitForList("Le Matin de Lyon");
        // back on News, its filter panel still open
        store.onBackPressed();
        // After back the News page is current again with its panel open, so the French language
        // filter is tapped without expanding it.
        tap(find(waitForList("City Evening Post", "Le Matin de Lyon", "The Morning Herald"), "French"));
        waitForList("Le Matin de Lyon");
    }

    @Test
    @Config(qualifiers = "large-land", instrumentedPackages = "com.evsanor.pressreader.android.core.utils")
    public void onATabletACategoryOfTheHubsPanelListsItsPublications() throws Exception {
        open(new Intent());
        // The panel is fetched once, and its buttons are polled for inside it until the catalog
        // has filled it.
        final View panel = store.viewFlipper.getCurrentView().findViewById(R.id.filterPanel);
        tap((View) waitFor(new Check() {
            public Object value() {
                return find(panel, "News");
            }
        }));
        waitForList("City Evening Post", "Le Matin de Lyon", "The Morning Herald");
    }

    @Test
    public void aSearchOfTheIntentOnceClearedListsThePageUnfiltered() throws Exception {
        open(new Intent().putExtra("countrycode", "gb").putExtra("search_text", "weekly"));
        waitForList("Weekly Science Review");
        // Back leaves the search applied: the same single result shows.
        store.onBackPressed();
        waitForList("Weekly Science Review");
        // An empty query, not submitted, clears the filter, and the page lists all four of its
        // titles.
        store.searchView.setQuery("", false);
        waitForList("City Evening Post", "Garden & Home Monthly", "The Morning Herald", "Weekly Science Review");
    }

    /** Downloaded, then the library's Add publications, which opens the store on its last pages. */
    private void openAgainFromTheLibrary() throws Exception {
        // clickMenuItem selects the item as the user would; the intent the store then started
        // builds the library.
        shadowOf(store).clickMenuItem(R.id.menu_downloaded);
        MyLibrary library = Robolectric.buildActivity(MyLibrary.class, shadowOf(store).getNextStartedActivity()).setup().get();
        shadowOf(library).clickMenuItem(R.id.menu_add);
        open(shadowOf(library).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "large-land", instrumentedPackages = "com.evsanor.pressreader.android.core.utils")
    public void onATabletThePagesRestoredFromTheLibraryListWhatTheyListed() throws Exception {
        open(new Intent().putExtra("countrycode", "fr").putExtra("publication_type", "magazines"));
        waitForList("Garden & Home Monthly", "Saveurs de France");
        openAgainFromTheLibrary();
        waitForList("Garden & Home Monthly", "Saveurs de France");
        // The flipper's second child is the country's page; its list is kept so it can be checked
        // after back.
        final ListLayout france = ((LocalStoreDetailedList) store.viewFlipper.getChildAt(1)).listLayout;
        // That page must fill with its three titles while hidden, before back is pressed.
        waitFor(new Check() {
            public Object value() {
                return titles(france).size() == 3 ? Boolean.TRUE : null;
            }
        });
        // Back slides in the page as it was, its publications listed
        store.onBackPressed();
        // Checked right after back, with no wait: the page must already be listed.
        assertEquals(Arrays.asList("Garden & Home Monthly", "Le Matin de Lyon", "Saveurs de France"), titles(france));
    }
}
