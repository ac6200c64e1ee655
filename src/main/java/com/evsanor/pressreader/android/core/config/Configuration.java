package com.evsanor.pressreader.android.core.config;

import android.content.Context;

import com.evsanor.pressreader.android.R;

/**
 * What this build of the app offers: its name, the features and menu entries it shows and the
 * sections of the store's main page. The defaults are those of the full app; an edition's
 * configuration extends this class and changes them.
 */
public class Configuration {
    public String appName;
    /** The name that replaces "PressReader" in texts when the app is branded. */
    public String brandName;
    public String feedbackEmail;
    /** The store's main page sections, top to bottom, as localstore.SectionType names. */
    public String[] sections = new String[] {
            "FEATURED", "FILTER_BUTTONS", "FAVORITES", "DOWNLOADED", "PURCHASE_ADVICE", "RECENTLY",
            "LINKED_SERVICE", "FREE_NEWSPAPERS", "FREE_MAGAZINES", "ALL_PUBLICATIONS"};

    /**
     * Defaults of the full app; an edition's constructor changes them after calling this one.
     */
    public boolean adsEnabled = true;
    public boolean hasNewsFeed = true;
    /**
     * The only feature the full app leaves off.
     */
    public boolean hasMonitors = false;
    public boolean hasHotspot = true;
    public boolean hasOpinionTrends = true;
    public boolean hasHelp = true;
    public boolean hasFullVersion = true;

    /**
     * Read from resources, so an edition's own strings give its name and feedback address.
     */
    public Configuration(Context context) {
        appName = context.getString(R.string.app_name);
        // Unless an edition sets it, the brand name is the app name.
        brandName = appName;
        feedbackEmail = context.getString(R.string.feedback_email);
    }

    /** A branded app shows brandName in place of PressReader and hides some settings. */
    public boolean isBranded() {
        return false;
    }

    /** A restricted app does no hot-zone work and no Bluetooth scanning. */
    public boolean isRestricted() {
        return false;
    }

    /** A limited app leaves out the about-us, blog and connectivity entries. */
    public boolean isLimited() {
        return false;
    }

    /** With a single service every account but the default service's is dropped. */
    public boolean isSingleServiceMode() {
        return false;
    }

    public boolean hasBookmarks() {
        return true;
    }

    public boolean hasMyAccount() {
        return true;
    }

    public boolean hasNewArticleView() {
        return true;
    }

    public boolean isSearchEnabled() {
        return true;
    }

    /** Search inside an issue's index. */
    public boolean isIndexSearchEnabled() {
        return true;
    }

    /** Smart features: the new article view and automatic translation. */
    public boolean isSmartFeaturesEnabled() {
        return true;
    }

    /** Sharing and comments on articles. */
    public boolean isSocialEnabled() {
        return true;
    }

    /** The reader may prompt the user after a while of reading. */
    public boolean isPromptEnabled() {
        return true;
    }

    public boolean isProfileAvailable() {
        return true;
    }

    public boolean isProfileHidden() {
        return false;
    }

    /** The profile menu in the action bar, on tablets. */
    public boolean isProfileMenuEnabled() {
        return true;
    }

    /** The footer of the sign-in screen. */
    public boolean isFooterHidden() {
        return false;
    }
}
