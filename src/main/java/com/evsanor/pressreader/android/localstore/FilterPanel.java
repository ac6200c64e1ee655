package com.evsanor.pressreader.android.localstore;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.evsanor.pressreader.android.core.utils.DisplayUtils;
import com.evsanor.pressreader.android.view.ListLayout;

/**
 * The filter panel of a list page. On tablets it is a column at the left, over the start of the
 * sideways list, and slides away as that list scrolls. On phones it is slid off to the left, and
 * slides in over the list while expanded, which the expand button toggles; the button shows only
 * when the panel has entries.
 */
public class FilterPanel {
    /** The panel's list. */
    public final ListLayout listLayout;
    public final LayoutMetrics layoutMetrics;
    /** The panel covers the list (phones). */
    public boolean expanded;
    /** The height of the page's list, where the covers go. */
    public int viewHeight;

    private final View expandButton;
    private final ListLayout contentList;

    public FilterPanel(ListLayout listLayout, View expandButton, LayoutMetrics layoutMetrics, ListLayout contentList) {
        this.listLayout = listLayout;
        this.expandButton = expandButton;
        this.layoutMetrics = layoutMetrics;
        this.contentList = contentList;
        if (expandButton != null) {
            expandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setExpanded(!expanded);
                }
            });
        }
    }

    /** Slides the panel in over the list, or off to the left (phones). */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        if (!DisplayUtils.isTablet()) {
            // Only a RelativeLayout parent can slide the panel by its margin; any other parent
            // shows or hides it instead.
            ViewGroup.LayoutParams params = listLayout.getLayoutParams();
            if (params instanceof RelativeLayout.LayoutParams) {
                // MATCH_PARENT and WRAP_CONTENT are negative values, so the measured width is used
                // instead. That width is 0 before layout.
                int width = params.width > 0 ? params.width : listLayout.getWidth();
                ((RelativeLayout.LayoutParams) params).leftMargin = expanded ? 0 : -2 * width;
                listLayout.setLayoutParams(params);
            } else {
                listLayout.setVisibility(expanded ? View.VISIBLE : View.GONE);
            }
        }
    }

    /** Slides the panel left by the list's scroll, so that it leaves with the first covers. */
    public void slideTo(int scrollX) {
        if (!DisplayUtils.isTablet()) {
            return;
        }
        ViewGroup.LayoutParams params = listLayout.getLayoutParams();
        if (params instanceof RelativeLayout.LayoutParams) {
            // Uses abs, so the panel slides left whichever way the scroll value runs.
            int margin = -Math.abs(scrollX);
            // Sets the layout params only when the margin changes, so scroll events that leave it
            // unchanged cause no relayout.
            if (((RelativeLayout.LayoutParams) params).leftMargin != margin) {
                ((RelativeLayout.LayoutParams) params).leftMargin = margin;
                listLayout.setLayoutParams(params);
            }
        }
    }

    /** Puts the panel back: in place on tablets, slid off on phones. */
    public void reset() {
        if (DisplayUtils.isTablet()) {
            slideTo(0);
        } else {
            setExpanded(false);
        }
    }

    /** The panel's entries or the page's size changed: the panel and its button show as fits. */
    public void update() {
        boolean hasEntries = listLayout.getAdapter() != null && !listLayout.getAdapter().isEmpty();
        // Before layout the content list's height is 0.
        viewHeight = contentList != null ? contentList.getHeight() : layoutMetrics.height;
        if (DisplayUtils.isTablet()) {
            // On tablets it is INVISIBLE rather than GONE, so the panel keeps its room and the
            // list does not shift.
            listLayout.setVisibility(hasEntries ? View.VISIBLE : View.INVISIBLE);
        } else {
            if (expandButton != null) {
                expandButton.setVisibility(hasEntries ? View.VISIBLE : View.GONE);
            }
            // Collapses the panel, because with no entries the expand button is gone and nothing
            // could close it.
            if (!hasEntries) {
                setExpanded(false);
            }
        }
    }

    /** The panel's adapter has loaded its entries. */
    public void finishLoading() {
        update();
    }
}
