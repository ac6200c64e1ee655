package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.widget.BaseAdapter;

import com.evsanor.pressreader.android.core.utils.DisplayUtils;

/**
 * The base of the adapters that show covers (the store's rows and lists, the library): the view
 * mode they show them in, the page's sizes and the padding before the first cover.
 */
public abstract class NewspapersBaseAdapter extends BaseAdapter {
    /** How covers are shown. */
    public enum ViewMode {
        /** One publication a row, with its details. */
        List,
        /** Covers in a grid that scrolls sideways (tablets). */
        Grid,
        /** Smaller covers, more of them (tablets). */
        GridSmall,
        /** Covers in a row that scrolls sideways (phones, the store's rows). */
        GridHorizontal,
        /** Covers overlapping as on a newsstand (tablets). */
        Newsstand
    }

    /** The width of a cover's visible part in newsstand mode, where covers overlap. */
    public static int newsstandWidth = DisplayUtils.dpToPx(60);

    public ViewMode viewMode;
    protected final Context context;
    protected final LayoutMetrics layoutMetrics;
    private int leftPadding;

    protected NewspapersBaseAdapter(Context context, LayoutMetrics layoutMetrics, ViewMode viewMode) {
        this.context = context;
        this.layoutMetrics = layoutMetrics;
        this.viewMode = viewMode;
    }

    public void setLeftPadding(int leftPadding) {
        this.leftPadding = leftPadding;
        // Tells the list its data changed, so it asks for its views again and the new padding
        // shows.
        notifyDataSetChanged();
    }

    /** The space before the first cover. */
    protected int getLeftPadding() {
        return leftPadding;
    }

    public Context getContext() {
        return context;
    }

    /** Lets go of what the adapter holds (listeners, loads); it is not used again. */
    public void release() {
    }
}
