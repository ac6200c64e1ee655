/*
 * Shows a sentence in three text views side by side, centred, with the middle count in 20 sp bold
 * type; the fields are public so callers set each part's text.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * "You can read [N] more issues for free": the text around the count, and the count in larger
 * bold type.
 */
public class IssuesRemaining extends LinearLayout {
    public final TextView prefix;
    public final TextView count;
    public final TextView suffix;

    public IssuesRemaining(Context context) {
        this(context, null);
    }

    public IssuesRemaining(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        prefix = new TextView(context);
        count = new TextView(context);
        count.setTypeface(Typeface.DEFAULT_BOLD);
        count.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        // 4 dp of space on each side of the count keeps it apart from the words around it; at
        // density 2 that is 8 px.
        int padding = (int) (4 * getResources().getDisplayMetrics().density);
        count.setPadding(padding, 0, padding, 0);
        suffix = new TextView(context);
        addView(prefix);
        addView(count);
        addView(suffix);
    }
}
