package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.evsanor.pressreader.android.R;

/**
 * What the order screen shows where the cover is still loading: the app's logo, and a spinner
 * over it while the cover is on its way.
 */
public class LogoLoaderLayout extends FrameLayout {
    private final ImageView logo;
    private final ProgressBar progress;

    public LogoLoaderLayout(Context context) {
        this(context, null);
    }

    public LogoLoaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        logo = new ImageView(context);
        logo.setImageResource(R.drawable.order_logo);
        addView(logo, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        // Added after the logo so the spinner draws over it; both are centred in the frame.
        addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Takes a View visibility constant; logo and spinner are shown and hidden apart from each
     * other.
     */
    public void setLogoVisibility(int visibility) {
        logo.setVisibility(visibility);
    }

    public void setLogoProgressVisibility(int visibility) {
        progress.setVisibility(visibility);
    }
}
