package com.evsanor.pressreader.android.localstore;

import com.evsanor.pressreader.android.core.utils.DisplayUtils;

/**
 * The sizes of a page of covers, worked out from the page's size: the cover (item) size, the
 * side padding, and on tablets the width of the filter panel on the left, which the covers start
 * to the right of. A page calls update() whenever it is laid out at a new size; a subclass may
 * change the results there.
 */
public class LayoutMetrics {
    /** The width the covers are sized from, and the page's height, in pixels. */
    public int width;
    public int height;
    /** The page's whole width. */
    public int contentWidth;
    /** Where the first cover starts: past the filter panel on tablets, past the padding. */
    public int contentLeft;
    /** The padding at the sides of a row. */
    public int padding;
    /** The screen is large enough for the wide filter panel. */
    public boolean bigPanel;
    /** update() has been called with a real size. */
    public boolean ready;
    public boolean landscape;
    /** The height of a list's header above the covers (the library's tips are placed under it). */
    public int headerHeight;

    public LayoutMetrics() {
        padding = DisplayUtils.dpToPx(12);
    }

    /** Works out the sizes for a page of this size. */
    public void update(int contentWidth, int contentHeight) {
        this.contentWidth = contentWidth;
        this.width = contentWidth;
        this.height = contentHeight;
        this.landscape = contentWidth > contentHeight;
        this.bigPanel = DisplayUtils.isTablet() && contentWidth >= DisplayUtils.dpToPx(900);
        // Runs after bigPanel is set on the line above, because getPanelWidth() reads it. On
        // phones the panel is not beside the covers, so only the padding is added.
        this.contentLeft = (DisplayUtils.isTablet() ? getPanelWidth() : 0) + padding;
        // A zero or negative size leaves ready false. On phones getItemWidth() and getItemHeight()
        // then give 0.
        this.ready = contentWidth > 0 && contentHeight > 0;
    }

    /** Same as update(); for pages that are not store pages. */
    public void setSize(int width, int height) {
        update(width, height);
    }

    /** The width of the filter panel: a column on tablets, the whole page on phones. */
    public int getPanelWidth() {
        if (!DisplayUtils.isTablet()) {
            return contentWidth;
        }
        return DisplayUtils.dpToPx(bigPanel ? 280 : 220);
    }

    /** The width of a cover: a fixed size on tablets, about two and a half per row on phones. */
    public int getItemWidth() {
        if (DisplayUtils.isTablet()) {
            return DisplayUtils.dpToPx(bigPanel ? 170 : 150);
        }
        if (width <= 0) {
            return 0;
        }
        // About two and a half covers per row, capped at 160dp. At density 3, the padding is 36
        // px; a width of 1080 gives (1080 - 36) / 2.4 = 435, under the cap of 480.
        return Math.min(DisplayUtils.dpToPx(160), (int) ((width - padding) / 2.4f));
    }

    /** The height of a cover with its title and date under it; 0 before the first update. */
    public int getItemHeight() {
        int itemWidth = getItemWidth();
        // Covers are 3:4, with 40dp under them for the text. A width of 150 gives 200 + 40dp.
        return itemWidth <= 0 ? 0 : itemWidth * 4 / 3 + DisplayUtils.dpToPx(40);
    }
}
