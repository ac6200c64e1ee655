/*
 * Builds a popup window that shows an advertisement in a WebView and opens the ad's target link
 * when the ad is touched. The constructor stores the context, ad data and anchor view, and turns
 * the ad's placement into a gravity value. Building the WebView, sizing the popup and loading the
 * URL are posted to the anchor view's message queue, so they run later on the UI thread rather
 * than inside the constructor. AdPopupShowTask later reads anchorView and gravity to show the
 * popup.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import java.util.Timer;

import com.evsanor.pressreader.android.core.ads.AdInfo;
import com.evsanor.pressreader.android.core.ads.AdPlacement;

public final class AdPopup extends PopupWindow {
    private final String tag = "Advertisement Popup";
    private WebView adWebView;
    private Context context;
    public AdInfo adInfo;
    public Timer autoCloseTimer;
    /**
     * Gravity passed to showAtLocation, derived from the ad's placement; it keeps its default 0 if
     * the conversion throws, in which case only the stack trace is printed.
     */
    int gravity;
    /**
     * View whose message queue runs the deferred setup and the show step, and the parent view
     * handed to showAtLocation.
     */
    View anchorView;

    public AdPopup(Context context, View anchorView, final AdInfo adInfo) {
        super(context);

        this.context = context;
        this.adInfo = adInfo;
        this.anchorView = anchorView;
        try {
            this.gravity = AdPlacement.toGravity(adInfo.placement);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Until this posted runnable runs, adWebView is unset and the popup has no size or content
        // of its own.
        this.anchorView.post(new Runnable() {
            @Override
            public void run() {
                adWebView = new WebView(context);
                setContentView(adWebView);
                Pair<Integer, Integer> screenSize = ScreenMetrics.getScreenSize();
                boolean isPortrait = ScreenMetrics.getOrientation() == ScreenMetrics.PORTRAIT;
                // Side placements make a vertical strip, with the ad size as width and the full
                // screen height as height; other placements make a horizontal strip across the
                // full width. For example, LEFT with size 300 on a 1080x1920 screen gives
                // 300x1920.
                boolean isFullWidth = adInfo.placement == AdPlacement.RIGHT
                        || adInfo.placement == AdPlacement.LEFT;
                if (isPortrait) {
                    setWidth(isFullWidth ? adInfo.size : screenSize.first);
                    setHeight(isFullWidth ? screenSize.second : adInfo.size);
                } else {
                    setWidth(isFullWidth ? adInfo.size : screenSize.first);
                    setHeight(isFullWidth ? screenSize.second : adInfo.size);
                }

                if (adWebView == null) {
                    Log.w(tag, "Web view not found");
                } else {
                    adWebView.setWebViewClient(new WebViewClient());
                    adWebView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                // The target is chosen by the orientation captured when setup ran,
                                // not the orientation at touch time.
                                Uri uri = Uri.parse(isPortrait ? adInfo.portraitTarget : adInfo.landscapeTarget);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                context.startActivity(intent);
                            }
                            // Returning false leaves the touch for the WebView to handle as well,
                            // after the link has been opened.
                            return false;
                        }
                    });
                    // The same orientation flag picks which creative URL loads, so the link and
                    // the creative always match one orientation.
                    adWebView.loadUrl(isPortrait ? adInfo.portraitUrl : adInfo.landscapeUrl);

                }
            }
        });

    }

}
