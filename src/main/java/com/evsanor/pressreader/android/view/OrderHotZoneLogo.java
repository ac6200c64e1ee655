package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

/**
 * The sponsor's logo of the hot zone the device is in, shown over the order screen's cover: HTML
 * in a web view, a little below the top.
 */
public class OrderHotZoneLogo extends RelativeLayout {
    private static final int TOP_MARGIN_DP = 8;

    private final WebView webView;

    public OrderHotZoneLogo(Context context) {
        this(context, null);
    }

    public OrderHotZoneLogo(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context);
        // Colour 0 is transparent, so the cover shows around the logo.
        webView.setBackgroundColor(0);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // 8 dp in pixels; for example, a density of 3.0 gives a 24 px margin.
        params.topMargin = (int) (TOP_MARGIN_DP * getResources().getDisplayMetrics().density);
        addView(webView, params);
    }

    public WebView getWebView() {
        return webView;
    }
}
