/*
 * Runs the page reader for one issue. It resolves the issue from the launching intent, the library
 * or saved state, then loads the issue index off the main thread. Only then does it mark grid
 * articles, set up the article web view, pick single or double page mode and write the page title.
 * A BaseRenderView draws the pages and reports taps, swipes and page changes back through
 * RenderListener; currentPage mirrors the issue's stored page on every navigation path. An
 * optional article web view shows article text or search results over the pages, and finish and
 * onDestroy both run releaseResources.
 */
package com.evsanor.pressreader.android;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.evsanor.pressreader.android.core.ArticleGrid;
import com.evsanor.pressreader.android.core.Logger;
import com.evsanor.pressreader.android.core.MainThreadHandler;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.StorageUtils;
import com.evsanor.pressreader.android.core.Tasks;
import com.evsanor.pressreader.android.core.analytics.AnalyticsTracker;
import com.evsanor.pressreader.android.core.analytics.report.reading.ReadingMapReport;
import com.evsanor.pressreader.android.core.analytics.report.reading.ReportSource;
import com.evsanor.pressreader.android.core.utils.DisplayUtils;
import com.evsanor.pressreader.android.core.model.Article;
import com.evsanor.pressreader.android.core.model.ArticleLink;
import com.evsanor.pressreader.android.core.model.IssueIndex;
import com.evsanor.pressreader.android.core.model.Link;
import com.evsanor.pressreader.android.core.model.MediaResource;
import com.evsanor.pressreader.android.core.model.PageInfo;
import com.evsanor.pressreader.android.core.model.PageLink;
import com.evsanor.pressreader.android.core.model.VideoResource;
import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;
import com.evsanor.pressreader.android.core.mylibrary.LocalIssue;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.core.util.FileUtils;
import com.evsanor.pressreader.android.core.util.KeyCodeMapper;
import com.evsanor.pressreader.android.dialog.TextViewDialog;
import com.evsanor.pressreader.android.dialog.TextViewWebViewController;
import com.evsanor.pressreader.android.newspaperview.ArticleBox;
import com.evsanor.pressreader.android.newspaperview.BaseRenderView;
import com.evsanor.pressreader.android.newspaperview.DoublePageNewspaperView;
import com.evsanor.pressreader.android.newspaperview.SinglePageNewspaperView;
import com.evsanor.pressreader.android.pageslider.PageSliderView;
import com.evsanor.pressreader.android.search.SearchController;
import com.evsanor.pressreader.android.search.SearchLayout;
import com.evsanor.pressreader.android.search.SearchResults;
import com.evsanor.pressreader.android.search.model.SearchQuery;
import com.evsanor.pressreader.android.tooltips.ToolTipController;
import com.evsanor.pressreader.android.view.ActivityFinishAnnotation;
import com.evsanor.pressreader.android.view.ArticleHtmlWebViewRoot;
import com.evsanor.pressreader.android.view.ListOptions;
import com.evsanor.pressreader.android.view.MenuEntry;
import com.evsanor.pressreader.android.view.RateUsDialog;
import com.evsanor.pressreader.android.view.ViewUtils;

import ep.odyssey.PdfDocument;
import ep.odyssey.ReadingTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * As a SearchController.Listener it receives onSearch from the search layout's controller, which
 * onCreateOptionsMenu wires to this activity together with the issue.
 */
@ActivityFinishAnnotation
public class NewspaperView extends BaseActivity implements SearchController.Listener {

    /**
     * Article id handed across recreate(): it is set just before the activity recreates itself and
     * read into startArticleId at the top of the next onCreate. Being static, it outlives the
     * instance that set it, and onCreate clears it at once so a later launch cannot pick it up
     * again.
     */
    static String pendingArticleId;

    ToolTipController toolTips;
    String startArticleId;
    public LibraryIssue issue;
    private String dateString;
    String title;
    private TextView pagesText;
    private MenuItem modeMenuItem;
    private ViewSwitcher viewSwitcher;
    BaseRenderView renderView;
    /**
     * A 1-based page number kept in step with issue.getCurrentPage(). Links and mode switches
     * round it down to an even page in double page mode, so that it names the left page of a
     * spread; page 1 stays 1.
     */
    public int currentPage = 1;
    /**
     * True only while onConfigurationChanged reapplies the view mode. updatePageTitle reads it to
     * relayout media on the current page instead of hiding and forgetting them.
     */
    private boolean reloadingConfig;
    ArticleHtmlWebViewRoot articleView;
    ViewGroup contentContainer;
    private boolean rightToLeft;
    private SignalRProxy signalRProxy;
    private boolean fromMyLibrary;
    TextViewDialog textViewDialog;
    private Dialog storageErrorDialog;
    PageSliderView pageSlider;
    View progressBar;
    /**
     * Videos shown over the pages, created on first use. onBackPressed closes them one by one, and
     * updatePageTitle hides them when the page changes.
     */
    private Set<MediaResource> activeResources;
    private ListOptions listOptions;
    /**
     * Set only in PDF mode for issues that have a PDF. setupRenderView reads whether it exists to
     * switch the render view to PDF, and releaseResources releases it.
     */
    ReadingTracker readingTracker;
    SearchLayout searchLayout;
    RectF highlightRect;
    /**
     * The SmartFlow setting as it was when this instance was built. onActivityResult compares it
     * with the live setting to tell whether the article screen changed it, in which case the
     * activity is recreated.
     */
    private final boolean smartFlowAtCreate = PressReaderApp.App.getUserSettings().isSmartFlowEnabled();
    /** Between onResume and onPause. */
    boolean isActive;
    /** The delayed prompt (the first-run tips) posted once the issue has loaded. */
    Runnable delayedRunnable;
    /** False when the issue has no articles and no word index: there is nothing to search. */
    boolean searchAvailable = true;
    /** What the article view's title and article choice do: follow the page, or SmartFlow. */
    ViewCallback viewCallback;
    /**
     * Added to the decor view only when the article view exists; onDestroy removes it.
     */
    private KeyboardLayoutListener keyboardListener;
    /**
     * Holds the index load subscription. releaseResources clears it, so onNext and onError no
     * longer run once the reader is released.
     */
    CompositeSubscription subscriptions = new CompositeSubscription();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The hand-off is read and cleared before super.onCreate, so it is used once even if this
        // onCreate returns early.
        startArticleId = pendingArticleId;
        pendingArticleId = null;

        super.onCreate(savedInstanceState);

        initActivity();

        // Removes word highlight files left over from an earlier session; releaseResources deletes
        // the same folder when the reader closes.
        FileUtils.deleteRecursively(StorageUtils.getPath("temp/index_word_highlight"));

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // Try loading the passed issue
        if (extras == null) {
            // With no extras the library's current issue is used, falling back to the id that
            // onSaveInstanceState stored when the activity is being restored.
            issue = PressReaderApp.App.getMyLibrary().currentIssue;

            if (issue == null) {
                // Activity is being restored
                if (savedInstanceState != null && savedInstanceState.getString("current_issue_id") != null) {
                    issue = PressReaderApp.App.getMyLibrary().getIssue(savedInstanceState.getString("current_issue_id"));
                }
            }

        } else if (extras.containsKey("issue_folder")) {
            // A folder extra opens a local issue built from the folder and issue_mid, with its
            // password, instead of looking the issue up in the library.
            issue = new LocalIssue(
                    extras.getString("issue_folder"),
                    extras.getLong("issue_mid"));
            issue.password = extras.getString("issue_password");

        } else if (extras.containsKey("issue_id")) {
            // issue_id looks the issue up by its string id; the id extra looks it up by a long,
            // with -1 when the extra is absent.
            issue = PressReaderApp.App.getMyLibrary().getIssue(extras.getString("issue_id"));
        } else if (extras.containsKey("id")) {
            issue = PressReaderApp.App.getMyLibrary().getIssue(extras.getLong("id", -1L));
        }

        if (issue == null) {
            // Active issue was not found. Finish activity so the user can select another one
            finishWithError();
            return;
        }

        Logger.instance.log("NewspaperView", "Issue=" + issue.getIssueId() + " Title=" + issue.getTitle());

        if (extras != null && extras.containsKey("key_codes_file_path")) {
            KeyCodeMapper.loadKeyMap(new File(extras.getString("key_codes_file_path")));
        }

        // prepare runs before the title, date and current page are read from the issue below.
        issue.prepare();
        issue.updateLastOpened();

        title = issue.getTitle();
        dateString = issue.formatDate("dd MMM yyyy");

        // When launched from My Library, the caller's text replaces the issue title and Up
        // navigation is enabled; onOptionsItemSelected finishes on Home only in this case.
        if (extras != null && extras.containsKey("my_library_text")) {
            title = extras.getString("my_library_text");
            getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            fromMyLibrary = true;
        }

        setTitle(title);

        // Starts on the page the issue last stored; setupPages may move it once the index has
        // loaded.
        currentPage = issue.getCurrentPage();

        // Article popup menu, configured for the page view: it offers text viewing and not page
        // viewing.
        textViewDialog = new TextViewDialog(this, issue, ServiceRegistry.get(issue.getServiceName()));
        textViewDialog.actionsConfig.textViewing = true;
        textViewDialog.actionsConfig.pageViewing = false;

        final AnalyticsTracker tracker = PressReaderApp.App.getAnalytics();
        issue.getCid();
        issue.getDate();
        tracker.trackIssueOpened();

        setContentView(R.layout.newspaper_view);
        contentContainer = (ViewGroup) this.findViewById(R.id.newspaperview_window_content);

        toolTips = new NewspaperTips(this, this,
                LayoutInflater.from(this).inflate(R.layout.tooltip_newspaper, null));
        // Showing the bars also schedules hideBarsRunnable 3 s later (see setBarsVisible).
        setBarsVisible(true);

        rightToLeft = issue.isRightToLeft();

        pageSlider = (PageSliderView) findViewById(R.id.pageSlider);
        // The slider starts hidden. onSwipe only opens it once something has made it visible.
        pageSlider.setVisibility(View.GONE);

        // The article web view is inflated only when something can use it: search, or SmartFlow on
        // a left-to-right issue whose text is enabled. Otherwise articleView stays null and
        // articles open in their own screen.
        if (PressReaderApp.App.getConfig().isSearchEnabled()
                || (PressReaderApp.App.getUserSettings().isSmartFlowEnabled()
                    && !issue.isRightToLeft() && !issue.isTextDisabled())) {
            ViewStub viewStub = (ViewStub) findViewById(R.id.viewStubArticleHtmlWebViewRoot);
            if (viewStub != null) {
                viewStub.inflate();
            }

            articleView = (ArticleHtmlWebViewRoot) findViewById(R.id.articleViewHTMLRoot);
            if (articleView != null) {
                // It stays invisible until an article or search results are shown; isArticleShown
                // reads this visibility.
                articleView.setVisibility(View.INVISIBLE);
                keyboardListener = new KeyboardLayoutListener(this);
                getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
                articleView.setSearchLayout(searchLayout);

                // In immersive mode the content lies behind the system bars. The article container
                // therefore gets the status bar height as its top margin and the navigation bar
                // height as its bottom margin.
                if (isImmersiveEnabled()) {
                    int bottomMargin;
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                        Rect contentFrame = new Rect();
                        getWindow().getDecorView().getWindowVisibleDisplayFrame(contentFrame);
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
                        // The navigation bar height is the gap between the real display height and
                        // the bottom of the visible frame, for example 1920 − 1776 = 144 px.
                        // getRealMetrics needs API 17, which is why older versions use a fixed
                        // height instead.
                        bottomMargin = displayMetrics.heightPixels - contentFrame.bottom;
                    } else {
                        bottomMargin = DisplayUtils.getNavigationBarHeight();
                    }

                    ((FrameLayout.LayoutParams)
                            findViewById(R.id.viewStubArticleHtmlWebViewRootContainer).getLayoutParams())
                                        .bottomMargin = bottomMargin;
                    ((FrameLayout.LayoutParams) findViewById(R.id.viewStubArticleHtmlWebViewRootContainer)
                                        .getLayoutParams()).topMargin = DisplayUtils.getStatusBarHeight();

                    // On each layout pass the article view rereads the system insets. onDestroy
                    // removes this listener.
                    layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (articleView != null) {
                                articleView.notifySystemInsets();
                            }
                        }
                    };
                    getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                }
            }

        }

        // Inflates and configures the render view before the top bar is built and before the index
        // load starts.
        setupRenderView();

        View customNav = LayoutInflater.from(this).inflate(R.layout.newspaper_view_top_bar, null);

        TextView date = (TextView) customNav.findViewById(R.id.date);
        date.setText(dateString);
        pagesText = (TextView) customNav.findViewById(R.id.pages);

        final ActionBar actionBar = getDelegate().getSupportActionBar();
        // Only tablets put the date and the page count in a custom action bar view; phones show
        // them in the subtitle (see updatePageTitle).
        if (DisplayUtils.isTablet()) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(customNav);
        }

        // PDF rendering needs PDF mode and an issue that has a PDF. The document is opened with
        // the license's device id and key and with the issue password.
        if (readingTracker == null
                && PressReaderApp.isPdfMode()
                && issue.hasPdf()) {

            PdfDocument document = new PdfDocument(issue, PressReaderApp.App.pdfLicense.getDeviceId(),
                    PressReaderApp.App.pdfLicense.key, issue.password);
            readingTracker = new ReadingTracker();
            readingTracker.document = document;
        }

        progressBar = findViewById(R.id.progress_bar);

        // The index loads off the main thread. Everything that needs issue.index (grid marks,
        // article view, view mode, page title) waits for onNext on the main thread. An error
        // tells the user and closes the reader, as an issue that can't be found does.
        subscriptions.add(issue.loadIndexAsync()
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<Object>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                Toast.makeText(NewspaperView.this, R.string.error_missing_or_corrupted_files, Toast.LENGTH_LONG).show();
                                finishWithError();
                            }

                            @Override
                            public void onNext(Object result) {
                                // Grid marks come before the article view, and the view mode is
                                // set before the title, because updatePageTitle reads
                                // isSinglePage.
                                progressBar.setVisibility(View.GONE);
                                markGridArticles();
                                setupArticleView();
                                applyViewMode();
                                updatePageTitle();
                                // then the steps of the other version: extras, slider, word index, tips
                                new IssueLoadedAction(NewspaperView.this).call(result);
                            }
                        }));

        // Focus goes to the visible render view, which is the switcher's current child in the
        // double layout.
        currentRenderView().requestFocus(View.FOCUS_DOWN);
    }

    /**
     * Immersive mode needs API 19 (KitKat) for the sticky immersive flags, plus the user's full
     * screen setting.
     */
    static boolean isImmersiveEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && PressReaderApp.App.getUserSettings().isFullScreen();
    }

    /**
     * Result 1 is the code this reader gives its caller when the issue cannot be opened or its
     * index fails to load. onActivityResult forwards results 1 and 3 from child screens in the
     * same way.
     */
    private void finishWithError() {
        setResult(1);
        finish();
    }

    @Override
    protected final void updateReport() {
        // Adds the render view's reading map to the current report. Any exception is printed and
        // ignored, so a reporting failure does not reach the reader.
        if (renderView != null) {
            try {
                ((ReadingMapReport) report)
                        .addReadingMapData(renderView.getRenderViewReadingMapData());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected final ReportSource getReportSource() {
        return ReportSource.newspaper();
    }

    /**
     * The top inset is non-zero only in full screen. It is the action bar height, plus the status
     * bar height in immersive mode: for example 112 + 48 = 160 px. All other edges stay 0.
     */
    @Override
    protected final Rect getContentInsets(boolean isFullScreen) {
        Rect rect = new Rect();
        if (isFullScreen) {
            rect.top = getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material);
        }

        if (isFullScreen && isImmersiveEnabled()) {
            rect.top += DisplayUtils.getStatusBarHeight();
        }

        return rect;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;

        StorageUtils.removeListener(storageListener);

        lastActionTime = System.currentTimeMillis();

        // The article controller is paused only when it is on screen, matching onResume, which
        // reactivates it only when visible.
        if (articleView != null
                && articleView.getArticleController() != null
                && articleView.getVisibility() == View.VISIBLE) {
            articleView.getArticleController().setActive(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;

        if (null == issue) {
            finishWithError();
        }

        // If storage went away while the reader was paused, result 3 tells the caller the issue is
        // unavailable, and the reader closes before anything else runs.
        if (!issue.isAvailable()) {
            setResult(3);
            finish();
            return;
        }

        if (articleView != null
                && articleView.getArticleController() != null) {
            // resumeTimers acts on every WebView in the process, not only this one.
            articleView.getArticleController().webView.resumeTimers();
            if (articleView.getVisibility() == View.VISIBLE) {
                articleView.getArticleController().setActive(true);
            }
        }

        // The storage listener is registered only between onResume and onPause.
        StorageUtils.addListener(storageListener);

        restoreUiState();

        if (searchLayout != null) {
            searchLayout.restoreState();
        }
    }

    /**
     * Closes any popups inside the article page through its script API, and only when the article
     * view is on screen.
     */
    private void hideArticleDialogs() {
        if (articleView != null
                && articleView.getArticleController() != null
                && articleView.getVisibility() == View.VISIBLE) {
            articleView.getArticleController().executeScript("TextViewAPI.HideAllDialogs()");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The same search view can return when the menu is rebuilt. The watcher is removed here
        // and added again below, so it stays registered once.
        if (searchLayout != null) {
            searchLayout.getSearchView().removeTextChangedListener(searchWatcher);
        }

        getMenuInflater().inflate(R.menu.newspaper_view, menu);

        if (!PressReaderApp.App.getConfig().isSearchEnabled()) {
            menu.findItem(R.id.menu_search).setVisible(false);
        } else {
            // The search action view is the SearchLayout. This activity becomes its controller's
            // listener and hands it the issue; the article view gets the layout too.
            searchLayout = (SearchLayout) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));

            if (searchLayout != null) {
                searchLayout.restoreState();
                searchLayout.setSuggestionOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            hideArticleDialogs();
                        }
                    }
                });
                searchLayout.getSearchView().addTextChangedListener(searchWatcher);
                searchLayout.getController().listener = this;
                searchLayout.getController().issue = issue;

                if (articleView != null) {
                    articleView.setSearchLayout(searchLayout);
                }
            }
        }

        // The single/double toggle shows only with a double page layout in landscape, and is
        // hidden while an article covers the pages.
        modeMenuItem = menu.findItem(R.id.menu_mode);
        modeMenuItem.setVisible(
                isDoublePageLayout() && this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT);

        if (isArticleShown()) {
            modeMenuItem.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /** Search goes away when the issue turns out to have nothing to search (searchAvailable). */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (!searchAvailable) {
            menu.findItem(R.id.menu_search).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    final boolean isArticleShown() {
        return articleView != null
                && articleView.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Any menu choice first closes the popups inside the article page.
        hideArticleDialogs();

        if (item.getItemId() ==  R.id.menu_actions) {
            showActionsMenu();

        } else if (item.getItemId() == R.id.menu_mode) {
            // The toggle stores the new choice per issue cid, so applyViewMode restores it for
            // this title, then switches the view.
            if (isSinglePage()) {
                if (isSinglePage())   {
                    if (issue != null) {
                        PressReaderApp.App.getUserSettings().setSinglePageMode(issue.getCid(), false);
                    }
                    switchToDoublePage();
                }
            } else {
                if (!isSinglePage()) {
                    if (issue != null) {
                        PressReaderApp.App.getUserSettings().setSinglePageMode(issue.getCid(), true);
                    }
                    switchToSinglePage();
                }
            }
        } else if (item.getItemId() == android.R.id.home
                && fromMyLibrary) {
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (articleView != null
                && articleView.getArticleController() != null) {
            articleView.getArticleController().onActivityResult(requestCode, resultCode, data);
        }

        if (textViewDialog != null) {
            textViewDialog.onActivityResult(requestCode, resultCode, data);
        }

        // Request code 1 comes from openArticle's article screen and 3 from the listen entry of
        // the actions menu.
        switch (requestCode) {

            case 1:

                switch (resultCode) {
                    // Results 1 and 3 pass through to this reader's caller and close it.
                    case 1:
                    case 3:
                        setResult(resultCode);
                        finish();
                        break;
                    case 0:
                        if (data != null) {

                            // Uses the page the article screen ended on, defaulting to the current
                            // page. In double page mode odd pages round down to the spread's left
                            // page: 7 becomes 6, 6 stays 6, and 1 stays 1.
                            int pageNumber = data.getIntExtra("com.evsanor.pressreader.android.PageNumber", currentPage);

                            if (pageNumber > 1 && !isSinglePage()) {
                                pageNumber = (pageNumber - pageNumber % 2);
                            }

                            if (pageNumber != currentPage) {
                                currentPage = pageNumber;
                                issue.setCurrentPage(pageNumber);
                            }

                        }

                        // Null once the index is gone, since releaseResources drops it; the reader
                        // then just closes.
                        PageInfo pageInfo = currentPageInfo();
                        if (pageInfo == null) {
                            finish();
                            return;
                        } else {
                            renderView.setCurrentPage(pageInfo);
                        }

                        // If SmartFlow was toggled inside the article screen, articles must now
                        // open differently here, so the activity is rebuilt. The article id from
                        // the result becomes pendingArticleId for the new instance.
                        if (smartFlowAtCreate != PressReaderApp.App.getUserSettings().isSmartFlowEnabled()) {
                            if (data != null) {
                                pendingArticleId = data.getStringExtra("com.evsanor.pressreader.android.ArticleId");
                            }
                            recreate();
                        }

                        break;
                    default:
                        break;
                }

                break;

            case 2:

                switch (resultCode) {
                    case 3:
                    case 1:
                    case 2:
                        setResult(resultCode);
                        finish();
                        break;
                    default:

                        // -1 is RESULT_OK: the page is taken from the result with the same even
                        // rounding. Otherwise the issue's stored page is used.
                        if (resultCode == -1 && data != null) {

                            int pageNumber = data.getIntExtra("com.evsanor.pressreader.android.PageNumber", currentPage);

                            if (pageNumber > 1 && !isSinglePage()) {
                                pageNumber = (pageNumber - pageNumber % 2);
                            }

                            if (pageNumber != currentPage) {
                                currentPage = pageNumber;
                                issue.setCurrentPage(pageNumber);
                            }
                        } else {
                            currentPage = issue.getCurrentPage();
                        }

                        renderView.setCurrentPage(currentPageInfo());
                        break;
                }

                break;

            case 3:
                // When the listen screen finishes with result 3 and an article id, that article
                // opens in the article view if it is on screen. Otherwise the reader turns to its
                // page and scrolls to it.
                if (resultCode == 3
                        && issue.index != null) {
                    String artId = data.getStringExtra("article_id");
                    Article article = issue.index.getArticle(artId);
                    if (article != null) {
                        if (isArticleShown()) {
                            openArticle(article);
                        } else {
                            renderView.setCurrentPage(article.page);
                            renderView.scrollToArticle(article);
                        }
                    }
                }
                break;

            case 511:
                // Request 511 with RESULT_OK closes the reader.
                if (-1 == resultCode) {
                    finish();
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can look the issue up again when the library has no current
        // issue.
        outState.putString("current_issue_id", issue.getIssueId());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The actions popup is anchored to the menu item, which moves with the new configuration.
        // It is therefore dismissed and rebuilt 250 ms later.
        if (listOptions != null && listOptions.popup.isShowing()) {
            listOptions.dismiss();
            listOptions = null;

            MainThreadHandler.init();
            MainThreadHandler.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showActionsMenu();
                }
            }, 250L);
        }

        // reloadingConfig is true only for this mode switch.
        reloadingConfig = true;
        applyViewMode();
        reloadingConfig = false;

        // The tips come back one second after the configuration change.
        toolTips.showDelayed(1000L);
    }

    /**
     * True when the inflated layout contains a switcher, which setupRenderView inflates for
     * screenSize 3 and up.
     */
    private boolean isDoublePageLayout() {
        return viewSwitcher != null;
    }

    /**
     * Nothing changes while an article covers the pages. Portrait or a single page layout forces
     * single page and hides the toggle. Landscape on a double layout follows the per-cid setting
     * and uses double page unless single was chosen.
     */
    final void applyViewMode() {
        if (!isArticleShown()) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                    || !isDoublePageLayout()) {
                switchToSinglePage();

                if (modeMenuItem != null) {
                    modeMenuItem.setVisible(false);
                }
            } else {
                if (modeMenuItem != null) {
                    modeMenuItem.setVisible(true);
                }

                if (issue != null && PressReaderApp.App.getUserSettings().isSinglePageMode(issue.getCid())) {
                    switchToSinglePage();
                } else {
                    switchToDoublePage();
                }
            }
        }
    }

    /**
     * Inflates the page layout only on the first call, because the stub leaves the view tree once
     * inflated. It then takes the switcher's current child, or the lone single view, as renderView
     * and configures it. Each mode switch calls this again.
     */
    private void setupRenderView() {
        ViewStub viewStub = (ViewStub) findViewById(R.id.viewStub);

        if (viewStub != null) {
            if (DisplayUtils.screenSize >= 3) {
                viewStub.setLayoutResource(R.layout.newspaper_view_doublepage);
            } else {
                viewStub.setLayoutResource(R.layout.newspaper_view_singlepage);
            }

            viewStub.inflate();
        }

        viewSwitcher = (ViewSwitcher) findViewById(R.id.newspaper_view_switcher);
        renderView = viewSwitcher != null
                ? (BaseRenderView) viewSwitcher.getCurrentView()
                : (BaseRenderView) findViewById(R.id.newspaper_view_single);

        final Configuration config = this.getResources().getConfiguration();

        // In portrait, a double page view on top of the switcher is swapped for the single view
        // before configuring.
        if (viewSwitcher != null
                && renderView instanceof DoublePageNewspaperView
                && (config.orientation == Configuration.ORIENTATION_PORTRAIT
                    || !isDoublePageLayout())) {
            viewSwitcher.showNext();
            renderView = viewSwitcher != null
                    ? (BaseRenderView) viewSwitcher.getCurrentView()
                    : (BaseRenderView) findViewById(R.id.newspaper_view_single);
        }

        // Without a render view the reader has nothing to show and closes.
        if (renderView == null) {
            finish();
        } else {
            renderView.setPdf(readingTracker != null);
            renderView.reset();
            renderView.setBackgroundColor(issue.getBackgroundColor());
            renderView.setRightToLeftOrientation(rightToLeft);

            renderView.setController(readingTracker);
            // A changed reading map closes the current report and starts a new one.
            renderView.setReadingMapListener(new BaseRenderView.ReadingMapListener() {
                @Override
                public void onReadingMapChanged() {
                    restartReadingReport();
                }
            });

            renderView.setListener(new RenderListener());

            // When the bars stay visible, the page content is padded past the action bar and the
            // slider, each plus 2 px.
            if (!PressReaderApp.App.getUserSettings().isFullScreen()) {
                renderView.setPaddingTop(
                        getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material) + 2,
                        getResources().getDimensionPixelSize(R.dimen.slider_sections_height) + 2);
            }

            renderView.setVisibility(View.VISIBLE);
        }
    }

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Handles media first: on a configuration reload, resources on the current page are relaid out
     * and kept; otherwise each one is hidden and the set is emptied. Then it builds the title.
     * Pages are 1-based, so page n is list entry n − 1.
     */
    public void updatePageTitle() {
        if (activeResources != null && activeResources.size() > 0) {
            for (MediaResource r : activeResources) {
                if (reloadingConfig && r.getPageNumber() == currentPage) {
                    r.relayout();
                    continue;
                }

                r.hide(contentContainer);
            }

            if (!reloadingConfig) {
                activeResources.clear();
            }
        }

        if (issue == null || issue.index == null) {
            return;
        }

        List<?> indexList = issue.index.getPages(false);
        PageInfo currentPageInfo = (PageInfo) indexList.get(issue.getCurrentPage() - 1);

        // In double mode, a right page inside the issue is shown with its left partner, so the
        // title names the spread from its left page.
        if (!isSinglePage()
                && !currentPageInfo.isFirstPage()
                && !currentPageInfo.isLastPage()) {

            if (currentPageInfo.isRightPage()) {
                currentPageInfo = currentPageInfo.getLeftPage();
            }
        }

        String pageNumber = "";

        // Single mode, the cover or the last page get one number. A middle spread reads "4 - 5",
        // or "5 - 4" for a right-to-left issue, each followed by the page count in the title
        // string.
        if (isSinglePage()
                || currentPageInfo.isFirstPage()
                || currentPageInfo.isLastPage()) {

            pageNumber = String.format(this.getString(R.string.title_page),
                    currentPageInfo.pageNumber,
                    issue.getPageCount());
        } else {
            if (rightToLeft) {
                pageNumber = String.format(
                        this.getString(R.string.title_page),
                        (currentPageInfo.pageNumber + 1) + " - " + currentPageInfo.pageNumber,
                        issue.getPageCount());
            } else {
                pageNumber = String.format(
                        this.getString(R.string.title_page),
                        currentPageInfo.pageNumber + " - " + (currentPageInfo.pageNumber + 1),
                        issue.getPageCount());
            }
        }

        // Tablets show the text in the custom bar's pages view. Phones put the date and the pages,
        // separated by " | ", in the action bar subtitle.
        if (DisplayUtils.isTablet()) {
            pagesText.setText(pageNumber);
        } else {
            getDelegate().getSupportActionBar().setSubtitle(dateString + " | " + pageNumber);
        }
    }

    @Override
    protected final boolean isFullScreenSupported() {
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Any touch cancels the pending auto hide of the bars.
        MainThreadHandler.init();
        MainThreadHandler.handler.removeCallbacks(hideBarsRunnable);

        // 64 dp from the top converted to pixels, for example 128 px at density 2.
        if (ev.getY() <= 64.0F * DisplayUtils.density) {
            // a touch near the top bars turns auto hide off
            autoHideBars = false;
        }

        if (pageSlider != null) {
            // The slider closes itself on touches that fall outside it.
            pageSlider.hideOnOutsideTouch(ev);
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Acts on what a tap on the page hit. Link types are matched ignoring case: Phone opens the
     * dialer, Email a mail composer, Url a confirmation dialog and then the browser, Page a page
     * turn. ArticleLink and PageLink turn pages and log page views, Article opens the article, and
     * MediaResource plays video in place or opens a gallery or web screen.
     */
    public void handleClickedObject(Object target) {
        if (target instanceof Link) {
            Link link = (Link) target;
            if (link.type.equalsIgnoreCase("Phone")) {
                try {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", link.value, null));
                    startActivity(callIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (link.type.equalsIgnoreCase("Email")){
                try {
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", link.value, null));
                    startActivity(emailIntent);
                } catch (Exception e){
                    e.printStackTrace();
                }
            } else if (link.type.equalsIgnoreCase("Url")) {
                String url = link.value;
                if (!url.startsWith("http")) {
                    url = String.format("http://%s", link.value);
                }

                final String linkUrl = url;

                new AlertDialog.Builder(this)
                        .setTitle(R.string.app_name)
                        .setMessage(getString(R.string.navigate_external_link, url)
                                .replace("PressReader", getString(R.string.app_name)))
                        .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();

                                try {
                                    Intent webIntent = new Intent(Intent.ACTION_VIEW);
                                    webIntent.setData(Uri.parse(linkUrl));

                                    startActivity(webIntent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).show();
            } else if (link.type.equalsIgnoreCase("Page")) {
                try {
                    // A value that is not a number throws; the exception is printed and the page
                    // stays.
                    int pageNumber = Integer.parseInt(link.value);
                    if (pageNumber > 1 && !isSinglePage()) {
                        pageNumber = (pageNumber - pageNumber % 2);
                    }

                    // Only a real change turns the page, so a link to the spread already shown
                    // does nothing.
                    if (pageNumber != currentPage) {
                        currentPage = pageNumber;
                        issue.setCurrentPage(pageNumber);
                        renderView.setCurrentPage(currentPageInfo());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (target instanceof ArticleLink) {
            try {
                Article article = ((ArticleLink) target).getArticle();

                // Uses the same even rounding as page links: in double mode an article on page 5
                // leads to spread 4.
                int pageNumber = article.page.pageNumber;
                if (pageNumber > 1 && !isSinglePage()) {
                    pageNumber = (pageNumber - pageNumber % 2);
                }

                // The scroll to the article happens only together with a page change; an article
                // on the page already shown is not scrolled to.
                if (pageNumber != currentPage) {
                    currentPage = pageNumber;
                    issue.setCurrentPage(pageNumber);

                    final AnalyticsTracker tracker = PressReaderApp.App.getAnalytics();
                    issue.getCid();
                    issue.getDate();
                    tracker.trackPageView(currentPage);

                    renderView.setCurrentPage(currentPageInfo());
                    renderView.scrollToArticle(article);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (target instanceof PageLink) {
            PageLink pageRef = (PageLink) target;
            try {
                int pageNumber = pageRef.pageNumber;
                if (pageNumber > 1 && !isSinglePage()) {
                    pageNumber = (pageNumber - pageNumber % 2);
                }

                if (pageNumber != currentPage) {
                    currentPage = pageNumber;
                    issue.setCurrentPage(pageNumber);

                    final AnalyticsTracker tracker = PressReaderApp.App.getAnalytics();
                    issue.getCid();
                    issue.getDate();
                    tracker.trackPageView(currentPage);

                    renderView.setCurrentPage(currentPageInfo());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (target instanceof Article) {
            Article article = (Article) target;
            openArticle(article);
        } else if (target instanceof MediaResource) {
            MediaResource r = (MediaResource) target;
            switch (r.getType()) {
                case video:
                case youtube:
                    // Videos play over contentContainer, tagged with the current page. They are
                    // remembered so that back and page changes can close or hide them.
                    if (activeResources == null) {
                        activeResources = new HashSet<>();
                    }
                    VideoResource video = (VideoResource) r;
                    video.setPageNumber(currentPage);
                    video.show(this, contentContainer);
                    activeResources.add(r);
                    break;
                case imageGallery:
                    // Galleries get the resource ids; web resources open their URL in a web view
                    // screen.
                    PressReaderApp.App.getIntents();
                    Intent intent = new Intent(PressReaderApp.App, ArticleImageGallery.class);
                    intent.putStringArrayListExtra("resource_ids", r.getResourceIds());
                    startActivity(intent);
                    break;
                case webView:
                    PressReaderApp.App.getIntents();
                    startActivity(ReaderIntents.webViewIntent(r.getUrl()));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Posted 3 s after the bars show. It hides them only if they are still shown, no tip popup is
     * open, full screen is on and no article covers the pages. A finishing activity is left alone.
     */
    Runnable hideBarsRunnable = new Runnable() {
        @Override
        public void run() {
            if (isFinishing()) {
                return;
            }

            if (getDelegate().getSupportActionBar().isShowing()
                    && !toolTips.popup.isShowing()
                    && PressReaderApp.App.getUserSettings().isFullScreen()
                    && !isArticleShown()) {
                hidePageSliderAndFocus();
            }
        }
    };

    /**
     * Hides the slider and the bars, then returns focus to the pages.
     */
    final void hidePageSliderAndFocus() {
        if (pageSlider != null) {
            pageSlider.setSliderVisible(false, true);
        }
        setBarsVisible(false);
        if (renderView != null) {
            renderView.requestFocus(View.FOCUS_DOWN);
        }
    }

    /**
     * Returns the PageInfo of the issue's stored page, or null when there is no issue, index or
     * page list. Page 1 is entry 0.
     */
    final PageInfo currentPageInfo() {
        if (issue != null) {
            IssueIndex index = issue.index;
            if (index != null) {
                List<?> pagesInfo = index.getPages(false);
                if (pagesInfo != null) {
                    return (PageInfo) pagesInfo.get(issue.getCurrentPage() - 1);
                }
            }
        }

        return null;
    }

    @Override
    public void onBackPressed() {
        // Back closes one layer at a time: the article view, then an open slider, then on-screen
        // media, and only then the rate prompt or exit.
        if (isArticleShown()) {
            articleView.getArticleController().onBackPressed();
        } else if (pageSlider != null && pageSlider.isOpen()) {
            if (PressReaderApp.App.getUserSettings().isFullScreen()) {
                hidePageSliderAndFocus();
            } else {
                pageSlider.setSliderVisible(false, false);
            }
        } else if (activeResources != null && activeResources.size() > 0) {
            // Media whose close returns true are dropped from the set. When none of them closes,
            // back falls through to the exit path.
            boolean nothingClosed = true;
            Iterator<MediaResource> iterator = activeResources.iterator();
            while (iterator.hasNext()) {
                MediaResource r = iterator.next();
                if (r.close(contentContainer)) {
                    iterator.remove();
                    nothingClosed = false;
                }
            }

            if (nothingClosed) {
                tryRateOrExit();
            }
        } else {
            tryRateOrExit();
        }
    }

    private void tryRateOrExit() {
        // pageTurnCount starts at -1, so the rate prompt is considered only after four
        // onPageChanged calls; shouldShow decides the rest.
        if (pageTurnCount > 2) {
            RateUsDialog rateDialog = new RateUsDialog(this);

            if (rateDialog.shouldShow()) {
                rateDialog.show();
                return;
            }
        }

        try {
            // An IllegalStateException from the base back handling is swallowed.
            super.onBackPressed();
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * Needs the index and an available issue. A SmartFlow-eligible issue shows the article inline
     * and pins the bars. Other issues start the article screen with request 1, whose result
     * onActivityResult handles. Page rendering stops whenever an article opened; a null article
     * with no inline view does nothing.
     */
    protected final void openArticle(Article article) {
        boolean result = true;

        if (issue.index != null
                && issue.isAvailable()) {

            if (PressReaderApp.App.getUserSettings().isSmartFlowEnabled()
                    && articleView != null
                    && !issue.isRightToLeft()
                    && !issue.isTextDisabled()) {

                articleView.showArticle(article);
                autoHideBars = false;
                setBarsVisible(true);

                final AnalyticsTracker tracker = PressReaderApp.App.getAnalytics();
                issue.getCid();
                issue.getDate();
                tracker.trackArticleOpened();

            } else if (article != null) {
                startActivityForResult(
                        PressReaderApp.App.getIntents()
                                .articleIntent(article.getId()),
                        1);
            } else {
                result = false;
            }

            if (result) {
                renderView.stopRendering();
            }
        }
    }

    final boolean isSinglePage() {
        return renderView != null
                && renderView.isSinglePage();
    }

    /**
     * Returns the switcher's current child in the double layout, and renderView otherwise.
     */
    final BaseRenderView currentRenderView() {
        return viewSwitcher != null
                ? (BaseRenderView) viewSwitcher.getCurrentView() : renderView;
    }

    /**
     * Saves the state of the view being left, shows the single view and stops the old view's
     * rendering, reconfigures, then restores the state on the new view. When no state exists, one
     * is built from currentPage.
     */
    private void switchToSinglePage() {
        if (isFinishing()) {
            return;
        }

        if (modeMenuItem != null) {
            modeMenuItem.setIcon(R.drawable.i_doublepage);
        }

        BaseRenderView.RenderViewState oldRenderViewState = null;

        if (viewSwitcher != null) {
            if (viewSwitcher.getCurrentView() instanceof BaseRenderView) {
                BaseRenderView currentView = (BaseRenderView) viewSwitcher.getCurrentView();
                if (currentView != null && currentView.hasState()) {
                    oldRenderViewState = currentView.getRenderViewState();
                }
            }

            if (!(viewSwitcher.getCurrentView() instanceof SinglePageNewspaperView)) {
                if (renderView != null) {
                    renderView.stopRendering();
                }

                viewSwitcher.showNext();
            }

        } else if (renderView != null) {
            if (renderView.hasState()) {
                oldRenderViewState = renderView.getRenderViewState();
            }
        }

        setupRenderView();

        if (issue.index != null) {
            if (oldRenderViewState == null
                    || oldRenderViewState.page == null) {

                oldRenderViewState = new BaseRenderView.RenderViewState();
                oldRenderViewState.page = issue.index.getPage(currentPage);
            }

            // currentPage takes the saved page number, so that the field and the shown page agree
            // after the switch.
            if (oldRenderViewState.page != null) {
                // make sure we correctly adjust currentPage position to mode change
                currentPage = oldRenderViewState.page.pageNumber;
            }

            renderView.setCurrentPage(oldRenderViewState.page);
            renderView.restoreState(oldRenderViewState);
        }
        updateSearchQuery();
    }

    /**
     * Works only in a double layout. The state is read before showNext so the new view can restore
     * it.
     */
    private void switchToDoublePage() {
        if (isFinishing() || viewSwitcher == null) {
            return;
        }

        if (modeMenuItem != null) {
            modeMenuItem.setIcon(R.drawable.i_singlepage);
        }

        BaseRenderView.RenderViewState oldRenderViewState = null;

        BaseRenderView currentView = (BaseRenderView) viewSwitcher.getCurrentView();
        if (currentView != null) {

            if (currentView.hasState()) {
                oldRenderViewState = currentView.getRenderViewState();
            }

            // Show new view
            if (currentView.isSinglePage()) {
                if (renderView != null) {
                    renderView.stopRendering();
                }
                viewSwitcher.showNext();
            }
        }

        setupRenderView();

        int pageNumber = currentPage;

        // Spreads start on even pages, so 5 rounds down to 4 and 4 stays 4; page 1, the cover,
        // stays 1.
        if (pageNumber > 1) {
            pageNumber = (pageNumber / 2) * 2;
        }

        currentPage = pageNumber;

        if (issue.index != null) {
            renderView.setCurrentPage(issue.index.getPage(currentPage));
            if (oldRenderViewState != null) {
                renderView.restoreState(oldRenderViewState);
            }
        }

        updateSearchQuery();
    }

    @Override
    protected void onDestroy() {
        // Layout listeners are removed from the decor view's observer; below API 16 only the older
        // removeGlobalOnLayoutListener name exists.
        if (layoutListener != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            } else {
                getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            }
        }

        if (keyboardListener != null) {
            getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
        }

        // releaseResources may already have run from finish. The objects it releases are nulled
        // there, so each is released once.
        releaseResources();

        if (renderView != null) {
            renderView.stopRendering();
            renderView.setOnTouchListener(null);
            renderView.setListener(null);
        }
        // With renderView null, isSinglePage returns false and the late check in
        // updateCommentsCount returns early.
        renderView = null;

        View view = findViewById(R.id.newspaperview_window);
        if (view != null) {
            // Frees the drawables in the window's view tree.
            ViewUtils.unbindDrawables(view);
        }

        super.onDestroy();
    }

    /**
     * Cleanup shared by finish and onDestroy. It stops the index load, removes the pending bar and
     * prompt callbacks, dismisses tips, drops the index, releases the tracker, proxy, popup dialog
     * and slider, and deletes the temporary highlight folder.
     */
    private void releaseResources() {
        subscriptions.clear();

        MainThreadHandler.init();
        MainThreadHandler.handler.removeCallbacks(hideBarsRunnable);
        MainThreadHandler.handler.removeCallbacks(delayedRunnable);

        if (toolTips != null) {
            toolTips.dismiss();
        }

        if (issue != null) {
            // Without the index, currentPageInfo returns null and index-based work stops.
            issue.index = null;
        }

        if (readingTracker != null) {
            readingTracker.release();
            readingTracker = null;
        }

        if (signalRProxy != null) {
            signalRProxy.release();
            signalRProxy = null;
        }

        if (textViewDialog != null) {
            textViewDialog.release();
            textViewDialog = null;
        }

        if (pageSlider != null) {
            pageSlider.release();
            pageSlider = null;
        }

        FileUtils.deleteRecursively(StorageUtils.getPath("temp/index_word_highlight"));
    }

    /**
     * Shows the results in the article view through the main thread's queue, with the bars up.
     * Returns false when there is no article view to show them in.
     */
    @Override
    public final boolean onSearch(final SearchQuery query) {
        if (articleView != null) {
            MainThreadHandler.init();
            MainThreadHandler.handler.post(new Runnable() {
                @Override
                public void run() {
                    articleView.showSearchResults(query);
                    setBarsVisible(true);
                }
            });
            return true;
        }

        return false;
    }

    /**
     * Refreshes comment counts for the pages on screen and does nothing while offline. The network
     * work runs as a named task and checks isFinishing between steps, since the activity can close
     * meanwhile.
     */
    public final void updateCommentsCount() {
        if (!NetworkMonitor.isOnline()) {
            return;
        }

        // The proxy is created once; as a WebView it is built on the UI thread.
        if (signalRProxy == null) {

            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    signalRProxy = new SignalRProxy(getBaseContext());
                    SignalRProxy proxy = signalRProxy;
                    // A push on a channel named by an article id sets that article's count and
                    // redraws the pages.
                    SignalRProxy.MessageListener messageListener = new SignalRProxy.MessageListener() {
                        @Override
                        public void onMessage(String channelName, String message) {
                            Article article = issue.index.getArticle(channelName);
                            if (article != null) {
                                article.commentsCount = Integer.valueOf(message);
                                renderView.getDisplayBox().refresh();
                                renderView.postInvalidate();
                            }
                        }
                    };

                    if (proxy.enabled) {
                        proxy.listener = messageListener;
                        String path = new File(ResourceUrl.instance.getBaseDir(), "signalrproxy.html").getAbsolutePath();
                        // Builds a file URL from the local resource directory, adding a slash when
                        // the path does not begin with one.
                        proxy.loadUrl("file://" + (path.startsWith("/") ? "" : "/") + path);
                    }
                }
            });
        }

        PressReaderApp.App.getTaskQueue().execute(new Tasks.NamedTask(
                "NewspaperView updateCommentsCount") {
            @Override
            public void run() {

                if (isFinishing()) {
                    return;
                }

                // Gathers the page numbers of the boxes on screen and a comma-separated id list of
                // their articles, for example "a1,a2,b1". The ids later form the subscription
                // message.
                final List<Integer> pageNumbers = new ArrayList<>();
                PageInfo targetPage;
                final StringBuilder sb = new StringBuilder();
                for (ArticleBox box : renderView.getDisplayBox().getPageBoxes()) {
                    targetPage = box.page;
                    if (targetPage == null) {
                        continue;
                    }

                    pageNumbers.add(targetPage.pageNumber);

                    if (box.page == null || box.page.articles == null) {
                        continue;
                    }

                    for (Article article : box.page.articles) {
                        if (sb.length() > 0) {
                            sb.append(",");
                        }
                        sb.append(article.getId());

                        if (isFinishing()) {
                            return;
                        }
                    }
                }

                // Fetches counts for the collected pages.
                issue.updateCommentCounts(pageNumbers);

                if (isFinishing()) {
                    return;
                }

                // Pushes each article's counts to the article page as a message such as "{
                // commentsCounts:[ { artId:'a1', count:3, likes:1, dislikes:0 } ] }".
                if (articleView != null
                        && articleView.getArticleController() != null) {
                    for (ArticleBox box : renderView.getDisplayBox().getPageBoxes()) {
                        targetPage = box.page;
                        if (targetPage == null) {
                            continue;
                        }

                        pageNumbers.add(targetPage.pageNumber);

                        if (box.page == null || box.page.articles == null) {
                            continue;
                        }

                        for (Article article : box.page.articles) {
                            if (articleView != null
                                    && articleView.getArticleController() != null) {
                                articleView.getArticleController()
                                        .postMessage(String.format("{ commentsCounts:[ { artId:'%s', count:%d, likes:%d, dislikes:%d } ] }",
                                                article.getId(), article.commentsCount, article.likes, article.dislikes));
                            }
                        }
                    }
                }

                // Subscribes the proxy to the comments stream for the collected ids.
                if (signalRProxy != null) {
                    signalRProxy.subscribe("comments-count-stream", sb.toString());
                }

                // Redraws only if the activity is still running and still has a render view.
                if (isFinishing() || renderView == null) {
                    return;
                }

                renderView.getDisplayBox().refresh();
                renderView.postInvalidate();

            }

        });

    }

    @Override
    public void finish() {
        // Resources are released as soon as finish is requested, ahead of onDestroy.
        releaseResources();
        super.finish();
    }

    /**
     * Rebuilds the actions popup each time and dismisses any previous one. Its entries depend on
     * the issue and on what is on screen, and it is anchored to the actions menu item.
     */
    private void showActionsMenu() {
        final View menu = findViewById(R.id.menu_actions);

        if (listOptions != null) {
            listOptions.dismiss();
        }

        listOptions = ListOptions.create(this);

        List<MenuEntry> list = new ArrayList<>();

        if (issue.hasAudio()) {
            list.add(new MenuEntry(0,
                    R.drawable.i_radio_light,
                    PressReaderApp.App.getString(R.string.btn_listen),
                    null,
                    new MenuEntry.MenuClickListener() {
                        @Override
                        public void onClick(MenuEntry entry, int id) {

                            listOptions.dismiss();

                            Intent intent = PressReaderApp.App.getIntents()
                                    .listenIntent(issue.getTitle(),
                                            issue.getCid(),
                                            issue.getIssueDate(),
                                            issue.getServiceName(),
                                            true);

                            // Picks the article the listen screen starts at: the first article of
                            // the current page past the cover. On the cover or an empty page it
                            // uses the first article of the next page, but only in double mode and
                            // only when a next page exists.
                            List<Article> articleList = issue.index.getPage(issue.getCurrentPage()).articles;
                            if (articleList != null
                                    && articleList.size() > 0
                                    && issue.getCurrentPage() > 1) {
                                intent.putExtra("issue_article_id", articleList.get(0).getIssueArticleId());
                            } else if (issue.getCurrentPage() < issue.getPageCount()
                                    && !isSinglePage()) {
                                articleList = issue.index.getPage(issue.getCurrentPage() + 1).articles;
                                if (articleList != null && articleList.size() > 0) {
                                    intent.putExtra("issue_article_id", articleList.get(0).getIssueArticleId());
                                }
                            }

                            // Uses request 3, so onActivityResult opens the article the listen
                            // screen returns.
                            startActivityForResult(intent, 3);
                        }
                    }));
        }

        if (isArticleShown()) {
            list.add(new MenuEntry(0,
                    R.drawable.am_font,
                    PressReaderApp.App.getString(R.string.btn_font_size), null,
                    new MenuEntry.MenuClickListener() {
                        @Override
                        public void onClick(MenuEntry entry, int id) {
                            listOptions.dismiss();
                            articleView.getArticleController().executeScript("TextViewAPI.ShowFontsMenu()");
                        }
                    }));
        }

        if (articleView != null) {
            if (PressReaderApp.App.getUserSettings().isSmartFlowEnabled()
                    && ServiceRegistry.getCurrent() != null) {

                // Translation needs online catalogs with at least one non-anonymous service, a
                // network connection, and either an article on screen or an issue whose text can
                // be shown and is not a sample.
                boolean canTranslate = false;
                if (!PressReaderApp.App.getServiceCatalogs().isOffline()) {
                    List<Service> servicesList = PressReaderApp.App.getServiceCatalogs().getServices(false, false);
                    for (Service s : servicesList) {
                        if (!s.isAnonymous()) {
                            canTranslate = true;
                            break;
                        }
                    }

                    if (canTranslate
                            && NetworkMonitor.isOnline()
                            && (articleView.getVisibility() == View.VISIBLE
                            || (!issue.isTextDisabled()
                                    && issue.hasTextContent()
                                    && !issue.isSample()))) {

                        list.add(new MenuEntry(0,
                                R.drawable.am_translate,
                                PressReaderApp.App.getString(R.string.translate),
                                null,
                                new MenuEntry.MenuClickListener() {
                                    @Override
                                    public void onClick(MenuEntry entry, int id) {
                                        listOptions.dismiss();
                                        boolean wasVisible = articleView.getVisibility() == View.VISIBLE;

                                        if (articleView.getVisibility() != View.VISIBLE) {
                                            articleView.showArticle(null);
                                        }

                                        // When the article view had to be opened for this, the
                                        // script waits 2 s; when it was already open, it waits
                                        // only 10 ms.
                                        articleView.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                articleView.getArticleController().executeScript("TextViewAPI.ShowIssueMenu()");
                                            }
                                        }, wasVisible ? 10L : 2000L);
                                    }
                                }));
                    }
                }
            }
        }

        // Small screens get a table of contents in the menu, one entry per section.
        if (DisplayUtils.screenSize < 3) {
            list.add(new MenuEntry(
                    1,
                    0,
                    PressReaderApp.App.getString(R.string.table_of_contents),
                    null,
                    null));

            int currentPageNumber = issue.getCurrentPage();

            for (PageInfo.Section toc : issue.index.getSections()) {
                final int tocPage = toc.firstPage.pageNumber;

                // A section is highlighted when the current page lies in its range, for example
                // page 5 in the range 4 to 7.
                boolean isActive = toc.firstPage.pageNumber <= currentPageNumber
                        && currentPageNumber <= toc.lastPage.pageNumber;

                String mainTitle;
                // The range label is "A1" when both ends share a label, and "A1 - A4" otherwise.
                if (toc.firstPage.pageLabel.equals(toc.lastPage.pageLabel)) {
                    mainTitle = toc.firstPage.pageLabel;
                } else {
                    mainTitle = String.format("%s - %s", toc.firstPage.pageLabel, toc.lastPage.pageLabel);
                }

                // The subtitle is the first page's title, unless that title is empty or just the
                // page number; then it is the page word plus the page label.
                String subTitle = ((!TextUtils.isEmpty(toc.firstPage.title) && !toc.firstPage.title.equals(
                        String.valueOf(toc.firstPage.pageNumber))) ? (toc.firstPage.title)
                        : (PressReaderApp.App.getString(R.string.btn_page) + " "
                        + toc.firstPage.pageLabel));
                MenuEntry mi = new MenuEntry(0, subTitle, mainTitle, isActive, new MenuEntry.MenuClickListener() {
                    @Override
                    public void onClick(MenuEntry entry, int id) {
                        // Jumps straight to the section's first page, without the even rounding
                        // that links get.
                        currentPage = tocPage;
                        issue.setCurrentPage(tocPage);
                        renderView.setCurrentPage(currentPageInfo());

                        listOptions.dismiss();
                    }
                });

                mi.layoutId = R.layout.menu_list_item_light_noicon;
                list.add(mi);
            }
        }

        addSettingsItems(listOptions, list);

        listOptions.setAdapter(new MenuEntry.MenuAdapter(this, list));
        listOptions.anchor = menu;
        listOptions.show();
    }


    /**
     * Builds the settings block. With an article shown there is only the SmartFlow switch;
     * otherwise smart zoom, full screen and highlights. The base class adds its own entries, and a
     * header is written only if any setting exists.
     */
    @Override
    protected final void addSettingsItems(final ListOptions options, List<MenuEntry> list) {
        // if article is showing we need to show settings that affect it

        List<MenuEntry> settings = new ArrayList<MenuEntry>();
        MenuEntry menuEntry;

        if (isArticleShown()) {
            menuEntry = new MenuEntry(R.drawable.am_smartflow, getString(R.string.btn_text_smart),
                    null, false, new MenuEntry.MenuClickListener() {
                @Override
                public void onClick(MenuEntry entry, int id) {

                    options.dismiss();

                    // Toggling SmartFlow rebuilds the activity. The shown article carries over if
                    // it is on the current page, otherwise the page's first article, through
                    // pendingArticleId.
                    PressReaderApp.App.getUserSettings().setSmartFlowEnabled(!PressReaderApp.App.getUserSettings().isSmartFlowEnabled());

                    Article toLoad = null;
                    Article current = articleView.getArticleController().currentArticle;
                    if (current != null && current.page != null && current.page.pageNumber == issue.getCurrentPage()) {
                        toLoad = current;
                    }

                    if (toLoad == null) {
                        List<Article> articles = issue.index.getPage(issue.getCurrentPage()).articles;
                        if (articles != null && !articles.isEmpty()) {
                            toLoad = articles.get(0);
                        }
                    }

                    if (toLoad != null) {
                        pendingArticleId = toLoad.getId();
                    }

                    recreate();
                }
            });
            menuEntry.valueText = PressReaderApp.App.getUserSettings().isSmartFlowEnabled()
                    ? getString(R.string.on) : getString(R.string.off);
            settings.add(menuEntry);
        } else {
            menuEntry = new MenuEntry(R.drawable.am_smartzoom, getString(R.string.smart_zoom), null, false, new MenuEntry.MenuClickListener() {
                @Override
                public void onClick(MenuEntry entry, int id) {

                    options.dismiss();

                    // Smart zoom and highlights only need a redraw.
                    PressReaderApp.App.getUserSettings().setSmartZoomEnabled(!PressReaderApp.App.getUserSettings().isSmartZoomEnabled());
                    BaseRenderView view = currentRenderView();
                    if (view != null) {
                        view.invalidate();
                    }
                }
            });
            menuEntry.valueText = PressReaderApp.App.getUserSettings().isSmartZoomEnabled()
                    ? getString(R.string.on) : getString(R.string.off);
            settings.add(menuEntry);
        }

        if (!isArticleShown()) {
            menuEntry = new MenuEntry(R.drawable.am_fullscreen, getString(R.string.full_sreen_setting), null, false, new MenuEntry.MenuClickListener() {
                @Override
                public void onClick(MenuEntry entry, int id) {
                    options.dismiss();

                    // Full screen recreates the activity, because onCreate and setupRenderView
                    // read it for margins and padding.
                    boolean isFullScreenModeOn = PressReaderApp.App.getUserSettings().isFullScreen();
                    PressReaderApp.App.getUserSettings().setFullScreen(!isFullScreenModeOn);

                    recreate();
                }
            });
            menuEntry.valueText = PressReaderApp.App.getUserSettings().isFullScreen()
                    ? getString(R.string.on) : getString(R.string.off);
            settings.add(menuEntry);

            menuEntry = new MenuEntry(R.drawable.am_highlight, getString(R.string.show_highlights_full_screen), null, false, new MenuEntry.MenuClickListener() {
                @Override
                public void onClick(MenuEntry entry, int id) {
                    options.dismiss();

                    PressReaderApp.App.getUserSettings().setShowHighlights(!PressReaderApp.App.getUserSettings().showHighlights);
                    BaseRenderView view = currentRenderView();
                    if (view != null) {
                        view.invalidate();
                    }
                }
            });
            menuEntry.valueText = PressReaderApp.App.getUserSettings().showHighlights
                    ? getString(R.string.on) : getString(R.string.off);
            settings.add(menuEntry);
        }
        super.addSettingsItems(options, settings);
        if (!settings.isEmpty()) {
            list.add(new MenuEntry(
                    1,
                    0,
                    getString(R.string.main_settings),
                    null,
                    null));
            list.addAll(settings);
        }
    }

    @Override
    public final void setBarsVisible(boolean show) {
        // In immersive mode, showing keeps the layout behind the system bars but lets them appear;
        // hiding adds sticky immersive with the status and navigation bars hidden.
        if (isImmersiveEnabled()) {
            if (show)
                getWindow().getDecorView().setSystemUiVisibility(
                          View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            else
                getWindow().getDecorView().setSystemUiVisibility(
                        0
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

        super.setBarsVisible(show);

        if (!PressReaderApp.App.getUserSettings().showHighlights
                && renderView != null) {
            renderView.postInvalidate();
        }

        // Each call cancels the pending hide, and showing schedules a new one 3 s out, so the bars
        // stay for 3 s after the last show.
        MainThreadHandler.init();
        MainThreadHandler.handler.removeCallbacks(hideBarsRunnable);

        if (show) {
            MainThreadHandler.init();
            MainThreadHandler.handler.postDelayed(hideBarsRunnable, 3000L);

        } else if (articleView == null
                || articleView.getVisibility() != View.VISIBLE) {
            // Hiding while no article is on screen also clears, dismisses and collapses the search
            // field.
            if (searchLayout != null) {
                searchLayout.clearFocus();
                searchLayout.suggestionView.dismissDropDown();
                searchLayout.collapse();
            }
        }
    }

    /**
     * Reacts to storage being mounted or removed. storageCheckRunning drops calls that arrive
     * while one is being handled.
     */
    private final StorageUtils.StorageListener storageListener = new StorageUtils.StorageListener() {
        private boolean storageCheckRunning = false;

        @Override
        public void onStorageStateChanged(boolean external, boolean available) {
            if (storageCheckRunning || isFinishing()) {
                return;
            }

            storageCheckRunning = true;

            if (!issue.isAvailable()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is built once and reshown later; cancelling it closes the
                        // reader.
                        if (storageErrorDialog == null) {
                            storageErrorDialog = new AlertDialog.Builder(NewspaperView.this)
                                    .setTitle(R.string.error_dialog_title)
                                    .setMessage(R.string.error_storage_not_available)
                                    .setCancelable(true)
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            if (!isFinishing()) {
                                                dialog.dismiss();
                                                finish();
                                            }
                                        }
                                    })
                                    .show();
                        } else {
                            storageErrorDialog.show();
                        }
                    }
                });
            } else if (storageErrorDialog != null) {
                // When storage is back, the error dialog is dismissed and the current page reloads
                // from the index.
                storageErrorDialog.dismiss();
                renderView.setCurrentPage(issue.index.getPage(currentPage));
            }

            storageCheckRunning = false;
        }

    };

    /**
     * Cleared by a touch within 64 dp of the top and whenever an article opens inline.
     */
    boolean autoHideBars = true;

    /**
     * Counts onPageChanged calls, starting from -1; tryRateOrExit reads it.
     */
    private int pageTurnCount = -1;

    /**
     * Each text change pushes the trimmed search text to the render view.
     */
    private final TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateSearchQuery();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Handles render view events: article taps and selections open the article popup, single taps
     * toggle the bars, upward swipes open a visible slider, and page changes update state, title,
     * reports and counts.
     */
    protected final class RenderListener implements BaseRenderView.OnRenderEventListener {
        @Override
        public final void onArticleTap(Article article, PointF point, int state) {
            if (isFinishing()) {
                return;
            }

            if (textViewDialog == null) {
                return;
            }

            Article target = article;
            // The listener is set before the popup shows and records the page the tap happened on.
            textViewDialog.listener = new ArticleMenuListener(NewspaperView.this, target, currentPage);

            renderView.setHighlightCurrentArticle(true, target);

            lastActionTime = System.currentTimeMillis();

            String searchQuery = null;
            if (articleView != null
                    && articleView.getArticleController() != null
                    && articleView.getArticleController().searchQuery != null) {
                // An active search in the article view passes its text to the popup.
                searchQuery = articleView.getArticleController().searchQuery.getText();
            }

            textViewDialog.showContextMenu(target, (int) point.x, (int) point.y, searchQuery, state);
        }

        @Override
        public final void onArticleSelected(final Article article) {
            if (isFinishing()) {
                return;
            }

            if (textViewDialog == null) {
                return;
            }

            lastActionTime = System.currentTimeMillis();

            // Here the popup shows first and the listener is set after it, at position 0,0 with no
            // search text.
            textViewDialog.showContextMenu(article, 0, 0, null, 0);
            textViewDialog.listener = new ArticleSelectionListener(NewspaperView.this, article);

        }

        @Override
        public final void onSwipe(boolean horizontal, boolean up) {
            // Only an upward vertical swipe counts, and only when the slider is already visible.
            if (!horizontal && up && pageSlider.getVisibility() == View.VISIBLE) {
                showPageSlider();
            }
        }

        @Override
        public final void onSingleTap() {
            if (getDelegate().getSupportActionBar().isShowing())  {
                hidePageSliderAndFocus();
            } else {
                showControls();
            }
        }

        @Override
        public final void onObjectClick(Object link) {
            handleClickedObject(link);
        }

        @Override
        public final void onPageChanged(PageInfo newPageInfo) {
            if (newPageInfo != null) {
                pageTurnCount++;

                currentPage = newPageInfo.pageNumber;
                // Stored through the page's index back-reference to its issue.
                newPageInfo.index.issue.setCurrentPage(newPageInfo.pageNumber);

                // Each page gets its own reading report.
                restartReadingReport();

                updatePageTitle();

                final AnalyticsTracker tracker = PressReaderApp.App.getAnalytics();
                issue.getCid();
                issue.getDate();
                tracker.trackPageView(currentPage);

                if (pageSlider != null) {
                    pageSlider.updateCurrentPage();
                }

                if (articleView != null
                        && articleView.getVisibility() != View.VISIBLE) {
                    // A hidden article view is marked stale, so it reloads for the new page when
                    // shown.
                    articleView.setNeedsReload(true);
                }

                updateCommentsCount();
            }
        }

    }

    /**
     * Relays article view events to the reader: close, article and page changes, and comment and
     * bookmark updates. Title and article choices go to viewCallback.
     */
    private class ArticleViewListener extends ArticleHtmlWebViewRoot.Callback {
        @Override
        public final void onClose() {
            articleView.hide(false, false);
            renderView.requestFocus(View.FOCUS_DOWN);
        }

        @Override
        public final void onArticleChanged() {
            // The options menu is rebuilt, because the mode toggle's visibility depends on whether
            // an article is shown.
            supportInvalidateOptionsMenu();
            updateTitle();
            updateSearchQuery();
        }

        @Override
        public final void onPageChanged() {
            // runOnUiThread runs the work at once on the UI thread, or posts it there from any
            // other thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updatePageTitle();
                }
            });
        }

        @Override
        public final void onCommentsCountChanged(final String articleId, final int count) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateArticleCommentsCount(articleId, count);
                }
            });
        }

        @Override
        public final void onBookmarkChanged(String articleId, String bookmarkId) {
            // Passes false because the change came from the article view, so it is not sent back
            // to it.
            updateArticleBookmark(articleId, bookmarkId, false);
        }

        @Override
        public final void onTitleReceived(String title) {
            if (viewCallback != null) {
                viewCallback.onTitleChanged(title);
            }
        }

        @Override
        public final void onArticleSelected(Article article, boolean finishRequested, boolean showArticle) {
            if (viewCallback != null) {
                viewCallback.onArticleSelected(article, finishRequested, showArticle);
            }
        }
    }

    /**
     * Takes what the article view reports of its title and of the article the user chose: the
     * page follows the article (PageViewCallback), or SmartFlow stays on its text (SmartFlowCallback).
     */
    abstract static class ViewCallback {
        abstract void onTitleChanged(String title);

        abstract void onArticleSelected(Article article, boolean finishRequested, boolean showArticle);
    }

    /**
     * The popup's article action: the article opens inline, highlighted on its page, or in its
     * own screen without the article view. With no article, the text of the current page opens.
     */
    void showTextView(Article article) {
        // Without an article view only a real article can open, and it opens in its own screen.
        if (articleView == null) {
            if (article != null) {
                openArticle(article);
            }
            return;
        }
        if (article == null && !isFinishing()) {
            articleView.showArticle(null);
            setBarsVisible(true);
        }
        if (!isFinishing() && article != null) {
            // currentPage follows the article, and the article is highlighted on its page.
            currentPage = article.page.pageNumber;
            articleView.showArticle(article);
            setBarsVisible(true);
            autoHideBars = false;

            renderView.setHighlightCurrentArticle(true, article);
        }
    }

    /** The article popup closed. */
    void hideArticleMenu() {
        if (textViewDialog != null) {
            textViewDialog.dismiss();
        }
    }

    /**
     * Shows the page that currentPage names once the index is there (the page or article the
     * extras asked for), which is the issue's current page from then on.
     */
    void setupPages() {
        // If currentPage matches the stored page or names no page in the index, it takes the
        // stored page instead.
        if (currentPage != issue.getCurrentPage() && issue.index != null && issue.index.getPage(currentPage) != null) {
            issue.setCurrentPage(currentPage);
            renderView.setCurrentPage(currentPageInfo());
        } else {
            currentPage = issue.getCurrentPage();
        }
    }

    /** The prompt of a first reading: the reader's tips, when they were not seen yet. */
    void showDelayedPrompt() {
        toolTips.showDelayed(0L);
    }

    /**
     * A WebView used only as a script host. The page's script calls back through jsBridge, exposed
     * as jwindow, and subscribe calls the page's hub.subscribe.
     */
    public static class SignalRProxy extends WebView {

        @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
        public SignalRProxy(Context context) {
            super(context);

            enabled = false;

            if (enabled) {
                getSettings().setJavaScriptEnabled(true);
                setWebViewClient(new WebViewClient());
                setWebChromeClient(new WebChromeClient());
                addJavascriptInterface(jsBridge, "jwindow");
            }
        }

        final JsBridge jsBridge = new JsBridge();

        /**
         * call hands each push to listener, and ready sets the flag that subscribe waits on.
         * JavascriptInterface methods run on a WebView background thread, not the main thread.
         */
        private final class JsBridge {
            @JavascriptInterface
            public final void call(String channelName, String message) {
                if (listener != null){
                    listener.onMessage(channelName, message);
                }
            }

            @JavascriptInterface
            public final void ready() {
                ready = true;
            }
        }

        private boolean ready;
        MessageListener listener;
        final boolean enabled;

        /**
         * Until ready is set, the request re-posts itself every 100 ms. Once ready, the script
         * runs on the main thread: through a javascript: URL below KitKat and through
         * evaluateJavascript from API 19. For example, channel "comments-count-stream" with
         * "a1,a2" runs hub.subscribe('comments-count-stream','a1,a2').
         */
        public final void subscribe(final String channelName, final String message) {
            if (!enabled) {
                return;
            }

            if (!ready) {
                MainThreadHandler.init();
                MainThreadHandler.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        subscribe(channelName, message);
                    }
                }, 100L);
                return;
            }

            MainThreadHandler.init();
            MainThreadHandler.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
                        loadUrl(String.format("javascript:hub.subscribe('%s','%s');", channelName, message));
                    } else {
                        evaluateJavascript(String.format("hub.subscribe('%s','%s');", channelName, message), null);
                    }

                }
            });
        }

        /**
         * The listener is cleared at once so later pushes reach nothing; destroy is posted to the
         * main thread.
         */
        void release() {
            listener = null;
            MainThreadHandler.init();
            MainThreadHandler.handler.post(new Runnable() {
                @Override
                public void run() {
                    destroy();
                }
            });
        }

        public interface MessageListener {
            void onMessage(String channelName, String message);
        }

    }

    /**
     * Focuses the slider and opens it.
     */
    private void showPageSlider() {
        if (pageSlider != null) {
            pageSlider.requestFocus();
            pageSlider.setSliderVisible(true, false);
        }
    }

    /**
     * Shows the slider and the bars; the bars then hide again after 3 s.
     */
    private void showControls() {
        if (pageSlider != null) {
            pageSlider.setSliderVisible(true, true);
        }
        setBarsVisible(true);
    }

    /**
     * Every article with this id gets the count, and the article page gets a message such as "{
     * commentsCounts:[ { artId:'a1', count:3 } ] }". The visible pages then redraw.
     */
    void updateArticleCommentsCount(String articleId, int count) {
        if (issue.index != null) {
            for (Article article : issue.index.getArticles(articleId)) {
                article.commentsCount = count;
                if (articleView != null && articleView.getArticleController() != null) {
                    articleView.getArticleController()
                            .postMessage(String.format("{ commentsCounts:[ { artId:'%s', count:%d } ] }", article.getId(),
                            count));
                }
            }
            BaseRenderView view = currentRenderView();
            if (view != null) {
                view.getDisplayBox().refresh();
                view.postInvalidate();
            }
        }
    }

    /**
     * Sets the bookmark on every article with this id. When asked to, it also tells the article
     * page: bookmarkId "b9" sends bookmarkId:'b9' with action 'added', and null sends null with
     * action 'removed'.
     */
    void updateArticleBookmark(String articleId, String bookmarkId, boolean notifyArticleView) {
        if (issue.index != null) {
            for (Article article : issue.index.getArticles(articleId)) {
                article.bookmarkId = bookmarkId;
                if (notifyArticleView && articleView != null && articleView.getArticleController() != null) {
                    articleView.getArticleController()
                            .postMessage(String.format("{ bookmark:{artid:%s, bookmarkId:%s, action:'%s'}}", article.getId(),
                            bookmarkId == null ? "null" : String.format("'%s'", bookmarkId),
                            bookmarkId == null ? "removed" : "added"));
                }
            }
        }
    }

    // flags the articles found in the issue's article grid and every part of their groups
    void markGridArticles() {
        ArticleGrid grid = ArticleGrid.load(issue.getCid(), issue.getDate(),
                ServiceRegistry.get(issue.getServiceName()));
        if (grid != null && issue.index != null) {
            IssueIndex index = issue.index;
            HashSet<Object> ids = new HashSet<>();
            // Collects the bottom, right, left and main ids of each cell into one set.
            for (int row = 0; row < grid.getRowCount() + 1; row++) {
                for (int column = 0; column < grid.getColumnCount(row) + 1; column++) {
                    ArticleGrid.Cell cell = grid.get(row, column);
                    if (cell != null) {
                        ids.add(cell.bottomId);
                        ids.add(cell.rightId);
                        ids.add(cell.leftId);
                        ids.add(cell.mainId);
                    }
                }
            }
            for (Article article : index.getAllArticles()) {
                List<Article> parts = article.getParts(true);
                for (Article part : parts) {
                    // When one part of an article is in the grid, that part is marked inGrid and
                    // every part of its group is marked groupInGrid.
                    if (ids.contains(part.key)) {
                        part.inGrid = true;
                        Iterator<Article> iterator = parts.iterator();
                        while (iterator.hasNext()) {
                            iterator.next().groupInGrid = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses SmartFlow mode when it is enabled and the index has text articles on a left-to-right
     * issue with text; otherwise Search mode without the index, if search is on. viewCallback
     * matches the mode. With neither, the article view is left uninitialised and viewCallback
     * stays null.
     */
    private void setupArticleView() {
        if (articleView != null) {
            if (PressReaderApp.App.getUserSettings().isSmartFlowEnabled() && !issue.index.textArticles.isEmpty()
                    && !issue.isTextDisabled() && !issue.isRightToLeft()) {
                articleView.init(contentContainer, issue, issue.index, TextViewWebViewController.Mode.SmartFlow);
                articleView.getArticleController().readingTracker = readingTracker;
                articleView.listener = new ArticleViewListener();
                viewCallback = new SmartFlowCallback(this);
            } else if (PressReaderApp.App.getConfig().isSearchEnabled()) {
                articleView.init(contentContainer, issue, null, TextViewWebViewController.Mode.Search);
                articleView.listener = new ArticleViewListener();
                viewCallback = new PageViewCallback(this);
            }
        }
    }

    /**
     * Sends the running report, starts a new one for this issue seeded with the current reading
     * map, and restarts its clock.
     */
    void restartReadingReport() {
        sendReport();
        report = new ReadingMapReport(issue.getIssueId());
        updateReport();
        reportStartTime = System.currentTimeMillis();
    }

    /**
     * Applies the same rules as openArticle's inline check, plus an index that has text.
     */
    boolean isSmartFlowAvailable() {
        return issue != null && issue.index != null && issue.index.hasText()
                && PressReaderApp.App.getUserSettings().isSmartFlowEnabled() && articleView != null
                && !issue.isRightToLeft() && !issue.isTextDisabled();
    }

    /**
     * Uses the issue title, replaced by the search results title while the article view shows
     * search results.
     */
    private void updateTitle() {
        setTitle(title);
        if (isArticleShown()
                && TextViewWebViewController.Mode.Search.equals(articleView.getArticleController().mode)) {
            setTitle(R.string.search_results);
        }
    }

    /**
     * Hands the trimmed search text to the visible render view and redraws it if shown. It runs
     * after mode switches and article changes so that a newly shown view gets the text too.
     */
    private void updateSearchQuery() {
        BaseRenderView view = currentRenderView();
        if (view != null && searchLayout != null) {
            view.setSearchText(searchLayout.getSearchView().getText().toString().trim());
            if (view.getVisibility() == View.VISIBLE) {
                view.invalidate();
            }
        }
    }
}
