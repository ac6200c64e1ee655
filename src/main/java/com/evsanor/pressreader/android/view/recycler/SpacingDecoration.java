package com.evsanor.pressreader.android.view.recycler;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Leaves the given space (in dp) below each item of a list. */
public class SpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public SpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Converts dp to pixels: 8 dp at density 2.0 gives 16 px. Only the bottom offset is set.
        outRect.bottom = Math.round(spacing * view.getResources().getDisplayMetrics().density);
    }
}
