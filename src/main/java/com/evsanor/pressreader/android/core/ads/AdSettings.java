package com.evsanor.pressreader.android.core.ads;

import com.evsanor.pressreader.android.core.util.StringUtils;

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
}
