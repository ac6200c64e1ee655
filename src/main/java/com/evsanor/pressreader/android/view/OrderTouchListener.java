package com.evsanor.pressreader.android.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Tells taps and horizontal swipes on the order screen apart: a quick tap, a touch held and let
 * go in place (a release), a swipe to the left (next issue) or to the right (previous issue). The
 * touches still reach the view, so that it scrolls as usual.
 */
public abstract class OrderTouchListener implements View.OnTouchListener {
    private float downX;
    private float downY;
    private long downTime;
    private boolean moved;

    public abstract void onTap();

    public abstract void onRelease();

    public abstract void onSwipeNext();

    public abstract void onSwipePrevious();

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The slop is in pixels for this display.
        int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downTime = event.getEventTime();
                // Each gesture starts afresh on touch down.
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // moved stays true once the touch passes the slop either way, so a touch that
                // wanders and comes back is no tap.
                if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) {
                    moved = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // With a slop of 8 px a swipe needs |dx| over 24 px and over twice |dy|: dx -30
                // with dy 10 is a swipe to the next issue.
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                // A swipe is mostly sideways and longer than a few touch slops.
                if (Math.abs(dx) > 3 * slop && Math.abs(dx) > 2 * Math.abs(dy)) {
                    if (dx < 0) {
                        onSwipeNext();
                    } else {
                        onSwipePrevious();
                    }
                } else if (!moved) {
                    // Let go before the long-press timeout is a tap; held longer, a release.
                    if (event.getEventTime() - downTime < ViewConfiguration.getLongPressTimeout()) {
                        onTap();
                    } else {
                        onRelease();
                    }
                }
                break;
            default:
                break;
        }
        // False leaves the event to the view, so it still scrolls.
        return false;
    }
}
