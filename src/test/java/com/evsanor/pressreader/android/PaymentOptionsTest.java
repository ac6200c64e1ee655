/*
 * Drives the payment flow that a paid issue's order leads to, with a new stub server for each
 * test. Each test opens the order for issue 1001 through OrderScreens, follows the started intent
 * into PaymentOptions, and goes on into sign-in, the plan list, payment confirmation, the billing
 * form or registration, building each screen from the intent its caller started. A finished
 * screen's result is handed back to its caller with receiveResult. The server's wallet, shelf and
 * stored billing details are set or read directly to steer and check each outcome.
 */
package com.evsanor.pressreader.android;

import static com.evsanor.pressreader.android.AccountScreens.open;
import static com.evsanor.pressreader.android.AccountScreens.press;
import static com.evsanor.pressreader.android.AccountScreens.started;
import static com.evsanor.pressreader.android.AccountScreens.row;
import static com.evsanor.pressreader.android.AccountScreens.type;
import static com.evsanor.pressreader.android.AuthorizationTest.alert;
import static com.evsanor.pressreader.android.OrderScreens.message;
import static com.evsanor.pressreader.android.OrderScreens.waitFor;
import static com.evsanor.pressreader.android.PressReaderApp.App;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.evsanor.pressreader.android.registration.SubscriptionPlan;
import com.evsanor.pressreader.android.view.LabeledEditTextLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.CatalogCalls;
import server.StubServer;

/** Paying for an issue from its order: the payment options, plans, in-app purchase and billing details. */
@RunWith(RobolectricTestRunner.class)
public class PaymentOptionsTest {
    /**
     * Set up again for each test; its constructor registers only the device, so every test starts
     * with no user signed in.
     */
    private OrderScreens screens;

    /**
     * Runs before each test, so no server, settings or registration from an earlier test is
     * reused.
     */
    @Before
    public void start() throws Exception {
        screens = new OrderScreens();
    }

    /**
     * Stops this test's server so that it doesn't outlive the test.
     */
    @After
    public void stop() {
        screens.stop();
    }

    /** The payment screen a signed-out reader gets for a paid issue's order, with its options listed. */
    private PaymentOptions paymentOptions() throws Exception {
        // No date is given, and for a reader who isn't signed in the main button starts the
        // payment screen; nextStarted waits for that intent.
        screens.open("1001", null).okButton.performClick();
        final PaymentOptions options = open(OrderScreens.nextStarted());
        // The options list fills in after the screen has loaded, so looking up rows before a first
        // child appears would find none.
        waitFor(new OrderScreens.Check() {
            public Object value() {
                return options.productsView.getChildCount() > 0 ? Boolean.TRUE : null;
            }
        });
        return options;
    }

    /** The screen asked for sign-in: the reader signs in there, and the result comes back. */
    private void signInFrom(Activity caller) throws Exception {
        // This intent is kept so that the sign-in result can be handed back against the request
        // the caller made.
        Intent intent = started(caller);
        final Authorization signIn = open(intent);
        type(signIn, R.id.authorization_user_name, "reader@example.com");
        type(signIn, R.id.authorization_password, "secret");
        signIn.findViewById(R.id.authorization_btn_authorize).performClick();
        // Only once sign-in has finished is its result code final; the caller then gets that code
        // with no data.
        finished(signIn);
        shadowOf(caller).receiveResult(intent, shadowOf(signIn).getResultCode(), null);
    }

    /**
     * Polls through waitFor and fails with "timed out" if the activity hasn't started finishing
     * after 200 tries.
     */
    private static void finished(final Activity activity) throws InterruptedException {
        waitFor(new OrderScreens.Check() {
            public Object value() {
                return activity.isFinishing() ? Boolean.TRUE : null;
            }
        });
    }

    /** Fills the billing details form with the card and sends it. */
    static void sendCard(BillingInfo form, String number) {
        type(form, R.id.payment_credit_card_holder, "Ann Reader");
        type(form, R.id.payment_credit_card_number, number);
        type(form, R.id.payment_credit_cvv, "123");
        type(form, R.id.payment_credit_card_street, "1 Main St");
        type(form, R.id.payment_credit_card_city, "Springfield");
        type(form, R.id.payment_credit_card_zip, "12345");
        ((Spinner) form.findViewById(R.id.payment_credit_card_expire_year)).setSelection(2);
        form.findViewById(R.id.billing_info_process_button).performClick();
    }

    private boolean owns(String issue) throws Exception {
        CatalogCalls.Shelf shelf = screens.server.catalog.shelf(screens.account());
        // The shelf is server state that request handling may change on another thread, so it is
        // read while holding its lock.
        synchronized (shelf) {
            return shelf.ownedIssues.contains(issue);
        }
    }

    /**
     * A signed-out reader sees the plan prices, a single issue and "not now". Choosing all plans
     * first asks for sign-in, and picking Monthly returns a plan whose id is "monthly".
     */
    @Test
    public void aPaidIssuesOrderOffersTheServersPlansAfterSignIn() throws Exception {
        PaymentOptions options = paymentOptions();
        assertEquals("$29.99", ((TextView) row(options.productsView, "Monthly").findViewById(R.id.payment_option_price)).getText().toString());
        assertEquals("$1.99", ((TextView) row(options.productsView, App.getString(R.string.payment_option_single_issue, "The Morning Herald"))
                .findViewById(R.id.payment_option_price)).getText().toString());
        // This row is only looked up, so the check is that it is listed.
        row(options.productsView, App.getString(R.string.payment_option_not_now));
        row(options.productsView, App.getString(R.string.payment_option_all_plans)).performClick();
        signInFrom(options);

        // After sign-in, the next screen started by the options screen is the plan list.
        SubscriptionPlans plans = open(started(options));
        RecyclerView list = (RecyclerView) plans.findViewById(R.id.subscription_plans_list);
        row(list, "Yearly");
        row(list, "Weekend print and digital");
        assertEquals("90 days", ((TextView) row(list, "Monthly").findViewById(R.id.subscription_back_issues)).getText().toString());
        row(list, "Monthly").performClick();
        // Clicking a plan sets the list's result intent, which carries the chosen plan as a
        // parcel.
        assertEquals("monthly", ((SubscriptionPlan) shadowOf(plans).getResultIntent().getParcelableExtra("selected_subscription")).id);
    }

    @Test
    public void anInAppPurchaseEndsUnpaidEvenWhenTheProductWasOwned() throws Exception {
        PaymentOptions options = paymentOptions();
        View inApp = row(options.productsView, App.getString(R.string.payment_option_in_app));
        assertEquals("$1.99", ((TextView) inApp.findViewById(R.id.payment_option_price)).getText().toString());
        // The fake billing store records "issue.1001" as already owned before the in-app row is
        // clicked.
        IInAppBillingService.Store.instance.markPaid("issue.1001");
        inApp.performClick();
        // Gives the purchase's background work time to finish before the outcome is checked.
        OrderScreens.idle();

        assertNull(shadowOf(options).getNextStartedActivity());
        assertFalse(options.isFinishing());
        // The billing API's getPurchases, version 3 with item type "inapp": an empty data list
        // shows that no purchase is left recorded.
        assertTrue(IInAppBillingService.Store.instance.getPurchases(3, App.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
        assertFalse(owns("1001/2024-05-10"));
    }

    @Test
    public void theIssueIsBoughtWithACardTheServerTakesOnceTheCardIsCharged() throws Exception {
        PaymentOptions options = paymentOptions();
        row(options.productsView, App.getString(R.string.payment_option_single_issue, "The Morning Herald")).performClick();
        signInFrom(options);
        PaymentConfirmation confirmation = open(started(options));
        confirmation.findViewById(R.id.payment_confirmation_pay).performClick();
        Intent billing = started(confirmation);
        BillingInfo form = open(billing);

        // An empty card number is caught on the form itself and shown as a required-field error on
        // that field.
        sendCard(form, "");
        assertEquals(App.getString(R.string.error_field_required),
                ((LabeledEditTextLayout) form.findViewById(R.id.payment_credit_card_number)).getTextView().getError());
        // The second number draws an alert with the server's refusal; after the positive button is
        // pressed, the form stays open for another try.
        sendCard(form, "6011 1111 1111 1117");
        Dialog refused = alert(null);
        assertEquals("We don't take Discover cards; use Visa, MasterCard, AmericanExpress.", message(refused));
        press(refused, DialogInterface.BUTTON_POSITIVE);
        // The form finishes after an accepted card, and its result intent gives the confirmation
        // screen the card line it shows.
        sendCard(form, "4111 1111 1111 1111");
        finished(form);
        shadowOf(confirmation).receiveResult(billing, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertEquals("Visa ending in 1111", ((TextView) confirmation.findViewById(R.id.payment_confirmation_card)).getText().toString());

        // The server charges the card only from here on, so this payment goes through.
        screens.wallet().cardCharged = true;
        confirmation.findViewById(R.id.payment_confirmation_pay).performClick();
        // The alert that follows the payment is acknowledged, and only then does the confirmation
        // screen finish with RESULT_OK.
        press(alert(refused), DialogInterface.BUTTON_POSITIVE);
        finished(confirmation);
        assertEquals(Activity.RESULT_OK, shadowOf(confirmation).getResultCode());
        assertTrue(owns("1001/2024-05-10"));
        // The server keeps only the last four digits of the number and masks the rest.
        assertEquals("************1111", screens.server.registration.billing(screens.account()).get("card-number"));
    }

    /**
     * Picking Monthly leads through sign-in to registration at the plan step. The first subscribe
     * after the card is entered is declined because the wallet's card isn't charged, and the
     * second, once it is, ends with a plan end date on the server.
     */
    @Test
    public void aChosenPlanOpensItsRegistrationStepAndSubscribesOnceTheCardIsCharged() throws Exception {
        PaymentOptions options = paymentOptions();
        row(options.productsView, "Monthly").performClick();
        signInFrom(options);
        RegistrationActivity registration = open(started(options));
        assertEquals("Monthly", ((TextView) registration.findViewById(R.id.registration_plan_title)).getText().toString());
        // Child 1 of the registration flipper is the plan's step.
        assertEquals(1, registration.registrationFragment.viewFlipper.getDisplayedChild());

        registration.findViewById(R.id.registration_plan_subscribe).performClick();
        Intent billing = started(registration);
        BillingInfo form = open(billing);
        sendCard(form, "5555 5555 5555 4444");
        finished(form);
        shadowOf(registration).receiveResult(billing, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        // The wallet hasn't charged the card yet, so this subscribe draws the "declined" alert.
        registration.findViewById(R.id.registration_plan_subscribe).performClick();
        Dialog declined = alert(null);
        assertEquals("The payment was declined.", message(declined));
        press(declined, DialogInterface.BUTTON_POSITIVE);

        screens.wallet().cardCharged = true;
        registration.findViewById(R.id.registration_plan_subscribe).performClick();
        finished(registration);
        assertEquals(Activity.RESULT_OK, shadowOf(registration).getResultCode());
        // A plan end date on the wallet shows that the subscription was recorded.
        assertTrue(screens.wallet().planEnd != null);
    }

    /**
     * The form is opened directly for a signed-in user, and the server's billing update answers
     * with a status message and no error about the card.
     */
    @Test
    public void aBillingRefusalOtherThanTheCardsIsShownAndTheFormStays() throws Exception {
        screens.signIn();
        // Replaces the reply to "update-billing-info" on this test's server only.
        screens.server.handle("update-billing-info", new StubServer.Call() {
            public StubServer.Reply answer(StubServer.Request request) {
                return StubServer.Reply.xml().add("status", "Billing details can't change while a payment is pending.");
            }
        });
        BillingInfo form = open(new Intent(App, BillingInfo.class));
        sendCard(form, "4111 1111 1111 1111");
        assertEquals("Billing details can't change while a payment is pending.", message(alert(null)));
        // After the refusal, the form stays open so the details can be sent again.
        assertFalse(form.isFinishing());
    }
}
