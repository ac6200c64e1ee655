/*
 * Robolectric tests that drive the NewOrder screen the way a user would, against a stub server.
 * Each test gets a fresh OrderScreens, which opens screens, waits on conditions, picks up started
 * intents and new dialogs, and is stopped afterwards. The private helpers find things in the view
 * tree: a view by its exact text, a store cover by its IssueHolder tag, a store hub row by
 * publication, and an order-screen grid by its section title. The tests cover ordering from the
 * store, picking a date, favourites, auto-delivery, sign-in and radio, remembering the service,
 * supplements, the cover's height and the first-run tips.
 */
package com.evsanor.pressreader.android;

import static com.evsanor.pressreader.android.OrderScreens.message;
import static com.evsanor.pressreader.android.OrderScreens.nextDialog;
import static com.evsanor.pressreader.android.OrderScreens.nextStarted;
import static com.evsanor.pressreader.android.OrderScreens.waitFor;
import static com.evsanor.pressreader.android.PressReaderApp.App;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;
import com.evsanor.pressreader.android.core.utils.DisplayUtils;
import com.evsanor.pressreader.android.localstore.HorizontalAdapter;
import com.evsanor.pressreader.android.localstore.LocalStoreMain;
import com.evsanor.pressreader.android.localstore.LocalStoreNewspaperView;
import com.evsanor.pressreader.android.mylibrary.IssueHolder;
import com.evsanor.pressreader.android.view.ListLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;

import server.CatalogCalls;

/** The order screen's jobs (NewOrder), as a user runs them against the stub server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewOrderTest {
    /**
     * Replaced before every test and stopped after it, so each test starts with its own helper and
     * server.
     */
    private OrderScreens screens;

    @Before
    public void start() throws Exception {
        screens = new OrderScreens();
    }

    @After
    public void stop() {
        screens.stop();
    }

    private static String day(NewOrder screen) {
        // Formats the screen's selected issue date. The pattern and Locale.US are fixed so the
        // assertions' day strings don't depend on the device locale.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(screen.orderState.issueDate.date);
    }

    /** The first view under root that shows the text (depth first). */
    private static View find(View root, String text) {
        // The root is checked before its children and the whole text must match, so "8" finds a
        // calendar cell reading 8 and not one reading 18.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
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
        return null;
    }

    /** The store hub's row (shown, with the title if one is given) that lists the publication. */
    private static ListLayout hubRow(final LocalStore store, final String cid, final String title) throws InterruptedException {
        // Polled through waitFor. Returning null means the row isn't there yet, and the first
        // matching row is returned as a ListLayout.
        return (ListLayout) waitFor(new OrderScreens.Check() {
            public Object value() {
                // While the flipper shows another page, there is no listContainer to search.
                if (!(store.viewFlipper.getCurrentView() instanceof LocalStoreMain)) {
                    return null;
                }
                ViewGroup rows = ((LocalStoreMain) store.viewFlipper.getCurrentView()).listContainer;
                for (int i = 0; i < rows.getChildCount(); i++) {
                    View row = rows.getChildAt(i);
                    // A row matches only if it is shown, contains the given title (a null title
                    // skips that check) and has a HorizontalAdapter listing the cid. For example,
                    // hubRow(store, "1001", my_publications) passes over any other row that lists
                    // 1001.
                    if (row instanceof ListLayout && row.isShown() && (title == null || find(row, title) != null) && ((ListLayout) row).getAdapter() instanceof HorizontalAdapter
                            && ((HorizontalAdapter) ((ListLayout) row).getAdapter()).indexOf(cid) >= 0) {
                        return row;
                    }
                }
                return null;
            }
        });
    }

    /** The first cover under root (a store item, tagged with its IssueHolder). */
    private static View cover(View root) {
        // Covers are recognised by their tag, not their class. A node is tested before its
        // children, and the loop condition skips children of views that aren't groups.
        if (root.getTag() instanceof IssueHolder) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = cover(((ViewGroup) root).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static ViewGroup section(NewOrder screen, String title) {
        // Goes from the section's title text to the title's parent, then to the grid inside it. If
        // no view shows the title, find returns null and getParent throws a NullPointerException.
        return (ViewGroup) ((View) find(screen.findViewById(R.id.order_supplement_container), title).getParent()).findViewById(R.id.items_gridlayout);
    }

    @Test
    public void aFreeIssueOrderedFromTheStoreOpensTheReaderAndQueuesItsDownload() throws Exception {
        // setup() runs the activity through create, start and resume, so the hub loads as it would
        // on screen.
        LocalStore store = Robolectric.buildActivity(LocalStore.class).setup().get();
        // Tapping the first cover in the row that lists 1002 starts NewOrder. nextStarted takes
        // that intent, and screens.open launches the screen from it.
        cover(hubRow(store, "1002", null)).performClick();
        NewOrder screen = screens.open(nextStarted());
        OrderScreens.screenshot(screen.getWindow().getDecorView(), "target/order.png");
        screen.okButton.performClick();
        Intent reader = nextStarted();
        assertEquals(NewspaperView.class.getName(), reader.getComponent().getClassName());
        LibraryIssue issue = App.getMyLibrary().findIssue("1002", screen.orderState.issueDate.date);
        // The download may still be running or may already have finished, so either state passes.
        assertTrue(issue.isDownloading(true) || issue.isDownloaded());

        // once downloaded, the button opens it
        final Button ok = screen.okButton;
        // Waits until the download ends and the button's label changes to the open-issue string.
        waitFor(new OrderScreens.Check() {
            public Object value() {
                return ok.getText().toString().equals(App.getString(R.string.menu_issue_open)) ? Boolean.TRUE : null;
            }
        });
        ok.performClick();
        assertEquals(NewspaperView.class.getName(), nextStarted().getComponent().getClassName());
        // Opening the issue also closes the order screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theDateIsPickedByCalendarSwipeOrAnotherIssuesTile() throws Exception {
        NewOrder screen = screens.open("1001", null);
        assertEquals("2024-05-10", day(screen));
        ViewGroup others = section(screen, App.getString(R.string.other_issues));
        // The other-issues grid starts with four tiles.
        assertEquals(4, others.getChildCount());

        View cover = screen.findViewById(R.id.orderScrollView);
        long t = SystemClock.uptimeMillis();
        // A drag from right to left: 200 px across 100 ms on the scroll view, asserted to step the
        // date back one issue.
        cover.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 100, 0));
        cover.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, 100, 0));
        cover.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 100, 0));
        assertEquals("2024-05-09", day(screen));

        // The fourth tile (index 3) picks an earlier issue, and the selected date follows it.
        section(screen, App.getString(R.string.other_issues)).getChildAt(3).performClick();
        assertEquals("2024-05-06", day(screen));

        // Tapping the calendar cell that reads 8 picks that day of the shown month.
        find(screen.findViewById(R.id.calendarView), "8").performClick();
        assertEquals("2024-05-08", day(screen));
        assertEquals(1, section(screen, App.getString(R.string.supplements)).getChildCount());
        // Lets pending layout run before the screenshot is taken.
        OrderScreens.idle();
        OrderScreens.screenshot(((ViewGroup) screen.findViewById(R.id.scrollView)).getChildAt(0), "target/order-dates.png");
    }

    @Test
    public void aFavouriteToggledIsKeptByTheServerAndShowsInTheStoresMyPublications() throws Exception {
        final NewOrder screen = screens.open("1001", null);
        // The stub server's shelf for the current account, where the favourite change should land.
        final CatalogCalls.Shelf shelf = screens.server.catalog.shelf(screens.account());
        shadowOf(screen).clickMenuItem(R.id.menu_favorite);
        waitFor(new OrderScreens.Check() {
            public Object value() {
                // The favourites set is read while holding the shelf's lock.
                synchronized (shelf) {
                    return shelf.favorites.contains("1001") ? Boolean.TRUE : null;
                }
            }
        });

        // the store's hub lists it in its My publications row
        LocalStore store = Robolectric.buildActivity(LocalStore.class).setup().get();
        // Waits until the hub's My publications row lists 1001, so the server's change reaches the
        // store.
        hubRow(store, "1001", App.getString(R.string.my_publications));
        OrderScreens.screenshot(store.getWindow().getDecorView(), "target/order-favourite-hub.png");

        // a failed change is rolled back
        screens.server.stop();
        shadowOf(screen).clickMenuItem(R.id.menu_favorite);
        OrderScreens.idle();
        waitFor(new OrderScreens.Check() {
            public Object value() {
                return screen.selectedNewspaper.favorite ? Boolean.TRUE : null;
            }
        });
    }

    @Test
    public void autoDeliveryRefusedByTheServerRevertsWithTheErrorDialog() throws Exception {
        NewOrder screen = screens.open("1001", null);
        CompoundButton box = (CompoundButton) screen.findViewById(R.id.order_cb_subscribe);
        // The latest dialog before the click lets nextDialog tell when a new one appears.
        Dialog before = ShadowDialog.getLatestDialog();
        box.performClick();
        assertEquals("Auto-delivery of The Morning Herald needs a running subscription plan.", message(nextDialog(before)));
        // After the refusal the box is unchecked again and no load is pending.
        assertFalse(box.isChecked());
        assertFalse(screen.orderState.loading);

        // A plan end far in the future gives the account a running plan, so the same click now
        // succeeds.
        screens.wallet().planEnd = "2999-12-31";
        box.performClick();
        CompoundButton supplements = (CompoundButton) screen.findViewById(R.id.order_cb_include_supplements);
        supplements.performClick();
        OrderScreens.idle();
        // Both requests have finished once progressDialog2 is cleared.
        waitFor(new OrderScreens.Check() {
            public Object value() {
                return screen.progressDialog2 == null ? Boolean.TRUE : null;
            }
        });
        assertTrue(screens.wallet().subscriptions.contains("1001"));
        // 1003 is the supplement, subscribed through the include-supplements box.
        assertTrue(screens.wallet().subscriptions.contains("1003"));
        // A newly opened screen reads the subscription back and shows the box checked.
        assertTrue(((CompoundButton) screens.open("1001", null).findViewById(R.id.order_cb_subscribe)).isChecked());
    }

    @Test
    public void theSignInButtonAndTheRadioItemStartTheirScreens() throws Exception {
        final NewOrder screen = screens.open("1001", null);
        // Before sign-in the screen is anonymous, so the button is shown.
        assertEquals(View.VISIBLE, screen.signInButton.getVisibility());
        screen.signInButton.performClick();
        assertEquals(Authorization.class.getName(), nextStarted().getComponent().getClassName());
        // back from signing in, the screen is the user's: no sign-in button, orders go to the user's account
        screens.controller.pause().stop();
        screens.signIn();
        screens.controller.restart().start().resume();
        waitFor(new OrderScreens.Check() {
            public Object value() {
                return screen.signInButton.getVisibility() == View.GONE ? Boolean.TRUE : null;
            }
        });
        assertEquals(OrderScreens.current(), screen.orderState.service);

        shadowOf(screen).clickMenuItem(R.id.menu_radio);
        Intent radio = nextStarted();
        assertEquals(Intent.ACTION_VIEW, radio.getAction());
        // The radio link is built from the current service's URL, the cid, and the issue date in
        // compact form.
        assertEquals(OrderScreens.current().serviceUrl + "radio?cid=1001&date=20240510", radio.getData().toString());
        // Another publication opened after sign-in also hides the button.
        assertEquals(View.GONE, screens.open("1002", null).signInButton.getVisibility());
    }

    @Test
    public void theServiceChosenForAPublicationIsRememberedForItsNextOrder() throws Exception {
        // A second service makes the spinner show a choice.
        App.getServiceRegistrar().registerDevice(null, "Other");
        NewOrder screen = screens.open(OrderScreens.intent("1002").putExtra("service_name", ""));
        Spinner spinner = (Spinner) screen.findViewById(R.id.service_spinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // Picks whichever service isn't selected now: the default one if Other is current,
        // otherwise Other.
        String chosen = screen.orderState.service.name.equals("Other") ? App.config.defaultServiceName : "Other";
        for (int i = 0; i < spinner.getCount(); i++) {
            if (chosen.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        OrderScreens.idle();
        assertEquals(chosen, screen.orderState.service.name);
        screen.okButton.performClick();
        // Takes the reader intent started by the order so it doesn't reach a later nextStarted.
        nextStarted();

        // Opening 1002 again with the same empty service name gets the service chosen before.
        assertEquals(chosen, screens.open(OrderScreens.intent("1002").putExtra("service_name", "")).orderState.service.name);
    }

    @Test
    public void aSupplementTileOrdersAndOpensTheSupplement() throws Exception {
        // One credit is enough to buy the supplement issue.
        screens.wallet().credits = 1;
        NewOrder screen = screens.open("1001", null);
        View tile = section(screen, App.getString(R.string.supplements)).getChildAt(0);
        Dialog before = ShadowDialog.getLatestDialog();
        ((LocalStoreNewspaperView) tile.findViewById(R.id.viewItem)).getDownloadProgress().performClick();
        Dialog alert = nextDialog(before);
        ((AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(NewspaperView.class.getName(), nextStarted().getComponent().getClassName());
        // Owned issues are keyed as cid/date.
        assertTrue(screens.server.catalog.shelf(screens.account()).ownedIssues.contains("1003/2024-05-04"));
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void onATallScreenTheCoverFillsWhatTheButtonsAndTheFirstSectionTitleLeave() throws Exception {
        NewOrder screen = screens.open("1001", null);
        // One second of idle time lets layout settle before heights are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Rect window = new Rect();
        screen.getWindow().getDecorView().getWindowVisibleDisplayFrame(window);
        // Free height is the visible frame minus the action bar, the control buttons, 28dp, and
        // twice the supplements title's height.
        int free = window.height() - screen.getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material)
                - screen.findViewById(R.id.order_control_wrapper).getHeight() - DisplayUtils.dpToPx(28)
                - 2 * find(screen.findViewById(R.id.order_supplement_container), App.getString(R.string.supplements)).getHeight();
        // On this screen the cover must get more than 240dp, and the thumbnail wrapper must take
        // exactly the free height.
        assertTrue(free > DisplayUtils.dpToPx(240));
        assertEquals(free, screen.findViewById(R.id.order_thumbnail_wrapper).getLayoutParams().height);
    }

    @Test
    public void theFirstRunTipsShowOnceUntilDismissed() throws Exception {
        screens.open("1001", null);
        // The tips appear after a delay, so the looper runs for two seconds first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        PopupWindow tips = shadowOf(App).getLatestPopupWindow();
        assertTrue(tips.isShowing());
        assertEquals(View.VISIBLE, tips.getContentView().findViewById(R.id.tipsFavorites).getVisibility());
        assertEquals(View.VISIBLE, tips.getContentView().findViewById(R.id.tipsAutodelivery).getVisibility());
        long t = SystemClock.uptimeMillis();
        // A touch-up anywhere on the popup's root dismisses the tips.
        tips.getContentView().getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        assertFalse(tips.isShowing());

        screens.open("1001", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The latest popup is still the first one, so the second open shows no new tips.
        assertTrue(shadowOf(App).getLatestPopupWindow() == tips);
    }
}
