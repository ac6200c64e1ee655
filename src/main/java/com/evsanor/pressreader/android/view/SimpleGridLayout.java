/*
 * onMeasure and onLayout walk the children in the same order, with the same cell width and the
 * same row breaks, so the positions match the sizes that were measured. Each child is forced to
 * the cell width and may take any height it wants.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.evsanor.pressreader.android.R;

/**
 * Lays its children out in rows of equal cells, left to right: as many columns as the screen
 * takes (R.integer.order_grid_columns), each row as high as its highest child.
 */
public class SimpleGridLayout extends ViewGroup {
    private final int columnCount;

    public SimpleGridLayout(Context context) {
        this(context, null);
    }

    public SimpleGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clamping to 1 keeps the divisions by columnCount from failing on a zero resource value.
        columnCount = Math.max(1, getResources().getInteger(R.integer.order_grid_columns));
    }

    public int getColumnCount() {
        return columnCount;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Integer division leaves the remainder unused on the right: 1000 px minus 20 of padding
        // over 3 columns gives 326 px cells.
        int cellWidth = (width - getPaddingLeft() - getPaddingRight()) / columnCount;
        int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(cellWidth, 0), MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int height = getPaddingTop() + getPaddingBottom();
        int rowHeight = 0;
        int column = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // A gone child takes no cell, so the next visible child moves into its place.
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.measure(childWidthSpec, childHeightSpec);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            if (++column == columnCount) {
                height += rowHeight;
                rowHeight = 0;
                column = 0;
            }
        }
        // This adds the last, partly filled row, or 0 when the rows came out even.
        height += rowHeight;
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // This must give the same cell width as onMeasure, or the children would be placed apart
        // from their measured widths.
        int cellWidth = (r - l - getPaddingLeft() - getPaddingRight()) / columnCount;
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        int column = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // Children are aligned to the top of their row; a shorter child leaves space below it.
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            x += cellWidth;
            if (++column == columnCount) {
                x = getPaddingLeft();
                y += rowHeight;
                rowHeight = 0;
                column = 0;
            }
        }
    }
}
