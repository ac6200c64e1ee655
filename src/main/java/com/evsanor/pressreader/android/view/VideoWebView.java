/*
 * Plays a video in a WebView, loading either a full URL or a YouTube embed built from an id, and
 * places itself at given bounds over a page container. A transparent overlay added to the
 * container receives touches. Non-move events inside the video bounds are shifted into the web
 * view's coordinates and passed to it, and touchscreen events also go to the page view when not
 * fullscreen. setLayoutParams keeps videoParams and the web view's size in step, forcing
 * screen-filling bounds in fullscreen mode; both the overlay and a synthetic centre tap sent after
 * each page load read videoParams. release clears and destroys the web view and removes the
 * overlay.
 */
package com.evsanor.pressreader.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.utils.DisplayUtils;

@SuppressLint("ViewConstructor")
public class VideoWebView extends BaseVideoView {
    /**
     * The last bounds applied through setLayoutParams; read by the overlay's hit test and by the
     * auto-tap.
     */
    private FrameLayout.LayoutParams videoParams;
    private WebView webView;
    private View touchOverlay;

    public VideoWebView(final Context context, final ViewGroup videoContainer,
                        final RectF videoBounds, final boolean fullscreen) {
        super(context);
        this.fullscreen = fullscreen;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.webview_video_view, this);
        // The page container must be a ViewGroup whose first child is the page view that receives
        // forwarded touches.
        final View pageContainer = videoContainer
                .findViewById(R.id.newspaperview_window_content);
        final View pageView = ((ViewGroup) pageContainer).getChildAt(0);

        // The overlay covers the whole video container, using the container's size at construction
        // time.
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(videoContainer.getWidth(),
                videoContainer.getHeight());
        // Overlay that forwards touches inside the video bounds to the web view
        touchOverlay = new View(context) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_MOVE) {
                    // The comparisons are strict, so a touch exactly on an edge counts as outside.
                    // For example, left 100 and width 300 accept x between 100 and 400 exclusive,
                    // and x=250 reaches the web view as 150.
                    if (event.getX() > videoParams.leftMargin
                            && event.getX() < videoParams.leftMargin + videoParams.width
                            && event.getY() > videoParams.topMargin
                            && event.getY() < videoParams.topMargin + videoParams.height) {
                        // The copy is moved so the original event keeps its coordinates for the
                        // page view below.
                        MotionEvent copyEvent = MotionEvent.obtain(event);
                        copyEvent.setLocation(copyEvent.getX() - videoParams.leftMargin,
                                copyEvent.getY() - videoParams.topMargin);
                        webView.dispatchTouchEvent(copyEvent);
                    }
                }

                if (event.getSource() == InputDevice.SOURCE_TOUCHSCREEN && !VideoWebView.this.fullscreen) {
                    pageView.dispatchTouchEvent(event);
                }
                // Returning true keeps the overlay receiving the rest of each gesture.
                return true;
            }
        };

        touchOverlay.setLayoutParams(contentParams);
        // Index 1 places the overlay above the container's first child.
        videoContainer.addView(touchOverlay, 1);

        webView = new WebView(context);
        // The initial size matches the bounds; setLayoutParams later overwrites the width and
        // height.
        webView.setLayoutParams(new FrameLayout.LayoutParams((int) (videoBounds.right - videoBounds.left),
                (int) (videoBounds.bottom - videoBounds.top)));
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // In non-fullscreen mode, the page's own full-screen view is shown over the container in
        // black, and the view counts as expanded until that view is hidden.
        if (!this.fullscreen) {
            webView.setWebChromeClient(new WebChromeClient() {
                View customView;

                @Override
                public void onShowCustomView(View view, CustomViewCallback callback) {
                    customView = view;
                    webView.setVisibility(View.GONE);
                    expanded = true;
                    view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
                    view.setBackgroundResource(R.color.black);
                    videoContainer.addView(view);
                }

                @Override
                public void onHideCustomView() {
                    // Removes the custom view only while it is still attached, so a repeated hide
                    // only resets the flag and visibility.
                    if (customView != null && customView.getParent() != null) {
                        videoContainer.removeView(customView);
                    }
                    expanded = false;
                    webView.setVisibility(View.VISIBLE);
                }
            });
        }

        // This client replaces the plain one set above.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Synthesize a tap at the centre of the video area
                        final long actionDownTime = SystemClock.uptimeMillis();
                        int x = videoParams.leftMargin + videoParams.width / 2;
                        int y = videoParams.topMargin + videoParams.height / 2;
                        MotionEvent actionDownEvent = MotionEvent.obtain(actionDownTime,
                                actionDownTime + 100, MotionEvent.ACTION_DOWN, x, y, 0);
                        MotionEvent actionUpEvent = MotionEvent.obtain(actionDownTime + 100 + 1,
                                actionDownTime + 300, MotionEvent.ACTION_UP, x, y, 0);
                        videoContainer.dispatchTouchEvent(actionDownEvent);
                        videoContainer.dispatchTouchEvent(actionUpEvent);
                    }
                });
            }
        });

        FrameLayout container = (FrameLayout) findViewById(R.id.root_view);
        // Index 0 puts the web view beneath the other children of the inflated root.
        container.addView(webView, 0);

        applyBounds(videoBounds);
    }

    @Override
    public void applyBounds(RectF videoBounds) {
        // Float bounds are truncated to whole pixels, so a left of 10.7 becomes a margin of 10.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (videoBounds.right - videoBounds.left),
                (int) (videoBounds.bottom - videoBounds.top));
        params.leftMargin = (int) videoBounds.left;
        params.topMargin = (int) videoBounds.top;
        setLayoutParams(params);
    }

    @Override
    public boolean isFullscreen() {
        return fullscreen || expanded;
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // Fullscreen mode overrides the passed bounds by changing the given object, so params must
        // be FrameLayout.LayoutParams.
        if (fullscreen) {
            Point screenSize = DisplayUtils.getScreenSize(getContext());
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) params;
            layoutParams.leftMargin = 0;
            layoutParams.topMargin = 0;
            layoutParams.width = screenSize.x;
            layoutParams.height = screenSize.y;
        }

        super.setLayoutParams(params);
        // Stored after the fullscreen override, so the overlay's hit test uses the bounds actually
        // applied.
        videoParams = (FrameLayout.LayoutParams) params;
        // The web view's size follows this view's size, while its own margins are left as they
        // are.
        FrameLayout.LayoutParams webViewParams = (FrameLayout.LayoutParams) webView.getLayoutParams();
        webViewParams.width = params.width;
        webViewParams.height = params.height;
        webView.setLayoutParams(webViewParams);
    }

    @Override
    public void playVideo(String videoPath) {
        String url = videoPath;
        // Any path not starting with http is treated as a video id; abc123, for example, loads the
        // embed URL with abc123 appended.
        if (!videoPath.startsWith("http")) {
            url = "https://www.youtube.com/embed/" + videoPath;
        }
        webView.loadUrl(url);
    }

    @Override
    public void release(ViewGroup superview) {
        webView.clearCache(true);
        webView.clearHistory();
        // Writing an empty document through JavaScript blanks the page before the view is detached
        // and destroyed.
        webView.loadUrl("javascript:document.open();document.close();");
        // superview must be the container the overlay was added to.
        superview.removeView(touchOverlay);
        ((ViewGroup) webView.getParent()).removeView(webView);
        webView.destroy();
    }
}
