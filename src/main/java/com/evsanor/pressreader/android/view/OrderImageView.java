package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * The cover of the issue on the order screen. Until the cover comes it holds an empty image of
 * the cover's size (setEmptyImage), so the screen keeps its layout; the listener hears, after
 * layout, each time an image is set. The bar with the details (titleLayout) and the hot
 * zone's sponsor logo sit over it, as wide as the cover.
 */
public class OrderImageView extends ImageView {
    public interface Listener {
        void onImageSet(OrderImageView image);
    }

    /** The bar with the details and download progress, over the cover. */
    public OrderImageTitleLayout titleLayout;

    private OrderHotZoneLogo hotZoneLogo;
    private Listener listener;
    private boolean empty = true;

    public OrderImageView(Context context) {
        this(context, null);
    }

    public OrderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdjustViewBounds(true);
    }

    public OrderImageTitleLayout getOrderImageTitleLayout() {
        return titleLayout;
    }

    public void setHotZoneLogo(OrderHotZoneLogo logo) {
        hotZoneLogo = logo;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** No cover has been set yet: only an empty image, or none. */
    public boolean isEmpty() {
        return empty;
    }

    /** Holds the place of a cover of the given size until the cover comes. */
    public void setEmptyImage(int width, int height) {
        ShapeDrawable placeholder = new ShapeDrawable();
        placeholder.getPaint().setColor(0);
        placeholder.setIntrinsicWidth(width);
        placeholder.setIntrinsicHeight(height);
        super.setImageDrawable(placeholder);
        empty = true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        empty = drawable == null;
        if (listener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onImageSet(OrderImageView.this);
                    }
                }
            });
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        matchWidth(titleLayout, w);
        matchWidth(hotZoneLogo, w);
    }

    private static void matchWidth(ViewGroup view, final int width) {
        if (view == null || view.getLayoutParams() == null || view.getLayoutParams().width == width) {
            return;
        }
        final ViewGroup target = view;
        // Layout params may not change during the layout pass that reported the size.
        view.post(new Runnable() {
            @Override
            public void run() {
                target.getLayoutParams().width = width;
                target.requestLayout();
            }
        });
    }
}
