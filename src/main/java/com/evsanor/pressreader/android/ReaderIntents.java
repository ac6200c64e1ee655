package com.evsanor.pressreader.android;

import android.content.Context;
import android.content.Intent;

import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.registration.RegistrationViewAnalyser;
import com.evsanor.pressreader.android.registration.SubscriptionPlan;

/**
 * Builds the intent of every screen, reached as {@code PressReaderApp.App.getIntents()}. Each
 * intent names its activity class, so a caller can compare it with the screen it is on. The
 * extras are the ones the target screen reads; callers add their own on top.
 */
public class ReaderIntents {
    private final Context context;

    public ReaderIntents(Context context) {
        this.context = context;
    }

    /**
     * The first step for a user with no registered service: the registration screen. It hands
     * all of its extras to its form, so whatever the caller adds (such as the screen to return
     * to) reaches the flow.
     */
    public Intent getStartIntent() {
        return new Intent(context, RegistrationActivity.class);
    }

    /** The publication store. */
    public Intent getPublicationsIntent() {
        return new Intent(context, LocalStore.class);
    }

    /** The issue page of a publication; the caller adds "new_order_cid" and the rest. */
    public Intent getNewOrderIntent() {
        return new Intent(context, NewOrder.class);
    }

    /** The issue page of the publication with this cid. */
    public Intent getIssueIntent(String cid) {
        return getNewOrderIntent().putExtra("new_order_cid", cid);
    }

    /** The library of downloaded issues. */
    public Intent getMyLibraryIntent() {
        return new Intent(context, MyLibrary.class);
    }

    /**
     * The store's library-backed filters (Downloaded, PurchaseAdvices) are not lists of the store:
     * both open the library, which holds the downloaded and the purchased issues.
     */
    public Intent getFilterIntent(NewspaperFilter.FilterType type) {
        return getMyLibraryIntent();
    }

    /**
     * The screen the download notifications open: the library, brought back to the front when it
     * is already open so that its onNewIntent handles an "issue_id" extra.
     */
    public Intent getMainActivityIntent() {
        return getMyLibraryIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /**
     * The sign-in screen. With toLocalStore the store opens after signing in; the issue result,
     * when given, is the issue the user was ordering.
     */
    public Intent createSignInIntent(boolean toLocalStore, GetIssuesResponse issues) {
        Intent intent = new Intent(context, Authorization.class).putExtra("toLocalStore", toLocalStore);
        if (issues != null) {
            intent.putExtra("get_issues_result", issues);
        }
        return intent;
    }

    /** The sign-up screen; the issue result, when given, is the issue the user was ordering. */
    public Intent createSignUpIntent(GetIssuesResponse issues) {
        Intent intent = new Intent(context, CreateAccount.class);
        if (issues != null) {
            intent.putExtra("get_issues_result", issues);
        }
        return intent;
    }

    /** The reader on the library's current issue. */
    public Intent createReaderIntent() {
        return new Intent(context, NewspaperView.class);
    }

    /** The hot spot map. */
    public Intent getHotspotIntent() {
        return new Intent(context, HotSpotMapActivity.class);
    }

    /** The start screen chosen in the settings, the library unless the user picked another. */
    public static Intent home() {
        return new Intent().setClassName(PressReaderApp.App, PressReaderApp.App.getUserSettings().getStartScreen())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /** Registration for a subscription plan, with the billing details known so far. */
    public static Intent registration(SubscriptionPlan plan, RegistrationViewAnalyser.BillingInfoUiData billingInfo, Service service) {
        return new Intent(PressReaderApp.App, RegistrationActivity.class)
                .putExtra("selected_subscription", plan)
                .putExtra("billing_info", billingInfo)
                .putExtra("extra_service", service);
    }

    /** The payment options for an issue the order server did not give out. */
    public static Intent issueIntent(GetIssuesResponse issues) {
        return new Intent(PressReaderApp.App, PaymentOptions.class).putExtra("get_issues_result", issues);
    }
}
