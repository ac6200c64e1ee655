/*
 * Draws a TextView with a thin underline 2 pixels above its bottom edge, spanning its full width,
 * in a light grey shared by all instances.
 */
package com.evsanor.pressreader.android.se.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.R;

public class UnderlineTextView extends TextView {
    /**
     * Colored once when the class loads, so PressReaderApp.App must already be set by then.
     */
    private static Paint underlinePaint = new Paint();
    static {
        underlinePaint.setColor(PressReaderApp.App.getResources().getColor(R.color.grey_light));
    }

    public UnderlineTextView(Context context) {
        super(context);
    }

    public UnderlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UnderlineTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Drawn after the text, so the line sits on top of it.
        canvas.drawLine(
                0,
                getHeight() - 2,
                getWidth(),
                getHeight() - 2,
                underlinePaint);

        canvas.save();
    }
}
