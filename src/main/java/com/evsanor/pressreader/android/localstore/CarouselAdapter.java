package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.graphics.Rect;

import com.evsanor.pressreader.android.core.catalog.CatalogIssue;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.graphics.DrawableCache;
import com.evsanor.pressreader.android.core.utils.DisplayUtils;
import com.evsanor.pressreader.android.mylibrary.IssueHolder;

import java.util.List;

/**
 * The featured carousel's covers: one large cover an entry, sized by carouselRect, in a row
 * that scrolls sideways.
 */
public class CarouselAdapter extends HorizontalAdapter {
    /** The size of one cover of the carousel, with its text; see calculateRect. */
    public Rect carouselRect;

    public CarouselAdapter(Context context, Rect carouselRect, LayoutMetrics layoutMetrics, DrawableCache drawableCache,
                           NewspaperFilter filter, List<CatalogIssue> issues, LoadState loadState, LocalStoreSource dataSource) {
        super(context, layoutMetrics, drawableCache, filter, issues, loadState, ViewMode.GridHorizontal, dataSource);
        this.carouselRect = carouselRect;
    }

    /**
     * The size of a carousel cover on a page of width by height, with a filter panel of
     * panelWidth on tablets: a third of the page's height at most, in a cover's proportions.
     */
    public static Rect calculateRect(int width, int height, int panelWidth) {
        int room = DisplayUtils.isTablet() ? width - panelWidth : width;
        // Example on a phone: a height of 900 gives 300, if 240dp is at least 300 px.
        int coverHeight = Math.min(height / 3, DisplayUtils.dpToPx(DisplayUtils.isTablet() ? 320 : 240));
        // Continuing the example: with a room of 1080, min(720, 225) gives a width of 225.
        int coverWidth = Math.min(room * 2 / 3, coverHeight * 3 / 4);
        // The height is 225 * 4 / 3 = 300, plus 40dp for the text.
        return new Rect(0, 0, coverWidth, coverWidth * 4 / 3 + DisplayUtils.dpToPx(40));
    }

    @Override
    public int getSpanCount() {
        // Each entry holds a single cover.
        return 1;
    }

    @Override
    public boolean isHorizontal() {
        return true;
    }

    @Override
    protected void bindIssue(IssueHolder holder, CatalogIssue issue) {
        holder.issue = issue;
        // With no rect given, the size comes from the layout metrics with no panel width.
        Rect rect = carouselRect != null ? carouselRect : calculateRect(layoutMetrics.width, layoutMetrics.height, 0);
        bindCover(holder, issue, rect.width(), rect.height());
    }
}
