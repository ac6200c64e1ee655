/*
 * Renders an article's text in a WebView by building an HTML page on a background task and loading
 * it with the resource directory as its base URL. On wide screens the page is flowed into columns
 * and paged sideways: the page script reports "loaded" through the jwindow bridge, the view asks
 * for the document's scroll width, and the page count is derived from it. Flings step pageIndex by
 * one and animate the WebView's horizontal scroll. Lifting a finger schedules message 1, which
 * snaps to the nearest page. The bridge posts its work to handler, so pageIndex, pageCount and
 * contentWidth are changed on the handler's thread together with the gesture code.
 */
package com.evsanor.pressreader.android.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.article.ArticleLayoutBase;
import com.evsanor.pressreader.android.core.Logger;
import com.evsanor.pressreader.android.core.MainThreadHandler;
import com.evsanor.pressreader.android.core.utils.DisplayUtils;
import com.evsanor.pressreader.android.core.model.Article;
import com.evsanor.pressreader.android.core.model.ArticleInfo;
import com.evsanor.pressreader.android.core.model.ArticlePart;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.core.util.ArticleShareHelper;
import com.evsanor.pressreader.android.core.util.LocalHttpServer;
import com.evsanor.pressreader.android.dialog.TextViewDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

public class ArticleTextWebView extends ArticleLayoutBase {
    
    /**
     * Registered with the page as "jwindow"; the generated HTML redefines browserNavigate to
     * forward every URL to it.
     */
    final JsBridge jsBridge = new JsBridge();
    
    /**
     * Bridge methods are called off the UI thread, so call posts its work to handler. "loaded"
     * hides the spinner and asks the page to send back its scroll width as a "dimensions" call.
     * "dimensions" converts that CSS width to physical pixels and divides by the view width,
     * rounding up: width 1500 at density 2 gives contentWidth 3000, and a 1280 px view gives
     * ceil(2.34) = 3 pages.
     */
    private final class JsBridge {
        
        @JavascriptInterface
        public void call(final String url) {
            handler.post(new Runnable() {
                
                @Override
                public void run() {
                    // URLs without "call?" are ignored.
                    if (url.contains("call?")) {
                        Hashtable<String, String> queries = LocalHttpServer.parseQueryParams(url);
                        // The command is taken out, leaving only its own arguments in queries.
                        String cmd = queries.remove("cmd");

                        if ("loaded".equals(cmd)) {
                            progressView.setVisibility(View.GONE);
                            runJavaScript("browserNavigate('call?cmd=dimensions&width='+document.getElementsByTagName('html')[0].scrollWidth);");
                        } else if ("dimensions".equals(cmd)) {
                            contentWidth = (int) (Integer.parseInt(queries.get("width")) * getResources().getDisplayMetrics().density);
                            pageCount = (int) Math.ceil(contentWidth / (float) getWidth());
                            dotPager.setPages(pageCount, pageIndex);
                        }
                    }
                }
            });
        }
    }
    
    /**
     * Pages by fling and reports long presses. Outside tablet layout the fling is left unhandled.
     */
    private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            
            if (!tabletLayout) {
                return false;
            }
            
            // In onTouch the ACTION_UP of a fling schedules the snap message before the detector
            // sees the event, so it is removed here; otherwise the snap would run after the page
            // change.
            handler.removeMessages(1);
            
            // A negative velocityX is a leftward swipe and moves to the next page. At the first or
            // last page nothing moves, but the fling is still consumed.
            if (velocityX < 0) {
                if (pageIndex < pageCount-1) {
                    pageIndex++;
                    dotPager.setCurrentItem(pageIndex);
                    scrollToPage();
                }
            } else {
                if (pageIndex > 0) {
                    pageIndex--;
                    dotPager.setCurrentItem(pageIndex);
                    scrollToPage();
                }
            }
                
            return true;
        }

        /**
         * Passes raw screen coordinates to longPressListener when one is set.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            if (longPressListener != null) {
                longPressListener.onLongPress((int) e.getRawX(), (int) e.getRawY());
            }
            super.onLongPress(e);
        }
    }
    
    /**
     * Zero-based current page in tablet layout. Flings keep it within 0..pageCount-1.
     */
    int pageIndex;
    /**
     * Zero from each load until the "dimensions" callback, or the one-second fallback, sets it.
     */
    private int pageCount;
    /**
     * Document width in physical pixels, used to clamp the last pages' scroll.
     */
    private int contentWidth;
    WebView webView;
    DotPager dotPager;
    View progressView;
    
    /**
     * Written by the background HTML task and read on the UI thread, hence volatile. Each build
     * decides it anew for its article and the screen's width.
     */
    volatile boolean tabletLayout = false;
    
    /**
     * Column width in CSS pixels, set by buildHtml.
     */
    volatile int pageWidth;
    
    /**
     * The latest HTML build. load cancels the previous one before starting a new one.
     */
    private AsyncTask<Void, Void, String> htmlTask;

    /**
     * Inflates the layout, turns on JavaScript and registers the bridge. The long-click listener
     * returns true, consuming long clicks so the WebView's own long-click handling does not run.
     * Long presses reach longPressListener only through the gesture detector.
     */
    public ArticleTextWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        final View root = LayoutInflater.from(context).inflate(R.layout.article_text_webview_layout, this);
        this.progressView = root.findViewById(R.id.progress);

        webView = (WebView) root.findViewById(R.id.webview);

        WebSettings webViewSettings = webView.getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.addJavascriptInterface(jsBridge, "jwindow");
        
        webView.setHapticFeedbackEnabled(false);
        webView.setLongClickable(false);
        webView.setOnLongClickListener(new OnLongClickListener() {
            
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        webView.setHorizontalScrollBarEnabled(false);
        
        dotPager = (DotPager)findViewById(R.id.pager);
        
        final GestureDetector gestureDetector = new GestureDetector(getContext(), new SwipeGestureListener());
        
        // In tablet layout every ACTION_UP queues the snap message 250 ms later. ACTION_MASK
        // strips the pointer-index bits before the comparison.
        webView.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                
                if (tabletLayout) {
                    int action = event.getAction();
                    final int actionCode = action & MotionEvent.ACTION_MASK;
                    if ( actionCode == MotionEvent.ACTION_UP ) {
                        handler.sendEmptyMessageDelayed(1, 250);
                    }
                }
                
                // When the detector consumes an event, the WebView's own touch handling does not
                // get it.
                return gestureDetector.onTouchEvent(event);
                    
            };
        });
        
    }

    /**
     * Only tablet layout rebuilds, because its columns depend on the measured width.
     */
    @Override
    public final void refresh() {
        if (tabletLayout) {
            load(article, baseUrl, part);
        }
    }

    /**
     * In tablet layout the column width depends on scale, so the page is rebuilt. Otherwise only
     * the body class is swapped in place, e.g. scale 2 gives "scale2 fontset1", matching the class
     * written by buildHtml.
     */
    @Override
    public final void applyScale() {
        if (tabletLayout) {
            load(article, baseUrl, part);
        } else {
            runJavaScript(String.format("document.body.className = 'scale%s fontset1'",  scale));
        }
    }

    /**
     * Message 1 is the delayed snap queued on finger lift.
     */
    private final Handler handler = new Handler(){
        public final void handleMessage(Message msg){
            if (msg.what == 1) {
                // Snap to the nearest page once the finger is lifted
                int currentScrollX = webView.getScrollX();
                animateScroll(currentScrollX);
            }
        }
    };
    
    /**
     * Stores the article, base URL and part in the inherited fields so refresh and applyScale can
     * rebuild, then builds the HTML off the UI thread.
     */
    @Override
    public final void load(Article article, String baseUrl, ArticlePart part) {
        
        if (htmlTask != null) {
            htmlTask.cancel(true);
        }
        
        this.article = article;
        this.part = part;
        this.baseUrl = baseUrl;
        
        htmlTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                // In tablet layout the spinner stays up until the page reports "loaded". Otherwise
                // onPostExecute hides it.
                progressView.setVisibility(View.VISIBLE);
            }
            
            @Override
            protected void onPostExecute(String htmlString) {
                // pageIndex and pageCount are reset before the new page loads; the "dimensions"
                // callback sets pageCount later.
                if (!isCancelled()) {
                    pageIndex = 0;
                    pageCount = 0;
                    if (!tabletLayout) {
                        progressView.setVisibility(View.GONE);
                        dotPager.setVisibility(View.GONE);
                    } else {
                        dotPager.setVisibility(View.VISIBLE);
                    }
                    webView.loadDataWithBaseURL(
                            "file://" + ResourceUrl.instance.getBaseDir().getAbsolutePath() + "/", htmlString,
                            "text/html", "utf-8", null);

                    // If no "dimensions" call has arrived after a second, assumes a single page. A
                    // later callback still overwrites this.
                    postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (pageCount == 0) {
                                pageCount = 1;
                                dotPager.setPages(1, 0);
                            }
                        }
                    }, 1000);
                    
                }
            }
            
            @Override
            protected String doInBackground(Void... params) {
                return buildHtml();
            }
            
            private String buildHtml() {
                StringBuilder builder = new StringBuilder();
                
                // The visible frame is empty before the window is laid out; the display width is
                // used then.
                Rect rect = new Rect();
                ((Activity)getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                int w = rect.width();
                if (w == 0) {
                    w = getResources().getDisplayMetrics().widthPixels;
                }
                
                
                // Converts to density-independent pixels, rounded down: 1600 px at density 2 gives
                // 800.
                int screenWidth = (int) Math.floor(w / (float) getResources().getDisplayMetrics().density);
                pageWidth = screenWidth;
                // Also written to a volatile field, so the UI-thread code uses this build's
                // decision.
                tabletLayout = screenWidth > 640 && !article.info.rtl && DisplayUtils.screenSize > 3;
                if (tabletLayout) {
                    // The divisor is at most half the width, so there are at least two columns. At
                    // 800 dp and scale 2, min(400, 320) = 320 gives floor(2.5) = 2 columns and
                    // pageWidth 400. At 1280 dp and scale 4, 480 gives 2 columns of 640.
                    double pages = Math.floor((float) screenWidth / Math.min(screenWidth / 2, scale > 3 ? 480 : 320));

                    pageWidth = (int) Math.floor(screenWidth / pages);
                }
                
                builder.append("<!DOCTYPE HTML PUBLIC '-//W3C//DTD HTML 4.01 Transitional//EN' >\n");
                builder.append("<HTML lang='").append(escapeHtml(article.info.language)).append("'").append(article.info.rtl ? "dir = 'rtl'" : "").append("><head >\n ");
                builder.append("<META http-equiv='Content-Type' content='text/html; charset=utf-8'>\n");
                // A viewport width equal to screenWidth makes one CSS pixel one dp, which is what
                // the "dimensions" conversion by density assumes.
                builder.append("<meta name='viewport' content='width=").append(screenWidth).append(", initial-scale=1.0, maximum-scale=1.0 user-scalable=no'>\n");
                builder.append("<LINK href='styles/html5reset.css' rel='stylesheet' type='text/css'>\n");
                builder.append("<LINK href='styles/style-core.css' rel='stylesheet' type='text/css'>\n");
                builder.append("<LINK href='styles/style-textview.css' rel='stylesheet' type='text/css'>\n");
                builder.append("<LINK href='styles/style-d-android.css' rel='stylesheet' type='text/css'>\n");
                builder.append("<LINK href='styles/style-d-android-nofonts.css' rel='stylesheet' type='text/css'>\n");
                builder.append("<LINK href='styles/simpleflow.css' rel='stylesheet' type='text/css'>\n");
                builder.append("<script type='text/javascript' src='scripts/TVScript.js'></script>\n");
                builder.append("<script type='text/javascript' src='scripts/nativeCodeAdapter.js'></script >\n");
                builder.append("<script type='text/javascript' src='scripts/utils.js'></script>\n");
                
                builder.append("<script type='text/javascript'>\n");
                // Passes the column width and the ids of the source and destination divs built
                // below to the page scripts.
                builder.append("var colflowdef = { columnWidth:'").append(pageWidth).append("', padding:'12', srcelmId: 'colflowsrc', dstelmId: 'flowdst', columnHeight:0, columnClass:'text artText flowcss2' };\n");
                builder.append("var iPad=").append(tabletLayout ? 1 : 0).append("\n");
                // Replaces the page's browserNavigate so its calls reach the bridge.
                builder.append("browserNavigate = function( url ){jwindow.call(url);}");
                builder.append("</script>\n");
                
                // Tablet layout hides both scroll directions; paging is done natively with
                // scrollTo.
                if (tabletLayout) {
                    builder.append("<style>body { overflow-y: hidden; overflow-x: hidden}</style>\n");
                } else {
                    builder.append("<style>body { overflow-x: hidden}</style>\n");
                }
                builder.append("<style>.art-byline .art-author, .art-byline .art-source, .art-byline .art-date, .art-byline .art-page {\n" + 
                    "\tbackground:none;\n" + 
                    "\tpadding-left:0px;\n" + 
                    "}\n" + 
                    "\n" + 
                    ".art-byline  span.icon {\n" + 
                    "\tdisplay:inline-block;\n" + 
                    "\twidth:16px;height:16px;\n" + 
                    "\tbackground:url(images/pd10-theme.png) no-repeat;\n" + 
                    "\tborder:0px none;\n" + 
                    "\tvertical-align: text-bottom;\n" + 
                    "}\n" + 
                    ".art-byline .art-author span.icon {\n" + 
                    "\tbackground-position: -187px 4px;\n" + 
                    "}\n" + 
                    ".art-byline .art-source span.icon {\n" + 
                    "\tbackground-position: -171px -21px;\n" + 
                    "}\n" + 
                    ".art-byline .art-date span.icon {\n" + 
                    "\tbackground-position: -153px -46px;\n" + 
                    "}\n" + 
                    ".art-byline .art-page span.icon {\n" + 
                    "\tbackground-position: -137px -71px;\n" + 
                    "}</style>");
                builder.append("</head>\n");
                builder.append("<body class='scale").append(scale).append(" fontset1' style='padding:").append(tabletLayout ? "0px" : "20px").append("' onscroll='onScroll(this)'>\n");
                builder.append("<article id='mainDiv' style='%@' class='art ").append(tabletLayout ? "art-t2" : "").append("'>\n");
                if (tabletLayout) {
                    // Wide container that receives the columns in tablet layout.
                    builder.append("<div id='flowdst' style='width:50000px'><div id='flowdst1' style='float:left'></div></div>");
                }
                // In tablet layout the source div is hidden.
                builder.append("<div id='colflowsrc' style='").append(tabletLayout ? "visibility:hidden" : "").append("'>\n");

                ArticleInfo info = article.info;

                builder.append("<div id='divheader'><header><hgroup>");
                if (article.title != null && article.title.text != null) {
                    builder.append("<h1>").append(escapeHtml(article.title.text)).append("</h1>");
                }
                if (article.subtitle != null && article.subtitle.text != null) {
                    builder.append("<h2>").append(escapeHtml(article.subtitle.text)).append("</h2>");
                }
                builder.append("</hgroup>");
                
                builder.append("<ul class='art-byline'>");
                // Byline: source name and issue title, then the date as dd/MM/yyyy in the default
                // locale, the page label and, if present, the author.
                builder.append("<li class='art-source'><span class=\"icon\"></span>").append(escapeHtml(info.sourceName)).append(", ").append(escapeHtml(info.issue.getTitle())).append("</li>");
                
                builder.append("<li class='art-date'><span class=\"icon\"></span>").append(new SimpleDateFormat("dd/MM/yyyy").format(info.date)).append("</li>");
                builder.append("<li class='art-page'><span class=\"icon\"></span>").append(escapeHtml(article.page.pageLabel)).append("</li>");
                if (article.author != null && article.author.text != null) {
                    builder.append("<li class='art-author'><span class=\"icon\"></span>").append(escapeHtml(article.author.text)).append("</li>");
                }
                
                builder.append("</ul></header></div>");
                
                
                builder.append("<div id='flow'>");

                // Every part with an image gets a picture block. Parts are skipped once the task
                // is cancelled.
                if (!isCancelled() && article.getParts() != null) {
                    for(ArticlePart p : article.getParts()) {
                        if (p != null && p.image != null) {
                            builder.append("<div class='art-pic'>");
                            builder.append("<a>");
                            
                            // The image is stretched to at least the column width. extraHeight grows
                            // the height by the leftover horizontal space.
                            int imageWidth = pageWidth > p.image.width ? pageWidth : p.image.width;
                            int paddings = DisplayUtils.dpToPx(10);
                            
                            // The image URL is the base URL with the part's query and scale=400.
                            String imgSrc = baseUrl + "?" + ArticleShareHelper.buildImageQuery(p) + "&scale=400";
                            
                            // Example: pageWidth 400, a 300x200 image and a 20 px padding give
                            // width 380 and height 200 + 80 = 280. An image at least as wide as
                            // the column keeps its height, and its width is reduced by the
                            // padding.
                            int extraHeight = pageWidth > p.image.width ? pageWidth - paddings - p.image.width : 0;
                            builder.append(String.format("<img src='%s' width='%s' height='%s' id='img%s_local'/>", escapeHtml(imgSrc), imageWidth - paddings, extraHeight + p.image.height, escapeHtml(p.id)));
                            if (p.credit != null && p.credit.text != null) {
                                builder.append("<em>").append(escapeHtml(p.credit.text)).append("</em>");
                            }
                            builder.append("</a>");
                            if (p.caption != null && p.caption.text != null) {
                                builder.append("<figcaption><strong>").append(escapeHtml(p.caption.text)).append("</strong></figcaption>");
                            }
                            builder.append("</div>");
                        }
                    }
                }

                // If reading the paragraphs fails, the page is emitted without body text rather
                // than failing the build; the failure is logged.
                if (!isCancelled()) {
                    try {
                        // Each paragraph is HTML-encoded and wrapped in its own div.
                        for(String s : article.getParagraphs()) {
                            builder.append("<div attr1='1' ><p>").append(escapeHtml(s)).append("</p></div>");
                        }
                    } catch (IOException e) {
                        Logger.instance.log(ArticleTextWebView.class.getSimpleName(), "No text for article " + article.getId(), e);
                    }
                }
                
                builder.append("</div>")
                    .append("</div></article></body></HTML>");
                return builder.toString();
            }
            
        };
        // Runs on the thread pool, so it does not wait behind other AsyncTasks on the serial
        // executor.
        htmlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        
    }
    
    /**
     * Null stays null. Any other value goes through String.valueOf and then TextUtils.htmlEncode.
     */
    private static String escapeHtml(Object value) {
        return value == null ? null : TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Posts the script to the main thread. Before KitKat it is run through a javascript: URL,
     * later through evaluateJavascript with no result callback. MainThreadHandler.init is called
     * before its handler is used.
     */
    private void runJavaScript(final String script) {
        Logger.instance.log(TextViewDialog.class.getSimpleName(), "runJavaScript:"
                + script);
        MainThreadHandler.init();
        MainThreadHandler.handler.post(new Runnable() {

            @Override
            public void run() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    webView.loadUrl(String.format("javascript:%s;", script));
                }
                else {
                    webView.evaluateJavascript(script, null);
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the long-press listener, detaches the client and loads an empty page so the old
        // content stops.
        if (longPressListener != null) {
            longPressListener = null;
        }
        if (webView != null) {
            webView.setWebViewClient(null);
            webView.loadDataWithBaseURL("about:blank", "", "text/html", "utf-8", null);
        }
        super.onDetachedFromWindow();
    }
    
    /**
     * Moves the WebView's scrollX from its current value to the target over 500 ms with
     * deceleration. It scrolls directly and leaves the Transformation unchanged. With ABSOLUTE,
     * resolveSize returns the given value as it is.
     */
    private final class ScrollAnimation extends Animation {
        
        private final float startPos;
        private final float endPos;
        private int startScrollX = 0;
        private int targetScrollX = 0;
        
        public ScrollAnimation(int targetScrollX) {
            this.targetScrollX = targetScrollX;
            startScrollX = webView.getScrollX();
            setInterpolator(new DecelerateInterpolator());
            setDuration(500);
            startPos = resolveSize(Animation.ABSOLUTE, startScrollX, getWidth(), contentWidth);
            endPos = resolveSize(Animation.ABSOLUTE, targetScrollX, getWidth(), contentWidth);
        }
        
        
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float scrollPos = startPos;
            if (startPos != endPos) {
                scrollPos += (endPos - startPos) * interpolatedTime; 
            }
            webView.scrollTo((int) scrollPos, 0);
        }
    }

    /**
     * Target is pageIndex view widths. On the last two pages it is clamped so the right edge stops
     * at contentWidth. Example: width 1280, contentWidth 3000, page 2 of 3 gives 2560, clamped to
     * 1720.
     */
    private void scrollToPage() {
        int newX = getWidth()*pageIndex;
        if (pageIndex == pageCount-2 ) {
            if (newX + getWidth() > contentWidth) {
                newX = contentWidth - getWidth();
            }
        }
        
        if (pageIndex == pageCount-1) {
            if (newX + getWidth() > contentWidth) {
                newX = contentWidth - getWidth();
            }
        }
        webView.startAnimation(new ScrollAnimation(newX));
    }
    
    /**
     * Computes the current page's target the same way as scrollToPage and measures how far the
     * finger left the WebView from it. Within half a width it snaps back. Example: width 1280 on
     * page 1, target 1280, scrollX 500 gives 780 > 640, so it moves to page 0. A scroll past the
     * target by more than half a width moves to the next page.
     */
    private void animateScroll(int currentScrollX) {
        int newX = getWidth()*pageIndex;
        if (pageIndex == pageCount-2 ) {
            if (newX + getWidth() > contentWidth) {
                newX = contentWidth - getWidth();
            }
        }
        
        if (pageIndex == pageCount-1) {
            if (newX + getWidth() > contentWidth) {
                newX = contentWidth - getWidth();
            }
        }
        
        newX -= currentScrollX;
        
        if (Math.abs(newX) < getWidth()/2) {
            scrollToPage();
            return;
        }
        
        if (newX > 0) {
            pageIndex--;
            dotPager.setCurrentItem(pageIndex);
            scrollToPage();
        } else if (newX < 0) {
            pageIndex++;
            dotPager.setCurrentItem(pageIndex);
            scrollToPage();
        } 
    }

}
