package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The title over a section of the order screen (supplements, other issues): bold capitals.
 */
public class HeaderTextView extends TextView {
    public HeaderTextView(Context context) {
        this(context, null);
    }

    public HeaderTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAllCaps(true);
        // This keeps the current typeface family and only adds bold.
        setTypeface(getTypeface(), Typeface.BOLD);
    }
}
