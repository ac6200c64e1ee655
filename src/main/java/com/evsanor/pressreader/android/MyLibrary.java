/*
 * Runs the downloaded-issues library screen. A ViewFlipper holds a root MyLibraryLayout, and a
 * second page is pushed when a group is selected; back, reset and an emptied library pop back to
 * the root. An anonymous MyLibraryBase turns library events into reloads of those pages. Catalog,
 * storage and network listeners refresh the pages too, and catalog and storage listeners are added
 * in onResume and removed in onPause. Search is wired lazily in onCreateOptionsMenu by inflating
 * the article view stub and linking it to the search layout. Intents can open an issue by id or by
 * order cid and date, and a storage change can offer to move internal content to external storage.
 */
package com.evsanor.pressreader.android;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.ViewFlipper;

import static com.evsanor.pressreader.android.PressReaderApp.App;
import com.evsanor.pressreader.android.core.Holder;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.StorageUtils;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.catalog.CatalogIssue;
import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;
import com.evsanor.pressreader.android.core.utils.DisplayUtils;
import com.evsanor.pressreader.android.dialog.TextViewWebViewController;
import com.evsanor.pressreader.android.mylibrary.ConfirmDeleteListener;
import com.evsanor.pressreader.android.mylibrary.CancelDeleteListener;
import com.evsanor.pressreader.android.mylibrary.LibraryAdapter2;
import com.evsanor.pressreader.android.mylibrary.LibraryAdapter;
import com.evsanor.pressreader.android.mylibrary.MyLibraryBase;
import com.evsanor.pressreader.android.mylibrary.MyLibraryLayout;
import com.evsanor.pressreader.android.search.SearchLayout;
import com.evsanor.pressreader.android.view.ArticleHtmlWebViewRoot;
import com.evsanor.pressreader.android.view.MainActivityContract;
import com.evsanor.pressreader.android.view.PendingDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MyLibrary extends MainScreenActivity implements Catalog.CatalogListener, StorageUtils.StorageListener, MainActivityContract {
    /**
     * Shared with every MyLibraryLayout that createLayout builds; its callbacks below drive the
     * flipper pages.
     */
    public MyLibraryBase libraryController;

    /**
     * Null until onCreateOptionsMenu inflates it while search is enabled. Many methods check it
     * and its visibility before acting.
     */
    ArticleHtmlWebViewRoot articleView;

    /**
     * Set in onCreateOptionsMenu and cleared to null when search is hidden, so ArticleViewListener
     * and onResume check it before use.
     */
    public SearchLayout searchLayout;

    private MenuItem editMenuItem;
    private MenuItem actionsMenuItem;
    public MenuItem addMenuItem;

    private PendingDialog pendingDialog;

    /**
     * Blocks reloadContent from raising a second transfer prompt. It is volatile so that a write
     * on one thread is seen on others; it is cleared by the dialog buttons, the move task or
     * reloadContent itself.
     */
    private volatile boolean transferInProgress = false;
    public ViewFlipper flipper;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Only tablets may rotate; phones are locked to portrait before super.onCreate runs.
        if (!DisplayUtils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);

        libraryController = new MyLibraryBase(this) {
            @Override
            public void onLibraryChanged(boolean fullReload) {
                // Every page in the flipper is updated, not only the visible one. fullReload
                // reloads each adapter's items, while otherwise each layout reloads its content.
                for (int i = 0; i < flipper.getChildCount(); i++) {
                    View view = flipper.getChildAt(i);
                    if (view instanceof MyLibraryLayout) {
                        MyLibraryLayout layout = (MyLibraryLayout) view;
                        if (fullReload) {
                            LibraryAdapter2 adapter = layout.getAdapter();
                            if (adapter != null) {
                                adapter.reloadItems();
                            }
                        } else {
                            layout.reloadContent(false, false);
                        }
                    }
                }
            }

            @Override
            public void onItemSelected(LibraryAdapter.LibraryEntry action) {
                // At most one group page is pushed this way: once the root and a child are
                // present, further selections are ignored.
                if (flipper.getChildCount() < 2) {
                    final MyLibraryLayout layout = createLayout(action.group.getTitle(), action.group.getPath());
                    flipper.addView(layout);
                    slideToPage(true);
                }
            }

            @Override
            public void onEmptyChanged(boolean isEmpty) {
                updateMenuVisibility();
                if (isEmpty) {
                    // When the library becomes empty, pages are popped from the top until only the
                    // root remains, and the title follows each pop.
                    while (flipper.getChildCount() > 1) {
                        final View currentView = flipper.getChildAt(flipper.getChildCount() - 1);
                        slideToPage(false);
                        flipper.removeView(currentView);
                        refreshTitle();
                    }
                }
                ((MyLibraryLayout) flipper.getCurrentView()).showTooltips();
            }

            @Override
            public void onItemsUpdated() {
                ((MyLibraryLayout) flipper.getCurrentView()).reloadContent(false, false);
            }

            @Override
            public void onDataChanged() {
                ((MyLibraryLayout) flipper.getCurrentView()).configureListView();
            }
        };
        setTitle(R.string.downloaded);
        setContentView(R.layout.my_library);

        // The flipper must be found before the root page is added. The root passes a null path,
        // unlike the group pages from onItemSelected.
        flipper = (ViewFlipper) findViewById(R.id.flipper);
        flipper.addView(createLayout(getString(R.string.downloaded), null));
        if (App.getConfig().adsEnabled) {
            // executeOnExecutor with the thread pool lets the ad load run in parallel rather than
            // queue behind other tasks on AsyncTask's serial executor.
            new AdLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // networkStatusView comes from the base class and may be absent; networkListener is a
        // field initialiser, so it already exists here.
        if (networkStatusView != null) {
            networkStatusView.setNetworkConnectionListener(networkListener);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes a visible article view, then pops a group page, and leaves the
        // activity only at the root.
        if (articleView != null && articleView.getVisibility() == View.VISIBLE) {
            articleView.getArticleController().close();
        } else if (flipper.getChildCount() > 1) {
            View currentView = flipper.getCurrentView();
            slideToPage(false);
            // The view is removed after showPrevious, so the flipper is already on the previous
            // page when it goes.
            flipper.removeView(currentView);
            refreshTitle();
            ((MyLibraryLayout) flipper.getCurrentView()).configureListView();
        } else {
            try {
                // An IllegalStateException thrown by the base back handling is ignored.
                super.onBackPressed();
            } catch (IllegalStateException e) {
            }
        }
    }

    /**
     * Updates the current page's breadcrumbs. When the article view is showing in search mode, the
     * action bar then switches from the custom view to a plain search-results title.
     */
    final void refreshTitle() {
        ((MyLibraryLayout) flipper.getCurrentView()).updateBreadcrumbs();
        if (articleView != null && articleView.getVisibility() == View.VISIBLE
                && TextViewWebViewController.Mode.Search.equals(articleView.getArticleController().mode)) {
            android.support.v7.app.ActionBar actionBar = getDelegate().getSupportActionBar();
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setTitle(R.string.search_results);
        }
    }

    /**
     * true slides left to the next child and false slides right to the previous one. The title is
     * refreshed for whichever page is current afterwards.
     */
    private void slideToPage(boolean next) {
        if (next) {
            flipper.setInAnimation(this, R.anim.slide_left_in);
            flipper.setOutAnimation(this, R.anim.slide_left_out);
            flipper.showNext();
        } else {
            flipper.setInAnimation(this, R.anim.slide_right_in);
            flipper.setOutAnimation(this, R.anim.slide_right_out);
            flipper.showPrevious();
        }
        refreshTitle();
    }

    @Override
    protected void onDestroy() {
        // Catalog listeners are removed here as well as in onPause, before the controller is
        // released.
        registerCatalogListeners(false);
        libraryController.release();
        if (pendingDialog != null) {
            pendingDialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(100);
        if (articleView != null
                && articleView.getArticleController() != null) {
            // The article web view's timers are resumed each time the screen returns.
            articleView.getArticleController().webView.resumeTimers();
        }
        StorageUtils.addListener(this);
        // The flag is cleared before reloadContent, so a prompt state left from before the pause
        // does not make the new check return early.
        transferInProgress = false;
        reloadContent(StorageUtils.isNewDevice(), StorageUtils.isExternalSupported());
        App.getAnalytics().trackPageView("/pressreader/library");
        App.getMyLibrary().refresh();

        // Runs on every resume as well as from onNewIntent; each extra is removed once it is
        // handled, so the same intent does not act twice.
        handleIntent();

        // The crash dialog shows only when auto-sending is off, a crash was recorded and the
        // dialog has not been turned off. crashOccurred is cleared first, so each crash asks at
        // most once.
        if (!App.getUserSettings().isAutoSendCrashReports() && App.crashOccurred
                && !App.getUserSettings().isCrashDialogDisabled()) {
            App.crashOccurred = false;
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(LayoutInflater.from(this).inflate(R.layout.crash_ocurred, null))
                    .setTitle(R.string.error_dialog_title)
                    .setPositiveButton(R.string.btn_yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Yes always turns on automatic sending and processes pending
                                    // reports with false. A ticked checkbox also stops the dialog
                                    // from appearing again.
                                    if (((CheckBox) ((android.support.v7.app.AlertDialog) dialog)
                                            .findViewById(R.id.dont_ask))
                                            .isChecked()) {
                                        App.getUserSettings().disableCrashDialog();
                                    }
                                    App.getUserSettings().setAutoSendCrashReports(true);
                                    App.getCrashReporter().processReports(false);
                                }
                            })
                    .setNegativeButton(R.string.btn_no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // No changes settings only when the checkbox is ticked: then
                                    // the dialog is disabled, auto-sending is turned off and
                                    // reports are processed with true. Without the tick nothing is
                                    // saved.
                                    if (((CheckBox) ((android.support.v7.app.AlertDialog) dialog)
                                            .findViewById(R.id.dont_ask))
                                            .isChecked()) {
                                        App.getUserSettings().disableCrashDialog();
                                        App.getUserSettings().setAutoSendCrashReports(false);
                                        App.getCrashReporter().processReports(true);
                                    }
                                }
                            }).show();
        }
        for (int i = 0; i < flipper.getChildCount(); i++) {
            ((MyLibraryLayout) flipper.getChildAt(i)).configureListView();
        }

        // Catalog listeners are added last and removed in onPause, so catalog updates reach the
        // pages only while the screen is resumed.
        registerCatalogListeners(true);

        if (searchLayout != null) {
            searchLayout.refresh();
        }
    }

    /**
     * Adds or removes this activity as a listener on the catalog of every registered service; both
     * directions walk the same service list.
     */
    private void registerCatalogListeners(boolean register) {
        for (Service service : ServiceRegistry.getServices()) {
            if (register) {
                Catalog.forService(service).addListener(MyLibrary.this);
            } else {
                Catalog.forService(service).removeListener(MyLibrary.this);
            }
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes handleIntent read the new intent, and the pages are reset to the root
        // before an issue may be opened.
        setIntent(intent);
        resetToRoot();
        handleIntent();
    }

    private void handleIntent() {
        if (getIntent().hasExtra("reloadCatalog")) {
            // reloadCatalog asks the catalog of each service returned here to update.
            for (Service service : App.getServiceCatalogs().getServices(false, false)) {
                Catalog.forService(service).update();
            }
            getIntent().removeExtra("reloadCatalog");
        }
        if (getIntent().hasExtra("issue_id")) {
            // A missing long extra defaults to 0, and any id of 0 or less opens nothing.
            long id = getIntent().getLongExtra("issue_id", 0);
            if (id > 0) {
                LibraryIssue issue = App.getMyLibrary().getIssue(id);
                if (issue != null) {
                    libraryController.openItem(issue, true);
                }
            }
            getIntent().removeExtra("issue_id");
        } else if (getIntent().hasExtra("new_order_cid")) {
            String cid = getIntent().getStringExtra("new_order_cid");
            Date issueDate = null;
            if (getIntent().hasExtra("new_order_date")) {
                try {
                    // Dashes are stripped so that a value written as year-month-day matches
                    // yyyyMMdd. A missing or unparsable date leaves issueDate null.
                    String date = getIntent().getStringExtra("new_order_date").replace("-", "");
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                    issueDate = format.parse(date);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            try {
                // An issue already in the library for that cid and date is opened directly.
                // Otherwise the catalog issue for the cid is opened on the parsed date, or on its
                // own issue date when none was parsed.
                if (!TextUtils.isEmpty(cid) && issueDate != null) {
                    LibraryIssue issue = App.getMyLibrary().findIssue(cid, issueDate);
                    if (issue != null) {
                        libraryController.openItem(issue, true);
                        return;
                    }
                }
                CatalogIssue catalogIssue = App.getCatalog().findIssue(null, cid);
                if (catalogIssue != null) {
                    libraryController.openIssueOnDate(null, catalogIssue, issueDate != null ? issueDate : catalogIssue.issueDate);
                }
            } finally {
                getIntent().removeExtra("new_order_cid");
                getIntent().removeExtra("new_order_date");
            }
        } else if (articleView != null && articleView.getVisibility() == View.VISIBLE) {
            articleView.hide(false, false);
        }
    }

    @Override
    protected void onPause() {
        registerCatalogListeners(false);

        // Any open view menu on each page is dismissed before the activity pauses.
        for (int i = 0; i < flipper.getChildCount(); i++)
            ((MyLibraryLayout) flipper.getChildAt(i)).dismissViewMenu();

        super.onPause();
        StorageUtils.removeListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.my_library, menu);

        boolean isArticleViewCreatedNewly = false;
        // The search layout is the action view of the search item. When search is off in the
        // config or the catalog is account based, the item is hidden and the field is set to null.
        searchLayout = (SearchLayout) android.support.v4.view.MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
        MenuItem search = menu.findItem(R.id.menu_search);
        if (searchLayout != null) {
            boolean isAccountBasedCatalog = App.getServiceCatalogs().isAccountBasedCatalog();
            if (App.getConfig().isSearchEnabled() && !isAccountBasedCatalog) {
                search.setVisible(true);
                searchLayout.setVisibility(View.VISIBLE);
                searchLayout.refresh();
            } else {
                search.setVisible(false);
                searchLayout.setVisibility(View.GONE);
                searchLayout = null;
            }
        }

        if (searchLayout != null) {
            // The article view is created only once, the first time search is enabled; later menu
            // rebuilds reuse it.
            if (articleView == null) {
                ViewStub viewStub = (ViewStub) findViewById(R.id.viewStubArticleHtmlWebViewRoot);
                if (viewStub != null) {
                    // After inflation the stub has replaced itself in the layout, so findViewById
                    // no longer returns it and inflate is skipped.
                    viewStub.inflate();
                }

                isArticleViewCreatedNewly = true;
                articleView = (ArticleHtmlWebViewRoot) findViewById(R.id.articleViewHTMLRoot);
                // It starts invisible, and the visibility checks elsewhere treat it as not showing
                // until it is opened.
                articleView.setVisibility(View.INVISIBLE);
                articleView.setMyLibraryClickFinish(false);
                articleView.listener = new ArticleViewListener(this);
            }

            if (articleView != null) {
                articleView.setSearchLayout(searchLayout);
                // Each menu rebuild links the search controller to a new SearchCallback for this
                // activity.
                searchLayout.getController().listener = new SearchCallback(this);
                if (isArticleViewCreatedNewly) {
                    // Search-mode init runs only when the view was created in this call.
                    articleView.init(null, null, null, TextViewWebViewController.Mode.Search);
                }
            }
        }
        editMenuItem = menu.findItem(R.id.menu_edit_mode);
        // Shown only on tablets here; updateMenuVisibility narrows this further.
        editMenuItem.setVisible(DisplayUtils.isTablet());

        actionsMenuItem = menu.findItem(R.id.menu_actions);
        addMenuItem = menu.findItem(R.id.menu_add);

        updateMenuVisibility();

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * While the article view is showing, edit, actions and add are hidden. Otherwise all three are
     * shown, and edit is then limited to tablets whose current page has a non-empty adapter. The
     * items are null before the first menu is created, hence the null checks.
     */
    private void updateMenuVisibility() {
        if (articleView != null && articleView.getVisibility() == View.VISIBLE) {
            MenuItem[] menuItems = {editMenuItem, actionsMenuItem, addMenuItem};
            for (MenuItem menuItem : menuItems) {
                if (menuItem != null) {
                    menuItem.setVisible(false);
                }
            }
        } else {
            MenuItem[] menuItems = {editMenuItem, actionsMenuItem, addMenuItem};
            for (MenuItem menuItem : menuItems) {
                if (menuItem != null) {
                    menuItem.setVisible(true);
                }
            }
            LibraryAdapter2 adapter = ((MyLibraryLayout) flipper.getCurrentView()).getAdapter();
            if (editMenuItem != null) editMenuItem.setVisible(adapter != null
                    && !adapter.isEmpty() && DisplayUtils.isTablet());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_edit_mode) {
            setEditMode(true);
            return true;
        } else if (item.getItemId() == R.id.menu_actions) {
            View view = flipper.getCurrentView();
            if (view instanceof MyLibraryLayout) {
                ((MyLibraryLayout) view).showViewMenu(findViewById(R.id.menu_actions));
            }
            return true;
        } else if (item.getItemId() == R.id.menu_add) {
            // The add item falls through to the base handler after starting the publications
            // activity.
            startActivity(App.getIntents().getPublicationsIntent().putExtra("restore_state", true));
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key opens the same view menu as the actions item when the current page
        // is a library layout.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            View view = flipper.getCurrentView();
            if (view instanceof MyLibraryLayout) {
                ((MyLibraryLayout) view).showViewMenu(findViewById(R.id.menu_actions));
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Request code 1 with result code 3 reselects the library's last selected entry, which
            // can push a group page through onItemSelected.
            case 1:
                switch (resultCode) {
                    case 3:
                        libraryController.onItemSelected(App.getMyLibrary().lastSelection);
                        break;

                }
                break;
        }

        // Every result is also forwarded to the article controller when one exists.
        if (articleView != null && articleView.getArticleController() != null) {
            articleView.getArticleController().onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Offers the transfer only when the device is new, external storage is supported and internal
     * storage holds content; in every other case the flag is cleared at once.
     */
    public final void reloadContent(boolean newDevice, boolean isExternalSupported) {
        // The dialog is posted to the UI thread, so this method returns before the user answers.
        // The flag stays set until the user answers when the dialog was posted.
        if (transferInProgress) return;
        transferInProgress = true;

        if (newDevice && isExternalSupported && StorageUtils.hasInternalContent()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // handled makes Yes and No take effect once; any later click on either button
                    // is ignored.
                    final Holder<Boolean> handled = new Holder<Boolean>(false);

                    android.support.v7.app.AlertDialog.Builder d = new android.support.v7.app.AlertDialog.Builder(MyLibrary.this)
                            .setCancelable(false)
                            .setMessage(R.string.dlg_confirm_transfer_internal_memory)
                            .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int which) {
                                    if (!handled.value) {
                                        handled.value = true;
                                        dialog.cancel();

                                        // A progress dialog is shown during the move.
                                        // onPostExecute dismisses it only while it is showing and
                                        // the activity is not finishing, then refreshes the
                                        // current page and clears the flag.
                                        final ProgressDialog progress = ProgressDialog.show(MyLibrary.this, "", getString(R.string.dlg_processing));
                                        new AsyncTask<Void, Void, Void>() {

                                            @Override
                                            protected Void doInBackground(Void... params) {
                                                // Moves content from internal storage to
                                                // StorageUtils.getDefaultStorageDir(true) off the UI thread,
                                                // while a progress dialog is shown.
                                                StorageUtils.moveContent(StorageUtils.getInternalStorage(), StorageUtils.getDefaultStorageDir(true));
                                                return null;
                                            }

                                            @Override
                                            protected void onPostExecute(Void result) {
                                                if (progress.isShowing() && !isFinishing()) {
                                                    progress.dismiss();
                                                }
                                                ((MyLibraryLayout) flipper.getCurrentView()).configureListView();
                                                transferInProgress = false;
                                            }

                                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }
                            })
                            .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!handled.value) {
                                        handled.value = true;
                                        dialog.cancel();
                                        // No leaves content where it is and makes internal storage
                                        // the current storage.
                                        StorageUtils.setCurrentStorage(StorageUtils.getInternalStorage());
                                        transferInProgress = false;
                                    }
                                }
                            });
                    d.show();
                }
            });
        } else {
            transferInProgress = false;
        }
    }

    /**
     * External storage came or went: the pages show what can be read now, and content left in
     * internal memory may be moved to the card that came.
     */
    @Override
    public final void onStorageStateChanged(boolean readable, boolean writable) {
        // Pages are reconfigured before the transfer check runs.
        for (int i = 0; i < flipper.getChildCount(); i++) {
            ((MyLibraryLayout) flipper.getChildAt(i)).configureListView();
        }
        reloadContent(StorageUtils.isNewDevice(), StorageUtils.isExternalSupported());
    }

    /**
     * Every page shares libraryController; the root is created with a null path.
     */
    public MyLibraryLayout createLayout(String title, String path) {
        return new MyLibraryLayout(this, null, libraryController, title, path);
    }

    /** The side menu opened the library while it is showing: back to its first page. */
    @Override
    public final void onSameScreen() {
        resetToRoot();
    }

    /**
     * Closes a visible article view, then pops pages from the top until only the root is left,
     * refreshing the title once at the end.
     */
    public final void resetToRoot() {
        if (articleView != null && articleView.getVisibility() == View.VISIBLE) {
            articleView.getArticleController().close();
        }
        while (flipper.getChildCount() > 1) {
            final View currentView = flipper.getCurrentView();
            slideToPage(false);
            flipper.removeView(currentView);
        }
        refreshTitle();
    }

    /**
     * Deselects all items on every page, not only the current one.
     */
    private void clearEditSelection() {
        for (int i = 0; i < flipper.getChildCount(); i++) {
            View view = flipper.getChildAt(i);
            if (view instanceof MyLibraryLayout) {
                LibraryAdapter2 adapter = ((MyLibraryLayout) view).getAdapter();
                if (adapter != null) adapter.setAllSelected(false);
            }
        }
    }

    /**
     * Turning edit mode off finishes any active action mode and clears the selections. Turning it
     * on starts a support action mode whose callback puts the controller into multi-select.
     */
    public final void setEditMode(boolean isEditMode) {
        if (!isEditMode) {
            if (libraryController.actionMode != null)
                libraryController.actionMode.finish();
            clearEditSelection();
        } else {
            final android.support.v7.view.ActionMode.Callback callback = new android.support.v7.view.ActionMode.Callback() {

                @Override
                public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
                    libraryController.setActionMenu(mode, menu);

                    // multiSelect is set before configureListView, so the current page is rebuilt
                    // for selection.
                    libraryController.multiSelect = true;
                    ((MyLibraryLayout) flipper.getCurrentView()).configureListView();

                    mode.getMenuInflater().inflate(R.menu.my_library_edit_mode, menu);
                    // On tablets from Honeycomb on, select-all and select-none always appear in
                    // the bar with their text.
                    if (DisplayUtils.isTablet() && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        menu.findItem(R.id.my_library_edit_toolbar_all).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
                        menu.findItem(R.id.my_library_edit_toolbar_none).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
                    }
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
                    // false reports that the menu was not changed.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
                    LibraryAdapter2 adapter = ((MyLibraryLayout) flipper.getCurrentView())
                            .getAdapter();
                    if (item.getItemId() == R.id.my_library_edit_toolbar_all) {
                        if (adapter != null) adapter.setAllSelected(true);
                    } else if (item.getItemId() == R.id.my_library_edit_toolbar_none) {
                        if (adapter != null) adapter.setAllSelected(false);
                    } else if (item.getItemId() == R.id.my_library_edit_toolbar_lock) {
                        if (adapter != null) adapter.setSelectionLocked(true);
                    } else if (item.getItemId() == R.id.my_library_edit_toolbar_unlock) {
                        if (adapter != null) adapter.setSelectionLocked(false);
                    } else if (item.getItemId() == R.id.my_library_edit_toolbar_delete) {
                        if (adapter != null) {
                            // Delete asks for confirmation first, and both the confirm and cancel
                            // listeners receive the adapter.
                            new android.support.v7.app.AlertDialog.Builder(adapter.getContext()).setTitle(R.string.confirmation)
                                    .setMessage(R.string.dlg_confirm_delete_my_library_selected_items)
                                    .setPositiveButton(R.string.btn_yes,
                                            new ConfirmDeleteListener(adapter))
                                    .setNegativeButton(R.string.btn_no,
                                            new CancelDeleteListener(
                                                    adapter)).show();
                        }
                    }
                    return true;
                }

                @Override
                public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
                    // However the mode ends, the controller's action menu is cleared, multi-select
                    // is turned off and every page's selection is cleared.
                    libraryController.setActionMenu(null, null);
                    libraryController.multiSelect = false;
                    clearEditSelection();
                }

            };
            getDelegate().startSupportActionMode(callback);
        }
    }

    /**
     * Any connection change reconfigures every page in the flipper.
     */
    NetworkMonitor.NetworkConnectionListener networkListener = new NetworkMonitor.NetworkConnectionListener() {
        @Override
        public final void onConnectionChanged(final boolean isOnline) {
            for (int i = 0; i < flipper.getChildCount(); i++) {
                ((MyLibraryLayout) flipper.getChildAt(i)).configureListView();
            }
        }
    };

    @Override
    public final void onCatalogUpdated(Catalog catalog, boolean isUpdated,
            List<CatalogIssue> issues) {
        // The pages are reconfigured through runOnUiThread, so this callback works whichever
        // thread the catalog calls it on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < flipper.getChildCount(); i++) {
                    ((MyLibraryLayout) flipper.getChildAt(i)).configureListView();
                }
            }
        });
    }

    @Override
    public final void onCatalogChanged(Catalog catalog) {
    }
}
