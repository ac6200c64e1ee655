package com.evsanor.pressreader.android.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.MainThreadHandler;
import com.evsanor.pressreader.android.core.model.Article;
import com.evsanor.pressreader.android.core.model.ArticlePart;
import com.evsanor.pressreader.android.core.model.IssueIndex;
import com.evsanor.pressreader.android.core.model.PageInfo;
import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;
import com.evsanor.pressreader.android.search.SearchResults;
import com.evsanor.pressreader.android.search.model.SearchQuery;
import com.evsanor.pressreader.android.view.ArticleHtmlWebViewRoot;

import java.io.File;
import java.util.List;

import ep.odyssey.ReadingTracker;

/**
 * Shows articles in the article view's web page, one at a time, as plain HTML built here: the
 * title, byline, pictures and paragraphs, with links to the previous and next article and to the
 * article's page. In SmartFlow mode it follows the issue from article to article; in Search mode
 * it lists the articles a search found, and a picked one opens like in SmartFlow.
 *
 * The page's script object TextViewAPI answers the reader's calls: ShowFontsMenu (text size),
 * ShowIssueMenu (the issue's articles), HideAllDialogs, showComments and postMessage (comment
 * counts and bookmarks of the article shown).
 */
public class TextViewWebViewController {
    public enum Mode {
        SmartFlow, Search
    }

    /**
     * Links in the built HTML use this scheme, such as "article:next", "article:result/2",
     * "article:id/<id>" and "article:font/-10". The client catches them before the WebView tries
     * to load them.
     */
    private static final String SCHEME = "article:";

    public final WebView webView;
    public Mode mode;
    /** The PDF session of the issue, when the issue is read from its PDF; pictures do not need it. */
    public ReadingTracker readingTracker;
    public Article currentArticle;
    /** The search shown, or the one the article shown was found by. */
    public SearchQuery searchQuery;
    final ArticleHtmlWebViewRoot root;
    final LibraryIssue issue;
    final IssueIndex index;
    private List<Article> results;
    /**
     * Text size in percent. The font links keep it between 70 and 200, and wrap writes it into
     * every page, so a new article keeps it.
     */
    private int fontSize = 100;

    @SuppressLint("SetJavaScriptEnabled")
    public TextViewWebViewController(ArticleHtmlWebViewRoot root, WebView webView, LibraryIssue issue, IssueIndex index, Mode mode) {
        this.root = root;
        this.webView = webView;
        this.issue = issue;
        this.index = index;
        this.mode = mode;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only article: links are handled here; returning false lets any other address
                // load in the WebView.
                if (url.startsWith(SCHEME)) {
                    onLink(url.substring(SCHEME.length()));
                    return true;
                }
                return false;
            }
        });
    }

    /** Runs the web page's timers only while the article view is on screen. */
    public void setActive(boolean active) {
        if (active) {
            webView.onResume();
        } else {
            webView.onPause();
        }
    }

    /** Runs a script in the page, on the main thread. */
    public void executeScript(final String script) {
        // WebView calls must run on the main thread. From another thread the call is posted there,
        // and this one returns before the script runs.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MainThreadHandler.init();
            MainThreadHandler.handler.post(new Runnable() {
                @Override
                public void run() {
                    executeScript(script);
                }
            });
            return;
        }
        // evaluateJavascript exists from KITKAT on. Older systems run the script through a
        // javascript: address instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(script, null);
        } else {
            webView.loadUrl("javascript:" + script);
        }
    }

    /** Hands a message (a JavaScript object literal) to the page. */
    public void postMessage(String message) {
        // The message is inserted as is, so it must be a JavaScript expression such as
        // {commentsCounts:[{artId:'a1',count:3}]}.
        executeScript("TextViewAPI.postMessage(" + message + ")");
    }

    /**
     * Coming back signed in from a screen the page opened (the sign-in, 2008), the article is
     * shown again so that what the account allows applies.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2008 && resultCode == Activity.RESULT_OK && currentArticle != null) {
            showArticle(currentArticle);
        }
    }

    /** Back goes from an article found by a search to the results, else it closes the view. */
    public void onBackPressed() {
        // results stays null until a search's list has arrived, so back during a running search
        // closes the view.
        if (mode == Mode.Search && currentArticle != null && results != null) {
            currentArticle = null;
            showResults();
            root.onContentChanged();
        } else {
            close();
        }
    }

    /** Closes the article view. */
    public void close() {
        root.hide(false, false);
        if (root.listener != null) {
            root.listener.onClose();
        }
    }

    /**
     * Shows an article; with none, the first article with text of the current page, or of the
     * issue.
     */
    public void showArticle(Article article) {
        if (article == null) {
            article = firstArticle();
        }
        // Set even when null, so back and the arrows see that no article is shown.
        currentArticle = article;
        if (article == null) {
            load(wrap("<p class='note'>" + escape(root.getContext().getString(R.string.article_no_text)) + "</p>"));
            return;
        }
        // Only an article of this same index object moves the issue's page, and only to a
        // different page, so the listener hears of real page changes alone.
        if (issue != null && article.page != null && article.page.index == index && issue.getCurrentPage() != article.page.pageNumber) {
            issue.setCurrentPage(article.page.pageNumber);
            if (root.listener != null) {
                root.listener.onPageChanged();
            }
        }
        load(wrap(articleHtml(article)));
    }

    private Article firstArticle() {
        // Falls back to the issue's own index when the controller was given none.
        IssueIndex source = index != null ? index : issue != null ? issue.index : null;
        if (source == null) {
            return null;
        }
        PageInfo page = issue != null ? source.getPage(issue.getCurrentPage()) : null;
        if (page != null) {
            for (Article article : page.articles) {
                // Articles without paragraphs are skipped, since there is nothing to read.
                if (!article.paragraphs.isEmpty()) {
                    return article;
                }
            }
        }
        // The issue's first text article is used when the current page has none, or null when the
        // issue has none.
        return source.textArticles.isEmpty() ? null : source.textArticles.get(0);
    }

    /** Runs the search and lists what it found; the list arrives when the search is done. */
    public void showSearchResults(final SearchQuery query) {
        searchQuery = query;
        // Cleared so that the old list and article are not used while the search runs; meanwhile
        // the page shows the query text.
        currentArticle = null;
        results = null;
        load(wrap("<p class='note'>" + escape(query.getText()) + "&hellip;</p>"));
        PressReaderApp.App.getTaskQueue().execute(new com.evsanor.pressreader.android.core.Tasks.NamedTask(
                "TextViewWebViewController search") {
            @Override
            public void run() {
                // Runs on the task queue, off the main thread. The page is touched only in the
                // post back to the main thread.
                final SearchResults.Result result = SearchResults.find(query, issue);
                MainThreadHandler.init();
                MainThreadHandler.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The result is dropped when another search was started since (compared by
                        // identity) or an article has been opened in the meantime.
                        if (query == searchQuery && currentArticle == null) {
                            results = result.articles;
                            showResults();
                        }
                    }
                });
            }
        });
    }

    /** Shows a search's outcome: the article picked among the hits, or the list of them. */
    public void showResult(SearchResults.Result result) {
        searchQuery = result.query;
        results = result.articles;
        currentArticle = null;
        if (result.selected != null) {
            showArticle(result.selected);
        } else {
            showResults();
        }
    }

    private void showResults() {
        StringBuilder html = new StringBuilder();
        html.append("<h2>").append(escape(root.getContext().getString(R.string.search_results))).append(": ")
                .append(escape(searchQuery.getText())).append("</h2>");
        if (results.isEmpty()) {
            html.append("<p class='note'>").append(escape(root.getContext().getString(R.string.search_no_results, searchQuery.getText()))).append("</p>");
        } else {
            html.append("<ul class='results'>");
            for (int i = 0; i < results.size(); i++) {
                Article article = results.get(i);
                // Each link carries the hit's position, as in "article:result/2", which onLink
                // reads back against results.
                html.append("<li><a href='").append(SCHEME).append("result/").append(i).append("'>")
                        .append(escape(article.getTitle())).append("</a> <span class='page'>")
                        .append(escape(source(article))).append("</span></li>");
            }
            html.append("</ul>");
        }
        load(wrap(html.toString()));
    }

    /** The issue and page of a search hit, as the list shows it. */
    private String source(Article article) {
        // Empty when the hit has no page.
        String page = article.page != null ? root.getContext().getString(R.string.btn_page) + " " + article.page : "";
        // Without an issue of its own, the list also names each hit's issue, as in "<issue title>,
        // <page>".
        if (issue == null && article.info != null && article.info.issue != null) {
            return article.info.issue.getTitle() + ", " + page;
        }
        return page;
    }

    /** The user's profile sent by the page: its name and what else the page told. */
    public void showUserProfile(SearchQuery profile) {
        currentArticle = null;
        // Falls back to the query's text when the profile has no name.
        String name = !TextUtils.isEmpty(profile.get("name")) ? profile.get("name") : profile.getText();
        load(wrap("<h2>" + escape(name) + "</h2><p class='note'>" + escape(profile.get("about")) + "</p>"));
    }

    /** Moves to the comments of the article shown. */
    public void showComments(String webName) {
        // JSONObject.quote turns the name into a quoted, escaped JavaScript string; null becomes
        // "".
        executeScript("TextViewAPI.showComments(" + org.json.JSONObject.quote(webName != null ? webName : "") + ")");
    }

    private void onLink(String link) {
        if (link.startsWith("result/") && results != null) {
            int position = Integer.parseInt(link.substring("result/".length()));
            // A position past the end of the current results does nothing.
            if (position < results.size()) {
                showArticle(results.get(position));
                root.onContentChanged();
            }
        } else if (link.equals("previous") || link.equals("next")) {
            // next steps by +1, previous by -1.
            Article next = neighbour(link.equals("next") ? 1 : -1);
            if (next != null) {
                showArticle(next);
                root.onContentChanged();
            }
        } else if (link.startsWith("id/") && index != null) {
            Article article = index.getArticle(link.substring("id/".length()));
            if (article != null) {
                showArticle(article);
                root.onContentChanged();
            }
        } else if (link.equals("page") && currentArticle != null) {
            root.showPage(currentArticle);
        } else if (link.startsWith("font/")) {
            // Each font link adds its step, clamped to 70..200. At 100, three A+ taps give 130; at
            // 200, A+ leaves 200. The size is applied to the live page without reloading it.
            fontSize = Math.max(70, Math.min(200, fontSize + Integer.parseInt(link.substring("font/".length()))));
            executeScript("document.body.style.fontSize='" + fontSize + "%'");
        }
    }

    /** The next or previous article: among the search hits, or among the issue's articles with text. */
    private Article neighbour(int step) {
        // Search hits take precedence, so during a search the arrows walk the hit list.
        List<Article> list = results != null ? results : index != null ? index.textArticles : null;
        if (list == null || currentArticle == null) {
            return null;
        }
        // indexOf relies on equals. When the shown article is another object with the same id, the
        // loop below finds it, and with duplicate ids it takes the last one.
        int position = list.indexOf(currentArticle);
        if (position < 0) {
            for (int i = 0; i < list.size(); i++) {
                if (TextUtils.equals(list.get(i).id, currentArticle.id)) {
                    position = i;
                }
            }
        }
        int next = position + step;
        // There is no neighbour past either end, or for an article not in the list.
        return position >= 0 && next >= 0 && next < list.size() ? list.get(next) : null;
    }

    private String articleHtml(Article article) {
        StringBuilder html = new StringBuilder();
        // Right-to-left issues get dir='rtl', so the article is laid out that way.
        html.append("<article").append(article.info != null && article.info.rtl ? " dir='rtl'" : "").append(">");
        html.append("<h1>").append(escape(article.getTitle())).append("</h1>");
        if (article.subtitle != null) {
            html.append("<h2>").append(escape(article.subtitle.text)).append("</h2>");
        }
        html.append("<p class='byline'>");
        if (article.author != null) {
            html.append(escape(article.author.text)).append(" &middot; ");
        }
        if (article.page != null) {
            html.append("<a href='").append(SCHEME).append("page'>").append(escape(root.getContext().getString(R.string.btn_page)))
                    .append(" ").append(escape(article.page.toString())).append("</a>");
        }
        html.append("</p>");
        for (ArticlePart picture : article.pictures) {
            // Pictures are unpacked from the issue's archive. A picture is left out when there is
            // no index, no id or no extracted file.
            File file = index != null && picture.id != null ? index.extractResource(picture.id) : null;
            if (file != null) {
                // The path is HTML-escaped so that a quote in it cannot end the attribute.
                html.append("<figure><img src='file://").append(escape(file.getAbsolutePath())).append("'/>");
                if (picture.caption != null) {
                    html.append("<figcaption>").append(escape(picture.caption.text)).append("</figcaption>");
                }
                html.append("</figure>");
            }
        }
        for (String paragraph : article.paragraphs) {
            html.append("<p>").append(escape(paragraph)).append("</p>");
        }
        // postMessage finds this paragraph by data-id and replaces the first run of digits in its
        // text, so the label's first number must be the count.
        html.append("<p id='comments' class='note' data-id='").append(escape(article.id)).append("'>")
                .append(escape(root.getContext().getString(R.string.article_comments, article.commentsCount))).append("</p>");
        html.append("<nav><a href='").append(SCHEME).append("previous'>&larr;</a> <a href='").append(SCHEME)
                .append("next'>&rarr;</a></nav></article>");
        return html.toString();
    }

    /** The page around the content, with its style and the TextViewAPI script. */
    private String wrap(String body) {
        // Every page carries the issue's table of contents in a hidden panel, so ShowIssueMenu
        // works whatever is shown.
        StringBuilder toc = new StringBuilder();
        if (index != null) {
            for (Article article : index.textArticles) {
                toc.append("<li><a href='").append(SCHEME).append("id/").append(escape(article.id)).append("'>")
                        .append(escape(article.getTitle())).append("</a></li>");
            }
        }
        // The style and TextViewAPI are rebuilt with every load, with the current fontSize written
        // in.
        return "<html><head><meta name='viewport' content='width=device-width'/><style>"
                + "body{font-family:serif;margin:16px;font-size:" + fontSize + "%}h1{font-size:1.6em}"
                + ".note,.byline,.page{color:#666}img{max-width:100%}.panel{display:none;position:fixed;top:0;left:0;"
                + "right:0;background:#eee;padding:8px}nav a{font-size:2em;margin:0 24px}</style></head><body>"
                + "<div id='fonts' class='panel'><a href='" + SCHEME + "font/-10'>A-</a> <a href='" + SCHEME + "font/10'>A+</a></div>"
                + "<div id='issue' class='panel'><ul>" + toc + "</ul></div>"
                + body
                + "<script>var TextViewAPI={"
                + "show:function(id){TextViewAPI.HideAllDialogs();document.getElementById(id).style.display='block';},"
                + "ShowFontsMenu:function(){TextViewAPI.show('fonts');},"
                + "ShowIssueMenu:function(){TextViewAPI.show('issue');},"
                + "HideAllDialogs:function(){var p=document.getElementsByClassName('panel');for(var i=0;i<p.length;i++)p[i].style.display='none';},"
                + "showComments:function(name){var c=document.getElementById('comments');if(c)c.scrollIntoView();},"
                + "postMessage:function(m){var c=document.getElementById('comments');if(m.commentsCounts&&c){"
                + "for(var i=0;i<m.commentsCounts.length;i++){if(m.commentsCounts[i].artId==c.getAttribute('data-id'))"
                + "c.textContent=c.textContent.replace(/\\d+/,m.commentsCounts[i].count);}}}"
                + "};</script></body></html>";
    }

    private void load(String html) {
        webView.loadDataWithBaseURL("file:///", html, "text/html", "UTF-8", null);
    }

    static String escape(String text) {
        // null becomes empty, so a missing title or text never shows up as "null" on the page.
        return text == null ? "" : TextUtils.htmlEncode(text);
    }
}
