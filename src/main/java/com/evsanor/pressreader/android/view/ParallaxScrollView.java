package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A scroll view that tells its listener where it scrolled to, so that a view behind the content
 * can move at another speed.
 */
public class ParallaxScrollView extends ScrollView {
    public interface Listener {
        /**
         * top is the vertical scroll offset in pixels.
         */
        void onScrolled(int top);
    }

    private Listener listener;

    public ParallaxScrollView(Context context) {
        super(context);
    }

    public ParallaxScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            // Only the vertical position is passed on; a ScrollView scrolls only vertically.
            listener.onScrolled(t);
        }
    }
}
