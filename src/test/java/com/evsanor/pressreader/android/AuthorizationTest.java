/*
 * Runs the account screens under Robolectric against the stub server held by AccountScreens, which
 * is created before each test and stopped after it. Tests open activities, type into fields and
 * click buttons, then poll for the next alert dialog, for an activity to finish, or for the social
 * networks to load. Results are checked on ServiceRegistry's current service, on the activity's
 * result code and on the stub server's accounts. Network sign-in is driven two ways. The web flow
 * fetches the server's pages over HTTP and passes the final link to the dialog's web client. The
 * Facebook flow hands the sign-in screen a login result built by hand.
 */
package com.evsanor.pressreader.android;

import static com.evsanor.pressreader.android.AccountScreens.open;
import static com.evsanor.pressreader.android.AccountScreens.press;
import static com.evsanor.pressreader.android.AccountScreens.started;
import static com.evsanor.pressreader.android.AccountScreens.tapLink;
import static com.evsanor.pressreader.android.AccountScreens.row;
import static com.evsanor.pressreader.android.AccountScreens.type;
import static com.evsanor.pressreader.android.OrderScreens.message;
import static com.evsanor.pressreader.android.OrderScreens.waitFor;
import static com.evsanor.pressreader.android.PressReaderApp.App;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.downloading.DownloadService;
import com.evsanor.pressreader.android.core.sharing.ShareAuthDialog;
import com.evsanor.pressreader.android.social.SocialAuthManager;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.StubServer;

/** Signing up, in and out, password recovery and network sign-in, from the screens, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationTest {
    /**
     * Holds the stub server and the screen helpers; tests reach the server through screens.server.
     */
    private AccountScreens screens;

    @Before
    public void start() throws Exception {
        screens = new AccountScreens();
    }

    @After
    public void stop() {
        screens.stop();
    }

    /** The next support alert shown after the given one (progress dialogs aside). */
    static Dialog alert(final Dialog before) throws InterruptedException {
        // Polls the latest dialog until it is a showing AlertDialog other than before, so progress
        // dialogs are passed over. Passing null accepts any showing alert, and passing the last
        // alert seen waits for a new one, which is how a test gets two alerts in a row.
        return (Dialog) waitFor(new OrderScreens.Check() {
            public Object value() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d instanceof AlertDialog && d != before && d.isShowing() ? d : null;
            }
        });
    }

    private Authorization signInScreen() throws Exception {
        // Each call builds and opens a new sign-in activity.
        return open(App.getIntents().createSignInIntent(false, null));
    }

    private Dialog signIn(Authorization screen, String login, String password) throws Exception {
        // The latest dialog is taken before the click and returned, so the caller can hand it to
        // alert and wait only for a dialog this sign-in brings.
        Dialog before = ShadowDialog.getLatestDialog();
        type(screen, R.id.authorization_user_name, login);
        type(screen, R.id.authorization_password, password);
        screen.findViewById(R.id.authorization_btn_authorize).performClick();
        return before;
    }

    private static void waitUntilFinishing(final Activity activity) throws InterruptedException {
        // Polls until the activity has called finish; result codes are only read after that.
        waitFor(new OrderScreens.Check() {
            public Object value() {
                return activity.isFinishing() ? Boolean.TRUE : null;
            }
        });
    }

    private SocialAuthManager networksLoaded() throws InterruptedException {
        // Waits until at least one provider is visible, and an empty list keeps the check polling;
        // network tests call this before they open sign-in.
        final SocialAuthManager networks = App.getSocialAuthManager();
        waitFor(new OrderScreens.Check() {
            public Object value() {
                return networks.getVisibleProviders().isEmpty() ? null : Boolean.TRUE;
            }
        });
        return networks;
    }

    @Test
    public void fromTheStartANewUserSignsUpAndIsSignedIn() throws Exception {
        // The registration screen is built and set up with no starting intent.
        ActivityController<RegistrationActivity> first = Robolectric.buildActivity(RegistrationActivity.class).setup();
        first.get().findViewById(R.id.registration_continue).performClick();
        // Accepting the first alert leads on to sign-in, whose intent is taken from what the
        // registration screen started.
        press(alert(null), DialogInterface.BUTTON_POSITIVE);
        Authorization signIn = open(started(first.get()));
        // Tapping the link in the sign-in header starts account creation.
        tapLink((TextView) signIn.findViewById(R.id.sign_in_header));
        CreateAccount signUp = open(started(signIn));
        type(signUp, R.id.user_email, "new@example.com");
        type(signUp, R.id.user_pwd, "secret7");
        type(signUp, R.id.user_first_name, "Nina");
        type(signUp, R.id.user_last_name, "New");
        signUp.findViewById(R.id.registration_process_button).performClick();

        // A new account brings the account_created alert and leaves the current service authorized
        // under its e-mail.
        assertEquals(App.getString(R.string.account_created), message(alert(null)));
        assertTrue(ServiceRegistry.getCurrent().isAuthorized());
        assertEquals("new@example.com", ServiceRegistry.getCurrent().userName);
        // Pausing and resuming the registration screen makes it move on; once signed in, what it
        // starts is the user's start screen, compared by class name.
        first.pause().resume();
        assertEquals(App.getUserSettings().getStartScreen(), started(first.get()).getComponent().getClassName());
    }

    @Test
    public void theFirstSignInScreenAfterTheStartShowsTheServersNetworks() throws Exception {
        // Robolectric refuses binding to DownloadService from here on, so the launcher's bind to
        // it fails instead of running the service.
        shadowOf(App).declareComponentUnbindable(new ComponentName(App, DownloadService.class));
        // The launcher intent goes to LocalStore, which starts the registration screen opened
        // next.
        Activity launcher = open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(App, LocalStore.class));
        RegistrationActivity first = open(started(launcher));
        first.findViewById(R.id.registration_continue).performClick();
        // Declining the alert goes on without signing in, and started(first) takes the screen it
        // opens.
        press(alert(null), DialogInterface.BUTTON_NEGATIVE);
        started(first);
        OrderScreens.idle(); // the store opens; a moment later the user goes to sign in
        ViewGroup buttons = (ViewGroup) signInScreen().findViewById(R.id.social_signin_container);
        // The buttons are tagged with network names, facebook first and twitter second.
        assertEquals("facebook", buttons.getChildAt(0).getTag());
        assertEquals("twitter", buttons.getChildAt(1).getTag());
    }

    @Test
    public void aSignedInUserSignsOutAndSignsInAgainWithThePassword() throws Exception {
        Service user = App.getServiceRegistrar().registerUniversal(null, App.config.defaultServiceName, "reader@example.com", "secret", "Phone");
        Accounts accounts = open(App.getIntents().getAccountIntent().putExtra("service_id", user.id));
        Dialog before = ShadowDialog.getLatestDialog();
        // The first account row holds a sign_out item, and clicking it brings a confirmation
        // alert.
        row((ViewGroup) ((ViewGroup) accounts.findViewById(R.id.accounts_content)).getChildAt(0), App.getString(R.string.sign_out)).performClick();
        press(alert(before), DialogInterface.BUTTON_POSITIVE);
        waitUntilFinishing(accounts);
        // After sign-out the current service falls back to a device account.
        assertTrue(ServiceRegistry.getCurrent().isDeviceAccount());

        Authorization screen = signInScreen();
        signIn(screen, "reader@example.com", "secret");
        waitUntilFinishing(screen);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("reader@example.com", ServiceRegistry.getCurrent().userName);
    }

    @Test
    public void anEmptyLoginShowsTheCodesErrorAndAWrongPasswordTheServersUntilCancelled() throws Exception {
        // The test starts from a default device account, and a refused sign-in must leave that
        // account current.
        App.getServiceRegistrar().registerDefaultDevice();
        Authorization screen = signInScreen();
        // An empty login is caught on the screen itself with no alert, only the field's error, so
        // before still marks the dialog from the start when the next alert is awaited.
        Dialog before = signIn(screen, "", "secret");
        assertEquals(App.getString(R.string.error_empty_username), ((EditText) screen.findViewById(R.id.authorization_user_name)).getError());

        signIn(screen, "reader@example.com", "wrong");
        Dialog refused = alert(before);
        // The text is the server's message as sent, not a string resource.
        assertEquals("Invalid user name or password.", message(refused));
        // Cancelling the refusal finishes the screen with RESULT_CANCELED.
        press(refused, DialogInterface.BUTTON_NEGATIVE);
        waitUntilFinishing(screen);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(ServiceRegistry.getCurrent().isDeviceAccount());
    }

    @Test
    public void aSignInThatFailsAfterSignUpEndsTheSignUpScreenWhenCancelled() throws Exception {
        App.getServiceRegistrar().registerDefaultDevice();
        // the server lists the new account's service, then refuses it until the address is confirmed
        screens.server.handle("universal-register", new StubServer.Call() {
            public StubServer.Reply answer(StubServer.Request request) throws StubServer.CallException {
                if (request.text("service-name") == null) {
                    return StubServer.Reply.xml().add("service-name", App.config.defaultServiceName);
                }
                throw new StubServer.CallException(403, "Please confirm your e-mail address first.");
            }
        });
        CreateAccount signUp = open(App.getIntents().createSignUpIntent(null));
        type(signUp, R.id.user_email, "new@example.com");
        type(signUp, R.id.user_pwd, "secret7");
        type(signUp, R.id.user_first_name, "Nina");
        type(signUp, R.id.user_last_name, "New");
        signUp.findViewById(R.id.registration_process_button).performClick();
        Dialog refused = alert(null);
        assertEquals("Please confirm your e-mail address first.", message(refused));
        // Cancelling the refusal finishes the sign-up screen itself.
        press(refused, DialogInterface.BUTTON_NEGATIVE);
        waitUntilFinishing(signUp);
    }

    @Test
    public void passwordRecoveryAnswersForAKnownAndAnUnknownLogin() throws Exception {
        App.getServiceRegistrar().registerDefaultDevice();
        Authorization screen = signInScreen();
        screen.findViewById(R.id.authorization_btn_recovery).performClick();
        type(screen, R.id.recovery_user_name, "reader@example.com");
        screen.findViewById(R.id.recovery_btn_recovery).performClick();
        Dialog sent = alert(null);
        assertEquals(App.getString(R.string.password_recovery_success), message(sent));
        // After a successful recovery the view switcher is back at child 0.
        assertEquals(0, screen.viewSwitcher.getDisplayedChild());

        screen.findViewById(R.id.authorization_btn_recovery).performClick();
        type(screen, R.id.recovery_user_name, "nobody@example.com");
        screen.findViewById(R.id.recovery_btn_recovery).performClick();
        // alert(sent) waits for an alert newer than the success one; for an unknown login the
        // server's own message is shown.
        assertEquals("There is no account with the login nobody@example.com.", message(alert(sent)));
    }

    @Test
    public void aWebNetworkSignInEndsSignedInOnlyWithAKeyTheServerGaveOut() throws Exception {
        App.getServiceRegistrar().registerDefaultDevice();
        networksLoaded();
        Authorization screen = signInScreen();
        ViewGroup buttons = (ViewGroup) screen.findViewById(R.id.social_signin_container);
        // Twitter signs in through a ShareAuthDialog whose web view was pointed at the server's
        // requestauthorization page carrying a key.
        buttons.findViewWithTag("twitter").performClick();
        ShareAuthDialog page = (ShareAuthDialog) ShadowDialog.getLatestDialog();
        String url = shadowOf(page.content.webView).getLastLoadedUrl();
        assertTrue(read(url).contains("Sign in with twitter"));
        // Takes the value of the key parameter, so a URL ending in
        // requestauthorization?key=abc&x=1 gives abc; with no key parameter the whole URL comes
        // back unchanged.
        String key = url.replaceAll(".*[?&]key=([^&]*).*", "$1");
        String result = read(url.substring(0, url.indexOf("requestauthorization")) + "authorize?key=" + key + "&login=ann");
        Matcher link = Pattern.compile("href=\"([^\"]*)\"").matcher(result);
        assertTrue(link.find());
        // The first href in the reply, with &amp; unescaped, is handed to the dialog's web client
        // as if the web view were navigating to it.
        page.webClient.shouldOverrideUrlLoading(page.content.webView, link.group(1).replace("&amp;", "&"));

        waitUntilFinishing(screen);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The server's account for the current activation number must be twitter:ann, which ties
        // the app's sign-in to the key the server issued.
        assertEquals("twitter:ann", screens.server.accounts.find(ServiceRegistry.getCurrent().activationNumber).userName);
    }

    @Test
    public void aFacebookSignInGoesOnFromTheLoginScreensResult() throws Exception {
        App.getServiceRegistrar().registerDefaultDevice();
        networksLoaded();
        Authorization screen = signInScreen();
        ((ViewGroup) screen.findViewById(R.id.social_signin_container)).findViewWithTag("facebook").performClick();
        // Clicking facebook starts the Facebook login activity, and its intent carries the request
        // the result must answer.
        Intent login = started(screen);
        Bundle request = login.getBundleExtra("com.facebook.LoginFragment:Request");
        Object loginRequest = request.getParcelable("request");
        // The token carries the app's facebook_app_id, user id "1001" and only the email
        // permission.
        AccessToken token = new AccessToken("fb-token-ann", App.getString(R.string.facebook_app_id), "1001",
                Collections.singleton("email"), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        // createTokenResult is called through reflection with access forced, to build the result
        // the login activity would return for this request.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", loginRequest.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        // Delivered to the screen as the login activity's result, under the extra key the SDK
        // reads it from.
        shadowOf(screen).receiveResult(login, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", (android.os.Parcelable) tokenResult.invoke(null, loginRequest, token)));

        waitUntilFinishing(screen);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The server names the account after the token, and the accounts screen then shows a row
        // with that name.
        assertEquals("facebook:fb-token-ann", screens.server.accounts.find(ServiceRegistry.getCurrent().activationNumber).userName);
        Accounts accounts = open(App.getIntents().getAccountIntent().putExtra("service_id", ServiceRegistry.getCurrent().id));
        row((ViewGroup) ((ViewGroup) accounts.findViewById(R.id.accounts_content)).getChildAt(0), "facebook:fb-token-ann");
    }

    /** The page at the address, as a browser gets it (an error status fails). */
    public static String read(String url) throws Exception {
        // The stream is closed in the finally. With \A as delimiter next() returns the whole body
        // as UTF-8, and an empty body throws NoSuchElementException.
        InputStream in = new URL(url).openStream();
        try {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }
}
