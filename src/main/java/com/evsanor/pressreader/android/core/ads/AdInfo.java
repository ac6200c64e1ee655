package com.evsanor.pressreader.android.core.ads;

/**
 * One timed ad of the library screen, as the server lists it: where it sits and how big it is,
 * when it shows and for how long, and the pages it shows and opens in each orientation.
 */
public final class AdInfo {
    /**
     * Set from the server's name through AdPlacement.parse.
     */
    public AdPlacement placement;
    /** Width of a side ad, height of a top or bottom ad, in pixels. */
    public int size;
    /** Milliseconds from loading to showing. */
    public long delay;
    /** Milliseconds the ad stays on screen. */
    public long duration;
    /**
     * Pages shown in the popup, one per orientation; the Target fields are the pages opened from
     * it.
     */
    public String portraitUrl;
    public String landscapeUrl;
    public String portraitTarget;
    public String landscapeTarget;
}
