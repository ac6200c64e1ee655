package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.util.AttributeSet;

import com.evsanor.pressreader.android.view.HListViewEx;

/**
 * The sideways list of a detailed store page on tablets: its columns of covers overlap in
 * newsstand mode, and the filter panel beside it slides away as it scrolls.
 */
public class LocalStoreHorizontalListView extends HListViewEx {
    /**
     * Set only with the spacing in setViewMode, so the flag and the spacing always agree.
     */
    private boolean newsstand;

    public LocalStoreHorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the mode: in newsstand mode the columns are spacing apart (a negative spacing, so
     * they overlap); inset is the room left after the last column.
     */
    public void setViewMode(boolean newsstand, int spacing, int inset) {
        this.newsstand = newsstand;
        setSpacing(spacing, inset);
    }

    public boolean isNewsstand() {
        return newsstand;
    }
}
