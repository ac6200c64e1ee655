package com.evsanor.pressreader.android.core.account;

import android.text.TextUtils;

import com.evsanor.pressreader.android.core.LocalResourceChecker;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.ServiceStatus;
import com.evsanor.pressreader.android.core.config.Configuration;
import com.evsanor.pressreader.android.core.preferences.UserSettings;

/**
 * What the account in use may do, as the registered service in use (ServiceRegistry.getCurrent),
 * its last known status (LocalResourceChecker.getServiceStatus) and this build tell it. It is a
 * snapshot: PressReaderApp.account() makes a new one on each call, so it follows sign-ins,
 * sign-outs and status changes.
 */
public class AccountState {
    /** The credits one order takes from a trial. */
    private static final int ORDER_CREDITS = 1;

    /** A user is signed in to the service in use (not only the device's anonymous account). */
    public final boolean signedIn;
    /** The account reads on a trial: a plan whose issues are counted by credits. */
    public final boolean trial;
    /** Trial credits may be spent on orders: the account is a user's, with a plan. */
    public final boolean trialAllowed;
    /** This build is the lite one, without the full version's features. */
    public final boolean lite;
    /** The credits a service must have left for an order to be placed through it. */
    public final int minCredits = ORDER_CREDITS;
    public final boolean opinionsEnabled;
    public final boolean newsfeedEnabled;
    public final boolean socialSignInEnabled;
    /** The name shown in place of PressReader when the app is branded. */
    public final String brandName;

    private final String email;
    private final boolean hasLogin;
    private final boolean branded;
    private final boolean restricted;
    private final boolean bookmarks;
    private final boolean subscribed;

    public AccountState(Service service, ServiceStatus status, UserSettings settings, Configuration config) {
        signedIn = service != null && service.isAuthorized();
        // A subscription whose status has expired counts as none.
        subscribed = status != null && status.subscribed && !status.isExpired();
        // status is not null here, because subscribed is true only when it is not.
        trial = subscribed && status.credits > 0;
        trialAllowed = signedIn;
        // config and settings must not be null; only service and status may be.
        lite = !config.hasFullVersion;
        opinionsEnabled = config.hasOpinionTrends;
        newsfeedEnabled = config.hasNewsFeed;
        socialSignInEnabled = settings.hasLogin && config.isSocialEnabled();
        brandName = config.brandName;
        branded = config.isBranded();
        restricted = config.isRestricted();
        bookmarks = config.hasBookmarks();
        hasLogin = settings.hasLogin;
        if (service == null) {
            email = "";
        } else {
            // A blank email falls back to accountName, which may itself be null; getEmail maps
            // null to "".
            email = !TextUtils.isEmpty(service.email) ? service.email : service.accountName;
        }
    }

    /** The account of the service in use. */
    public static AccountState current(UserSettings settings, Configuration config) {
        Service service = ServiceRegistry.getCurrent();
        // Without a service there is no status either, so subscribed and trial are false.
        ServiceStatus status = service != null ? LocalResourceChecker.getCachedStatus(service) : null;
        return new AccountState(service, status, settings, config);
    }

    /** The address (or account name) the account goes by; "" without a registered service. */
    public String getEmail() {
        return email != null ? email : "";
    }

    /** Users have accounts in this build: they may sign in, and are asked to. */
    public boolean isRegistered() {
        return hasLogin;
    }

    /** Issues may be bought with the account: a user is signed in to it. */
    public boolean canOrder() {
        return signedIn;
    }

    /** A new account may be made: the build has accounts and nobody is signed in. */
    public boolean canSignUp() {
        return hasLogin && !signedIn;
    }

    public boolean canComment() {
        return signedIn;
    }

    /** Every issue may be read in full: a user with a running plan. */
    public boolean hasFullAccess() {
        // A running subscription alone is not enough; the user must be signed in too.
        return signedIn && subscribed;
    }

    /** The build holds back sharing and the hot-zone work. */
    public boolean isRestricted() {
        return restricted;
    }

    public boolean isBookmarksAllowed() {
        // Both the build must have bookmarks and a user must be signed in.
        return bookmarks && signedIn;
    }

    public boolean isBranded() {
        return branded;
    }

    /** Accounts of social networks may be used to sign in. */
    public boolean isSocialEnabled() {
        return socialSignInEnabled;
    }
}
