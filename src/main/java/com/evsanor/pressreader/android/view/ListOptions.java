package com.evsanor.pressreader.android.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

/**
 * A popup list of options shown over a screen, below its anchor view (or at the top end of the
 * screen when there is none). A tap outside or Back closes it; the rows handle their own taps.
 */
public class ListOptions {
    public final PopupWindow popup;
    /** The view the popup drops down from; may be null. */
    public View anchor;
    /** Which edge of the anchor the popup lines up with, as in PopupWindow.showAsDropDown. */
    public int gravity = Gravity.TOP | Gravity.START;

    private final Context context;
    private final ListView list;
    private int width;

    public static ListOptions create(Context context) {
        return new ListOptions(context);
    }

    private ListOptions(Context context) {
        this.context = context;
        list = new ListView(context);
        list.setDivider(null);

        // The last argument makes the popup focusable, so it takes Back while shown; with
        // setOutsideTouchable, a touch outside closes it.
        popup = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // 8 dp of elevation in pixels; for example, a density of 2.0 gives 16 px.
        popup.setElevation(8 * context.getResources().getDisplayMetrics().density);
        popup.setOutsideTouchable(true);
    }

    public void setAdapter(ListAdapter adapter) {
        list.setAdapter(adapter);
    }

    /** Fixes the popup width in pixels; by default it is as wide as its widest row. */
    public void setWidth(int width) {
        this.width = width;
    }

    public void show() {
        // A width given through setWidth wins; 0 or less measures the rows instead.
        popup.setWidth(width > 0 ? width : measureContentWidth());

        // An anchor with no window token is not attached and cannot host a drop-down, so the
        // screen's top end is used. If the context is no Activity either, nothing is shown.
        if (anchor != null && anchor.getWindowToken() != null) {
            popup.showAsDropDown(anchor, 0, 0, gravity);
        } else if (context instanceof Activity) {
            View root = ((Activity) context).getWindow().getDecorView();
            popup.showAtLocation(root, Gravity.TOP | Gravity.END, 0, 0);
        }
    }

    public void dismiss() {
        popup.dismiss();
    }

    /** Width of the widest row, at most the screen width. */
    private int measureContentWidth() {
        ListAdapter adapter = list.getAdapter();
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        if (adapter == null) {
            // Without an adapter the popup keeps WRAP_CONTENT as its width.
            return ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        // UNSPECIFIED lets each row report its natural width, unconstrained by the screen.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int maxWidth = 0;
        View row = null;
        int rowType = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            int type = adapter.getItemViewType(i);
            // A row is reused only within one view type, as a ListView does; a new type drops it
            // so the adapter inflates a fresh one.
            if (type != rowType) {
                row = null;
                rowType = type;
            }
            row = adapter.getView(i, row, list);
            row.measure(spec, spec);
            maxWidth = Math.max(maxWidth, row.getMeasuredWidth());
        }

        // Padding is added, then capped: rows up to 300 px with 8 px padding each side give 316
        // px, unless the screen is narrower.
        return Math.min(maxWidth + list.getPaddingLeft() + list.getPaddingRight(), screenWidth);
    }
}
