package com.evsanor.pressreader.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.dialog.Sections;
import com.evsanor.pressreader.android.navigation.Navigation;
import com.evsanor.pressreader.android.registration.RegistrationViewAnalyser;
import com.evsanor.pressreader.android.registration.SubscriptionPlan;
import com.evsanor.pressreader.android.se.SeConfig;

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
        // SINGLE_TOP makes an open library take the intent in onNewIntent. Without it, CLEAR_TOP
        // would finish that library and create it again.
        return getMyLibraryIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /**
     * The sign-in screen, the edition's own in the edition. With toLocalStore the store opens
     * after signing in; the issue result, when given, is the issue the user was ordering.
     */
    public Intent createSignInIntent(boolean toLocalStore, GetIssuesResponse issues) {
        // The edition and the regular app have different sign-in activities. The test is whether
        // the configuration is a SeConfig.
        Intent intent = new Intent(context, isEdition() ? com.evsanor.pressreader.android.se.Authorization.class : Authorization.class).putExtra("toLocalStore", toLocalStore);
        // The extra is set only when there is an issue result, so the target can tell "no issue"
        // by the missing extra.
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

    /**
     * The audio edition of an issue, played by the device's audio player: the service's "radio"
     * address with the cid and the yyyyMMdd date. With newTask the player starts in a task of
     * its own (for a caller outside an activity).
     */
    public Intent createRadioIntent(String title, String cid, String date, String serviceName, boolean newTask) {
        // appendQueryParameter encodes cid and date. The address ends in
        // "radio?cid=<cid>&date=<date>", after the service's request address.
        Uri uri = Uri.parse(ResourceUrl.instance.buildRequestUrl(ServiceRegistry.get(serviceName), null, "radio"))
                .buildUpon().appendQueryParameter("cid", cid).appendQueryParameter("date", date).build();
        // setData alone would clear the type, and setType alone would clear the data. The player
        // is matched on both, so they are set together.
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "audio/*").putExtra(Intent.EXTRA_TITLE, title);
        if (newTask) {
            // An activity started from a context that is not an activity needs
            // FLAG_ACTIVITY_NEW_TASK, or Android refuses to start it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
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

    /** The map and lists of opinion trends. */
    public Intent getOpinionTrendsIntent() {
        return new Intent(context, OpinionTrendsActivity.class);
    }

    /** A section of the news feed: its top news, the user's bookmarks or the user's topics. */
    public Intent getSectionIntent(Sections.Section section) {
        // The extra is the enum constant's name. Renaming a Sections.Section constant changes the
        // value the news feed reads.
        return new Intent(context, Newsfeed.class).putExtra("section", section.name());
    }

    /** The signed-in user's profile. */
    public Intent getProfileIntent() {
        return getScreenIntent(Navigation.Screen.Profile);
    }

    /** The accounts of the registered services; the edition has its own accounts screen. */
    public Intent getAccountIntent() {
        return new Intent(context, isEdition() ? com.evsanor.pressreader.android.se.Accounts.class : Accounts.class);
    }

    /** The settings. */
    public Intent getSettingsIntent() {
        return new Intent(context, Settings.class);
    }

    /** The page about the company, on the back end's server. */
    public Intent getAboutUsIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(ResourceUrl.getServerUrl() + "about-us"));
    }

    /** The company's blog, on the back end's server. */
    public Intent getBlogIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(ResourceUrl.getServerUrl() + "blog"));
    }

    /** The help center at a topic (a screen's name), as getHelpIntent gives it. */
    public static Intent helpFor(String topic) {
        // This goes through the app's ReaderIntents instance, so it needs no context of its own.
        return PressReaderApp.App.getIntents().getHelpIntent(topic);
    }

    /** The help center (its address as the server lists it), at the topic or (null) at its start. */
    public Intent getHelpIntent(String topic) {
        // A null topic gives the help center's bare address. Topic "Settings" gives "<help
        // center>#Settings", with the topic appended as it is.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(ResourceUrl.helpCenter.resolve(null) + (topic != null ? "#" + topic : "")));
    }

    /**
     * The article screen on one article ("article_id") of the library's current issue, which the
     * reader has made current. It may return the page to go to and the article shown
     * ("com.evsanor.pressreader.android.PageNumber", "com.evsanor.pressreader.android.ArticleId").
     */
    public Intent articleIntent(String articleId) {
        return new Intent(context, ArticleView.class).putExtra("article_id", articleId);
    }

    /**
     * The listening screen on an issue (cid and date yyyyMMdd); with autoPlay it starts reading at
     * once. The caller may add "issue_article_id" or "issue_page" to start from.
     */
    public Intent listenIntent(String title, String cid, String issueDate, String serviceName, boolean autoPlay) {
        return new Intent(context, ListenActivity.class)
                .putExtra("title", title)
                .putExtra("cid", cid)
                .putExtra("issue_date", issueDate)
                .putExtra("service_name", serviceName)
                .putExtra("auto_play", autoPlay);
    }

    /** A web page, in the browser. */
    public static Intent webViewIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /** The start screen chosen in the settings, the library unless the user picked another. */
    public static Intent home() {
        // The class name comes from the settings as a string, so a name with no activity fails
        // only when started. CLEAR_TOP drops the screens above an open instance of it.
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

    /**
     * A screen named by its place in the app's navigation. The profile is the account screen of
     * the current service.
     */
    public static Intent getScreenIntent(Navigation.Screen screen) {
        // Every screen gets the accounts intent. Only Profile with a current service adds
        // "service_id".
        Intent intent = PressReaderApp.App.getIntents().getAccountIntent();
        Service current = ServiceRegistry.getCurrent();
        if (screen == Navigation.Screen.Profile && current != null) {
            intent.putExtra("service_id", current.id);
        }
        return intent;
    }

    /** A web page of the edition, such as its home page (the server's when none is set), opened in the browser. */
    public static Intent createHomeIntent(String url) {
        // A null or empty url opens the server's own address.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(TextUtils.isEmpty(url) ? ResourceUrl.getServerUrl() : url));
    }

    /** The se edition is selected by its configuration (bool se_edition), see PressReaderApp. */
    private static boolean isEdition() {
        // Reads the app's configuration at each call, not once.
        return PressReaderApp.App.getConfig() instanceof SeConfig;
    }

    /** The payment options for an issue the order server did not give out. */
    public static Intent issueIntent(GetIssuesResponse issues) {
        return new Intent(PressReaderApp.App, PaymentOptions.class).putExtra("get_issues_result", issues);
    }
}
