package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The store's featured carousel: a sideways list that, while auto-scroll is on and active, moves
 * on to the next cover every few seconds and starts over after the last. A touch stops it until
 * it is started again.
 */
public class CarouselView extends HListViewEx {
    /**
     * The delay is in milliseconds, so the carousel moves every 5 seconds.
     */
    static final long INTERVAL = 5000;

    private boolean autoScrollEnabled;
    private boolean autoScrollActive;

    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            // The carousel stays still unless it is both enabled and active. A stopped run does
            // not post itself again.
            if (!autoScrollEnabled || !autoScrollActive || getChildCount() == 0) {
                return;
            }
            // It wraps to the first item when the next position is past the child count, or when
            // the last child is in view and its right edge is inside the visible width.
            int position = getFirstVisiblePosition() + 1;
            if (position >= getChildCount() || getLastVisiblePosition() == getChildCount() - 1
                    && getChildAt(getChildCount() - 1).getRight() <= getScrollX() + getWidth()) {
                position = 0;
            }
            setSelection(position);
            // The runnable posts itself again, so removing it from the queue stops the whole
            // chain.
            postDelayed(this, INTERVAL);
        }
    };

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Whether the carousel may move by itself at all. */
    public void setAutoScrollEnabled(boolean enabled) {
        autoScrollEnabled = enabled;
        if (!enabled) {
            removeCallbacks(next);
        }
    }

    /** Whether the carousel is on screen, so that moving makes sense; starts it when enabled. */
    public void setAutoScrollActive(boolean active) {
        autoScrollActive = active;
        // Pending moves are removed first so that two chains never run at once.
        removeCallbacks(next);
        if (active && autoScrollEnabled) {
            postDelayed(next, INTERVAL);
        }
    }

    /** Moves on after the delay, in ms, and on from there. */
    public void startAutoScroll(long delay) {
        removeCallbacks(next);
        if (autoScrollEnabled) {
            postDelayed(next, delay);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A touch only stops the carousel. It moves again only after setAutoScrollActive or
            // startAutoScroll.
            removeCallbacks(next);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        // A move queued for a view that has left the window is dropped.
        removeCallbacks(next);
        super.onDetachedFromWindow();
    }
}
