/*
 * Holds one issue's ad image addresses and sets SAX listeners that fill them while the issue's XML
 * is read. parse() must be called before the document is parsed: it only registers listeners on
 * the Ads element, and each address arrives later as its child element ends. Each has check is
 * true only for a non-blank address.
 */
package com.evsanor.pressreader.android.core.ads;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;

import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;
import com.evsanor.pressreader.android.core.util.StringUtils;

import org.xml.sax.Attributes;

/**
 * The ad creatives of one issue, given with the issue by the server: the address of each image;
 * a blank address means the issue has no such ad.
 */
public final class AdSettings {
    public String portraitAdUrl;
    public String landscapeAdUrl;
    public String bannerAdUrl;
    public String tabletPortraitAdUrl;
    public String tabletLandscapeAdUrl;
    public String backgroundAdUrl;

    public boolean hasPortraitAd() {
        return !StringUtils.isBlank(portraitAdUrl);
    }

    public boolean hasLandscapeAd() {
        return !StringUtils.isBlank(landscapeAdUrl);
    }

    public boolean hasTabletPortraitAd() {
        return !StringUtils.isBlank(tabletPortraitAdUrl);
    }

    public boolean hasTabletLandscapeAd() {
        return !StringUtils.isBlank(tabletLandscapeAdUrl);
    }

    public boolean hasBackgroundAd() {
        return !StringUtils.isBlank(backgroundAdUrl);
    }

    /**
     * Reads the issue's ads from its activation's Ads element (PortraitUrl, LandscapeUrl,
     * BannerUrl, TabletPortraitUrl, TabletLandscapeUrl, BackgroundUrl) into issue.adSettings.
     */
    public static void parse(final LibraryIssue issue, String namespace, Element ads) {
        // One object serves every listener set up here, so any Ads element met during the parse
        // writes into this same instance.
        final AdSettings settings = new AdSettings();
        ads.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // The issue gets the settings only once an Ads element actually starts, so an
                // issue without one keeps its earlier adSettings.
                issue.adSettings = settings;
            }
        });
        // Each name's index picks its field in the switch below, so both must keep the same order:
        // index 2, BannerUrl, fills bannerAdUrl.
        String[] names = {"PortraitUrl", "LandscapeUrl", "BannerUrl", "TabletPortraitUrl", "TabletLandscapeUrl", "BackgroundUrl"};
        for (int i = 0; i < names.length; i++) {
            // The anonymous listener can only capture a final copy of the loop index.
            final int field = i;
            ads.getChild(namespace, names[i]).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    switch (field) {
                        case 0: settings.portraitAdUrl = body; break;
                        case 1: settings.landscapeAdUrl = body; break;
                        case 2: settings.bannerAdUrl = body; break;
                        case 3: settings.tabletPortraitAdUrl = body; break;
                        case 4: settings.tabletLandscapeAdUrl = body; break;
                        default: settings.backgroundAdUrl = body; break;
                    }
                }
            });
        }
    }
}
