/*
 * Runs the order screen for one publication: it looks the publication up in the catalog and lets
 * the user pick an issue date, a service, a subscription and supplements. It then opens, downloads
 * or orders that issue. loadCatalog waits for the catalog when it is not loaded yet, and
 * LoadNewspaperTask then resolves the selected paper, its base paper and the service. After that,
 * LoadSupplementsTask and LoadStateTask run in parallel to fill supplements, subscription flags,
 * access info and dates. Their results feed bindViews, bindCalendarAndSpinner and
 * refreshSectionViews through the shared fields selectedNewspaper, dates and orderState.
 * updateOkButton and onOkClicked both act on getOrderState.
 */
package com.evsanor.pressreader.android;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.sax.EndTextElementListener;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.Holder;
import com.evsanor.pressreader.android.core.IssueOrderHelper;
import com.evsanor.pressreader.android.core.LocalResourceChecker;
import com.evsanor.pressreader.android.core.MainThreadHandler;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.ServiceStatus;
import com.evsanor.pressreader.android.core.SubscriptionManager;
import com.evsanor.pressreader.android.core.Tasks;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.catalog.CatalogIssue;
import com.evsanor.pressreader.android.core.catalog.IssueDate;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.store.CatalogStore;
import com.evsanor.pressreader.android.core.graphics.DrawableCache;
import com.evsanor.pressreader.android.core.hotzone.HotzoneInfo;
import com.evsanor.pressreader.android.core.hotzone.HotzoneController.Status;
import com.evsanor.pressreader.android.core.hotzone.HotzoneController.StatusListener;
import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;
import com.evsanor.pressreader.android.core.related.RelatedItem;
import com.evsanor.pressreader.android.core.utils.DisplayUtils;
import com.evsanor.pressreader.android.core.utils.SetUtils;
import com.evsanor.pressreader.android.dialog.TextViewDialog;
import com.evsanor.pressreader.android.localstore.IssueInfo;
import com.evsanor.pressreader.android.localstore.LayoutMetrics;
import com.evsanor.pressreader.android.localstore.LocalStoreNewspaperView;
import com.evsanor.pressreader.android.localstore.LocalStoreSource;
import com.evsanor.pressreader.android.localstore.NewspapersBaseAdapter;
import com.evsanor.pressreader.android.mylibrary.LibraryItem;
import com.evsanor.pressreader.android.mylibrary.MyLibraryBase;
import com.evsanor.pressreader.android.tooltips.ToolTipController;
import com.evsanor.pressreader.android.tooltips.ToolTipView;
import com.evsanor.pressreader.android.view.CalendarView;
import com.evsanor.pressreader.android.view.HeaderTextView;
import com.evsanor.pressreader.android.view.HeightEvaluator;
import com.evsanor.pressreader.android.view.IssuesRemaining;
import com.evsanor.pressreader.android.view.LogoLoaderLayout;
import com.evsanor.pressreader.android.view.OrderHotZoneLogo;
import com.evsanor.pressreader.android.view.OrderImageTitleLayout;
import com.evsanor.pressreader.android.view.OrderImageView;
import com.evsanor.pressreader.android.view.OrderTouchListener;
import com.evsanor.pressreader.android.view.ParallaxScrollView;
import com.evsanor.pressreader.android.view.SimpleGridLayout;
import com.evsanor.pressreader.android.view.ThemedActivity;
import com.evsanor.pressreader.android.view.ViewHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Order screen activity that also listens for catalog loading, so the newspaper lookup can start
 * once the catalog has arrived. Subclasses can hook onStateLoaded, onSectionsReady and
 * onIssuesLoaded.
 */
@ThemedActivity
public class NewOrder extends MainScreenActivity implements Catalog.CatalogListener {
    /**
     * Shows first-run tips over the screen. It is released in finish and shown again after a
     * configuration change.
     */
    private ToolTipController tooltip;

    /**
     * Main action button; only updateOkButton sets its text and enabled state.
     */
    public Button okButton;
    /**
     * Hidden unless bindCalendarAndSpinner decides to show it, and it may be relabeled there as a
     * full-version install link.
     */
    public Button signInButton;

    /**
     * The single in-flight newspaper lookup. startIssuesLoad cancels it before starting a new one,
     * and finish cancels it too.
     */
    private LoadNewspaperTask loadNewspaperTask;
    /**
     * The single in-flight state load. Every restart (retry, new publication, new service) cancels
     * the previous task first, so only the newest result is bound.
     */
    LoadStateTask loadStateTask;

    /**
     * True only inside setCheckedSilently, so the checkbox listeners ignore programmatic changes
     * and send no subscription requests.
     */
    private boolean ignoreCheckChanges = false;
    private StatusListener serviceStateListener;
    /**
     * Service fixed by the intent's service_name extra. When it is non-null, catalog queries are
     * limited to that service and the service spinner is hidden. onResume sets it back to null if
     * that service disappears.
     */
    public Service service;
    /**
     * Paper the supplements belong to: the selected paper itself, or its parent when the selected
     * paper is a supplement. refreshSectionViews compares its cid with the selected one.
     */
    public CatalogIssue baseNewspaper;
    /**
     * Paper whose issue is shown. It is replaced by a per-service variant or by a tapped grid
     * tile, and set to null whenever a new lookup starts.
     */
    public CatalogIssue selectedNewspaper;
    /**
     * Order parameters shared by the tasks, the listeners and the order helper: publication id,
     * issue date, service, access info and the two checkbox flags loading and retrying.
     */
    public final IssueOrderHelper.OrderContext orderState = new IssueOrderHelper.OrderContext();
    /**
     * Titled group of issue tiles shown under the thumbnail; refreshSectionViews builds a new list
     * of them each time it runs.
     */
    public final class Section {
        public String title;
        public List<CatalogIssue> issues = new ArrayList<CatalogIssue>();
    };
    /**
     * Supplements of baseNewspaper from LoadSupplementsTask. It can be null when no base paper was
     * found, so every reader checks for null first.
     */
    protected List<CatalogIssue> supplementNewspapers = new ArrayList<CatalogIssue>();
    /**
     * Grid views of the shown sections, kept in the same index order as the container's children;
     * sizeGrids widens each SimpleGridLayout among them.
     */
    protected List<ViewGroup> groupViews = new ArrayList<ViewGroup>();
    public List<Section> sections = new ArrayList<Section>();
    public List<CatalogIssue> newspapers = new ArrayList<CatalogIssue>();
    /**
     * Window size and tile size computed by sizeGrids; used for the tiles, the thumbnail width and
     * header measuring.
     */
    private LayoutMetrics layoutMetrics = new LayoutMetrics();
    /**
     * Issue dates available for the current publication and service, in the order
     * LocalResourceChecker returns them. It is null until LoadStateTask finishes and again right
     * after switching publication.
     */
    private List<IssueDate> dates;
    /**
     * Snapshot of the registered services taken in onCreate; onResume compares it with the
     * registry to detect added or removed services.
     */
    private List<Service> services;
    /**
     * Favorite state passed by the intent. The menu icon uses it only until a newspaper is
     * selected, and it is cleared once the lookup succeeds.
     */
    private Boolean favoriteFlag;
    private CalendarView calendar;
    /**
     * Calendar state saved across a configuration change. bindCalendarAndSpinner applies it once
     * and then clears it.
     */
    private CalendarView.State calendarState;
    private OrderImageView thumbnail;
    private LogoLoaderLayout thumbnailProgress;

    /**
     * Processing dialog shared by catalog loading, state loading and subscription changes. Every
     * path that dismisses it also sets it to null, so the next path can create a fresh one.
     */
    volatile Dialog progressDialog2;
    private TextViewDialog progressDialog;

    /**
     * Access status per service id, handed to IssueOrderHelper.selectService during the lookup.
     * loadState reads it by service id and falls back to LocalResourceChecker when the entry is
     * missing.
     */
    private SparseArray<ServiceStatus> serviceStatuses = new SparseArray<ServiceStatus>(0);
    /**
     * Services offered in the spinner. It is recreated empty before each lookup and handed to
     * selectService; the spinner shows only when it has more than one entry.
     */
    private List<Service> spinnerServices;
    /**
     * Id of the service the user picked in the spinner, or -1 when there was no pick. After a
     * successful order, a positive value is saved as the preferred service for the publication.
     */
    long preferredServiceId = -1;

    LocalStoreSource localStore = new LocalStoreSource();

    /**
     * Image cache for the thumbnail cover and the grid tiles; cleared in finish.
     */
    private final DrawableCache imageLoader = new DrawableCache();
    /**
     * Hotzone logo data, fetched in the background when the hotzone turns active. loadHotZone
     * shows the logo only when its HTML is non-empty.
     */
    private HotzoneInfo hotZoneInfo;
    /**
     * True until the hotzone logo first loads; the centered tablet thumbnail margin is applied
     * only while it is true.
     */
    private boolean firstLayout = true;
    private OrderHotZoneLogo hotZoneLogo;
    public MenuItem radioMenuItem;
    /**
     * Taken from the forceDownload extra. It makes the first successful state load start the order
     * automatically, and is then reset.
     */
    private boolean forceDownload = false;

    /**
     * Library callback for the big thumbnail: it supplies the thumbnail's library item, and on
     * changes it clears busy and refreshes the button and the title.
     */
    private IssueInfo myLibraryListener = new IssueInfo() {
        @Override
        public LibraryItem getMyLibraryGroupItem() {
            return thumbnail.getOrderImageTitleLayout().getMyLibraryGroupItem();
        }

        @Override
        public void onDataChanged() {
            // Clearing busy lets updateOkButton show the real state again instead of the
            // downloading label.
            busy = false;
            updateOkButton();
            thumbnail.getOrderImageTitleLayout().refresh();
        }
    };

    /**
     * Sizes the hotzone logo after its page has loaded. It is posted with a delay from
     * onPageFinished and acts only once the web view reports a content height.
     */
    private Runnable hotZoneRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing()) {
                WebView webView = hotZoneLogo.getWebView();
                if (webView.getContentHeight() > 0) {
                    hotZoneLogo.setVisibility(View.VISIBLE);

                    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                            .getDefaultDisplay();
                    DisplayMetrics outMetrics = new DisplayMetrics();
                    display.getMetrics(outMetrics);

                    // Height cap: a quarter of the screen on tablets; on phones a fifth, but no
                    // more than 400 dp. For a phone 1920 pixels high at density 3, 0.2 * 1920 =
                    // 384 and 400 * 3 = 1200, so the cap is 384.
                    int maxHeight;
                    if (DisplayUtils.isTablet()) {
                        maxHeight = (int) (outMetrics.heightPixels * 0.25f);
                    } else {
                        maxHeight = (int) (outMetrics.heightPixels*0.2f);
                        maxHeight = (int) Math.min(400.0f * DisplayUtils.density, maxHeight);
                    }
                    // The cap then shrinks to the larger of the measured and content heights, and
                    // to one tile height, so the logo never takes more than its content or one
                    // grid item.
                    maxHeight = Math.min(maxHeight, Math.max(webView.getMeasuredHeight(), webView.getContentHeight()));
                    maxHeight = Math.min(maxHeight, layoutMetrics.getItemHeight());
                    webView.getLayoutParams().height = maxHeight;
                    // The logo container matches the web view's height plus the web view's top
                    // margin.
                    hotZoneLogo.getLayoutParams().height = webView.getLayoutParams().height + ((RelativeLayout.LayoutParams) webView.getLayoutParams()).topMargin;
                    // Dropping the client stops later page events from posting this runnable
                    // again.
                    webView.setWebViewClient(null);
                    webView.requestLayout();
                    hotZoneLogo.requestLayout();
                }
            }
        }
    };
    /**
     * Read from the calendar_enabled extra with a default of true; false turns off date picking in
     * the calendar.
     */
    private boolean calendarEnabled = true;
    /**
     * Related items, fetched by loadState only when the showRelated setting is on.
     */
    protected List<RelatedItem> relatedItems;
    /**
     * True while an order is running. It blocks onOkClicked and makes updateOkButton show the
     * disabled downloading label.
     */
    private boolean busy;

    /**
     * Reads the intent, builds the UI and starts the lookup chain. The intent fields are read
     * before bindViews, because bindViews uses calendarEnabled and the order state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any library change rebinds the thumbnail, all sections and the button.
        this.localStore.setLibraryListener(new MyLibraryBase(this) {
            @Override
            public void onLibraryChanged(boolean added) {
                bindThumbnailData();
                refreshSectionViews(true, false);
                updateOkButton();
            }
        });

        tooltip = new ToolTipController(this, LayoutInflater.from(this).inflate(R.layout.tooltip_order, null)) {
            @Override
            protected void prepare() {
                // Both tip keys go into hiddenTips. setupView shows each tip only when its key is
                // in that set, and the favorites tip also needs canShowFavorite.
                String[] tips = { "order_favorites_invisibility", "order_autodelivery_invisibility" };
                SetUtils.addAll(hiddenTips, tips);
            }

            @Override
            protected void setupView(View rootView) {
                // Vertical offset for the favorites tip: the action bar height minus 5 dp.
                int dy = (int) (NewOrder.this.getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material) - 5.0f * DisplayUtils.density);

                ToolTipView tooltipFavorites = (ToolTipView) rootView.findViewById(R.id.tipsFavorites);
                tooltipFavorites.getTextView().setText(R.string.tips_order_favorites);
                tooltipFavorites.setVisibility(hiddenTips.contains("order_favorites_invisibility") && NewOrder.this.canShowFavorite() ? View.VISIBLE : View.GONE);
                tooltipFavorites.setArrowVisibility(false, true, false, false);
                ((LinearLayout.LayoutParams) tooltipFavorites.arrow.getLayoutParams()).gravity = Gravity.RIGHT;
                ((RelativeLayout.LayoutParams) tooltipFavorites.getLayoutParams()).topMargin = dy;

                ToolTipView tooltipAutodelivery = (ToolTipView) rootView.findViewById(R.id.tipsAutodelivery);
                tooltipAutodelivery.getTextView().setText(R.string.tips_order_autodelivery);
                tooltipAutodelivery.setVisibility(hiddenTips.contains("order_autodelivery_invisibility") ? View.VISIBLE : View.GONE);
                // The auto-delivery tip is anchored to the subscribe checkbox's bounds, placed to
                // its right or below its end.
                View checkView = NewOrder.this.findViewById(R.id.order_cb_subscribe);
                Rect anchorRect = new Rect(); Rect containerRect = new Rect();
                ViewHelper.getBounds(checkView, anchorRect, containerRect);
                tooltipAutodelivery.show(new ArrayList<>(), anchorRect, containerRect, new ToolTipView.ArrayPosition[] {
                        ToolTipView.ArrayPosition.Right, ToolTipView.ArrayPosition.BottomEnd });
            }
        };

        this.services = ServiceRegistry.getServices();

        // Phones are locked to portrait; tablets rotate and go through onConfigurationChanged
        // instead.
        if (!DisplayUtils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.order);

        getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ThemeUtils.apply();
        // The navigation drawer stays closed and locked on this screen.
        drawer.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        sizeGrids();

        forceDownload = getIntent().getBooleanExtra("forceDownload", false);

        // Launches from inside the app carry extras. A link with intent data carries the
        // publication id in its spcontentid query parameter instead.
        if (this.getIntent().getExtras() != null) {
            // With reloadCatalog set, the catalog of every service from the service catalogs is
            // reloaded before the lookup starts.
            if (getIntent().getBooleanExtra("reloadCatalog", false)) {
                for (Service srv : PressReaderApp.App.getServiceCatalogs().getServices(false, false)) {
                    Catalog.reload(srv);
                }
            }

            this.service = ServiceRegistry.get(this.getIntent().getExtras().getString("service_name"));
            this.orderState.publicationId = this.getIntent().getExtras().getString("new_order_cid");
            setTitle(this.getIntent().getExtras().getString("title"));

            if (this.getIntent().getExtras().containsKey("favorites")) {
                this.favoriteFlag = this.getIntent().getExtras().getBoolean("favorites");
            }

            // Separators are stripped before parsing as yyyyMMdd, so a value with '/' or '-'
            // between its parts still gives eight digits. An unparsable value is only printed and
            // leaves issueDate unset, so the lookup later takes the base paper's date.
            if (this.getIntent().getExtras().containsKey("new_order_date")) {
                try {
                    String date = this.getIntent().getExtras().getString("new_order_date");
                    if (!TextUtils.isEmpty(date)) {
                        date = date.replace("/", "").replace("-", "");
                        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
                        this.orderState.issueDate = new IssueDate(dateFormatter.parse(date));
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            calendarEnabled = getIntent().getExtras().getBoolean("calendar_enabled", true);
        } else if (this.getIntent().getData() != null) {
            this.orderState.publicationId = this.getIntent().getData().getQueryParameter("spcontentid");
        }

        bindViews();

        // When the hotzone turns active and the current service is subscribed or free, hotzone
        // info is fetched on the task queue. The logo is then reloaded on the UI thread unless the
        // screen is finishing.
        this.serviceStateListener = new StatusListener() {
            @Override
            public void onStatusChanged(Status status, boolean notify) {
                final Service service = ServiceRegistry.getCurrent();
                if (!isFinishing() && service != null && (service.hasSubscription() || service.isFree()) && status == Status.Active) {
                    PressReaderApp.App.getTaskQueue().execute(new Tasks.NamedTask("getHotZoneInfo") {
                        @Override
                        public void run() {
                            hotZoneInfo = PressReaderApp.App.getHotzone().fetchHotzoneInfo(service);
                            if (!isFinishing()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadHotZone();
                                    }
                                });
                            }
                        }
                    });
                }
            }
        };

        PressReaderApp.App.getHotzone().subscribe(serviceStateListener);

        // Recent issues load in parallel with the catalog lookup; only the local store uses them.
        new LoadRecentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        loadCatalog();
    }

    /**
     * Recomputes layoutMetrics from the visible window minus the action bar, then widens each grid
     * to fit its columns of tiles plus their shadow. Example: 3 columns with tile width 200 and
     * shadow insets of 6 and 6 give 3 * 212 = 636 pixels.
     */
    private void sizeGrids() {
        Rect rect = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        int width = rect.width();
        int height = rect.height() - getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material);
        layoutMetrics.setSize(width, height);
        for (ViewGroup group : groupViews) {
            if (group instanceof SimpleGridLayout) {
                Rect insets = LocalStoreNewspaperView.shadowRectOf(PressReaderApp.App.getResources().getDrawable(R.drawable.issue_shadow));
                ViewGroup.LayoutParams params = group.getLayoutParams();
                params.width = ((SimpleGridLayout) group).getColumnCount() * (layoutMetrics.getItemWidth() + insets.left + insets.right);

                View contentsView = findViewById(R.id.scrollViewLargeLand);
                // Only the wide landscape layout has this view. It grows to fit the widest grid
                // plus its own padding, and it never shrinks here.
                if (contentsView != null) {
                    contentsView.getLayoutParams().width = Math.max(contentsView.getLayoutParams().width,
                            group.getLayoutParams().width + contentsView.getPaddingLeft() + contentsView.getPaddingRight());
                }
            }
        }
    }

    /**
     * Shows the processing dialog, unless one is already showing. It then starts the newspaper
     * lookup right away, or after the catalog of the order's service (or the default service) has
     * loaded.
     */
    private void loadCatalog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && (progressDialog2 == null || !progressDialog2.isShowing())) {
                    progressDialog2 = PressReaderApp.App.getDialogs().create(NewOrder.this, "",
                            getString(R.string.dlg_processing), true, true);
                    progressDialog2.setCanceledOnTouchOutside(false);
                    // Cancelling the dialog with back leaves the screen with RESULT_CANCELED.
                    progressDialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            progressDialog2 = null;
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                        }
                    });
                }
            }
        });

        Service service = (orderState.service == null) ? ServiceRegistry.getDefaultService()
                : orderState.service;

        Catalog catalog = Catalog.forService(service);
        // If the catalog is not loaded yet, the screen waits for onCatalogUpdated. Once loaded, the
        // search starts directly.
        if (catalog == null || catalog.loaded) {
            startIssuesLoad();
        } else {
            Catalog.addListener(service, this);
        }
    }

    /**
     * Cancels any earlier lookup and starts a fresh one. The execute call is posted to the UI
     * thread because an AsyncTask must be executed on the main thread, and this method is also
     * reached from the catalog callback.
     */
    private void startIssuesLoad() {
        if (loadNewspaperTask != null) {
            loadNewspaperTask.cancel(true);
        }
        loadNewspaperTask = new LoadNewspaperTask();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadNewspaperTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    /**
     * Tears down everything the screen registered: the pending hotzone sizing, library listeners,
     * tooltip, lookup task, cached images, catalog listeners and the hotzone subscription. Catalog
     * listeners are removed for every service, because loadCatalog may have registered with
     * whichever service it chose.
     */
    @Override
    public void finish() {
        MainThreadHandler.init();
        MainThreadHandler.handler.removeCallbacks(hotZoneRunnable);

        this.localStore.setLibraryListener(null);
        thumbnail.getOrderImageTitleLayout().setMyLibraryGroupItem(null);

        tooltip.release();

        if (loadNewspaperTask != null) {
            loadNewspaperTask.cancel(true);
            loadNewspaperTask = null;
        }

        imageLoader.clear();

        for (Service service : ServiceRegistry.getServices()) {
            Catalog.removeListener(service, this);
        }

        PressReaderApp.App.getHotzone().unsubscribe(serviceStateListener);
        super.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps items from being added twice when the menu is created again.
        menu.clear();
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.order, menu);
        updateMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Sets the favorite item's icon, title and visibility and the radio item's visibility. It runs
     * on both create and prepare, so supportInvalidateOptionsMenu refreshes it.
     */
    private void updateMenu(Menu menu) {
        MenuItem favoriteItem = menu.findItem(R.id.menu_favorite);
        if (favoriteItem != null) {
            // With a selected paper, the favorite state comes from that paper. Before that, the
            // intent's favoriteFlag decides (false when absent) and the item stays disabled.
            boolean isFavorite;
            if (selectedNewspaper != null) {
                isFavorite = selectedNewspaper.favorite;
                favoriteItem.setEnabled(true);
            } else {
                favoriteItem.setEnabled(false);
                isFavorite = this.favoriteFlag != null ? this.favoriteFlag : false;
            }
            favoriteItem.setIcon(isFavorite ? R.drawable.i_favorite : R.drawable.i_favorite_empty);
            // Html.fromHtml turns the six &nbsp; entities into non-breaking spaces that pad the
            // title.
            favoriteItem.setTitle(Html
                    .fromHtml(PressReaderApp.App
                            .getString(isFavorite ? R.string.my_publication
                                    : R.string.add_my_publications)
                            + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"));

            favoriteItem.setVisible(canShowFavorite());
        }

        radioMenuItem = menu.findItem(R.id.menu_radio);
        if (radioMenuItem != null) {
            updateRadioItem(radioMenuItem);
        }
    }

    /**
     * Radio is offered only for a selected paper that has radio and is not restricted.
     */
    public void updateRadioItem(MenuItem radioMenuItem) {
        radioMenuItem.setVisible(selectedNewspaper != null
                &&  selectedNewspaper.hasRadio && !selectedNewspaper.isRestricted());
    }

    /**
     * Returns true when no service is known, or when the service is not free; the order's service
     * takes precedence over the intent's. Free services therefore hide the favorite item and its
     * tip.
     */
    public boolean canShowFavorite() {
        boolean free = true;

        Service service = null;
        if (this.service != null) {
            service = this.service;
        }
        if (this.orderState != null && this.orderState.service != null) {
            service = this.orderState.service;
        }

        if (service != null) {
            free = !service.isFree();
        }

        return free;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        // The favorite toggle is optimistic: the flag flips and the menu redraws at once. The
        // request runs on the task queue, and if it throws, the old value is restored on the main
        // thread.
        if (item.getItemId() == R.id.menu_favorite) {
            final boolean favorite = selectedNewspaper.favorite;
            selectedNewspaper.favorite = !selectedNewspaper.favorite;
            supportInvalidateOptionsMenu();

            PressReaderApp.App.getTaskQueue().execute(new Tasks.NamedTask("NewOrder addToFavortires") {
                @Override
                public void run() {
                    try {
                        // The request body names the publication and sends 1 to add it or 0 to
                        // remove it.
                        String requestBody = "<CID>" + orderState.publicationId + "</CID><add-favorites>"
                                + (selectedNewspaper.favorite ? "1" : "0") + "</add-favorites>";
                        HttpRequestHelper request = new HttpRequestHelper("manage-favorites");
                        request.body = requestBody;
                        // Each cid element in the response is marked as a favorite in the local
                        // catalog.
                        request.rootElement.getChild("cid").setEndTextElementListener(
                                new EndTextElementListener() {
                                    @Override
                                    public void end(String body) {
                                        PressReaderApp.App.getCatalog().setFavorite(body, orderState.service,
                                                true);
                                    }
                                });

                        request.execute(orderState.service);
                        // After the request, the local catalog records the new state for this
                        // publication.
                        PressReaderApp.App.getCatalog().setFavorite(orderState.publicationId, orderState.service,
                                selectedNewspaper.favorite);
                    } catch (Throwable t) {
                        t.printStackTrace();
                        MainThreadHandler.init();
                        MainThreadHandler.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                selectedNewspaper.favorite = favorite;
                                supportInvalidateOptionsMenu();
                            }
                        });
                    }
                }
            });
            processed = true;

        } else if (item.getItemId() == R.id.menu_radio) {
            // Needs an issue date, which the radio intent gets as an eight-digit yyyyMMdd string.
            // processed stays false in this branch, so the superclass handler also receives the
            // item.
            if (orderState.issueDate != null && orderState.issueDate.date != null) {
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
                String issueDate = dateFormatter.format(orderState.issueDate.date);

                Intent intent = PressReaderApp.App.getIntents().createRadioIntent(
                        selectedNewspaper.title,
                        orderState.publicationId, issueDate, orderState.service.name, false);

                startActivity(intent);
            }
        }else if (item.getItemId() == android.R.id.home) {
            finish();
            processed = true;
        }

        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    /**
     * Dismisses and drops both dialogs when the screen stops; later paths create new ones as
     * needed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (progressDialog2 != null) {
            if (progressDialog2.isShowing()) {
                progressDialog2.dismiss();
            }
            progressDialog2 = null;
        }

        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog.release();
            progressDialog = null;
        }
    }

    /**
     * Tablets keep the activity across rotation. The handler saves the calendar state, swaps in
     * the layout for the new configuration and discards grid views tied to the old layout. It then
     * resizes, shows the tooltip again after a second and rebinds.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // This must happen before setContentView replaces the calendar view.
        calendarState = calendar == null ? null : calendar.getState();

        setContentView(R.layout.order);
        this.groupViews.clear();

        sizeGrids();
        tooltip.popup.setOnDismissListener(null);
        tooltip.popup.dismiss();
        tooltip.showDelayed(1000);

        bindViews();
    }

    /**
     * Looks up all views and wires their listeners. It runs after each setContentView and whenever
     * the selection changes, so it must cope with selectedNewspaper and dates being null.
     */
    private void bindViews() {
        this.hotZoneLogo = (OrderHotZoneLogo) findViewById(R.id.orderHotZoneLogo);
        this.okButton = (Button) findViewById(R.id.order_btn_ok);
        this.signInButton = (Button) findViewById(R.id.order_btn_signin);
        this.calendar = (CalendarView) findViewById(R.id.calendarView);
        if (selectedNewspaper != null) {
            this.setTitle(this.selectedNewspaper.title);
            // Daily papers get a calendar that shows full dates.
            this.calendar.setFullDate(CatalogIssue.isDaily(selectedNewspaper.frequency));
        }

        this.thumbnail = (OrderImageView) findViewById(R.id.order_thumbnail);
        this.thumbnail.setHotZoneLogo(this.hotZoneLogo);
        this.thumbnail.titleLayout = (OrderImageTitleLayout) ((Activity) this.thumbnail.getContext())
                .findViewById(R.id.thumbnailTitleLayout);
        this.thumbnail.titleLayout.setVisibility(View.INVISIBLE);
        // Once the thumbnail image is set on a tablet in landscape, it is centered vertically in
        // its parent minus 40 dp, but only before the hotzone logo first loads. Example at density
        // 2: parent 800 leaves 800 - 80 = 720, so a 600-pixel image gets a top margin of 60.
        this.thumbnail.setListener(new OrderImageView.Listener() {
            @Override
            public void onImageSet(OrderImageView image) {
                View thumbParent = findViewById(R.id.orderThumbnailRoot);
                if (DisplayUtils.isTablet() && layoutMetrics.landscape && thumbParent != null) {
                    int imageHeight = image.getMeasuredHeight();
                    int parentHeight = thumbParent.getMeasuredHeight();
                    int maxHeight = parentHeight - DisplayUtils.dpToPx(40);
                    ((FrameLayout.LayoutParams) image.getLayoutParams()).topMargin = firstLayout ?
                            (int) Math.max(0f, (maxHeight - imageHeight) / 2.0f) : 0;
                    image.requestLayout();
                }

                // An empty drawable or bitmap shows the logo placeholder without its progress
                // indicator and cancels pending service catalog loads.
                Drawable drawable = thumbnail.getDrawable();
                if (drawable == null || (drawable instanceof BitmapDrawable
                        && ((BitmapDrawable) drawable).getBitmap() == null)) {
                    thumbnailProgress.setVisibility(View.VISIBLE);
                    thumbnailProgress.setLogoVisibility(View.VISIBLE);
                    thumbnailProgress.setLogoProgressVisibility(View.INVISIBLE);

                    PressReaderApp.App.getServiceCatalogs().cancelLoads();
                }
            }
        });
        this.thumbnailProgress = (LogoLoaderLayout) findViewById(R.id.order_thumbnail_progress);

        View scrollView = findViewById(R.id.orderScrollView);
        // A tap or release on the content acts like the OK button; swipes move to the adjacent
        // entry in dates.
        scrollView.setOnTouchListener(new OrderTouchListener() {
            @Override
            public void onTap() {
                onOkClicked();
            }

            @Override
            public void onRelease() {
                onOkClicked();
            }

            // Finds the current date and moves one entry forward. At the last entry, or when the
            // current date is not in the list, nothing changes.
            @Override
            public void onSwipeNext() {
                if (dates != null && !dates.isEmpty()) {
                    for (int index = 0; index < dates.size(); ++index) {
                        if (dates.get(index).equals(orderState.issueDate) && index + 1 < dates.size()) {
                            IssueDate date = dates.get(index + 1);
                            selectedNewspaper = newspaperForDate(date);
                            selectDate(date);
                            return;
                        }
                    }
                }
            }

            // Same search, one entry back; the first entry has no predecessor.
            @Override
            public void onSwipePrevious() {
                if (dates != null && !dates.isEmpty()) {
                    for (int index = 0; index < dates.size(); ++index) {
                        if (dates.get(index).equals(orderState.issueDate) && index - 1 >= 0) {
                            IssueDate date = dates.get(index - 1);
                            selectedNewspaper = newspaperForDate(date);
                            selectDate(date);
                            return;
                        }
                    }
                }
            }
        });

        // Full rebuild of the sections, then the landscape thumbnail width.
        refreshSectionViews(true, false);
        resizeThumbnail();

        this.calendar.setSelectDateEnabled(calendarEnabled);
        // A picked date maps to the matching entry in dates, which carries the issue number and
        // sequence. A date that is not in the list becomes a bare IssueDate.
        this.calendar.setListener(new CalendarView.Listener() {
            @Override
            public void onDateSelected(Date date) {
                if (dates != null) {
                    boolean found = false;
                    for (IssueDate item : dates) {
                        if (item.date.equals(date)) {
                            selectDate(item);
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        return;
                    }
                }

                selectDate(new IssueDate(date));
            }
        });

        loadHotZone();

        // Checkbox states are applied silently, so binding does not send subscription requests.
        final CompoundButton subscribeButton = (CompoundButton) findViewById(R.id.order_cb_subscribe);
        setCheckedSilently(subscribeButton, orderState.loading);

        final CompoundButton supplementsButton = bindSupplementCheckbox();

        bindCalendarAndSpinner();

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOkClicked();
            }
        });

        // Request code 1 is shared by the sign-in and sign-up flows.
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewOrder.this.startActivityForResult(
                        PressReaderApp.App.getIntents().createSignInIntent(false, null), 1);
            }
        });

        // Toggling the subscription stores the value in orderState.loading and sends it together
        // with the current supplements flag. On error, both the flag and the checkbox revert
        // silently and an error dialog shows.
        subscribeButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                if (!ignoreCheckChanges) {
                    orderState.loading = isChecked;

                    progressDialog2 = PressReaderApp.App.getDialogs().create(NewOrder.this, "",
                            getString(R.string.dlg_processing), true, true);
                    progressDialog2.setCanceledOnTouchOutside(false);

                    SubscriptionManager.setSubscription(orderState.publicationId,
                            orderState.retrying, false, orderState.loading, orderState.retrying,
                            orderState.service, new SubscriptionManager.Callback() {
                                @Override
                                public void onSuccess() {
                                    if (progressDialog2 != null) {
                                        if (progressDialog2.isShowing() && !isFinishing()){
                                            progressDialog2.dismiss();
                                            }
                                        progressDialog2 = null;
                                    }
                                }

                                @Override
                                public void onError(String msg) {
                                    if (progressDialog2 != null) {
                                        if (progressDialog2.isShowing() && !isFinishing()){
                                            progressDialog2.dismiss();
                                            }
                                        progressDialog2 = null;
                                    }
                                    // Reverting through setCheckedSilently keeps this listener
                                    // from firing again for the revert.
                                    orderState.loading = !isChecked;
                                    setCheckedSilently(subscribeButton, !isChecked);

                                    PressReaderApp.App.getDialogs()
                                            .createErrorDialog(
                                                    NewOrder.this,
                                                    getString(R.string.error_dialog_title), msg).show();
                                }
                            });
                }
            }

        });

        // Toggling supplements stores orderState.retrying and updates the button. A server call is
        // made only while the subscription is on; otherwise the flag only changes what
        // getOrderState checks.
        supplementsButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                if (!ignoreCheckChanges) {
                    orderState.retrying = isChecked;

                    updateOkButton();

                    if (orderState.loading) {
                        progressDialog2 = PressReaderApp.App.getDialogs().create(NewOrder.this, "",
                                getString(R.string.dlg_processing), true, true);
                        progressDialog2.setCanceledOnTouchOutside(false);

                        SubscriptionManager.setSubscription(orderState.publicationId,
                                !orderState.retrying, true, true, orderState.retrying, orderState.service,
                                new SubscriptionManager.Callback() {
                                    @Override
                                    public void onSuccess() {
                                        if (progressDialog2 != null) {
                                            if (progressDialog2.isShowing() && !isFinishing()){
                                                progressDialog2.dismiss();
                                                }
                                            progressDialog2 = null;
                                        }
                                    }

                                    @Override
                                    public void onError(String msg) {
                                        if (progressDialog2 != null) {
                                            if (progressDialog2.isShowing() && !isFinishing()){
                                                progressDialog2.dismiss();
                                                }
                                            progressDialog2 = null;
                                        }
                                        setCheckedSilently(supplementsButton, !isChecked);
                                        orderState.retrying = !isChecked;
                                        PressReaderApp.App.getDialogs().createErrorDialog(
                                                NewOrder.this, getString(R.string.error_dialog_title),
                                                msg).show();
                                        updateOkButton();
                                    }
                                });
                    }
                }
            }
        });

        updateOkButton();
        supportInvalidateOptionsMenu();

        // Parallax: the thumbnail moves at half the scroll offset in integer steps, so a top of 45
        // gives 22.
        View root = findViewById(R.id.scrollView);
        if (root != null && root instanceof ParallaxScrollView) {
            ParallaxScrollView scrollParallax = (ParallaxScrollView) root;
            scrollParallax.setListener(new ParallaxScrollView.Listener() {
                @Override
                public void onScrolled(int top) {
                    thumbnail.setTranslationY(top / 2);
                }
            });
        }
    }

    /**
     * Shows the supplements checkbox only when supplements exist and the selected paper is not
     * itself a supplement. The splitter shows only when both checkboxes are visible.
     * selectedNewspaper must be set whenever supplements are present.
     */
    protected final CompoundButton bindSupplementCheckbox() {
        CompoundButton supplementsButton = (CompoundButton) findViewById(R.id.order_cb_include_supplements);
        supplementsButton.setVisibility(View.GONE);
        if (supplementNewspapers != null && !supplementNewspapers.isEmpty() && !selectedNewspaper.isSupplement()) {
            supplementsButton.setVisibility(View.VISIBLE);
            setCheckedSilently(supplementsButton, orderState.retrying);
        }

        CompoundButton subscribeButton = (CompoundButton) findViewById(R.id.order_cb_subscribe);
        View splitter = findViewById(R.id.order_cb_subscribe_splitter);
        splitter.setVisibility(subscribeButton.getVisibility() == View.VISIBLE
                && supplementsButton.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        return supplementsButton;
    }

    /**
     * In the wide landscape layout, the thumbnail gets the width left beside the contents minus 80
     * dp, capped at 470 dp. Example at density 2: a 2560 window with 1000 of contents gives 2560 -
     * 1000 - 160 = 1400, capped to 940.
     */
    private void resizeThumbnail() {
        View contentsView = findViewById(R.id.scrollViewLargeLand);
        if (contentsView != null) {
            thumbnail.getLayoutParams().width = (int) Math.min(470.0f * DisplayUtils.density,
                    layoutMetrics.width - contentsView.getLayoutParams().width - 80.0f * DisplayUtils.density);
            thumbnail.requestLayout();
        }
    }

    /**
     * Switching the date keeps the publication. It rebinds the calendar and thumbnail, then
     * rebuilds only the other-issues section without resizing the header.
     */
    public void selectDate(IssueDate date) {
        orderState.issueDate = date;
        bindCalendarAndSpinner();
        refreshSectionViews(false, true);
    }

    public final void refreshSections() {
        refreshSectionViews(true, false);
    }

    /**
     * Rebuilds the sections from the supplements and dates, then their views. fullRefresh also
     * remeasures the header and resizes the thumbnail wrapper. refreshCauseNewdate replaces only
     * the other-issues views and keeps the supplements grid.
     */
    private void refreshSectionViews(boolean fullRefresh, boolean refreshCauseNewdate) {
        sections = new ArrayList<NewOrder.Section>();
        if (supplementNewspapers != null && !supplementNewspapers.isEmpty()) {
            Section supplements = newSection();
            Set<String> titles = new HashSet<String>();
            // When viewing a supplement, the base paper comes first and names the section;
            // otherwise the section is titled Supplements. The set holds cids, so no paper appears
            // twice and the selected paper is left out.
            if (!baseNewspaper.cid.equals(selectedNewspaper.cid)) {
                supplements.issues.add(baseNewspaper);
                supplements.title = baseNewspaper.title;
                titles.add(baseNewspaper.cid);
            } else {
                supplements.title = getString(R.string.supplements);
            }
            for (CatalogIssue item : supplementNewspapers) {
                if (!item.cid.equals(selectedNewspaper.cid)
                        && !titles.contains(item.cid)) {
                    supplements.issues.add(item);
                    titles.add(item.cid);
                }
            }
            if (!supplements.issues.isEmpty()) {
                sections.add(supplements);
            }
        }
        // Other issues lists up to 12 dates besides the current one, each as a clone of the
        // selected paper for that date. With 20 dates, the loop stops as soon as 12 tiles are
        // collected.
        if (dates != null && !dates.isEmpty() && orderState.issueDate != null) {
            Section otherIssues = newSection();
            otherIssues.title = getString(R.string.other_issues);
            for (int i = 0; i < dates.size() && otherIssues.issues.size() < 12; ++i) {
                IssueDate date = dates.get(i);
                if (!date.date.equals(orderState.issueDate.date)) {
                    CatalogIssue nextIssue = newspaperForDate(date);
                    otherIssues.issues.add(nextIssue);
                }
            }
            if (!otherIssues.issues.isEmpty()) {
                sections.add(otherIssues);
            }
        }
        // Hook for subclasses, called before any view changes.
        this.onSectionsReady();

        List<TextView> titleViews = new ArrayList<TextView>();
        View verticalLayout = findViewById(R.id.order_issue_grids_holder);
        if (verticalLayout != null) {
            verticalLayout.setVisibility(sections.isEmpty() ? View.GONE : View.VISIBLE);
        }

        View section = findViewById(R.id.order_supplement_container);
        if (section != null) {
            section.setVisibility(sections.isEmpty() ? View.GONE : View.VISIBLE);
            if (section instanceof ViewGroup) {
                ViewGroup container = (ViewGroup) section;
                // Views are tagged with their section title, so matching the other-issues title
                // finds the views to drop.
                if (refreshCauseNewdate) { // Remove only 'other issues'
                    int count = container.getChildCount();
                    for (int index = 0; index < count; ++index) {
                        Object tag = container.getChildAt(index).getTag();
                        if (tag != null) {
                            String title = (String) tag;
                            if (title.equals(getString(R.string.other_issues))) {
                                container.removeViewAt(index);
                                groupViews.remove(index);
                            }
                        }
                    }
                }
                else { // Remove all
                    container.removeAllViews();
                    groupViews.clear();
                }
                // Inflates a view for every section on a full refresh, or only the other-issues
                // one on a date change. Inserting at index keeps the views and groupViews in
                // section order.
                for (int index = 0; index < sections.size(); ++index) {
                    Section group = sections.get(index);
                    if (!refreshCauseNewdate || group.title.equals(getString(R.string.other_issues))) {
                        View view = LayoutInflater.from(this).inflate(
                                R.layout.order_additional_issues, null);
                        view.setTag(group.title);
                        HeaderTextView title = (HeaderTextView) view.findViewById(R.id.items_label);
                        title.setText(group.title);
                        SimpleGridLayout grid = (SimpleGridLayout) view
                                .findViewById(R.id.items_gridlayout);

                        showIssueGrid(grid, group.issues);
                        groupViews.add(index, grid);
                        titleViews.add(title);
                        container.addView(view, index);
                    }
                }
            }
        }

        // The grids were replaced, so their widths are recomputed.
        sizeGrids();

        View header = findViewById(R.id.order_control_wrapper);
        if (fullRefresh && header != null) {
            // Measured as laid out: the window's width, and as tall as the content needs.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(layoutMetrics.width, View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            header.measure(widthSpec, heightSpec);
            for (TextView title : titleViews) {
                title.measure(widthSpec, heightSpec);
            }
            View wrapper = findViewById(R.id.order_thumbnail_wrapper);
            if (wrapper != null) {
                // The wrapper gets the height left after the header, 28 dp and two section-title
                // heights, but never less than 240 dp. Example at density 2 with titles 40 pixels
                // high: 1700 - 500 - 56 - 80 = 1064.
                int height = Math.max(
                        DisplayUtils.dpToPx(240),
                        layoutMetrics.height
                                - header.getMeasuredHeight()
                                - DisplayUtils.dpToPx(28)
                                - (sections.size() > 0 ? titleViews.get(0).getMeasuredHeight() * 2 : 0));

                // Older platforms set the height directly; newer ones animate it from the current
                // height over 300 ms.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    wrapper.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                } else {
                    ValueAnimator anim = ValueAnimator.ofObject(new HeightEvaluator(
                            wrapper), wrapper.getHeight(), height);
                    AnimatorSet animSet = new AnimatorSet();
                    anim.setDuration(300).setInterpolator(
                            new AccelerateDecelerateInterpolator());
                    animSet.play(anim);
                    animSet.start();
                }
            }
        }
    }

    /**
     * Clones the selected paper, so the tile shows another date without changing selectedNewspaper
     * itself.
     */
    private CatalogIssue newspaperForDate(IssueDate date) {
        CatalogIssue nextIssue = (CatalogIssue) selectedNewspaper.clone();
        nextIssue.issueDate = date.date;
        nextIssue.issueNumber = date.issueNumber;
        nextIssue.sequence = date.sequence;
        return nextIssue;
    }

    public final NewOrder.Section newSection() {
        return new Section();
    }

    /**
     * Empty hooks: onStateLoaded runs after a successful newspaper lookup, and onSectionsReady
     * after the sections are built.
     */
    public void onStateLoaded() {}
    public void onSectionsReady() {}

    /**
     * Opens the selected issue on the chosen date through the library when a publication id and
     * date are set. It then refreshes the title layout and the button.
     */
    final void addToLibrary() {
        if (!TextUtils.isEmpty(this.orderState.publicationId)
                && this.orderState.issueDate != null
                && this.orderState.issueDate.date != null) {
            localStore.library.openIssueOnDate(
                    thumbnail.getOrderImageTitleLayout().getMyLibraryGroupItem(),
                    selectedNewspaper, orderState.issueDate.date);
            thumbnail.getOrderImageTitleLayout().refresh();
            updateOkButton();
        }
    }

    /**
     * Fills the thumbnail's title layout with the library item for the current publication and
     * date, a subtitle, and whether the issue is in the cloud. Without a paper or a date, it
     * clears the layout.
     */
    private void bindThumbnailData() {
        if (this.thumbnail != null && selectedNewspaper != null
                && orderState.issueDate != null) {
            StringBuffer buffer = new StringBuffer();

            // The subtitle shows the category title only when there is exactly one category, then
            // ' / ' and the provider name. A paper with two categories and a provider shows just
            // the provider.
            if (selectedNewspaper.categories != null && selectedNewspaper.categories.size() == 1) {
                buffer.append(selectedNewspaper.categories.get(0).title);
            }
            if (selectedNewspaper.provider != null) {
                if (buffer.length() > 0) {
                    buffer.append(" / ");
                }
                buffer.append(selectedNewspaper.provider.name);
            }

            LibraryItem item = new LibraryItem(PressReaderApp.App.getMyLibrary().findIssue(
                    selectedNewspaper.cid, orderState.issueDate.date));
            thumbnail.getOrderImageTitleLayout().setData(item, buffer.toString(),
                    localStore.isInCloud(selectedNewspaper.cid, orderState.issueDate.date));
            // Registering myLibraryListener makes later library changes update busy and the
            // button.
            localStore.library.onPublicationIssueSelected(item, myLibraryListener);
        } else {
            this.thumbnail.getOrderImageTitleLayout().setData(null, "", false);
        }
    }

    /**
     * Resets the logo's size, then loads the hotzone logo HTML when the service is subscribed or
     * free, the info has a logo and the hotzone is active. Otherwise the logo is hidden. The web
     * view's client posts hotZoneRunnable 500 ms after the page finishes.
     */
    final void loadHotZone() {
        WebView webView = hotZoneLogo.getWebView();

        MainThreadHandler.init();
        // A run left over from an earlier load would size the new content too early.
        MainThreadHandler.handler.removeCallbacks(hotZoneRunnable);

        webView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

        if (this.orderState.service != null && hotZoneInfo != null
                && (this.orderState.service.hasSubscription() || this.orderState.service.isFree())
                && !TextUtils.isEmpty(hotZoneInfo.hotzoneLogo) && isServiceActive()) {

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    MainThreadHandler.init();
                    MainThreadHandler.handler.postDelayed(hotZoneRunnable, 500);
                }
            });
            // The first logo load removes the centered top margin the tablet thumbnail may have.
            if (firstLayout) {
                firstLayout = false;
                int oldTopMargin = ((FrameLayout.LayoutParams) thumbnail.getLayoutParams()).topMargin;
                ((FrameLayout.LayoutParams) thumbnail.getLayoutParams()).topMargin = 0;
                if (oldTopMargin != 0) {
                    thumbnail.requestLayout();
                }
            }

            // Invisible while loading, so the logo only appears once the runnable has sized it.
            hotZoneLogo.setVisibility(View.INVISIBLE);
            webView.loadDataWithBaseURL(null, hotZoneInfo.hotzoneLogo, "text/html", "UTF-8", null);
        }
        else {
            hotZoneLogo.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the grid's tiles with one per issue. A tile of the same publication switches the
     * date. A tile of another publication becomes the new order, taking its date and a fresh state
     * load, with dates cleared until that load returns. Both cases scroll back to the top.
     */
    private void showIssueGrid(ViewGroup grid, List<CatalogIssue> issues) {
        grid.setVisibility(View.VISIBLE);
        View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedNewspaper = (CatalogIssue) v.getTag();
                if (selectedNewspaper.cid.equals(orderState.publicationId)) {
                    Iterator<IssueDate> iter = dates != null ? dates.iterator() : null;
                    boolean found = false;
                    if (iter != null) {
                        while (iter.hasNext()) {
                            IssueDate item = iter.next();
                            if (item.date.equals(selectedNewspaper.issueDate)) {
                                selectDate(item);
                                found = true;
                                break;
                            }
                        }
                    }
                    // A date that is not in the list becomes a bare IssueDate built from the
                    // tile's date.
                    if (!found) {
                        selectDate(new IssueDate(selectedNewspaper.issueDate));
                    }
                } else {
                    // Load new issue
                    orderState.publicationId = selectedNewspaper.cid;
                    orderState.issueDate = new IssueDate(selectedNewspaper);
                    // Cleared so the views do not show the old publication's dates while
                    // LoadStateTask runs.
                    dates = null;

                    bindViews();
                    if (loadStateTask != null) {
                        loadStateTask.cancel(true);
                    }
                    loadStateTask = new LoadStateTask();
                    loadStateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                View scrollView = findViewById(R.id.scrollViewLargeLand);
                if (scrollView == null) {
                    scrollView = findViewById(R.id.scrollView);
                }
                if (scrollView != null) {
                    scrollView.scrollTo(0, 0);
                }
            }
        };
        grid.removeAllViews();
        for (final CatalogIssue issue : issues) {
            View item = LayoutInflater.from(this).inflate(R.layout.local_store_newspaper_item, null);
            item.setTag(issue);
            final LocalStoreNewspaperView view = bindIssueInGrid(item, issue);
            // The tile's download indicator opens that issue through the library instead of
            // selecting it.
            view.getDownloadProgress().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NewOrder.this.localStore.library.openIssue(view.getMyLibraryGroupItem(), issue);
                    view.invalidate();
                }
            });
            item.setOnClickListener(itemClickListener);

            grid.addView(item);
            ViewHelper.fadeIn(item);
        }
    }

    /**
     * Binds one tile: its library item, cloud flag and cover image at tile size from imageLoader.
     * It also registers the tile for library updates.
     */
    private LocalStoreNewspaperView bindIssueInGrid(View item, CatalogIssue issue) {
        LocalStoreNewspaperView view = (LocalStoreNewspaperView) item.findViewById(R.id.viewItem);
        view.bindView(item, true);

        DrawableCache.IssueItemState info = new DrawableCache.IssueItemState(issue, issue.issueDate);
        info.width = layoutMetrics.getItemWidth();

        view.setInCloud(localStore.isInCloud(issue.cid, issue.issueDate));

        view.setMyLibraryGroupItem(new LibraryItem(PressReaderApp.App.getMyLibrary().findIssue(issue.cid, issue.issueDate)));
        ServiceStatus service = orderState.accessInfo;
        // The free icon is hidden when the hotzone is active or the service grants free access.
        if (Status.Active.equals(PressReaderApp.App.getHotzone().status)
                || (service != null && service.freeAccess)) {
            view.setShowFreeIcon(false);
        }
        view.bindIssue(layoutMetrics.getItemWidth(), layoutMetrics.getItemHeight(), imageLoader, selectedNewspaper, info, false, NewspapersBaseAdapter.ViewMode.Grid, null);
        localStore.library.onPublicationIssueSelected(view.getMyLibraryGroupItem(), view);
        return view;
    }

    /**
     * Binds the calendar, thumbnail cover, button, remaining-issues and sign-in views, and the
     * service spinner, to the current order state. Parts that need a paper or a date are skipped
     * until those are known.
     */
    private void bindCalendarAndSpinner() {
        if (orderState.issueDate != null) {
            calendar.setData(orderState.issueDate.date, dates, calendarState);
            calendarState = null;
        }

        if (thumbnail != null && orderState.issueDate != null
                && this.thumbnail != null && selectedNewspaper != null
                && orderState.issueDate != null) {

            this.bindThumbnailData();
            this.thumbnail.getOrderImageTitleLayout().getDownloadProgress().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addToLibrary();
                }
            });

            // The cover loads from a clone that carries the date's sequence and issue number. Its
            // width is the thumbnail's width, or the window's width before layout.
            final IssueDate issueDate = orderState.issueDate;
            CatalogIssue selection = (CatalogIssue) selectedNewspaper.clone();
            selection.sequence = issueDate.sequence;
            selection.issueNumber = issueDate.issueNumber;
            DrawableCache.IssueItemState state = new DrawableCache.IssueItemState(selection, issueDate.date);
            if (thumbnail.getWidth() > 0) {
                state.width = DrawableCache.Sizes.fromPixels(thumbnail.getWidth());
            } else {
                state.width = DrawableCache.Sizes.fromPixels(layoutMetrics.width);
            }
            state.scaleMode = DrawableCache.ScaleMode.None;
            state.allowCrop = false;
            // The placeholder keeps the paper's aspect ratio: a width of 600 for a 1200 x 1600
            // paper gives a height of 800. Unknown sizes use 200 x 200.
            if (thumbnail.isEmpty()) {
                if (selectedNewspaper.height > 0 && selectedNewspaper.width > 0) {
                    thumbnail.setEmptyImage(state.width,
                            (int) (state.width * selectedNewspaper.height*1.f / selectedNewspaper.width));
                } else {
                    thumbnail.setEmptyImage(200, 200);
                }
            }

            thumbnailProgress.setLogoProgressVisibility(View.VISIBLE);
            thumbnailProgress.setLogoVisibility(thumbnail.isEmpty() ? View.VISIBLE : View.INVISIBLE);
            imageLoader.load(thumbnail, state, thumbnailProgress);
        }

        calendar.update();

        updateOkButton();

        IssuesRemaining issuesRemaining = (IssuesRemaining) findViewById(R.id.issuesRemaining);
        if (issuesRemaining != null) {
            boolean showSignIn;
            boolean showRemaining;
            // Sign-in and the remaining count matter only for a paid paper while the hotzone is
            // inactive. The count shows when access is not expired and 0 < remaining < the
            // settings limit. Without the full version the count is hidden. Sign-in then becomes
            // an install link only for users without a login who would see a count.
            if (!isServiceActive() && selectedNewspaper != null && !selectedNewspaper.free) {
                showSignIn = this.orderState.service != null
                        && !this.orderState.service.isFree() && this.orderState.service.isLimited();
                ServiceStatus accessInfo = this.orderState.accessInfo;
                showRemaining = accessInfo != null && !accessInfo.isExpired()
                        && accessInfo.remainingIssues > 0
                        && accessInfo.remainingIssues < PressReaderApp.App.getUserSettings().issuesLimit;

                if (!PressReaderApp.App.getUserSettings().isFullVersion()) {
                    if (showSignIn) {
                        if (!PressReaderApp.App.getUserSettings().hasLogin && showRemaining) {
                            signInButton.setText(getString(R.string.install_fullversion));
                            signInButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri
                                            .parse(getString(R.string.install_fullversion_link)));
                                    NewOrder.this.startActivity(intent);
                                }
                            });
                        } else {
                            showSignIn = false;
                        }
                    }
                    showRemaining = false;
                }
            } else {
                showSignIn = false;
                showRemaining = false;
            }

            if (showRemaining) {
                ServiceStatus accessInfo = this.orderState.accessInfo;
                if (accessInfo != null) {
                    // Splits the string around %d, dropping one character on each side. Example
                    // 'Only %d issues left': %d sits at 5, so the prefix is 'Only' and the suffix
                    // 'issues left'. The string must contain %d with a character on each side.
                    String format = issuesRemaining.getContext().getString(R.string.remaining_issues);

                    int positionOfNumber = format.indexOf("%d");
                    issuesRemaining.prefix.setText(format.substring(0, positionOfNumber-1).trim());
                    issuesRemaining.count.setText(String.format("%d", Integer.valueOf(accessInfo.remainingIssues)));
                    issuesRemaining.suffix.setText(format.substring(positionOfNumber+2+1).trim());
                }
            }

            issuesRemaining.setVisibility(showRemaining ? View.VISIBLE : View.GONE);
            setSignInVisible(showSignIn);
        }

        final Spinner spinner = (Spinner) findViewById(R.id.service_spinner);
        // The spinner appears only when the intent did not fix a service and more than one service
        // was found.
        if (this.spinnerServices == null || spinnerServices.size() <= 1 || service != null) {
            spinner.setVisibility(View.GONE);
        } else {
            spinner.setVisibility(View.VISIBLE);

            // The listener is removed while the adapter and selection are set, so binding does not
            // count as a user choice.
            spinner.setOnItemSelectedListener(null);

            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item);
            for (Service service : spinnerServices) {
                adapter.add(service.name);
            }
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Apply the adapter to the spinner
            spinner.setAdapter(adapter);
            spinner.setSelection(adapter.getPosition(orderState.service.name), false);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position,
                        long id) {
                    Service selected = ServiceRegistry.get(adapter
                            .getItem(position));
                    // A different service reloads the logo and the state, and is remembered as the
                    // preferred service.
                    if (orderState.service.id != selected.id) {
                        orderState.service = selected;
                        preferredServiceId = selected.id;
                        loadHotZone();

                        if (loadStateTask != null) {
                            loadStateTask.cancel(true);
                        }
                        loadStateTask = new LoadStateTask();
                        loadStateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    /**
     * Hotzone access counts as on only when its status is Active.
     */
    private static boolean isServiceActive() {
        Status hotzoneStatus = PressReaderApp.App.getHotzone().status;
        return hotzoneStatus == Status.Active;
    }

    public void setSignInVisible(boolean showSignIn) {
        signInButton.setVisibility(showSignIn ? View.VISIBLE : View.GONE);
    }

    /**
     * Codes returned by getOrderState for the OK button: open, buy (shown as a disabled
     * downloading label) and download.
     */
    public static final class OrderState {
        public static final int ORDER_STATE_OPEN = 1;
        public static final int ORDER_STATE_BUY = 2;
        public static final int ORDER_STATE_DOWNLOAD = 3;

        protected OrderState() { /* */ }
    }

    /**
     * Picks the button state. With supplements off, a valid library issue gives OPEN if it is
     * local, DOWNLOAD if it is downloadable, and BUY otherwise. With supplements on or no valid
     * issue, each section tile is checked first, and any missing tile gives DOWNLOAD. Otherwise
     * the main issue is looked up again with the same mapping, where a missing issue means
     * DOWNLOAD. No date gives DOWNLOAD.
     */
    public final int getOrderState() {
        int state = OrderState.ORDER_STATE_DOWNLOAD;
        LibraryIssue issue = null;

        if (orderState.issueDate != null && !orderState.retrying) {
            issue = PressReaderApp.App.getMyLibrary().findIssue(orderState.publicationId, orderState.issueDate.date);
            if (issue == null || issue.isInvalid()) {
                issue = null;
            } else if (issue.isAvailableLocally()) {
                state = OrderState.ORDER_STATE_OPEN;
            } else if (issue.isDownloadable()) {
                state = OrderState.ORDER_STATE_DOWNLOAD;
            } else {
                state = OrderState.ORDER_STATE_BUY;
            }
        }

        boolean anyMissing = false;
        if (issue == null || issue.isInvalid()) {
            if (orderState.retrying) {
                for (Section section : this.sections) {
                    for (CatalogIssue newspaper : section.issues) {
                        Date date = newspaper.issueDate;
                        if (newspaper.issueDate == null) {
                            anyMissing = true;
                            break;
                        }
                        issue = PressReaderApp.App.getMyLibrary().findIssue(newspaper.cid, date);
                        if (issue == null || issue.isInvalid()) {
                            anyMissing = true;
                            break;
                        }
                    }
                    if (anyMissing) {
                        break;
                    }
                }
            }
            if (anyMissing) {
                state = OrderState.ORDER_STATE_DOWNLOAD;
            } else if (orderState.issueDate != null) {
                issue = PressReaderApp.App.getMyLibrary().findIssue(orderState.publicationId, orderState.issueDate.date);
                if (issue == null || issue.isInvalid()) {
                    state = OrderState.ORDER_STATE_DOWNLOAD;
                } else if (issue.isAvailableLocally()) {
                    state = OrderState.ORDER_STATE_OPEN;
                } else if (issue.isDownloadable()) {
                    state = OrderState.ORDER_STATE_DOWNLOAD;
                } else {
                    state = OrderState.ORDER_STATE_BUY;
                }
            }
        }

        return state;
    }

    /**
     * Sets the OK label from getOrderState. busy forces the BUY branch, which shows the
     * downloading label, adds a percentage such as ' (45%)' when progress is above zero, and
     * disables the button.
     */
    private void updateOkButton() {
        okButton.setEnabled(true);

        int state = getOrderState();
        if (busy) {
            state = OrderState.ORDER_STATE_BUY;
        }

        if (state == OrderState.ORDER_STATE_OPEN) {
            okButton.setText(R.string.menu_issue_open);
        } else if (state == OrderState.ORDER_STATE_DOWNLOAD) {
            okButton.setText(R.string.btn_download);
        } else if (state == OrderState.ORDER_STATE_BUY) {
            LibraryItem item = thumbnail.getOrderImageTitleLayout().getMyLibraryGroupItem();
            if (item != null && item.issue != null
                && item.issue.isDownloading(true)
                && item.issue.progress.get() > 0) {
                okButton.setText(getString(R.string.btn_downloading) + " (" + String.valueOf(item.issue.progress.get() + "%") +")");
            } else {
                okButton.setText(getString(R.string.btn_downloading));
            }
            okButton.setEnabled(false);
        }
    }

    /**
     * If the registered services changed, or the intent's service was removed, the screen falls
     * back to the default service and reloads. With no services left, it closes.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (!ServiceRegistry.isUnchanged(this.services)
                || (this.service != null && !ServiceRegistry.getServices().contains(this.service))) {
            this.services = ServiceRegistry.getServices();
            if (services.isEmpty()) {
                finish();
            } else {
                this.service = null;
                orderState.service = ServiceRegistry.getDefaultService();
                loadCatalog();
            }
        }
    }

    /**
     * Ignores taps while busy or finishing, or when the publication or date is missing. An issue
     * that is missing, invalid or deleted in the library is ordered through IssueOrderHelper. A
     * downloadable one goes to addToLibrary, and a local one opens in the reader and closes this
     * screen.
     */
    public void onOkClicked() {
        if (busy || isFinishing() || TextUtils.isEmpty(this.orderState.publicationId) || orderState.issueDate == null || orderState.issueDate.date == null) {
            return;
        }

        LibraryIssue issue = PressReaderApp.App.getMyLibrary().findIssue(this.orderState.publicationId, orderState.issueDate.date);
        if (issue == null || issue.isInvalid() || issue.deleted) {
            // busy disables the button until the helper reports back.
            busy = true;
            updateOkButton();
            IssueOrderHelper orderHelper = PressReaderApp.App.createOrderHelper(NewOrder.this, orderState);
            orderHelper.resultListener = new IssueOrderHelper.CompletionListener() {
                @Override
                public void onFinished(boolean result) {
                    busy = false;
                    updateOkButton();
                    if (result) {
                        // On success, the ordered issue opens when online, and the spinner choice
                        // is saved for this publication under Order-PreferService-<cid>. The page
                        // view is tracked, and RESULT_OK is returned when the screen was started
                        // for a result.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LibraryIssue issue = PressReaderApp.App.getMyLibrary().findIssue(orderState.publicationId, orderState.issueDate.date);
                                if (NetworkMonitor.isOnline()) {
                                    localStore.library.openOrderedIssue(issue);
                                }

                                if (preferredServiceId > 0) {
                                    PressReaderApp.App.getUserSettings().getPreferences().edit()
                                            .putLong("Order-PreferService-" + orderState.publicationId, preferredServiceId)
                                            .apply();
                                }

                                PressReaderApp.App.getAnalytics().trackPageView(String.format("/pressreader/store/order/%s", selectedNewspaper.title));

                                if (getCallingActivity() != null) {
                                    setResult(Activity.RESULT_OK);
                                    finish();
                                }
                            }
                        });
                    }
                }
            };
            // The helper may ask for sign-up or sign-in; both use request code 1.
            orderHelper.setIssueListener(new IssueOrderHelper.OrderListener() {
                @Override
                public void onSignUp(GetIssuesResponse response) {
                    startActivityForResult(PressReaderApp.App.getIntents().createSignUpIntent(response),
                            1);
                }

                @Override
                public void onSignIn(GetIssuesResponse response) {
                    startActivityForResult(PressReaderApp.App.getIntents().createSignInIntent(false, response),
                            1);
                }
            });
            orderHelper.startOrder(null);
        } else {
            if (issue.isDownloadable()) {
                addToLibrary();
            } else if (issue.isAvailableLocally()) {
                setResult(Activity.RESULT_OK);
                issue.markOpened();
                startActivity(PressReaderApp.App.getIntents().createReaderIntent());
                finish();
            }
        }
    }

    /**
     * Loads access info, the subscription and supplements flags, dates and related items off the
     * UI thread, then binds them. A failure offers retry or cancel.
     */
    private final class LoadStateTask extends AsyncTask<Object, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Object... params) {
            return loadState();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!isFinishing()) {
                if (progressDialog2 != null) {
                    if (progressDialog2.isShowing() && !isFinishing()){
                        progressDialog2.dismiss();
                        }
                    progressDialog2 = null;
                }

                if (result) {
                    // Without a chosen date, the first listed date becomes the issue.
                    if (orderState.issueDate == null && !dates.isEmpty()) {
                        orderState.issueDate = dates.get(0);
                    }

                    setCheckedSilently((CompoundButton) findViewById(R.id.order_cb_subscribe), orderState.loading);
                    setCheckedSilently((CompoundButton) findViewById(R.id.order_cb_include_supplements), orderState.retrying);
                    bindCalendarAndSpinner();

                    // Tips are requested now and again after a second.
                    tooltip.showDelayed(0);
                    tooltip.showDelayed(1000);
                } else {
                    // isClicked lets only the first button press act, so a double tap can neither
                    // both retry and cancel nor start two loads.
                    final Holder<Boolean> isClicked = new Holder<Boolean>(Boolean.valueOf(false));
                    new android.support.v7.app.AlertDialog.Builder(NewOrder.this)
                            .setTitle(R.string.error_dialog_title)
                            .setMessage(R.string.error_contacting_server)
                            .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!isClicked.value) {
                                        isClicked.value = true;
                                        if (!isFinishing()) {
                                            dialog.dismiss();
                                            if (loadStateTask != null) {
                                                loadStateTask.cancel(true);
                                            }
                                            loadStateTask = new LoadStateTask();
                                            loadStateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }
                                    }
                                }
                            }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!isClicked.value) {
                                        isClicked.value = true;
                                        if (!isFinishing()) {
                                            dialog.dismiss();
                                            setResult(Activity.RESULT_CANCELED);
                                            finish();
                                        }
                                    }
                                }
                            }).show();
                }

                // Runs after either outcome: the subclass hook, a section rebuild and the
                // thumbnail width.
                NewOrder.this.onIssuesLoaded();

                refreshSections();
                resizeThumbnail();

                // forceDownload triggers one automatic order, and only when the issue is not in
                // the library yet.
                if (forceDownload) {
                    forceDownload = false;
                    if (orderState.issueDate != null && orderState.issueDate.date != null
                            && PressReaderApp.App.getMyLibrary().findIssue(
                                    orderState.publicationId, orderState.issueDate.date) == null) {
                        onOkClicked();
                    }
                }
            }
        }

        /**
         * Background part of the load; any exception returns false, which leads to the retry
         * dialog.
         */
        private Boolean loadState() {
            if (NewOrder.this.isFinishing()) {
                return false;
            }

            try {
                // The cached status for the service id is used first; LocalResourceChecker is
                // asked only when it is missing.
                orderState.accessInfo = serviceStatuses.get((int)orderState.service.id);
                if (orderState.accessInfo == null) {
                    orderState.accessInfo = LocalResourceChecker.getAccessInfo(orderState.service);
                }

                orderState.loading = SubscriptionManager.getSubscription(orderState.publicationId, orderState.service) != null;

                // The supplements flag is true only if every supplement has a subscription, and
                // the loop stops at the first one without. With 3 supplements and the second
                // unsubscribed, it stops after 2 checks. For a supplement or an empty list, the
                // flag keeps its previous value.
                if (!selectedNewspaper.isSupplement() && supplementNewspapers.size() > 0) {
                    orderState.retrying = true;
                    for (CatalogIssue item : supplementNewspapers) {
                        orderState.retrying = orderState.retrying
                                && SubscriptionManager.getSubscription(item.cid, orderState.service) != null;
                        if (!orderState.retrying) {
                            break;
                        }
                    }
                }

                // Dates depend on both the publication and the service, which is why a spinner
                // change reloads them.
                dates = LocalResourceChecker.getIssueDates(orderState.publicationId, orderState.service);
                if (PressReaderApp.App.getUserSettings().showRelated) {
                    Service service = orderState.service != null ? orderState.service : ServiceRegistry.getDefaultService();
                    relatedItems = LocalResourceChecker.getRelatedItems(service, orderState.publicationId);
                }

                return true;
            }
            catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

    }

    /**
     * Fetches the catalog's Recently list and hands it to the local store.
     */
    private final class LoadRecentTask extends AsyncTask<Object, Void, List<CatalogIssue>> {
        @Override
        protected List<CatalogIssue> doInBackground(Object... params) {
            NewspaperFilter filter = new NewspaperFilter();
            filter.catalogVersion = CatalogStore.catalogVersion;
            filter.type = NewspaperFilter.FilterType.Recently;
            return PressReaderApp.App.getCatalog().getIssues(filter);
        }

        @Override
        protected void onPostExecute(List<CatalogIssue> result) {
            localStore.setRecentIssues(result);
        }
    }

    /**
     * Resolves the publication id into selectedNewspaper and baseNewspaper and lets
     * IssueOrderHelper choose the service. Back on the UI thread, it binds the views and starts
     * the supplement and state loads.
     */
    private final class LoadNewspaperTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(final Void... params) {
            if (!TextUtils.isEmpty(NewOrder.this.orderState.publicationId)) {
                NewspaperFilter filter = new NewspaperFilter();
                if (NewOrder.this.service != null) {
                    filter.setService(NewOrder.this.service);
                }
                filter.onlyAvailable = true;
                filter.cid = NewOrder.this.orderState.publicationId;
                List<CatalogIssue> selectedList = PressReaderApp.App.getCatalog().getIssues(filter);
                // The first available match is used. No match leaves selectedNewspaper null, and
                // onPostExecute then closes the screen.
                NewOrder.this.selectedNewspaper = selectedList.isEmpty() ? null : selectedList.get(0);
                if (NewOrder.this.selectedNewspaper != null) {
                    NewOrder.this.baseNewspaper = NewOrder.this.selectedNewspaper;

                    if (NewOrder.this.orderState.issueDate == null && NewOrder.this.baseNewspaper.issueDate != null) {
                        NewOrder.this.orderState.issueDate = new IssueDate(NewOrder.this.baseNewspaper);
                    }

                    // A supplement's base is its parent paper, found with the same filter.
                    if (NewOrder.this.selectedNewspaper.isSupplement()) {
                        filter.cid = NewOrder.this.selectedNewspaper.parentCid;
                        selectedList = PressReaderApp.App.getCatalog().getIssues(filter);
                        NewOrder.this.baseNewspaper = selectedList.isEmpty() ? null : selectedList.get(0);
                    }

                    IssueOrderHelper.selectService(NewOrder.this.selectedNewspaper, service, spinnerServices, serviceStatuses, NewOrder.this.orderState);
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Reset before the background work, so stale data is not bound and spinnerServices
            // starts empty for selectService.
            NewOrder.this.dates = null;
            NewOrder.this.selectedNewspaper = null;
            NewOrder.this.spinnerServices = new LinkedList<Service>();
        }

        @Override
        protected void onPostExecute(final Void result) {
            // The screen finishes when the task was cancelled, the screen is closing, or no paper
            // or service was found.
            if (isCancelled() || isFinishing() || NewOrder.this.selectedNewspaper == null
                    || NewOrder.this.orderState.service == null) {
                NewOrder.this.finish();
            } else {
                favoriteFlag = null;

                // Use the catalog entry that belongs to the order's service, if there is one
                if (NewOrder.this.selectedNewspaper.getServiceId() != NewOrder.this.orderState.service.id && NewOrder.this.selectedNewspaper.getVariants() != null) {
                    Iterator<CatalogIssue> it = NewOrder.this.selectedNewspaper.getVariants()
                            .iterator();
                    while (it.hasNext()) {
                        CatalogIssue item = it.next();
                        if (item.getServiceId() == NewOrder.this.orderState.service.id) {
                            NewOrder.this.selectedNewspaper = item;
                            break;
                        }
                    }
                }

                Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                        .getDefaultDisplay();

                DisplayMetrics outMetrics = new DisplayMetrics();
                display.getMetrics(outMetrics);

                bindViews();

                // The processing dialog closes here only when an issue date is already known;
                // otherwise LoadStateTask closes it.
                if (NewOrder.this.orderState.issueDate != null) {
                    if (progressDialog2 != null) {
                        if (progressDialog2.isShowing() && !isFinishing()){
                            progressDialog2.dismiss();
                            }
                        progressDialog2 = null;
                    }
                }

                NewOrder.this.onStateLoaded();

                // Supplements and state load in parallel, and each refreshes the sections when it
                // finishes.
                new LoadSupplementsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                if (loadStateTask != null) {
                    loadStateTask.cancel(true);
                }
                loadStateTask = new LoadStateTask();
                loadStateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Loads the available supplements of baseNewspaper ordered by rate, then re-sorts them by the
     * sortOrder setting: 0 by title descending, 2 by title ascending. Other values keep the rate
     * order, since Collections.sort is stable, and -1 skips sorting.
     */
    private final class LoadSupplementsTask extends AsyncTask<Object, Void, List<CatalogIssue>> {
        @Override
        protected List<CatalogIssue> doInBackground(Object... params) {
            List<CatalogIssue> supplements = null;
            if (baseNewspaper != null) {
                final NewspaperFilter filter = new NewspaperFilter();
                filter.parent = baseNewspaper;
                if (service != null) {
                    filter.setService(service);
                }

                filter.onlyAvailable = true;
                filter.sortMode = NewspaperFilter.SortMode.Rate;
                supplements = PressReaderApp.App.getCatalog().getIssues(filter);

                int sortOrder = PressReaderApp.App.getUserSettings().sortOrder;
                if (sortOrder != -1) {
                    switch (sortOrder) {
                    case 0:
                        Collections.sort(supplements, new Comparator<CatalogIssue>() {
                            @Override
                            public int compare(CatalogIssue lhs, CatalogIssue rhs) {
                                return rhs.title.compareTo(lhs.title);
                            }
                        });
                        break;
                    case 2:
                        Collections.sort(supplements, new Comparator<CatalogIssue>() {
                            @Override
                            public int compare(CatalogIssue lhs, CatalogIssue rhs) {
                                return lhs.title.compareTo(rhs.title);
                            }
                        });
                        break;
                    default:
                        Collections.sort(supplements, new Comparator<CatalogIssue>() {
                            @Override
                            public int compare(CatalogIssue lhs, CatalogIssue rhs) {
                                return 0;
                            }
                        });
                        break;
                    }
                }
            }
            return supplements;
        }

        @Override
        protected void onPostExecute(List<CatalogIssue> supplements) {
            // The value can be null when no base paper was found; bindSupplementCheckbox and
            // refreshSectionViews check for that.
            supplementNewspapers = supplements;
            bindSupplementCheckbox();
            refreshSections();
        }
    }

    /**
     * One-shot listener: it is removed and the lookup starts, even when loading reported an error.
     */
    @Override
    public final void onCatalogUpdated(Catalog catalog, boolean hasError,
            List<CatalogIssue> issues) {
        catalog.removeListener(this);
        startIssuesLoad();
    }

    @Override
    public final void onCatalogChanged(Catalog catalog) {
    }

    public void onIssuesLoaded() { /* */ }

    /**
     * setChecked calls its listener synchronously, so setting the flag around it makes the
     * listeners return without acting.
     */
    private void setCheckedSilently(CompoundButton button, boolean checked) {
        ignoreCheckChanges = true;
        button.setChecked(checked);
        ignoreCheckChanges = false;
    }
}
