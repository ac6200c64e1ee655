/*
 * Draws centred page dots for a pager: setPages or setCurrentItem store the count and the current
 * index and invalidate, and onDraw paints one circle per page, filling and colouring the current
 * one.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page, with the current page's dot filled.
 */
public class DotPager extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private int pageCount;
    private int currentItem;

    public DotPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The dot radius is 4 dp in pixels, which sets both the dot size and the view's height.
        radius = 4 * getResources().getDisplayMetrics().density;
    }

    public void setPages(int count, int current) {
        pageCount = count;
        currentItem = current;
        invalidate();
    }

    public void setCurrentItem(int current) {
        currentItem = current;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height fits two dot diameters plus padding: at density 2, 32 px plus the padding.
        int height = (int) (radius * 4) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A single page, or none, draws no dots.
        if (pageCount < 2) {
            return;
        }
        float step = radius * 4;
        // Centres the row: with width 300, 3 pages and radius 8, step is 32 and the centres fall
        // at 118, 150 and 182.
        float x = (getWidth() - step * (pageCount - 1)) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < pageCount; i++) {
            paint.setStyle(i == currentItem ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setColor(i == currentItem ? 0xFF1565C0 : 0xFF757575);
            canvas.drawCircle(x + i * step, y, radius, paint);
        }
    }
}
