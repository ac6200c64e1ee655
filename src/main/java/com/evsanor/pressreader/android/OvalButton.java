package com.evsanor.pressreader.android;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

/**
 * A round button showing an icon on a solid colour, such as a social network's sign-in button
 * (its logo on the network's colour).
 */
public class OvalButton extends AppCompatImageButton {
    /**
     * One drawable is kept for the button's lifetime, so setColor recolours the same circle the
     * view already shows.
     */
    private final GradientDrawable background = new GradientDrawable();

    public OvalButton(Context context) {
        this(context, null);
    }

    public OvalButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        background.setShape(GradientDrawable.OVAL);
        setBackground(background);
        // CENTER_INSIDE only ever scales the icon down, so a large logo fits inside the circle and
        // a small one stays at its own size.
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    /** The colour of the circle. */
    public void setColor(int color) {
        background.setColor(color);
    }
}
