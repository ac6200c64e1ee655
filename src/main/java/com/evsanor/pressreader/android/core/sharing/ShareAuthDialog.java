package com.evsanor.pressreader.android.core.sharing;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Runs a web authorization in a dialog: it shows the server's authorization page for the given
 * address, and when the page goes on to the result address (".../externalauth/result?status=...")
 * tells the listener how it ended and closes. Closing the dialog before that counts as cancelled.
 * The content and the web client may be set before show(); else the plain ones are used.
 */
public class ShareAuthDialog extends Dialog {
    /** The path the authorization page ends on; its "status" is authorized, cancelled or error. */
    public static final String RESULT_PATH = "externalauth/result";

    public Content content;
    public WebViewClient webClient;

    private final String url;
    private final ShareCallbacks.Listener listener;
    /**
     * Set once the listener has been told, so it hears at most one outcome, whether the result
     * page, a load error or closing the dialog comes first.
     */
    private boolean finished;

    public ShareAuthDialog(Context context, String url, ShareCallbacks.Listener listener) {
        super(context);
        this.url = url;
        this.listener = listener;
        // A window feature must be requested before any content is set, so this comes before
        // onCreate's setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /** The dialog's view: the authorization page with a spinner over it while it loads. */
    public class Content {
        public final FrameLayout root;
        public final WebView webView;
        public final ProgressBar progress;

        @SuppressLint("SetJavaScriptEnabled")
        public Content() {
            root = new FrameLayout(getContext());
            webView = new WebView(getContext());
            webView.getSettings().setJavaScriptEnabled(true);
            root.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            progress = new ProgressBar(getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER);
            root.addView(progress, params);
        }
    }

    /** Watches the pages: the result address ends the authorization. */
    public class AuthWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String address) {
            Uri uri = Uri.parse(address);
            // An opaque address such as mailto: has no path, so getPath() is checked for null
            // first.
            if (uri.getPath() != null && uri.getPath().endsWith(RESULT_PATH)) {
                finish(uri.getQueryParameter("status"));
                // Returning true keeps the WebView from loading the result page; the dialog
                // reports the outcome and closes instead.
                return true;
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String address, Bitmap favicon) {
            content.progress.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String address) {
            content.progress.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // A page that fails to load ends the flow as an error; finish ignores it when the flow
            // has already ended.
            finish("error");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content or client set before show() replace the plain ones; onCreate runs on the first
        // show.
        if (content == null) {
            content = new Content();
        }
        if (webClient == null) {
            webClient = new AuthWebClient();
        }
        setContentView(content.root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The client is set before loadUrl so the first page's callbacks already reach it.
        content.webView.setWebViewClient(webClient);
        content.webView.loadUrl(url);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Makes the dialog fill the screen instead of keeping the dialog's default size.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closing by back or by an outside touch before a result counts as cancelled. After
        // finish(), the dismissal also lands here, but finished is already set, so nothing more is
        // reported.
        if (!finished) {
            finished = true;
            listener.onCancelled();
        }
    }

    private void finish(String status) {
        if (finished) {
            return;
        }
        finished = true;
        // Any other status, or none at all, is reported as an error.
        if ("authorized".equals(status)) {
            listener.onAuthorized();
        } else if ("cancelled".equals(status)) {
            listener.onCancelled();
        } else {
            listener.onError();
        }
        // The listener has already been called and finished is already set, so the onStop this
        // dismissal brings stays quiet.
        dismiss();
    }
}
