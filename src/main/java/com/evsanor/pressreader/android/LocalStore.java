/*
 * Shows a publication store as a stack of pages in a ViewFlipper: an optional hub page
 * (LocalStoreMain) at index 0, with detail lists (LocalStoreDetailedList) pushed above it. On
 * create and on resume a background task waits for the service list, reads catalogs and recent
 * issues, adds the hub page, hides the empty view and then applies the intent extras, which can
 * open a chain of filters, a single catalog or a stored stack. Search input, filter opens, back
 * presses and catalog, library or service callbacks push, pop or refresh pages. After most stack
 * changes the states of the detail lists go into a static field and into shared preferences as
 * JSON, so a later launch with restore_state can rebuild them. Listeners and a two-minute timer
 * are registered in onResume and removed in onPause and finish.
 */
package com.evsanor.pressreader.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.Gson;
import com.evsanor.pressreader.android.core.LocalResourceChecker;
import com.evsanor.pressreader.android.core.MainThreadHandler;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceCatalogs;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.ServiceStatus;
import com.evsanor.pressreader.android.core.SubscriptionManager;
import com.evsanor.pressreader.android.core.Tasks;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.catalog.CatalogIssue;
import com.evsanor.pressreader.android.core.catalog.Category;
import com.evsanor.pressreader.android.core.catalog.CountryInfo;
import com.evsanor.pressreader.android.core.catalog.Language;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.db.ServiceCatalog;
import com.evsanor.pressreader.android.core.utils.DisplayUtils;
import com.evsanor.pressreader.android.core.hotzone.HotzoneController;
import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;
import com.evsanor.pressreader.android.dialog.TextViewDialog;
import com.evsanor.pressreader.android.localstore.LocalStoreDetailedList;
import com.evsanor.pressreader.android.localstore.LocalStoreMain;
import com.evsanor.pressreader.android.localstore.LocalStoreSource;
import com.evsanor.pressreader.android.localstore.LocalStoreState;
import com.evsanor.pressreader.android.localstore.NavigationCallback;
import com.evsanor.pressreader.android.localstore.Page;
import com.evsanor.pressreader.android.mylibrary.MyLibraryBase;
import com.evsanor.pressreader.android.view.ListLayout;
import com.evsanor.pressreader.android.view.MainActivityContract;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that owns the page stack and passes catalog, service and navigation callbacks on to the
 * pages it holds.
 */
public class LocalStore extends MainScreenActivity implements Catalog.CatalogListener, ServiceCatalogs.ServiceChangeListener, NavigationCallback, MainActivityContract {
    /**
     * Set only in onCreateOptionsMenu, so it is null until the menu exists; every use outside that
     * method checks for null first.
     */
    public SearchView searchView;
    /**
     * Shown only while the hub page is on top; updateActionMenu toggles it and null-checks it, as
     * the menu may lack the item.
     */
    public MenuItem downloadedItem;
    /**
     * The page stack: the last child is the deepest page, index 0 is the hub page when one was
     * added, and the current view is the page on screen.
     */
    public ViewFlipper viewFlipper;
    TextView emptyHint;
    ProgressBar progressBar;
    /**
     * Makes the first successful load queue one subscription refresh; after that only a change in
     * the store signature queues another.
     */
    boolean subscriptionsLoaded;
    /**
     * Assigned when the load task adds the hub page; it stays null when the intent asks to skip
     * the hub.
     */
    protected LocalStoreMain mainPage;
    /**
     * Turns search input into page changes: a query on the hub opens a search list, a query on a
     * list refilters that list, and clearing a search-only list goes back to the first page.
     */
    final SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
        // Submitting runs the same logic as typing, then hides the keyboard and drops focus so the
        // results can be seen.
        @Override
        public final boolean onQueryTextSubmit(final String query) {
            final boolean result = onQueryTextChange(query);
            if (searchView != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                searchView.clearFocus();
            }
            return result;
        }

        // Returns true in every case, so the SearchView never applies its own handling to the
        // query.
        @Override
        public final boolean onQueryTextChange(String query) {
            // Only a query that differs from the last one is handled; for example, submitting
            // "news" after typing "news" changes no page and only closes the keyboard.
            if (!searchText.equals(query)) {
                searchText = query;
                NewspaperFilter filter = new NewspaperFilter(NewspaperFilter.FilterType.All);
                filter.services = localStoreData.getServices();
                filter.searchText = query;
                // This branch handles a cleared search while exactly two pages are shown and a
                // detail list is on top.
                if (TextUtils.isEmpty(filter.searchText) && viewFlipper.getChildCount() == 2 && viewFlipper.getCurrentView() instanceof LocalStoreDetailedList) {
                    final LocalStoreDetailedList detailedList = (LocalStoreDetailedList) viewFlipper.getCurrentView();
                    if (isSearchEnabled()) {
                        final LocalStoreState listState = detailedList.getState();
                        // A plain All filter with no category, language, country or publication
                        // type means the list exists only because of the search, so clearing the
                        // search removes it.
                        final boolean reloadAll = listState.filter.type.equals(NewspaperFilter.FilterType.All)
                                && listState.filter.category == null
                                && listState.filter.language == null
                                && listState.filter.country == null
                                && listState.filter.publicationType == null;
                        if (reloadAll) {
                            // Goes back to the first page, then 200 ms later on the main thread
                            // hides the keyboard and moves focus to the remaining page.
                            popAllPages();
                            MainThreadHandler.init();
                            MainThreadHandler.handler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    requestTopFocus();
                                }
                            }, 200L);
                            // Returning here skips the code below, so a list about to be removed
                            // is not refiltered with empty text.
                            return true;
                        }
                    }
                }
                View currentView = viewFlipper.getCurrentView();
                // On the hub, or with no page yet, only a non-empty query opens a new search list;
                // an empty query changes nothing.
                if (currentView == null || currentView instanceof LocalStoreMain) {
                    if (!TextUtils.isEmpty(filter.searchText)) {
                        openFilter(filter);
                    }
                } else if (currentView instanceof LocalStoreDetailedList) {
                    LocalStoreDetailedList detailedList = (LocalStoreDetailedList) currentView;
                    detailedList.setSearchText(filter.searchText);
                }
                // While text is present the search field keeps focus, so the user can go on
                // typing.
                if (!TextUtils.isEmpty(query)) {
                    searchView.requestFocus();
                }
            }
            return true;
        }
    };
    /**
     * Clone of the last filter passed on by openFilter, used with lastFilterTime to drop repeats
     * within one second.
     */
    protected NewspaperFilter lastFilter;
    protected long lastFilterTime;
    protected MenuItem actionsItem;
    /**
     * Starts empty so the first non-empty query counts as a change in onQueryTextChange.
     */
    protected String searchText = "";
    /**
     * applyIntentFilter does work only while this is true; the reload-catalog branch clears it and
     * onReloadRequested sets it again.
     */
    private boolean reloadPending = true;
    private Timer reloadTimer;
    /**
     * Set once the extras branch of applyIntentFilter has started, after which applyIntentFilter
     * returns at once for this instance.
     */
    private boolean loading;
    /**
     * Released and cleared in onStop when it is set.
     */
    private TextViewDialog catalogListenerHandle;
    /**
     * Task that turns intent extras into pages; cancelled in finish.
     */
    private AsyncTask<Void, Void, Void> catalogLoadTask;
    /**
     * Only one load task is kept: startLoadTask cancels the previous one before starting a new
     * one.
     */
    private AsyncTask<Void, Void, Boolean> loadTask;
    private View emptyView;
    /**
     * Shared with every page: holds the services, recent issues and the active flag that the load
     * task fills in.
     */
    public final LocalStoreSource localStoreData = new LocalStoreSource();

    /**
     * When this returns false, clearing the search never takes the stack back to its first page.
     */
    public boolean isSearchEnabled() {
        return true;
    }

    /**
     * Phones are locked to portrait before super.onCreate; tablets may rotate.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        if (!DisplayUtils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        // With ADJUST_PAN the keyboard pans the window instead of resizing the page lists.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setTitle(R.string.local_store_title);
        setupViews();
        // The flipper is built in code and added to the content frame, with the empty view added
        // after it.
        this.viewFlipper = new ViewFlipper(this, null);
        final ViewGroup root = (ViewGroup) findViewById(R.id.content_frame);
        this.emptyView = this.getLayoutInflater().inflate(R.layout.local_store_empty, null);
        // A click listener makes the empty view clickable, so taps on it are consumed instead of
        // reaching the pages behind it.
        this.emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
            }
        });
        this.emptyHint = (TextView) this.emptyView.findViewById(R.id.txtEmptyHint);
        this.progressBar = (ProgressBar) this.emptyView.findViewById(R.id.status);
        root.addView(this.viewFlipper);
        root.addView(this.emptyView);
        // The empty view stays visible until a load succeeds.
        this.setEmptyVisibility(View.VISIBLE);

        // If extras are present but restore_state is missing or false, the saved stack is wiped;
        // with no extras at all it is kept.
        final Bundle params = this.getIntent().getExtras();
        if (params != null) {
            final boolean restoreState = params.getBoolean("restore_state");
            if(!restoreState) {
                this.clearSavedState();
            }
        }

        // onResume runs right after this and starts the task again, which cancels this first run.
        startLoadTask();
        this.trackScreen();
    }

    /**
     * Cancels any running load with interrupt, so a task sleeping in its wait loop wakes at once,
     * and then starts a fresh one on the thread pool.
     */
    private void startLoadTask() {
        if(this.loadTask != null) {
            this.loadTask.cancel(true);
        }
        this.loadTask = new AsyncTask<Void, Void, Boolean>() {
            // Filled by doInBackground and read in onPostExecute on the UI thread; the defaults
            // apply when loading stops early.
            private List<Service> services = new ArrayList<Service>();
            private List<CatalogIssue> recentCatalogs = new ArrayList<CatalogIssue>();
            private boolean hasPendingCatalogs;
            private boolean allActive;
            // Defaults to true, so a load that stops before checking the saved states leaves them
            // as they are.
            private boolean allStatesValid = true;

            // Runs loadCatalogs off the UI thread; the result says whether any catalog exists for
            // the services found.
            @Override
            protected final Boolean doInBackground(final Void... params) {
                return this.loadCatalogs();
            }

            // Applies the loaded data to the shared source, rebuilds the stack when needed, and
            // then shows either the pages or the empty view with a reason.
            @Override
            protected final void onPostExecute(final Boolean result) {
                // Runs before the cancellation check, so a saved stack with a filter that now
                // matches nothing is dropped even if this run is discarded.
                if (!allStatesValid) {
                    clearSavedState();
                }
                if (isCancelled() || isFinishing()) {
                    return;
                }
                // Comparing signatures before and after the update tells whether services or
                // recent issues changed, which drives onStoreChanged, the subscription reload and
                // refreshChildren.
                final String oldCatalogsSignature = localStoreData.getSignature();
                localStoreData.setRecentIssues(this.recentCatalogs);
                localStoreData.services = this.services;
                localStoreData.allActive = this.allActive;
                final boolean hasChanges = !oldCatalogsSignature.equals(localStoreData.getSignature());
                if (hasChanges) {
                    onStoreChanged();
                }
                // The stack is cleared when a hub page sits above index 0 or any detail list is a
                // root state; for example, [hub, list] is kept, while [root list] is cleared and
                // then gets a new hub below.
                if (!localStoreData.getServices().isEmpty()) {
                    // A hub page deeper in the stack or a root list resets the whole stack
                    boolean removePreviousItems = false;
                    for(int i = 0; i < viewFlipper.getChildCount(); i++) {
                        if(viewFlipper.getChildAt(i) instanceof LocalStoreMain && i != 0) {
                            removePreviousItems = true;
                        }
                        if(viewFlipper.getChildAt(i) instanceof LocalStoreDetailedList && ((LocalStoreDetailedList)viewFlipper.getChildAt(i)).getState().isRoot) {
                            removePreviousItems = true;
                            break;
                        }
                    }
                    if(removePreviousItems) {
                        while(viewFlipper.getChildCount() > 0) {
                            viewFlipper.removeViewAt(0);
                        }
                    }
                }

                // The hub goes in at index 0 so any detail lists stay above it; it is skipped when
                // skip_hub_page is true or index 0 already holds a hub.
                if (!localStoreData.getServices().isEmpty()) {
                    if(getIntent().getExtras() == null || !getIntent().getExtras().getBoolean("skip_hub_page", false)) {
                        if (viewFlipper.getChildCount() == 0 || !(viewFlipper.getChildAt(0) instanceof LocalStoreMain)) {
                            mainPage = createMainPage();
                            viewFlipper.addView(mainPage, 0);
                        }
                    }
                    // The subscription refresh runs on the app task queue, not on the UI thread.
                    if (hasChanges || !subscriptionsLoaded) {
                        subscriptionsLoaded = true;
                        PressReaderApp.App.getTaskQueue().execute(new Tasks.NamedTask("Subscription.loadSubscriptionsFromServer") {
                            @Override
                            public final void run() {
                                SubscriptionManager.loadFromServer();
                            }
                        });
                    }
                    updateActionMenu();
                }
                // Pages are refreshed only when the store changed, the load found catalogs and
                // services exist.
                if (hasChanges && result && !localStoreData.getServices().isEmpty()) {
                    refreshChildren();
                }
                // Success hides the empty view and then applies the intent extras;
                // applyIntentFilter needs the empty view hidden, since openFilter pushes pages
                // only then.
                if (result) {
                    setEmptyVisibility(View.GONE);
                    applyIntentFilter();
                } else {
                    setEmptyVisibility(View.VISIBLE);
                    // On failure the hint reads loading with a visible spinner while a catalog is
                    // still loading, and nothing found with a hidden spinner otherwise.
                    emptyHint.setText(this.hasPendingCatalogs ? R.string.loading_publications : R.string.local_store_nothing_found);
                    progressBar.setVisibility(this.hasPendingCatalogs ? View.VISIBLE : View.INVISIBLE);
                    // No services found while some are registered is reported as a connection
                    // error, and the spinner is removed from layout.
                    if (this.services.isEmpty()) {
                        if (ServiceRegistry.getServiceCount() > 0) {
                            emptyHint.setText(R.string.error_connection);
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }
            }

            // Waits for the service list, works out the active flag, checks the saved states and
            // reads recent issues; returns true only if at least one catalog exists for the
            // services found.
            private Boolean loadCatalogs() {
                // Waits up to ten seconds for the service list to become available
                for (int times = 0; times < 10000; times += 100) {
                    // The loop makes at most 100 passes and sleeps 100 ms only when online with an
                    // empty list; going offline ends it at once through onLoadFailed.
                    if (NetworkMonitor.isOnline()) {
                        this.services = PressReaderApp.App.getServiceCatalogs().getServices(true, false);
                        if (!this.services.isEmpty()) {
                            break;
                        } else {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                // An interrupt from cancel(true) is only printed; the cancellation
                                // check below then ends the loop.
                                e.printStackTrace();
                            }
                        }
                    } else {
                        onLoadFailed();
                        return false;
                    }
                    // Checked on every pass, so cancelling the task or finishing the activity
                    // stops the wait within one pass.
                    if (this.isCancelled() || isFinishing()) {
                        return false;
                    }
                }
                if (this.services.isEmpty()) {
                    return false;
                }
                // With the hotzone active the flag is set at once; otherwise one service whose
                // status is active is enough to set it.
                if (!HotzoneController.Status.Active.equals(PressReaderApp.App.getHotzone().status)) {
                    for (Service s : this.services) {
                        ServiceStatus status = LocalResourceChecker.getServiceStatus(s);
                        if (status != null && status.active) {
                            this.allActive = true;
                            break;
                        }
                    }
                } else {
                    this.allActive = true;
                }

                // Every saved entry must still match at least one issue; a single empty filter
                // marks the whole stack invalid, and onPostExecute then clears it.
                this.allStatesValid = true;
                for (LocalStoreState state : savedState.entries) {
                    if (PressReaderApp.App.getCatalog().getIssueCount(state.filter) == 0) {
                        this.allStatesValid = false;
                        break;
                    }
                }
                if (this.isCancelled()) {
                    return false;
                }
                // The recent-issues query asks only for the cid and date_latest columns.
                NewspaperFilter recentlyFilter = new NewspaperFilter();
                recentlyFilter.type = NewspaperFilter.FilterType.Recently;
                recentlyFilter.services = this.services;
                recentlyFilter.columns = new String[]{"cid", "date_latest"};
                this.recentCatalogs = PressReaderApp.App.getCatalog().getIssues(recentlyFilter);
                // Any catalog for these services counts as success, even when no recent issue was
                // found.
                if (PressReaderApp.App.getCatalog().getCatalogCount(services) > 0) {
                    return true;
                }
                // With no catalog, this only picks the message: a service whose catalog is still
                // loading selects the loading hint; the result is false either way.
                for (Service s : this.services) {
                    if (isCancelled()) {
                        return false;
                    }
                    final Catalog c = Catalog.forService(s);
                    if (c != null && c.loading) {
                        this.hasPendingCatalogs = true;
                        break;
                    }
                }
                return false;
            }
        };
        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // queueing behind them on the default serial executor.
        this.loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Hook called from the background thread when the device is offline, so an override must not
     * touch views directly.
     */
    public void onLoadFailed() {}

    /**
     * Factory for the hub page, which subclasses can override.
     */
    public LocalStoreMain createMainPage() {
        return new LocalStoreMain(this, this.localStoreData);
    }

    private void setEmptyVisibility(final int visibility) {
        this.emptyView.setVisibility(visibility);
    }

    /**
     * Clears the saved stack first; with one page or none the activity closes as usual, otherwise
     * the top page is popped and the remaining stack is saved again.
     */
    @Override
    public void onBackPressed() {
        this.clearSavedState();
        if (this.viewFlipper.getChildCount() <= 1) {
            super.onBackPressed();
        } else {
            this.popPage();
        }
    }

    /**
     * The hardware menu key opens the view menu of a detail list, anchored to the actions item,
     * and consumes the key; on the hub it goes to the default handling.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            final View currentView = this.viewFlipper.getCurrentView();
            if (currentView instanceof LocalStoreDetailedList) {
                final LocalStoreDetailedList detailedList = (LocalStoreDetailedList) currentView;
                detailedList.showViewMenu(this.findViewById(R.id.menu_actions));
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Callers call this only with at least two pages, so a page stays current after removal for
     * configureListView.
     */
    private void popPage() {
        // The top view is captured before showPrevious changes the current child, so the view
        // removed is the one that was shown.
        final View detailedList = this.viewFlipper.getCurrentView();
        this.animatePage(false);
        viewFlipper.removeView(detailedList);
        updateActionMenu();
        if(this.searchView != null && this.viewFlipper.getChildCount() > 0) {
            // Back at a lone hub page, the search field is cleared with submit, which runs the
            // listener; with an empty query on the hub nothing opens.
            if(this.viewFlipper.getChildCount() == 1 && this.viewFlipper.getChildAt(0) instanceof LocalStoreMain) {
                this.searchView.setQuery("", true);
            }
            // A list that is uncovered takes over the text still in the search field.
            if(this.viewFlipper.getCurrentView() instanceof LocalStoreDetailedList && this.searchView.getQuery().toString().length() > 0) {
                ((LocalStoreDetailedList)this.viewFlipper.getCurrentView()).setSearchText(this.searchView.getQuery().toString());
            }
        }
        // With a single page left, focus moves off the search field and the keyboard closes.
        if (this.searchView != null && this.viewFlipper.getChildCount() == 1) {
            this.requestTopFocus();
        }
        this.saveState();
        ((Page) this.viewFlipper.getCurrentView()).configureListView();
    }

    /**
     * Returns whether the search field or its text box had focus before; in every case with a
     * search view and pages, it hides the keyboard and gives focus to the top page.
     */
    private boolean requestTopFocus() {
        // openFilter uses a true result to drop a non-search open, so a tap made while typing only
        // closes the keyboard.
        boolean result = false;
        if (this.searchView != null && this.viewFlipper.getChildCount() > 0) {
            result = this.searchView.isFocused();
            if (!result) {
                final View editText = this.searchView.findViewById(R.id.search_src_text);
                result = (editText != null && editText.isFocused());
            }
            InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE); //hide the keyboard.
            imm.hideSoftInputFromWindow(this.searchView.getWindowToken(), 0);
            this.viewFlipper.getChildAt(this.viewFlipper.getChildCount() - 1).requestFocus();
        }
        return result;
    }

    /**
     * Runs after each successful load, but acts only while a reload is pending and the extras have
     * not been applied yet.
     */
    final void applyIntentFilter() {
        if (!this.reloadPending || this.loading) {
            return;
        }
        // The reload-catalog path needs the hub at index 0; without it reloadPending stays true,
        // and the next successful load tries again.
        if (this.getIntent().getBooleanExtra("reloadCatalog", false)) {
            if(this.viewFlipper.getChildCount() > 0 && this.viewFlipper.getChildAt(0) instanceof LocalStoreMain) {
                this.reloadPending = false;
                final LocalStoreMain mainPage = (LocalStoreMain)this.viewFlipper.getChildAt(0);
                // The silent refresh is posted 200 ms later on the main thread, and only if the
                // hub is not already refreshing.
                if(!mainPage.refreshing) {
                    MainThreadHandler.init();
                    MainThreadHandler.handler.postDelayed(new LocalStoreMain.SilentRefreshCatalogsRunnable(mainPage), 200);
                }
            }
        } else {
            // Extras are read here on the UI thread and captured as finals for the background
            // task.
            this.loading = true;
            final String catalogId = this.getIntent().getStringExtra("issue_cid");
            final String regionCode = this.getIntent().getStringExtra("countrycode");
            final String langCode = this.getIntent().getStringExtra("language_iso_code");
            final String category = this.getIntent().getStringExtra("category");
            final String publicationType = this.getIntent().getStringExtra("publication_type");
            final String searchText = this.getIntent().getStringExtra("search_text");
            final boolean restoreState = this.getIntent().getBooleanExtra("restore_state", false);
            // A parcelled filter, when given, replaces whatever the key-based sequence builds.
            final NewspaperFilter filterCopy = this.getIntent().getExtras() != null ? (NewspaperFilter) this.getIntent().getExtras().getParcelable("filter") : null;
            final String[] requestedSequence = this.getIntent().getStringArrayExtra("sequence");
            this.catalogLoadTask = new AsyncTask() {
                private List<CatalogIssue> catalogs;
                private List<NewspaperFilter> filters = new ArrayList<NewspaperFilter>();
                // This field is initialised when the task is built, on the UI thread; it is null
                // when the hub was skipped. The value is not used.
                private final String[] mainSections = mainPage != null ? mainPage.getMainSections() : null;

                // Works out in the background which filters to open; results are kept in fields
                // and read by onPostExecute.
                @Override
                protected final Object doInBackground(final Object[] params) {
                    // When the services have exactly one catalog, its issues are loaded so a store
                    // holding a single issue can open it directly.
                    List<Service> services = localStoreData.getServices();
                    if (!services.isEmpty()) {
                        if (PressReaderApp.App.getCatalog().getCatalogCount(services) == 1) {
                            final NewspaperFilter filter = new NewspaperFilter();
                            filter.services = localStoreData.getServices();
                            catalogs = PressReaderApp.App.getCatalog().getIssues(filter);
                        }
                    }
                    // The chain of filters is built only if at least one of the six keyed extras
                    // is non-empty.
                    if (!TextUtils.isEmpty(catalogId) || !TextUtils.isEmpty(regionCode) ||
                            !TextUtils.isEmpty(langCode) || !TextUtils.isEmpty(searchText) ||
                            !TextUtils.isEmpty(category) || !TextUtils.isEmpty(publicationType)) {
                        // An intent can set the order of steps; without one the default order
                        // below is used.
                        String[] sequence = requestedSequence;
                        if (sequence == null || sequence.length == 0) {
                            sequence = "issue_cid,countrycode,language_iso_code,category,publication_type,search_text".split(",");
                        }
                        // Each step narrows the previous filter; only steps with results are kept
                        for (String type : sequence) {
                            // Example: with countrycode and category given, the issue step is
                            // invalid and dropped, the country step yields F1 if it has issues,
                            // and the category step clones F1 and adds the category, so F2 carries
                            // both; later each kept filter pushes one page.
                            NewspaperFilter filter = filters.isEmpty() ? new NewspaperFilter() : (NewspaperFilter) filters.get(filters.size() - 1).clone();
                            // Only the first kept filter needs services and default columns;
                            // clones inherit them from it.
                            if (filters.isEmpty()) {
                                filter.services = localStoreData.getServices();
                                filter.columns = ServiceCatalog.DEFAULT_COLUMNS;
                            }
                            boolean valid = false;
                            switch (type) {
                                case "issue_cid":
                                    filter.cid = catalogId;
                                    valid = !TextUtils.isEmpty(filter.cid);
                                    break;
                                case "countrycode":
                                    if (!TextUtils.isEmpty(regionCode)) {
                                        // The code is trimmed before lookup; an unknown code
                                        // leaves country null, which makes the step invalid.
                                        filter.country = CountryInfo.findByCode(regionCode.trim());
                                        if (filter.country != null) {
                                            filter.title = filter.country.name;
                                        }
                                    }
                                    valid = filter.country != null;
                                    break;
                                case "language_iso_code":
                                    if (!TextUtils.isEmpty(langCode)) {
                                        // A language is built from the trimmed code alone, and its
                                        // name becomes the page title.
                                        filter.language = new Language("", langCode.trim());
                                        if (filter.language != null) {
                                            filter.title = filter.language.name;
                                        }
                                    }
                                    valid = filter.language != null;
                                    break;
                                case "category":
                                    if (!TextUtils.isEmpty(category)) {
                                        // The category is matched by code, ignoring case, against
                                        // the categories read with a fresh empty filter.
                                        for (Category section : PressReaderApp.App.getCatalog().getCategories(new NewspaperFilter(), false)) {
                                            if (category.equalsIgnoreCase(section.code) || category.equalsIgnoreCase(section.code)) {
                                                filter.category = section;
                                                filter.title = filter.category.title;
                                                break;
                                            }
                                        }
                                    }
                                    valid = filter.category != null;
                                    break;
                                case "publication_type":
                                    if (!TextUtils.isEmpty(publicationType)) {
                                        // Only magazines or newspapers, in any case, are accepted;
                                        // any other value leaves the step invalid.
                                        if (publicationType.equalsIgnoreCase("magazines")) {
                                            filter.publicationType = CatalogIssue.PublicationType.Magazine;
                                            filter.title = PressReaderApp.App.getString(R.string.magazines);
                                            valid = true;
                                        } else if (publicationType.equalsIgnoreCase("newspapers")) {
                                            filter.publicationType = CatalogIssue.PublicationType.Newspaper;
                                            filter.title = PressReaderApp.App.getString(R.string.newspapers);
                                            valid = true;
                                        }
                                    }
                                    break;
                                case "search_text":
                                    // Search text becomes part of the chain like any other step
                                    // and is also pushed into the search field later.
                                    filter.searchText = searchText;
                                    valid = !TextUtils.isEmpty(filter.searchText);
                                    break;
                            }
                            // A valid step is kept only if its filter finds issues, so a step
                            // whose results would be empty never opens a page.
                            if (valid) {
                                if (!PressReaderApp.App.getCatalog().getIssues(filter).isEmpty()) {
                                    filters.add(filter);
                                }
                            }
                        }
                    }
                    // A parcelled filter discards the whole chain and is kept alone, and only if
                    // it matches issues.
                    if (filterCopy != null) {
                        filters.clear();
                        if (!PressReaderApp.App.getCatalog().getIssues(filterCopy).isEmpty()) {
                            filters.add(filterCopy);
                        }
                    }
                    return null;
                }

                // Opens the chain, a single issue or the stored stack, in that order of
                // preference; the finally block saves and shows the stack whatever happens.
                @Override
                protected final void onPostExecute(final Object result) {
                    if (isCancelled() || isFinishing()) {
                        return;
                    }
                    try {
                        // Each kept filter pushes its own page in order, so the chain becomes a
                        // trail of lists.
                        if (!this.filters.isEmpty()) {
                            for (NewspaperFilter filter : this.filters) {
                                // The listener is detached while the query is set, so setQuery
                                // cannot open another page; searchText is updated so the same text
                                // typed later counts as no change.
                                if (!TextUtils.isEmpty(filter.searchText) && searchView != null) {
                                    searchView.setOnQueryTextListener(null);
                                    searchView.setQuery(filter.searchText, false);
                                    LocalStore.this.searchText = filter.searchText;
                                    searchView.setIconified(false);
                                    searchView.clearFocus();
                                    searchView.setOnQueryTextListener(searchListener);
                                }
                                openFilter(filter);
                            }
                        } else if (hasSingleCatalog(catalogs)) {
                            // One issue in a store with a single catalog is opened directly;
                            // openFilter starts the order screen when that issue has no children.
                            final NewspaperFilter filter = new NewspaperFilter();
                            filter.services = localStoreData.getServices();
                            filter.catalogIssue = this.catalogs.get(0);
                            openFilter(filter);
                        } else {
                            // Rebuilding the stored stack happens only when the intent asks for it
                            // and nothing else was opened.
                            if (restoreState) {
                                // The JSON from preferences replaces the static stack; a parse
                                // failure resets it to empty, and with no JSON the in-memory stack
                                // is used.
                                final SharedPreferences prefs = PressReaderApp.App.getUserSettings().getPreferences();
                                final String json = prefs.getString("localstore_state", "");
                                if (!TextUtils.isEmpty(json)) {
                                    try {
                                        savedState = new Gson().fromJson(json, SavedState.class);
                                    }
                                    catch (Exception | NoClassDefFoundError e) {
                                        savedState = new SavedState();
                                    }
                                }
                                // Each stored state pushes a list, and showNext moves to it, so
                                // the last entry ends on top; its search text is put back without
                                // firing the listener.
                                for(LocalStoreState state: savedState.entries) {
                                    if(!TextUtils.isEmpty(state.filter.searchText) && searchView != null) {
                                        searchView.setOnQueryTextListener(null);
                                        searchView.setQuery(state.filter.searchText, false);
                                        LocalStore.this.searchText = state.filter.searchText;
                                        searchView.setOnQueryTextListener(searchListener);
                                    }
                                    final LocalStoreDetailedList detailedList = createDetailedList(state);
                                    viewFlipper.addView(detailedList);
                                    detailedList.configureListView();
                                    viewFlipper.showNext();
                                }
                                updateActionMenu();
                            }
                        }
                    } finally {
                        // Runs even if opening a page throws, so the stack is saved and the empty
                        // view hidden either way.
                        saveState();
                        setEmptyVisibility(View.GONE);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * A null list counts as not single.
     */
    public boolean hasSingleCatalog(List<CatalogIssue> list) {
        return list != null && list.size() == 1;
    }

    /**
     * Factory for detail lists, which subclasses can override.
     */
    public LocalStoreDetailedList createDetailedList(LocalStoreState state) {
        return new LocalStoreDetailedList(this, this.localStoreData, state);
    }

    /**
     * Collects the states of the detail lists from bottom to top, leaving out the hub, and writes
     * them as JSON under localstore_state.
     */
    private void saveState() {
        // Filled before it is published, as the load task reads savedState on its own thread.
        final SavedState state = new SavedState();
        for(int i = 0; i < this.viewFlipper.getChildCount(); i++) {
            final View currentView = this.viewFlipper.getChildAt(i);
            if (currentView instanceof LocalStoreDetailedList) {
                final LocalStoreDetailedList detailedList = (LocalStoreDetailedList) currentView;
                state.entries.add(detailedList.getState());
            }
        }
        savedState = state;
        // apply() writes in the background; if serialising or writing fails, preferences keep the
        // old value while the static field already holds the new stack.
        try {
            final SharedPreferences prefs = PressReaderApp.App.getUserSettings().getPreferences();
            prefs.edit().putString("localstore_state", new Gson().toJson(savedState)).apply();
        } catch (Exception | NoClassDefFoundError e) {

        }
    }

    /**
     * Forward slides left and shows the next child, so a page must be added at the end while the
     * top page is current; backward slides right to the previous child.
     */
    private void animatePage(final boolean forward) {
        if (forward) {
            this.viewFlipper.setInAnimation(this, R.anim.slide_left_in);
            this.viewFlipper.setOutAnimation(this, R.anim.slide_left_out);
            this.viewFlipper.showNext();
        } else {
            this.viewFlipper.setInAnimation(this, R.anim.slide_right_in);
            this.viewFlipper.setOutAnimation(this, R.anim.slide_right_out);
            this.viewFlipper.showPrevious();
        }
    }

    /**
     * Sends the user to the start flow when no service is registered, then registers listeners,
     * reloads and starts the refresh timer.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The original extras travel with the start intent, along with this class name, so the
        // flow can come back here.
        if (ServiceRegistry.getServiceCount() == 0) {
            final Intent welcomeIntent = PressReaderApp.App.getIntents().getStartIntent();
            if (this.getIntent().getExtras() != null && !this.getIntent().getExtras().isEmpty()) {
                welcomeIntent.putExtras(this.getIntent().getExtras());
                welcomeIntent.putExtra("next_activity_class_name", LocalStore.class.getName());
            }
            this.startActivity(welcomeIntent);
            finish();
        } else if (this.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && !LocalStore.class.getName().equals(PressReaderApp.App.getUserSettings().getStartScreen())) {
            // Launched from the launcher, the app opens the start screen chosen in the settings.
            this.startActivity(ReaderIntents.home());
            finish();
        }
        // A library change reconfigures every page; a data change refreshes the hub's list
        // adapters or reconfigures the detail list on top.
        this.localStoreData.setLibraryListener(new MyLibraryBase(this) {
            @Override
            public final void onLibraryChanged(final boolean changed) {
                refreshChildren();
            }

            @Override
            public final void onItemsUpdated() {
            }

            @Override
            public final void onDataChanged() {
                if (viewFlipper.getCurrentView() instanceof LocalStoreMain) {
                    final LocalStoreMain store = (LocalStoreMain) viewFlipper.getCurrentView();
                    for (int i = 0; i < store.listContainer.getChildCount(); i++) {
                        if (store.listContainer.getChildAt(i) instanceof ListLayout) {
                            ListLayout adapterView = (ListLayout) store.listContainer.getChildAt(i);
                            final ListAdapter adapter = adapterView.getAdapter();
                            if (adapter != null && adapter instanceof BaseAdapter) {
                                ((BaseAdapter) adapter).notifyDataSetChanged();
                            }
                        }
                    }
                } else if (viewFlipper.getCurrentView() instanceof LocalStoreDetailedList) {
                    final LocalStoreDetailedList detailList = (LocalStoreDetailedList) viewFlipper.getCurrentView();
                    detailList.configureListView();
                }
            }
        });
        // Each registered service's catalog gets this activity as a listener again, the pages are
        // refreshed and the load starts over.
        this.updateActionMenu();
        this.setCatalogUpdates(true);
        refreshChildren();
        PressReaderApp.App.getServiceCatalogs().addListener(this);
        startLoadTask();
        if (this.reloadTimer != null) {
            this.reloadTimer.cancel();
        }
        // Daemon timer whose first run is after 120 s and then every 120 s; it registers the
        // catalog listeners again from the timer thread, not the UI thread.
        this.reloadTimer = new Timer("Reload Catalog", true);
        this.reloadTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public final void run() {
                setCatalogUpdates(true);
            }
        }, 120000, 120000);
        // Auto-scroll is turned on only when the hub is the single page shown.
        if (this.viewFlipper.getChildCount() == 1 && this.viewFlipper.getCurrentView() instanceof LocalStoreMain) {
            ((LocalStoreMain)this.viewFlipper.getCurrentView()).setAutoScroll(true);
        }
    }

    /**
     * Releases the listener handle, if one was set, before stopping.
     */
    @Override
    protected void onStop() {
        if (this.catalogListenerHandle != null) {
            this.catalogListenerHandle.release();
            this.catalogListenerHandle = null;
        }
        super.onStop();
    }

    /**
     * Opens a filter either as a new detail list, the order screen, the library or a separate
     * filter screen, depending on the filter.
     */
    @Override
    public final void openFilter(NewspaperFilter filter) {
        // A filter with search text always goes through; any other filter is dropped if the search
        // field had focus, and requestTopFocus closes the keyboard in both cases.
        if (!TextUtils.isEmpty(filter.searchText) || !this.requestTopFocus()) {
            // The same filter opened again within a second is ignored
            if (this.lastFilter == null || !this.lastFilter.toString().equals(filter.toString()) || Math.abs(this.lastFilterTime - System.currentTimeMillis()) >= 1000) {
                // The clone keeps the comparison stable if the caller changes the filter later;
                // example: the same filter at 5000 ms and 5600 ms opens once, and again at 6000
                // ms.
                this.lastFilter = (NewspaperFilter) filter.clone();
                this.lastFilterTime = System.currentTimeMillis();
                // Clearing here saves the stack as it stands before the new page is added.
                this.clearSavedState();
                // Nothing opens while the empty view is shown, so taps during loading or failure
                // do nothing.
                if (this.emptyView.getVisibility() != View.VISIBLE) {
                    final NewspaperFilter _filter = (NewspaperFilter) filter.clone();
                    _filter.opened = true;
                    // An issue with no children is a single title: the stack is saved and the
                    // order screen starts, with the service name set only when exactly one service
                    // is in the filter.
                    if (_filter.catalogIssue != null && _filter.catalogIssue.children.isEmpty()) {
                        saveState();
                        final Service service = _filter.services.size() == 1 ? _filter.services.get(0) : null;
                        final ReaderIntents intents = PressReaderApp.App.getIntents();
                        final CatalogIssue catalog = _filter.catalogIssue;
                        final String serviceName = service == null ? "" : service.name;
                        Intent intent = intents.getNewOrderIntent().putExtra("new_order_cid", catalog.cid)
                                .putExtra("service_name", serviceName)
                                .putExtra("title", catalog.title)
                                .putExtra("favorites", catalog.favorite);
                        // For a recent issue already downloaded, the library opens instead and the
                        // issue is marked opened; otherwise its date goes to the order screen as
                        // yyyy-MM-dd.
                        if (NewspaperFilter.FilterType.Recently.equals(_filter.type) && _filter.catalogIssue != null && _filter.catalogIssue.issueDate != null) {
                            final LibraryIssue localCatalog = PressReaderApp.App.getMyLibrary().findIssue(_filter.catalogIssue.cid, _filter.catalogIssue.issueDate);
                            if (localCatalog != null && localCatalog.isDownloaded()) {
                                localCatalog.markOpened();
                                intent = PressReaderApp.App.getIntents().getMyLibraryIntent();
                            } else {
                                intent.putExtra("new_order_date", new SimpleDateFormat("yyyy-MM-dd").format(_filter.catalogIssue.issueDate));
                            }
                        } else if (NewspaperFilter.FilterType.LinkedServiceWithDates.equals(_filter.type) && _filter.catalogIssue != null && _filter.catalogIssue.issueDate != null) {
                            intent.putExtra("new_order_date", new SimpleDateFormat("yyyy-MM-dd").format(_filter.catalogIssue.issueDate));
                        }
                        this.startActivity(intent);
                    } else if (_filter.type != NewspaperFilter.FilterType.Downloaded && _filter.type != NewspaperFilter.FilterType.PurchaseAdvices) {
                        _filter.offset = 0;
                        _filter.viewMode = PressReaderApp.App.getUserSettings().getViewMode();
                        if (_filter.catalogIssue != null && _filter.catalogIssue.isGroup) {
                            _filter.groupName = _filter.catalogIssue.title;
                            _filter.title = _filter.groupName;
                        }
                        final LocalStoreState state = new LocalStoreState(_filter);
                        state.isRoot = false;
                        final LocalStoreDetailedList detailedList = createDetailedList(state);
                        this.viewFlipper.addView(detailedList);
                        this.animatePage(true);
                        this.updateActionMenu();
                        this.trackScreen();
                        this.saveState();
                    } else {
                        // Downloaded and purchase-advice filters open their own screen instead of
                        // a list.
                        startActivity(PressReaderApp.App.getIntents().getFilterIntent(_filter.type));
                    }
                }
            }
        }
    }

    /**
     * Empties the static state, then writes the stack as it is now to preferences.
     */
    final void clearSavedState() {
        // saveState at once replaces this empty value with the detail lists now shown, so the
        // stack ends up empty only when no detail list is shown.
        savedState = new SavedState();
        this.saveState();
    }

    /**
     * Example: with pages 0 to 4 and index 1, two views are removed at position 2, leaving [0, 1,
     * 4]; popPage then removes 4 with the back animation, so page 1 shows.
     */
    @Override
    public final void popToPage(final int index) {
        if (this.viewFlipper.getChildCount() <= 1) {
            this.updateActionMenu();
        } else {
            // When index is the second-to-top page or higher, only the top page is popped.
            if(index < this.viewFlipper.getChildCount() - 2) {
                final int removeCount = this.viewFlipper.getChildCount() - index - 2;
                for(int i = 0; i < removeCount; i++) {
                    this.viewFlipper.removeViewAt(index + 1);
                }
            }
            this.popPage();
        }
    }

    @Override
    public final void onReloadRequested() {
        // The extra is removed first, so the call below takes the extras branch instead of
        // starting another silent refresh.
        this.reloadPending = true;
        if(this.getIntent().getBooleanExtra("reloadCatalog", false)) {
            this.getIntent().removeExtra("reloadCatalog");
            if(this.viewFlipper.getChildCount() == 1) {
                applyIntentFilter();
            }
        }
    }

    /**
     * Builds a path from the titles of the detail lists, for example lists titled A and B give
     * /pressreader/localstore/A/B; the hub adds nothing.
     */
    private void trackScreen() {
        final StringBuilder screenName = new StringBuilder("localstore");
        for (int i = 0; i < this.viewFlipper.getChildCount(); ++i) {
            final View child = this.viewFlipper.getChildAt(i);
            if (child instanceof LocalStoreDetailedList) {
                final LocalStoreDetailedList detailedList = (LocalStoreDetailedList) child;
                screenName.append("/").append(detailedList.getTitle());
            }
        }
        PressReaderApp.App.getAnalytics().trackPageView(String.format("/pressreader/%s", screenName));
    }

    /**
     * The hub sets up its own action bar and shows the downloaded item; a detail list updates its
     * breadcrumbs and shows the actions item instead; with no page nothing changes.
     */
    public void updateActionMenu() {
        final View currentView = this.viewFlipper.getCurrentView();
        if (currentView instanceof LocalStoreMain) {
            final LocalStoreMain mainPage = (LocalStoreMain) currentView;
            mainPage.setupActionBar();
            if(this.actionsItem != null) {
                this.actionsItem.setVisible(false);
            }
            if(this.downloadedItem != null) {
                setMenuItemVisible(this.downloadedItem, true);
            }
        } else if (currentView instanceof LocalStoreDetailedList) {
            final LocalStoreDetailedList detailedList = (LocalStoreDetailedList) currentView;
            detailedList.updateBreadcrumbs();
            if(this.actionsItem != null) {
                this.actionsItem.setVisible(true);
            }
            if(this.downloadedItem != null) {
                setMenuItemVisible(this.downloadedItem, false);
            }
        }
    }

    /**
     * The menu resource must contain search and actions items, which are used without a null
     * check; the downloaded item is optional.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(getMenuResource(), menu);
        this.searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
        // With hide_search the view is hidden but still set up below, so null checks elsewhere do
        // not skip it.
        if(this.getIntent().getExtras() != null && this.getIntent().getExtras().getBoolean("hide_search", false)) {
            this.searchView.setVisibility(View.GONE);
        }
        // On large tablets (screen size xlarge) the search field is always expanded and at most
        // 250 dp wide.
        if (DisplayUtils.isTablet() && DisplayUtils.screenSize > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            this.searchView.setIconifiedByDefault(false);
            this.searchView.setMaxWidth(DisplayUtils.dpToPx(250));
            this.searchView.clearFocus();
        }
        this.searchView.setQueryHint(PressReaderApp.App.getString(R.string.search_local_store));
        this.searchView.setOnQueryTextListener(this.searchListener);
        this.downloadedItem = menu.findItem(R.id.menu_downloaded);
        setMenuItemVisible(this.downloadedItem, true);
        this.actionsItem = menu.findItem(R.id.menu_actions);
        this.actionsItem.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Menu resource that subclasses can override, within the item rules of onCreateOptionsMenu.
     */
    public int getMenuResource() {
        return R.menu.local_store;
    }

    /**
     * Null-safe, for menus that lack the item.
     */
    private static void setMenuItemVisible(final MenuItem item, final boolean visible) {
        if (item != null) {
            item.setVisible(visible);
        }
    }

    /**
     * The actions item is consumed even when no detail list is on top; the downloaded item starts
     * the library and is still passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == R.id.menu_actions) {
            final View currentView = this.viewFlipper.getCurrentView();
            if (currentView instanceof LocalStoreDetailedList) {
                final LocalStoreDetailedList detailedList = (LocalStoreDetailedList) currentView;
                detailedList.showViewMenu(this.findViewById(R.id.menu_actions));
            }
            handled = true;
        } else if (item.getItemId() == R.id.menu_downloaded) {
            this.startActivity(PressReaderApp.App.getIntents().getMyLibraryIntent());
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Undoes the registrations made in onResume, tells every page it is deactivated and saves the
     * stack.
     */
    @Override
    protected void onPause() {
        this.localStoreData.setLibraryListener(null);
        if (this.reloadTimer != null) {
            this.reloadTimer.cancel();
            this.reloadTimer = null;
        }
        this.setCatalogUpdates(false);
        PressReaderApp.App.getServiceCatalogs().removeListener(this);
        // Every child is cast to Page, so anything added to the flipper must implement it.
        for(int i = 0; i < this.viewFlipper.getChildCount(); i++) {
            ((Page)this.viewFlipper.getChildAt(i)).onDeactivated();
        }
        this.saveState();
        super.onPause();
    }

    /**
     * Besides the listener and timer cleanup, both background tasks are cancelled here, which
     * onPause does not do.
     */
    @Override
    public void finish() {
        this.localStoreData.setLibraryListener(null);
        if (this.reloadTimer != null) {
            this.reloadTimer.cancel();
            this.reloadTimer = null;
        }
        if (this.catalogLoadTask != null) {
            this.catalogLoadTask.cancel(true);
            this.catalogLoadTask = null;
        }
        this.setCatalogUpdates(false);
        if(this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
        super.finish();
    }

    /**
     * Adds or removes this activity as catalog listener for every registered service; the reload
     * timer also calls it from its own thread.
     */
    private void setCatalogUpdates(boolean listen) {
        for (Service service : ServiceRegistry.getServices()) {
            if (listen) {
                Catalog.addListener(service, this);
            } else {
                Catalog.removeListener(service, this);
            }
        }
    }

    /**
     * Callbacks are moved onto the UI thread; every page must implement CatalogListener because
     * each child is cast to it.
     */
    @Override
    public final void onCatalogUpdated(final Catalog catalog, final boolean success, final List<CatalogIssue> catalogs) {
        this.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                // Copying the children first keeps the loop steady if a callback adds or removes
                // pages.
                final List<Catalog.CatalogListener> listeners = new ArrayList<Catalog.CatalogListener>();
                for (int i = 0; i < viewFlipper.getChildCount(); i++) {
                    listeners.add((Catalog.CatalogListener) viewFlipper.getChildAt(i));
                }
                for (final Catalog.CatalogListener listener : listeners) {
                    listener.onCatalogUpdated(catalog, success, catalogs);
                }
                // Each catalog update also reloads the store data.
                startLoadTask();
            }
        });
    }

    /**
     * Catalog changes are ignored; updates arrive through onCatalogUpdated.
     */
    @Override
    public final void onCatalogChanged(Catalog catalog) {
    }

    /**
     * Removes all pages above the first if any of them no longer matches the services, then
     * reconfigures every page from top to bottom.
     */
    final void refreshChildren() {
        boolean needClear = false;
        // Index 0 is skipped, so the bottom page is never checked or removed here.
        for (int i = 1; i < this.viewFlipper.getChildCount(); i++) {
            final Page child = (Page) this.viewFlipper.getChildAt(i);
            if (!child.validateServices()) {
                needClear = true;
                break;
            }
        }
        if (needClear) {
            while (this.viewFlipper.getChildCount() > 1) {
                this.popPage();
            }
        }

        for (int i = this.viewFlipper.getChildCount() - 1; i >= 0; i--) {
            ((Page)this.viewFlipper.getChildAt(i)).configureListView();
        }
    }

    /**
     * Runs on the UI thread: listeners are registered for any new service and the store is loaded
     * again.
     */
    @Override
    public final void onServicesChanged() {
        this.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                setCatalogUpdates(true);
                startLoadTask();
            }
        });
    }

    /** The side menu opened the store while it shows: back to its first page. */
    @Override
    public void onSameScreen() {
        popAllPages();
    }

    /**
     * Each step goes through onBackPressed, so the stack is cleared and saved as it shrinks; the
     * loop stops at one page so the activity stays open.
     */
    @Override
    public final void popAllPages() {
        while (this.viewFlipper.getChildCount() > 1) {
            this.onBackPressed();
        }
    }

    /**
     * Shape that Gson writes to and reads from preferences.
     */
    private static class SavedState {
        /**
         * Detail-list states in stack order, bottom first.
         */
        List<LocalStoreState> entries = new ArrayList<LocalStoreState>();
    }

    /**
     * Static, so the saved stack outlives this activity instance. Replaced whole, never changed in
     * place.
     */
    static SavedState savedState = new SavedState();
}
