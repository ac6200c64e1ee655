/*
 * Tests the se edition of the app against a stub server. EditionApp sets the edition preference
 * before the app starts. Before each test, the server starts and the base URL points at it.
 * Binding DownloadService is made to fail, the device is registered and a user linked to a
 * Facebook key is added. Tests drive the app's screens through helpers: tapSetting clicks a
 * setting by title and returns the screen it started, and find collects views of a type. idle runs
 * the main looper between short sleeps so background work can post its results.
 */
package com.evsanor.pressreader.android.se;

import static com.evsanor.pressreader.android.PressReaderApp.App;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evsanor.pressreader.android.AuthorizationTest;
import com.evsanor.pressreader.android.LocalStore;
import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.Settings;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.catalog.CatalogBundle;
import com.evsanor.pressreader.android.core.catalog.CatalogIssue;
import com.evsanor.pressreader.android.core.downloading.DownloadService;
import com.evsanor.pressreader.android.se.view.BundleView;
import com.evsanor.pressreader.android.settings.TranslateDialog;
import com.evsanor.pressreader.android.view.DrawerLayoutExTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import server.Accounts.Account;
import server.StubServer;

/** The se edition, selected by its setting before the app starts, against the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = EditionTest.EditionApp.class)
public class EditionTest {
    /**
     * The preference must be written before super.onCreate, so that the app starts as the se
     * edition.
     */
    public static class EditionApp extends PressReaderApp {
        @Override
        public void onCreate() {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("se_edition", true).commit();
            super.onCreate();
        }
    }

    private StubServer server;

    @Before
    public void register() throws Exception {
        server = new StubServer();
        server.start(0);
        App.getUserSettings().getPreferences().edit()
                .putString("service_base_url", "http://127.0.0.1:" + server.getPort() + "/").commit();
        // Robolectric makes binding DownloadService fail, so no download service is bound during
        // these tests.
        shadowOf(App).declareComponentUnbindable(new ComponentName(App, DownloadService.class));
        App.getServiceRegistrar().registerDefaultDevice();
        // ann.fb is linked to this user; bob.fb, used below, is linked to no account.
        server.accounts.linkKey("ann.fb", server.accounts.addUser("ann@example.com", "secret", "Ann", "Reader", App.config.defaultServiceName));
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Each tenth runs pending main-looper work and then sleeps 100 ms, so idle(20) waits about 2
     * s.
     */
    static void idle(int tenths) throws InterruptedException {
        for (int i = 0; i < tenths; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    /** Taps the edition's setting with this title; the screen it started, or null. */
    static Intent tapSetting(Settings settings, int title) {
        return tapSetting(settings, App.getString(title));
    }

    static Intent tapSetting(Settings settings, String title) {
        // The settings page is a ListView, so its rows are the adapter's Preference items.
        ListView page = (ListView) settings.getSupportFragmentManager().findFragmentById(R.id.settings_page).getView();
        for (int i = 0; i < page.getAdapter().getCount(); i++) {
            // Only enabled rows are matched. String.valueOf turns a missing title into "null"
            // rather than failing.
            if (page.getAdapter().isEnabled(i) && title.equals(String.valueOf(((Preference) page.getAdapter().getItem(i)).getTitle()))) {
                page.performItemClick(page, i, i);
                // Returns the next activity the click started, which is null when the setting
                // opened none, such as a dialog.
                return shadowOf(settings).getNextStartedActivity();
            }
        }
        // Failing here names the title that matched no enabled row.
        throw new AssertionError("no setting " + title);
    }

    /**
     * Walks the tree depth first, adding the view itself before its children. It returns the list
     * it was given, with any matches added.
     */
    static List<View> find(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) {
            found.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            find(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    @Test
    public void theAccountsListOpensTheSingleDefaultService() throws Exception {
        Intent intent = tapSetting(Robolectric.buildActivity(Settings.class).setup().get(), R.string.my_account);
        assertEquals(Accounts.class.getName(), intent.getComponent().getClassName());

        Accounts accounts = Robolectric.buildActivity(Accounts.class, intent).setup().get();
        assertTrue(accounts.getSupportFragmentManager().findFragmentById(R.id.accounts_content) instanceof Accounts.AccountsFragment);
        ListView page = (ListView) accounts.getSupportFragmentManager().findFragmentById(R.id.accounts_content).getView();
        // The sign-in row of the accounts page leads to the Authorization screen.
        DrawerLayoutExTest.row(page, App.getString(R.string.sing_in)).performClick();
        assertEquals(Authorization.class.getName(), shadowOf(accounts).getNextStartedActivity().getComponent().getClassName());
    }

    /** Signs in with Gigya's Facebook button as the given Facebook user; the screen started next. */
    private Intent signInWithGigya(String name) throws Exception {
        ((SeConfig) App.getConfig()).gigyaEnabled = true;
        // With Gigya turned on, the sign-in screen shows the social sign-in form and its facebook
        // button.
        Authorization signIn = Robolectric.buildActivity(Authorization.class, App.getIntents().createSignInIntent(false, null)).setup().get();
        signIn.findViewById(R.id.social_signin_form).findViewWithTag("facebook").performClick();
        // The Facebook button shows a dialog whose first text field takes the Facebook user name.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<View>()).get(0)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(20);
        return shadowOf(App).getNextStartedActivity();
    }

    @Test
    public void aGigyaSignInEndsSignedInWithTheServer() throws Exception {
        Intent next = signInWithGigya("ann.fb");

        // The screen started after a good sign-in gets JreEngageAuthorized true, and the current
        // service is then authorized.
        assertTrue(next.getBooleanExtra("JreEngageAuthorized", false));
        assertTrue(ServiceRegistry.getCurrent().isAuthorized());
        assertEquals(1, server.accounts.all().size());
        // Still one server account, and it is the user's, so the Facebook sign-in took the device
        // account's place.
        assertEquals("ann@example.com", server.accounts.all().get(0).userName);
    }

    @Test
    public void aGigyaUserLinkedToNoAccountIsRefused() throws Exception {
        Intent next = signInWithGigya("bob.fb");

        assertEquals("The sign-in is not linked to an account.", next.getStringExtra("JreEngageError"));
        // A refused sign-in leaves either no current service or one that is not authorized.
        assertFalse(ServiceRegistry.getCurrent() != null && ServiceRegistry.getCurrent().isAuthorized());
    }

    @Test
    public void theDrawerShowsHome() throws Exception {
        LocalStore store = Robolectric.buildActivity(LocalStore.class).setup().get();
        idle(10);
        // The drawer's home item starts a VIEW intent; the page at its address has the title Home.
        Intent home = DrawerLayoutExTest.tap(store.drawer, R.string.se_home_button_title);
        assertEquals(Intent.ACTION_VIEW, home.getAction());
        assertTrue(AuthorizationTest.read(home.getDataString()).contains("<title>Home</title>"));
    }

    @Test
    public void theEditionsSettingsOpenTheAutoTranslateDialog() throws Exception {
        // The setting's title is the two strings joined by a space.
        tapSetting(Robolectric.buildActivity(Settings.class).setup().get(), App.getString(R.string.btn_text_smart) + " " + App.getString(R.string.autotranslate));
        assertTrue(ShadowDialog.getLatestDialog() instanceof TranslateDialog);
    }

    @Test
    public void feedbackGoesToTheEditionsPageElseByMail() throws Exception {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // With no feedback URL, feedback starts a mail intent, which shows up only after the idle
        // in waitForMail.
        assertEquals(Intent.ACTION_SENDTO, waitForMail(settings).getAction());

        ((AppConfig) App.getConfig()).feedbackUrl = "http://127.0.0.1/feedback";
        // Once the config holds a feedback URL, the same setting opens that address directly.
        assertEquals("http://127.0.0.1/feedback", tapSetting(settings, R.string.pref_feedback).getDataString());
    }

    private static Intent waitForMail(Settings settings) throws Exception {
        tapSetting(settings, R.string.pref_feedback);
        idle(10);
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void theBundleViewListsTheServersBundlesAndAPurchaseWithoutMeansIsRefused() throws Exception {
        // Signs in as the user first, so the catalog and the purchase below belong to that
        // account.
        App.getServiceRegistrar().registerUniversal(null, App.config.defaultServiceName, "ann@example.com", "secret", "My Phone");
        Account account = null;
        // Keeps the last account that is not a device account, which is the user's.
        for (Account each : server.accounts.all()) {
            account = each.device ? account : each;
        }
        Catalog.reload(ServiceRegistry.getCurrent());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        BundleView view = new BundleView(host);
        final StringBuilder heard = new StringBuilder();
        view.setBundleViewListener(new BundleView.BundleViewListener() {
            public void onDone() {
                heard.append("done ");
            }

            public void onError() {
                heard.append("error ");
            }

            public void onLoading() {
            }

            public void onRetry() {
                heard.append("retry ");
            }

            public void onPurchase(CatalogBundle bundle, List<CatalogIssue> items) {
                heard.append("handed over ");
            }
        });
        host.setContentView(view);
        idle(20);

        ViewGroup list = (ViewGroup) view.findViewById(R.id.bundle_list);
        // The stub offers two bundles, and the first is Morning news.
        assertEquals(2, list.getChildCount());
        assertEquals("Morning news", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        list.getChildAt(0).performClick();
        List<View> boxes = find(view.findViewById(R.id.bundle_items_view), CheckBox.class, new ArrayList<View>());
        // The opened bundle lists three issues; the first and the third are ticked.
        assertEquals(3, boxes.size());
        boxes.get(0).performClick();
        boxes.get(2).performClick();
        // CheckBox is a kind of Button, so the boxes are skipped and only the plain buttons are
        // clicked.
        for (View button : find(view.findViewById(R.id.bundle_items_view), Button.class, new ArrayList<View>())) {
            if (!(button instanceof CheckBox)) {
                button.performClick();
            }
        }
        idle(10);
        ViewGroup invoice = (ViewGroup) view.findViewById(R.id.bundle_invoice_view);
        // The invoice's second child ends with the total line, 4.99 USD for the two ticked issues.
        assertTrue(((TextView) invoice.getChildAt(1)).getText().toString().endsWith(App.getString(R.string.bundle_total, "4.99 USD")));

        // The invoice's third child starts the purchase. With no card that can be charged, the
        // listener hears error.
        invoice.getChildAt(2).performClick();
        idle(10);
        assertEquals("error ", heard.toString());
        // once the card can be charged (the test's own call) the same purchase goes through
        server.orders.wallet(account).cardCharged = true;
        invoice.getChildAt(2).performClick();
        idle(10);
        assertEquals("error done ", heard.toString());
        // The purchase put issue 1101 of that date on the account's shelf on the server.
        assertTrue(server.catalog.shelf(account).ownedIssues.contains("1101/2024-05-09"));
    }
}
