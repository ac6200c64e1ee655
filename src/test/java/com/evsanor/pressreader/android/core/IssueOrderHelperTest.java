/*
 * Covers where the order screen's main button leads for each server state, with a new stub server
 * for each test. Before a screen is opened, the tests set the wallet's credits, plan end or card
 * charge, and then read the outcome from the next alert's message, the class of the next started
 * activity and the issues on the server's shelf. order() presses the button and returns the first
 * alert that wasn't already showing before.
 */
package com.evsanor.pressreader.android.core;

import static com.evsanor.pressreader.android.OrderScreens.message;
import static com.evsanor.pressreader.android.OrderScreens.nextDialog;
import static com.evsanor.pressreader.android.OrderScreens.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.evsanor.pressreader.android.NewOrder;
import com.evsanor.pressreader.android.NewspaperView;
import com.evsanor.pressreader.android.OrderScreens;
import com.evsanor.pressreader.android.PaymentOptions;
import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.CatalogCalls;

/** The order flow (IssueOrderHelper) as the order screen's main button starts it, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class IssueOrderHelperTest {
    private OrderScreens screens;

    @Before
    public void start() throws Exception {
        screens = new OrderScreens();
    }

    @After
    public void stop() {
        screens.stop();
    }

    private Dialog order(NewOrder screen) throws Exception {
        // The dialog showing before the press is recorded, so nextDialog waits for a new alert and
        // not one left from an earlier screen.
        Dialog before = ShadowDialog.getLatestDialog();
        screen.okButton.performClick();
        return nextDialog(before);
    }

    private boolean owns(String issue) throws Exception {
        CatalogCalls.Shelf shelf = screens.server.catalog.shelf(screens.account());
        synchronized (shelf) {
            return shelf.ownedIssues.contains(issue);
        }
    }

    /**
     * A signed-out reader is sent to the payment screen with the issue's price. Once signed in,
     * the same issue gets a price prompt; without a charged card the purchase is declined and the
     * issue isn't owned, and with one the issue opens and is owned.
     */
    @Test
    public void aPaidIssueWithoutCreditsEndsInThePaymentScreenOrThePricePrompt() throws Exception {
        screens.open("1001", null).okButton.performClick();
        Intent payment = nextStarted();
        assertEquals(PaymentOptions.class.getName(), payment.getComponent().getClassName());
        assertEquals("$1.99", ((GetIssuesResponse) payment.getParcelableExtra("get_issues_result")).getPrice());

        // After sign-in the same order no longer starts the payment screen; it prompts with the
        // price.
        screens.signIn();
        Dialog price = order(screens.open("1001", null));
        assertEquals("This issue costs $1.99. Buy it?", message(price));
        ((AlertDialog) price).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("The payment was declined.", message(nextDialog(price)));
        assertFalse(owns("1001/2024-05-10"));

        // From here on the server charges the card, so the same purchase succeeds.
        screens.wallet().cardCharged = true;
        price = order(screens.open("1001", null));
        ((AlertDialog) price).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(NewspaperView.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(owns("1001/2024-05-10"));
    }

    /**
     * One credit pays for issue 2001; the server's alert is shown once as a dialog and is no
     * longer pending afterwards.
     */
    @Test
    public void aCreditPaysForAPaidIssueAndTheServersAlertIsShownOnce() throws Exception {
        screens.wallet().credits = 1;
        NewOrder screen = screens.open("2001", null);
        Dialog alert = order(screen);
        assertEquals("One credit paid for this issue; credits left: 0.", message(alert));
        assertTrue(owns("2001/2024-05-10"));
        // An empty pending list shows that the server's message was taken up and won't be shown
        // again.
        assertTrue(HttpRequestHelper.pendingMessages().isEmpty());
        ((AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(NewspaperView.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * With a plan ending in the future and 2 credits, a dialog asks before a credit is spent, and
     * declining keeps both credits. With a plan that has ended and no credits, the order is
     * reported as an inactive subscription.
     */
    @Test
    public void aTrialPlanAsksBeforeACreditIsSpentAndAnEndedPlanIsReportedInactive() throws Exception {
        screens.signIn();
        screens.wallet().planEnd = "2999-12-31";
        screens.wallet().credits = 2;
        Dialog trial = order(screens.open("1001", null));
        // The message is passed as the failure text, so a mismatch shows the whole dialog message.
        assertTrue(message(trial), message(trial).endsWith(PressReaderApp.App.getString(R.string.remaining_credits_format, 2)));
        ((AlertDialog) trial).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(2, screens.wallet().credits);
        assertFalse(owns("1001/2024-05-10"));

        screens.wallet().planEnd = "2000-01-31";
        screens.wallet().credits = 0;
        Dialog inactive = order(screens.open("1001", null));
        assertEquals(PressReaderApp.App.getString(R.string.error_inactive_subscription), message(inactive));
    }

    @Test
    public void anIssueTheServerDoesNotHaveIsReportedWithItsAccessCode() throws Exception {
        // The server has no issue 1002 for this date, and its error message is shown as it is.
        Dialog error = order(screens.open("1002", "2024-05-11"));
        assertEquals("This issue is not available yet.", message(error));
    }

    @Test
    public void anUnreachableServerOffersARetryThatGoesOn() throws Exception {
        // The screen loads while the server is still up, so only the order's own request fails.
        NewOrder screen = screens.open("1001", null);
        int port = screens.server.getPort();
        screens.server.stop();
        Dialog retry = order(screen);
        // The server restarts on the same port the app was given, so the retried request reaches
        // it.
        screens.server.start(port);
        ((AlertDialog) retry).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(PaymentOptions.class.getName(), nextStarted().getComponent().getClassName());
    }
}
