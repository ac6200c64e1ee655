package com.evsanor.pressreader.android.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of a search suggestions dropdown. The dropdown's list takes the taps on its rows, so a row
 * keeps the action of a tap as a second click listener, which the screen's suggestion listener
 * runs.
 */
public class SearchRow extends LinearLayout {
    /**
     * Kept apart from View's own click listener, since setting that makes the row clickable and it
     * would take taps from the list.
     */
    private View.OnClickListener onClickListener2;

    public SearchRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnClickListener2(View.OnClickListener listener) {
        onClickListener2 = listener;
    }

    public View.OnClickListener getOnClickListener2() {
        // Null until set; callers must check.
        return onClickListener2;
    }
}
