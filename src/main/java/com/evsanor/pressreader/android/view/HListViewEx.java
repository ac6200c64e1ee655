/*
 * The list rebuilds its item views when its adapter reports a change: the observer marks the data
 * changed and asks for layout, and onMeasure or onLayout call fillChildren before placing the
 * views left to right. Scrolling moves the view's own scroll offset and is clamped between 0 and
 * the content width minus the view width. Touches are intercepted once they move sideways past the
 * touch slop, then go to a GestureDetector that drags, flings through an OverScroller stepped in
 * computeScroll, or turns a tap into an item click. Child index and adapter position are the same,
 * because every item gets a view.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

/**
 * A list that lays its adapter's views out side by side and scrolls sideways, by drag or fling.
 * Each view takes the list's height (less padding) and the width it asks for; spacing is added
 * between views (a negative spacing makes them overlap) and inset after the last one. A tap on a
 * view that doesn't handle it itself is an item click. The list makes a view for every item, so it
 * suits the store's rows, which hold tens of entries.
 */
public class HListViewEx extends AdapterView<ListAdapter> {
    /** Hears when the list scrolls. */
    public interface ScrollListener {
        void onScrolled();
    }

    private ListAdapter adapter;
    private ScrollListener listener;
    private int spacing;
    private int inset;
    /**
     * Starts true so that the first measure or layout builds the views.
     */
    private boolean dataChanged = true;
    /**
     * Right end of the laid-out content, including inset and right padding; it bounds every
     * scroll.
     */
    private int contentWidth;
    private final OverScroller scroller;
    private final GestureDetector gestures;
    private final int touchSlop;
    private float downX;
    private boolean dragging;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // The views are rebuilt only at the next measure or layout, through fillChildren.
            dataChanged = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HListViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops any fling still running.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the previous x minus the current x, so adding it moves the content
                // with the finger.
                scrollTo(clamp(getScrollX() + (int) distanceX), 0);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The velocity is negated because a leftward swipe has negative velocity but must
                // increase the scroll offset.
                scroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, getMaxScrollX(), 0, 0);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Adding the scroll offset turns the touch point into the coordinates the children
                // are laid out in.
                int position = pointToPosition((int) e.getX() + getScrollX());
                if (position >= 0) {
                    performItemClick(getChildAt(position), position, adapter.getItemId(position));
                }
                return true;
            }
        });
    }

    public void setListener(ScrollListener listener) {
        this.listener = listener;
    }

    /** The space between views (negative to overlap them) and after the last one. */
    public void setSpacing(int spacing, int inset) {
        this.spacing = spacing;
        this.inset = inset;
        requestLayout();
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unregistering stops the old adapter's changes from rebuilding this list.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        dataChanged = true;
        // A new adapter always starts at the first item.
        scrollTo(0, 0);
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /** Scrolls so that the item is the first one seen. */
    @Override
    public void setSelection(int position) {
        // Near the end, clamping can leave the item further right than the start, because the list
        // never scrolls past the last item.
        if (position >= 0 && position < getChildCount()) {
            scrollTo(clamp(getChildAt(position).getLeft() - getPaddingLeft()), 0);
        }
    }

    /** Scrolls back to the first item. */
    public void scrollToStart() {
        scroller.forceFinished(true);
        scrollTo(0, 0);
    }

    @Override
    public int getFirstVisiblePosition() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getRight() > getScrollX() + getPaddingLeft()) {
                return i;
            }
        }
        // When every item lies left of the viewport, the last index is returned rather than
        // INVALID_POSITION.
        return getChildCount() > 0 ? getChildCount() - 1 : INVALID_POSITION;
    }

    @Override
    public int getLastVisiblePosition() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (getChildAt(i).getLeft() < getScrollX() + getWidth()) {
                return i;
            }
        }
        return INVALID_POSITION;
    }

    private int pointToPosition(int x) {
        // Scanning from the end lets a later view win where negative spacing makes views overlap,
        // matching the drawing order, since later views are added and drawn later.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight()) {
                return i;
            }
        }
        return INVALID_POSITION;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With no exact height, the list's height comes from its tallest item: items 120 and 150
        // px tall with 8 px padding top and bottom give 166, and an AT_MOST limit of 160 cuts this
        // to 160.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            fillChildren();
            int height = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = Math.max(height, child.getMeasuredHeight());
            }
            height += getPaddingTop() + getPaddingBottom();
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        fillChildren();
        int height = bottom - top - getPaddingTop() - getPaddingBottom();
        int x = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + height);
            // Spacing goes only between views: with left padding 10, two 100 px views and spacing
            // 8, x runs 10, 118 and ends at 218.
            x += child.getMeasuredWidth() + (i < getChildCount() - 1 ? spacing : 0);
        }
        // Continuing the example, inset 20 and right padding 10 give 248, so a 200 px wide list
        // can scroll 48 px.
        contentWidth = x + inset + getPaddingRight();
        // Fewer or narrower items can leave the old offset past the new end, so it is pulled back.
        if (getScrollX() > getMaxScrollX()) {
            scrollTo(getMaxScrollX(), 0);
        }
    }

    /** Makes the views of the adapter's items again when its data changed. */
    private void fillChildren() {
        if (!dataChanged) {
            return;
        }
        dataChanged = false;
        // The old views are kept before removal so the adapter can reuse the one at the same index
        // as its convertView.
        View[] old = new View[getChildCount()];
        for (int i = 0; i < old.length; i++) {
            old[i] = getChildAt(i);
        }
        removeAllViewsInLayout();
        int count = adapter != null ? adapter.getCount() : 0;
        for (int i = 0; i < count; i++) {
            View child = adapter.getView(i, i < old.length ? old[i] : null, this);
            LayoutParams params = child.getLayoutParams();
            if (params == null) {
                // Views without layout params get their own width and the list's height.
                params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            }
            // Adding in layout without requesting another layout avoids a new layout pass while
            // one is running.
            addViewInLayout(child, i, params, true);
        }
    }

    private int getMaxScrollX() {
        // Never negative, so content narrower than the list does not scroll at all.
        return Math.max(0, contentWidth - getWidth());
    }

    private int clamp(int x) {
        return Math.max(0, Math.min(x, getMaxScrollX()));
    }

    /** The horizontal scroll position, from the start of the first item. */
    public int getAbsScrollX() {
        return getScrollX();
    }

    @Override
    public void computeScroll() {
        // While a fling runs, each frame moves the offset and asks for the next frame.
        if (scroller.computeScrollOffset()) {
            scrollTo(clamp(scroller.getCurrX()), 0);
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Called for every change of offset, whether from a drag, a fling, setSelection or the
        // clamp in onLayout.
        if (listener != null) {
            listener.onScrolled();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                dragging = false;
                // The down event is fed here so the detector has it even when the gesture is
                // intercepted later.
                gestures.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                    // Once the drag is sideways, the parent may no longer take the touch, so a
                    // surrounding vertical scroller does not steal it.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                break;
        }
        // Until the slop is passed, touches go to the children, so their own clicks keep working.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
