package com.evsanor.pressreader.android.tooltips;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.utils.DisplayUtils;

import java.util.List;

/**
 * One tip: a bubble of text with an arrow on one side pointing at what it is about. Used in the
 * layouts that ToolTipController shows; the arrow side is set with setArrowVisibility, or show()
 * places the tip beside an anchor.
 */
public class ToolTipView extends LinearLayout {
    /** Where a tip may go, relative to its anchor. */
    public enum ArrayPosition {
        /**
         * TopEnd and BottomEnd line the tip's right edge up with the anchor's right edge instead
         * of centring it on the anchor.
         */
        Left, Top, Right, Bottom, TopEnd, BottomEnd
    }

    private static final int BUBBLE_COLOR = Color.rgb(0x1e, 0x5f, 0xb4);

    /** The arrow shown last by setArrowVisibility; the top one until then. */
    public View arrow;
    /** The row that holds the bubble and the side arrows. */
    public final LinearLayout contentView;

    private final View topArrow;
    private final View bottomArrow;
    private final View leftArrow;
    private final View rightArrow;
    private final TextView textView;

    public ToolTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The arrows are plain squares in the bubble colour, 12dp a side. The side ones sit
        // vertically centred beside the text, and the top and bottom ones are centred
        // horizontally.
        int arrowSize = DisplayUtils.dpToPx(12);
        topArrow = newArrow(arrowSize);
        bottomArrow = newArrow(arrowSize);
        leftArrow = newArrow(arrowSize);
        rightArrow = newArrow(arrowSize);

        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textView.setBackgroundColor(BUBBLE_COLOR);
        int padding = DisplayUtils.dpToPx(10);
        textView.setPadding(padding, padding, padding, padding);
        // Longer text wraps at 260dp, so a tip is never wider than that plus its side arrows.
        textView.setMaxWidth(DisplayUtils.dpToPx(260));

        contentView = new LinearLayout(context);
        contentView.setOrientation(HORIZONTAL);
        contentView.setGravity(Gravity.CENTER_VERTICAL);
        contentView.addView(leftArrow, new LayoutParams(arrowSize, arrowSize));
        contentView.addView(textView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentView.addView(rightArrow, new LayoutParams(arrowSize, arrowSize));

        addView(topArrow, arrowParams(arrowSize));
        addView(contentView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(bottomArrow, arrowParams(arrowSize));
        // This must be set before any setArrowVisibility call, because a call with no side shown
        // keeps the old arrow.
        arrow = topArrow;
        setArrowVisibility(false, true, false, false);
    }

    private View newArrow(int size) {
        View view = new View(getContext());
        view.setBackgroundColor(BUBBLE_COLOR);
        view.setMinimumWidth(size);
        view.setMinimumHeight(size);
        return view;
    }

    private static LayoutParams arrowParams(int size) {
        LayoutParams params = new LayoutParams(size, size);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        return params;
    }

    public TextView getTextView() {
        return textView;
    }

    /** Shows the arrow on the given sides only; arrow becomes the first one shown. */
    public void setArrowVisibility(boolean left, boolean top, boolean right, boolean bottom) {
        leftArrow.setVisibility(left ? VISIBLE : GONE);
        topArrow.setVisibility(top ? VISIBLE : GONE);
        rightArrow.setVisibility(right ? VISIBLE : GONE);
        bottomArrow.setVisibility(bottom ? VISIBLE : GONE);
        // The first shown side wins, in the order left, top, right, bottom. With all four false,
        // arrow keeps its previous value.
        arrow = left ? leftArrow : top ? topArrow : right ? rightArrow : bottom ? bottomArrow : arrow;
    }

    /** As above, with the arrow at the given gravity along its side (Gravity.LEFT, RIGHT...). */
    public void setArrowVisibility(boolean left, boolean top, boolean right, boolean bottom, int gravity) {
        // All four arrows were added with LinearLayout params, so this cast holds whichever arrow
        // was picked.
        setArrowVisibility(left, top, right, bottom);
        ((LayoutParams) arrow.getLayoutParams()).gravity = gravity;
    }

    /**
     * Places the tip (in a RelativeLayout) beside the anchor, at the first of the positions where
     * it fits in the container and covers none of the occupied areas, with its arrow towards the
     * anchor; the area it takes is added to occupied. Rectangles are in the container's
     * coordinates. When no position fits, the first is used.
     */
    public void show(List<Rect> occupied, Rect anchor, Rect container, ArrayPosition[] positions) {
        // The tip must be measured before it is placed. AT_MOST caps its size at the container's
        // size.
        measure(MeasureSpec.makeMeasureSpec(container.width(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(container.height(), MeasureSpec.AT_MOST));
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        Rect chosen = null;
        // positions must not be empty. If no position fits, this first one is used.
        ArrayPosition chosenPosition = positions[0];
        for (ArrayPosition position : positions) {
            Rect place = place(position, anchor, width, height);
            // The tip must lie wholly inside the container. Sharing only an edge with an occupied
            // rectangle does not count as covering it.
            if (container.contains(place) && !overlaps(place, occupied)) {
                chosen = place;
                chosenPosition = position;
                break;
            }
        }
        if (chosen == null) {
            chosen = place(chosenPosition, anchor, width, height);
        }
        // The arrow goes on the side of the tip that faces the anchor, so a tip Left of the anchor
        // gets its right arrow. For the End positions the arrow is then pushed to the right end,
        // under the anchor's right edge; otherwise it is centred.
        switch (chosenPosition) {
            case Left:
                setArrowVisibility(false, false, true, false);
                break;
            case Right:
                setArrowVisibility(true, false, false, false);
                break;
            case Top:
            case TopEnd:
                setArrowVisibility(false, false, false, true);
                break;
            default:
                setArrowVisibility(false, true, false, false);
                break;
        }
        ((LayoutParams) arrow.getLayoutParams()).gravity = chosenPosition == ArrayPosition.TopEnd
                || chosenPosition == ArrayPosition.BottomEnd ? Gravity.RIGHT : Gravity.CENTER;
        // The margins are offsets from the container's corner: chosen.left 120 with container.left
        // 20 gives leftMargin 100. Outside a RelativeLayout nothing moves, but the area is still
        // recorded as occupied.
        if (getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
            params.leftMargin = chosen.left - container.left;
            params.topMargin = chosen.top - container.top;
            setLayoutParams(params);
        }
        // Later tips shown with the same list avoid this one. A fallback place is added even when
        // it overlaps.
        occupied.add(chosen);
    }

    /**
     * Example: for Top, with anchor (100, 200, 200, 240) and a tip of 80 by 50, the result is left
     * 150 - 40 = 110 and top 200 - 50 = 150.
     */
    private static Rect place(ArrayPosition position, Rect anchor, int width, int height) {
        int left;
        int top;
        switch (position) {
            case Left:
                left = anchor.left - width;
                top = anchor.centerY() - height / 2;
                break;
            case Right:
                left = anchor.right;
                top = anchor.centerY() - height / 2;
                break;
            case Top:
                left = anchor.centerX() - width / 2;
                top = anchor.top - height;
                break;
            case TopEnd:
                left = anchor.right - width;
                top = anchor.top - height;
                break;
            case BottomEnd:
                left = anchor.right - width;
                top = anchor.bottom;
                break;
            default:
                left = anchor.centerX() - width / 2;
                top = anchor.bottom;
                break;
        }
        return new Rect(left, top, left + width, top + height);
    }

    /**
     * This is true when any occupied rectangle overlaps place by more than an edge.
     */
    private static boolean overlaps(Rect place, List<Rect> occupied) {
        for (Rect rect : occupied) {
            if (Rect.intersects(place, rect)) {
                return true;
            }
        }
        return false;
    }
}
