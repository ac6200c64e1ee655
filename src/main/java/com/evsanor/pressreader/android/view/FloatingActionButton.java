/*
 * A round image button that draws its own oval background filled with a color resource and shows a
 * single icon.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * A round button that floats over the content and shows one icon.
 */
public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        // The oval replaces the platform's default button background, so the button is drawn as a
        // filled circle.
        background.setColor(getResources().getColor(com.evsanor.pressreader.android.R.color.pressreader_main_green));
        setBackgroundDrawable(background);
        // CENTER_INSIDE shrinks the icon only if it is larger than the button and never enlarges
        // it.
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    public void setIconDrawable(int resId) {
        setImageResource(resId);
    }
}
