/*
 * Shows one page of the local store: the catalog issues that match the NewspaperFilter held in a
 * LocalStoreState, next to a filter panel of publication sections. Issues come from loadIssues,
 * which is called from AsyncTask background work and from the list's adapter factory. The results
 * are then pushed into a HorizontalAdapter through applyResults or setIssues. Clicks on issues or
 * sections clone the current filter, narrow it, and pass it to the host activity's
 * NavigationCallback. Sort changes reach every page of this type in the activity's ViewFlipper.
 * Catalog callbacks either reload the list or patch issues in place.
 */
package com.evsanor.pressreader.android.localstore;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.evsanor.pressreader.android.LocalStore;
import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.catalog.CatalogIssue;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.db.ServiceCatalog;
import com.evsanor.pressreader.android.core.utils.DisplayUtils;
import com.evsanor.pressreader.android.core.utils.SetUtils;
import com.evsanor.pressreader.android.tooltips.ToolTipController;
import com.evsanor.pressreader.android.tooltips.ToolTipView;
import com.evsanor.pressreader.android.view.ListLayout;
import com.evsanor.pressreader.android.view.ListOptions;
import com.evsanor.pressreader.android.view.MenuEntry;

import java.util.HashMap;
import java.util.List;

/**
 * Acts as a page in the LocalStore activity's flipper and listens to catalog changes; the host
 * context must be both a LocalStore and a NavigationCallback, because both casts are made on it.
 */
public class LocalStoreDetailedList extends LocalStoreDetailedListBase implements Catalog.CatalogListener, Page {
    /**
     * Supplies the service list when the state asks for cached services, and answers whether an
     * issue is in the cloud.
     */
    private final LocalStoreSource cache;
    /**
     * The host context cast to NavigationCallback; a context that does not implement it makes the
     * constructor throw ClassCastException.
     */
    private final NavigationCallback listener;
    /**
     * Filter and position state of this page; the constructor and sort/search setters mutate it,
     * while getState hands out a clone.
     */
    private final LocalStoreState state;
    private ToolTipController tipView;

    /**
     * Bundles the issues, the paging config and the adjusted filter from one loadIssues call, so
     * the adapter gets matching values.
     */
    private static final class LoadResult {
        List<CatalogIssue> items;
        HorizontalAdapter.LoadState config;
        NewspaperFilter filter;

        private LoadResult() {
        }
    }

    // Prepares a grouped, paged copy of the filter and loads the matching issues.
    private static LoadResult loadIssues(NewspaperFilter newspaperFilter) {
        // This sets fullLoad on the caller's object, which every caller here has already cloned
        // from the state filter.
        newspaperFilter.fullLoad = true;
        LoadResult loadResult = new LoadResult();
        // Grouping, service catalog and catalogIssue are changed only on this copy, so the
        // caller's filter keeps its settings.
        loadResult.filter = (NewspaperFilter) newspaperFilter.clone();
        loadResult.filter.grouped = true;
        loadResult.config = new HorizontalAdapter.LoadState();
        // Ten issues per page on phones, twenty on tablets.
        loadResult.config.pageSize = DisplayUtils.isTablet() ? 20 : 10;
        loadResult.filter.fullLoad = true;
        loadResult.config.grouped = loadResult.filter.canGroup();
        // A search gives a flat list: a non-empty searchText turns grouping off in both the query
        // filter and the adapter config, even when canGroup allowed it.
        if (!TextUtils.isEmpty(loadResult.filter.searchText)) {
            loadResult.filter.grouped = false;
            loadResult.config.grouped = false;
        }
        // The query always uses the default service catalog, whatever the caller's filter held.
        loadResult.filter.serviceCatalog = ServiceCatalog.DEFAULT;
        loadResult.items = PressReaderApp.App.getCatalog().getIssues(loadResult.filter);
        // For searches, the filter kept with the results drops its catalogIssue; issue clicks
        // later clone this filter and set their own issue.
        if (!TextUtils.isEmpty(loadResult.filter.searchText)) {
            loadResult.filter.catalogIssue = null;
        }
        return loadResult;
    }

    /**
     * Order matters: the filter is marked detailed before refresh builds the panel, and the tip
     * controller is created after the views exist, then shown at once.
     */
    public LocalStoreDetailedList(Context context, LocalStoreSource cache, LocalStoreState state) {
        super(context, null);
        this.cache = cache;
        this.state = state;
        this.state.filter.detailed = true;
        this.listener = (NavigationCallback) context;
        this.listLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Each list row carries a list of issues; the row's first issue is the one opened.
                HorizontalAdapter.Item.ItemEntry itemEntry = (HorizontalAdapter.Item.ItemEntry) adapterView.getAdapter().getItem(position);
                // Cloned so the opened page gets its own filter rather than sharing this page's
                // state object.
                NewspaperFilter filter = (NewspaperFilter) LocalStoreDetailedList.this.state.filter.clone();
                filter.catalogIssue = itemEntry.issues.get(0);
                LocalStoreDetailedList.this.listener.openFilter(filter);
            }
        });
        this.listLayout.setEmptyHint(getContext().getString(R.string.local_store_nothing_found));
        this.listLayout.setFastScrollEnabled(true);
        if (DisplayUtils.isTablet()) {
            this.filterPanel.listLayout.setType(ListLayout.TYPE_LIST, R.layout.local_store_filter_panel_accortion_list_view);
        }
        refresh();
        this.tipView = new ToolTipController((Activity) getContext(), LayoutInflater.from(getContext()).inflate(R.layout.tooltip_localstore_details, null)) {
            @Override
            protected final void prepare() {
                SetUtils.addAll(this.hiddenTips, new String[]{"localstore_tools_details_invisibility"});
            }

            @Override
            protected final void onDismiss() {
                PressReaderApp.App.getUserSettings();
                SetUtils.addAll(this.hiddenTips, new String[]{"localstore_tools_details_invisibility"});
            }

            @Override
            protected final void setupView(View view) {
                // Top margin for both tips is the action-bar height resource minus 5dp; for
                // example 112px at density 2.0 gives 112 - 10 = 102px.
                int dimensionPixelOffset = (int) (((float) LocalStoreDetailedList.this.getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material)) - (5.0f * DisplayUtils.density));
                ToolTipView toolTipView = (ToolTipView) view.findViewById(R.id.tipsBreadcrumbs);
                ToolTipView toolTipView2 = (ToolTipView) view.findViewById(R.id.tipsViewModes);
                toolTipView.getTextView().setText(R.string.tips_breadcrumbs);
                toolTipView2.getTextView().setText(R.string.tips_view_modes);
                ((RelativeLayout.LayoutParams) toolTipView.getLayoutParams()).topMargin = dimensionPixelOffset;
                // The breadcrumbs tip is shown only on tablets.
                toolTipView.setVisibility(DisplayUtils.isTablet() ? View.VISIBLE : View.GONE);
                toolTipView.setArrowVisibility(false, true, false, false);
                ((RelativeLayout.LayoutParams) toolTipView2.getLayoutParams()).topMargin = dimensionPixelOffset;
                toolTipView2.setArrowVisibility(false, true, false, false);
                ((LinearLayout.LayoutParams) toolTipView2.contentView.getLayoutParams()).gravity = Gravity.RIGHT;
                if (DisplayUtils.isTablet()) {
                    // On tablets the view-mode tip text is capped at 160dp, which is 320px at
                    // density 2.0.
                    toolTipView2.getTextView().setMaxWidth((int) (160.0f * DisplayUtils.density));
                }
            }

            @Override
            public final boolean canShow() {
                SearchView searchLayout = LocalStoreDetailedList.this.getSearchLayout();
                // Tips show only when the search box is absent, or unfocused with an empty query,
                // and the base check passes, the page is visible, and no tip is already showing.
                return (searchLayout == null || !searchLayout.isFocused() && TextUtils.isEmpty(searchLayout.getQuery())) && super.canShow() && LocalStoreDetailedList.this.getVisibility() == View.VISIBLE && !isShowing();
            }
        };
        this.tipView.showDelayed(0L);
    }

    @Override
    public SearchView getSearchLayout() {
        return ((LocalStore) getContext()).searchView;
    }

    @Override
    public void onDetachedFromWindow() {
        // Tips, the section adapter and the panel list are released before super, while this view
        // still holds its references.
        this.tipView.release();
        SectionAdapter sectionAdapter = (SectionAdapter) this.filterPanel.listLayout.getAdapter();
        if (sectionAdapter != null) {
            sectionAdapter.release();
        }
        this.filterPanel.listLayout.release();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onHorizontalScroll(int index) {
        if (this.listener != null) {
            // A horizontal scroll to a breadcrumb index asks the host to pop back to that page.
            this.listener.popToPage(index);
        }
    }

    @Override
    public final NewspapersBaseAdapter.ViewMode getDefaultViewMode() {
        // The view mode is stored under "local_store_view_mode"; when none is stored, tablets
        // default to Grid and phones to GridHorizontal.
        return PressReaderApp.App.getUserSettings().getViewMode("local_store_view_mode", DisplayUtils.isTablet() ? NewspapersBaseAdapter.ViewMode.Grid : NewspapersBaseAdapter.ViewMode.GridHorizontal);
    }

    @Override
    public final void setViewMode(NewspapersBaseAdapter.ViewMode viewMode) {
        PressReaderApp.App.getUserSettings().setViewMode(viewMode, "local_store_view_mode");
    }

    @Override
    public final void initialize() {
        LayoutInflater.from(getContext()).inflate(DisplayUtils.isTablet() ? R.layout.local_store_detailed_tablet : R.layout.local_store_detailed_phone, this);
    }

    /**
     * Saves the sort mode, then applies it to every LocalStoreDetailedList child of the flipper,
     * walking from the last child to the first, so stacked pages stay in step with this one.
     */
    final void setSortTypeAll(NewspaperFilter.SortMode sortMode) {
        PressReaderApp.App.getUserSettings().setSortMode(sortMode);
        for (int i = getActivityViewFlipper().getChildCount() - 1; i >= 0; i--) {
            View page = getActivityViewFlipper().getChildAt(i);
            if (page instanceof LocalStoreDetailedList) {
                ((LocalStoreDetailedList) page).setSortType(sortMode);
            }
        }
    }

    private void setSortType(NewspaperFilter.SortMode sortMode) {
        // A page already using this sort skips the reload and the scroll to top.
        if (!this.state.filter.sortMode.equals(sortMode)) {
            this.state.filter.sortMode = sortMode;
            reloadContent(true, false);
            scrollToTop();
        }
    }

    /**
     * A full reload re-queries with the new text, and refresh then passes the same text to the
     * filter panel adapter.
     */
    public void setSearchText(String searchText) {
        this.state.filter.searchText = searchText;
        reloadContent(true, false);
        refresh();
    }

    @Override
    public final void configureListView() {
        reloadContent(false, true);
        final NewspaperFilter newspaperFilter = (NewspaperFilter) this.state.filter.clone();
        newspaperFilter.fullLoad = true;
        // Any earlier load is cancelled before loadTask is replaced, so a stale task cannot apply
        // older results.
        cancelLoad();
        this.loadTask = new AsyncTask<Void, Void, Object>() {
            @Override
            protected final Object doInBackground(Void... params) {
                return loadIssues(newspaperFilter);
            }

            @Override
            protected final void onPostExecute(Object obj) {
                // Results are dropped when the task was cancelled or the activity is finishing.
                if (!isCancelled() && !((Activity) LocalStoreDetailedList.this.getContext()).isFinishing()) {
                    LoadResult loadResult = (LoadResult) obj;
                    // applyResults needs an adapter, so it is skipped while none is installed;
                    // refresh still runs.
                    if (((HorizontalAdapter) LocalStoreDetailedList.this.listLayout.getAdapter()) != null) {
                        LocalStoreDetailedList.this.applyResults(loadResult.items, true, newspaperFilter);
                    }
                    LocalStoreDetailedList.this.refresh();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Returns a copy of the state and records the id of the first issue in the first visible row.
     * On restore, reloadContent uses that id to scroll back to the row.
     */
    public LocalStoreState getState() {
        LocalStoreState localStoreState = (LocalStoreState) this.state.clone();
        localStoreState.firstIssueId = null;
        HorizontalAdapter horizontalAdapter = (HorizontalAdapter) this.listLayout.getAdapter();
        if (horizontalAdapter != null) {
            int firstVisiblePosition = this.listLayout.getFirstVisiblePosition();
            if (horizontalAdapter.getCount() > 0 && firstVisiblePosition >= 0 && firstVisiblePosition >= 0 && firstVisiblePosition < horizontalAdapter.getCount() && horizontalAdapter.getCount() > 0) {
                HorizontalAdapter.Item.ItemEntry itemEntry = (HorizontalAdapter.Item.ItemEntry) horizontalAdapter.getItem(firstVisiblePosition);
                if (!itemEntry.issues.isEmpty()) {
                    localStoreState.firstIssueId = itemEntry.issues.get(0).id;
                }
            }
        }
        return localStoreState;
    }

    @Override
    public final boolean validateServices() {
        boolean z = false;
        syncServices();
        List<Service> list = this.state.filter.services;
        for (int i = 0; i < list.size(); i++) {
            Service service = list.get(i);
            if (service != ServiceRegistry.get(Long.valueOf(service.id))) {
                Service replacement = ServiceRegistry.get(service.name);
                if (replacement == null) {
                    return z;
                }
                list.remove(i);
                list.add(i, replacement);
                this.filterPanel.listLayout.setAdapter(null);
            }
        }
        return true;
    }

    @Override
    public String getTitle() {
        return this.state.filter.title;
    }

    @Override
    public final void refreshSearch() {
        // Refreshing the search only closes any open view menu on this page.
        dismissViewMenu();
    }

    @Override
    public final void onActivated() {
        // Each time the page comes back to the front, its tips may show again.
        this.tipView.showDelayed(0L);
    }

    /** The page is covered or the screen paused: its menu and tips go. */
    @Override
    public final void onDeactivated() {
        dismissViewMenu();
        this.tipView.dismiss();
    }

    @Override
    public final boolean isRootPage() {
        return this.state.isRoot;
    }

    private void syncServices() {
        // Only states flagged servicesFromCache follow the cache; other states keep their own
        // service list.
        if (this.state.servicesFromCache) {
            this.state.filter.services = this.cache.getServices();
        }
    }

    @Override
    public final void reloadContent(boolean forceReload, boolean goToPosition) {
        boolean fullReload;
        Activity activity = (Activity) getContext();
        if (!this.detached && this.listLayout != null && activity != null && !activity.isFinishing()) {
            syncServices();
            applyViewMode();
            final String firstIssueId = this.state.firstIssueId;
            // The saved first issue id is used once: it is cleared here and captured for the new
            // adapter's onLoaded.
            this.state.firstIssueId = null;
            if (forceReload || this.listLayout.getAdapter() == null || this.listLayout.getAdapter().getCount() == 0) {
                fullReload = true;
            } else {
                fullReload = false;
            }
            final NewspaperFilter newspaperFilter = (NewspaperFilter) this.state.filter.clone();
            newspaperFilter.fullLoad = true;
            if (fullReload) {
                cancelLoad();
                // The adapter being replaced is captured so onLoaded can release it after the new
                // one is in place.
                final HorizontalAdapter horizontalAdapter = (HorizontalAdapter) this.listLayout.getAdapter();
                this.listLayout.setAdapterFactory(new ListLayout.AdapterFactory() {
                    // Set by createAdapter before updateFilter is posted, so the Runnable reads
                    // this load's results.
                    LoadResult result;
                    private Runnable updateFilter = new Runnable() {
                        @Override
                        public final void run() {
                            boolean autoLoad = true;
                            SectionAdapter sectionAdapter = (SectionAdapter) LocalStoreDetailedList.this.filterPanel.listLayout.getAdapter();
                            if (sectionAdapter != null) {
                                // Section auto-loading is enabled only when this page allows it
                                // and the load returned more than one item; for example, a single
                                // result turns it off.
                                if (!LocalStoreDetailedList.this.isAutoLoadEnabled() || result.items.size() <= 1) {
                                    autoLoad = false;
                                }
                                sectionAdapter.setAutoLoadEnabled(autoLoad);
                            }
                        }
                    };

                    @Override
                    public final void onLoaded() {
                        if (horizontalAdapter != null) {
                            horizontalAdapter.release();
                        }
                        HorizontalAdapter horizontalAdapter = (HorizontalAdapter) LocalStoreDetailedList.this.listLayout.getAdapter();
                        if (!TextUtils.isEmpty(firstIssueId) && horizontalAdapter != null) {
                            int position = horizontalAdapter.indexOf(firstIssueId);
                            // Only a found position above zero moves the list; a zero or negative
                            // result leaves it where it is.
                            if (position > 0) {
                                LocalStoreDetailedList.this.listLayout.setPosition(position);
                            }
                        }
                        LocalStoreDetailedList.this.filterPanel.update();
                    }

                    @Override
                    public final ListAdapter createAdapter() {
                        this.result = loadIssues(newspaperFilter);
                        // Posted to the panel's view, so the section adapter is changed on that
                        // view's thread rather than inside createAdapter.
                        LocalStoreDetailedList.this.filterPanel.listLayout.post(this.updateFilter);
                        HorizontalAdapter adapter = new HorizontalAdapter(LocalStoreDetailedList.this.getContext(), LocalStoreDetailedList.this.layoutMetrics, LocalStoreDetailedList.this.drawableCache, this.result.filter, this.result.items, this.result.config, LocalStoreDetailedList.this.viewMode, LocalStoreDetailedList.this.cache) {
                            @Override
                            protected final boolean isAvailable(CatalogIssue catalogIssue) {
                                // An issue counts as available when the cache reports its cid and
                                // issue date as in the cloud.
                                return LocalStoreDetailedList.this.cache.isInCloud(catalogIssue.cid, catalogIssue.issueDate);
                            }

                            @Override
                            public final int getItemWidth() {
                                // Item width is the column width less 22dp; for example, a 300px
                                // column at density 2.0 gives 256px.
                                return (int) (((float) this.metrics.columnWidth) - (22.0f * DisplayUtils.density));
                            }

                            @Override
                            protected final int getItemOffset() {
                                // Newsstand mode offsets items by the left margin less the
                                // shadow's left inset; other modes use contentOffset.
                                return this.viewMode.equals(NewspapersBaseAdapter.ViewMode.Newsstand) ? this.metrics.leftMargin - LocalStoreDetailedList.this.shadowRect.left : LocalStoreDetailedList.this.contentOffset;
                            }

                            @Override
                            protected final boolean isLocalStore() {
                                return true;
                            }
                        };
                        adapter.viewMode = LocalStoreDetailedList.this.viewMode;
                        adapter.itemListener = new HorizontalAdapter.ItemListener() {
                            @Override
                            public final void onIssueClick(CatalogIssue catalogIssue) {
                                // Opens from the loaded filter, which keeps the grouping and
                                // service catalog of this load, with only the clicked issue added.
                                NewspaperFilter filter = (NewspaperFilter) result.filter.clone();
                                filter.catalogIssue = catalogIssue;
                                LocalStoreDetailedList.this.listener.openFilter(filter);
                            }
                        };
                        return adapter;
                    }
                });
                return;
            }
            // Non-full path: the adapter already holds issues, and they are re-applied under the
            // new filter's sort mode.
            applyResults(((HorizontalAdapter) this.listLayout.getAdapter()).getIssues(), goToPosition, newspaperFilter);
        }
    }

    /**
     * Always true here; the updateFilter Runnable also requires more than one loaded item before
     * it enables section auto-loading.
     */
    public boolean isAutoLoadEnabled() {
        return true;
    }

    /**
     * Needs an installed adapter, because it is used without a null check. setIssues returns the
     * position to keep. When keepPosition is false or that position is negative, the list jumps to
     * 0; otherwise it moves only if the position changed. For example, with row 12 first visible
     * and 9 returned, it moves to 9.
     */
    private void applyResults(List<CatalogIssue> list, boolean keepPosition, NewspaperFilter newspaperFilter) {
        HorizontalAdapter horizontalAdapter = (HorizontalAdapter) this.listLayout.getAdapter();
        horizontalAdapter.viewMode = this.viewMode;
        int position = horizontalAdapter.setIssues(list, Integer.valueOf(this.listLayout.getFirstVisiblePosition()), newspaperFilter.sortMode);
        if (!keepPosition || position < 0) {
            this.listLayout.setPosition(0);
        } else if (this.listLayout.getFirstVisiblePosition() != position) {
            this.listLayout.setPosition(position);
        }
        this.filterPanel.update();
    }

    @Override
    public final void addMenuItems(List<MenuEntry> list, final ListOptions listOptions) {
        // Adds a sorting header and three sort choices; each choice is checked when it matches
        // this page's sort mode. Picking one closes the options and applies the sort to every
        // page.
        list.add(new MenuEntry(1, 0, getContext().getString(R.string.sorting), null, null));
        list.add(new MenuEntry(R.drawable.am_sorting_alphabet, PressReaderApp.App.getString(R.string.sort_alphabet), null, this.state.filter.sortMode.equals(NewspaperFilter.SortMode.Title), new MenuEntry.MenuClickListener() {
            @Override
            public final void onClick(MenuEntry menuEntry, int i) {
                listOptions.dismiss();
                LocalStoreDetailedList.this.setSortTypeAll(NewspaperFilter.SortMode.Title);
            }
        }));
        list.add(new MenuEntry(R.drawable.am_sorting_popular, getContext().getString(R.string.most_popular), null, this.state.filter.sortMode.equals(NewspaperFilter.SortMode.Rate), new MenuEntry.MenuClickListener() {
            @Override
            public final void onClick(MenuEntry menuEntry, int i) {
                listOptions.dismiss();
                LocalStoreDetailedList.this.setSortTypeAll(NewspaperFilter.SortMode.Rate);
            }
        }));
        list.add(new MenuEntry(R.drawable.am_sorting_recent, getContext().getString(R.string.most_current), null, this.state.filter.sortMode.equals(NewspaperFilter.SortMode.Date), new MenuEntry.MenuClickListener() {
            @Override
            public final void onClick(MenuEntry item, int i) {
                listOptions.dismiss();
                LocalStoreDetailedList.this.setSortTypeAll(NewspaperFilter.SortMode.Date);
            }
        }));
        // fillViewMenu then appends its own entries after the sorting ones.
        fillViewMenu(list, listOptions);
    }

    @Override
    public ViewFlipper getActivityViewFlipper() {
        return ((LocalStore) getContext()).viewFlipper;
    }

    @Override
    public final void onCatalogChanged(Catalog catalog) {
    }

    @Override
    public final void onCatalogUpdated(Catalog catalog, boolean reset, List<CatalogIssue> list) {
        refresh();
        final HorizontalAdapter horizontalAdapter = (HorizontalAdapter) this.listLayout.getAdapter();
        if (horizontalAdapter == null || horizontalAdapter.getCount() == 0) {
            reloadContent(true, false);
            return;
        }
        final NewspaperFilter newspaperFilter = (NewspaperFilter) this.state.filter.clone();
        if (reset) {
            new AsyncTask() {
                @Override
                protected final Object doInBackground(Object[] objArr) {
                    return loadIssues(newspaperFilter);
                }

                @Override
                protected final void onPostExecute(Object obj) {
                    final LoadResult loadResult = (LoadResult) obj;
                    Activity activity = (Activity) LocalStoreDetailedList.this.getContext();
                    // The new issues are applied only if the task was not cancelled and the
                    // activity is still running.
                    if (!isCancelled() && !activity.isFinishing()) {
                        HorizontalAdapter horizontalAdapter = (HorizontalAdapter) LocalStoreDetailedList.this.listLayout.getAdapter();
                        if (horizontalAdapter != null) {
                            horizontalAdapter.setIssues(loadResult.items, Integer.valueOf(LocalStoreDetailedList.this.listLayout.getFirstVisiblePosition()), LocalStoreDetailedList.this.state.filter.sortMode);
                        }
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else if (!NewspaperFilter.FilterType.Recently.equals(newspaperFilter.type)) {
            // Issues are keyed by id; if an id appears twice, the later issue replaces the earlier
            // one in the map.
            HashMap<String, CatalogIssue> hashMap = new HashMap<>(list.size());
            for (CatalogIssue next : list) {
                hashMap.put(next.id, next);
            }
            horizontalAdapter.updateIssues(hashMap);
        }
    }

    @Override
    public final void refresh() {
        syncServices();
        AllPublicationsAdapter allPublicationsAdapter = (AllPublicationsAdapter) this.filterPanel.listLayout.getAdapter();
        if (allPublicationsAdapter == null) {
            this.filterPanel.listLayout.setAdapterFactory(new ListLayout.AdapterFactory() {
                @Override
                public final void onLoaded() {
                    super.onLoaded();
                    LocalStoreDetailedList.this.filterPanel.update();
                }

                @Override
                public final ListAdapter createAdapter() {
                    AllPublicationsAdapter allPublicationsAdapter = new AllPublicationsAdapter(getContext(), LocalStoreDetailedList.this.drawableCache, LocalStoreDetailedList.this.state.filter, LocalStoreDetailedList.this.layoutMetrics) {
                        @Override
                        protected final void onDataChanged() {
                            super.onDataChanged();
                            LocalStoreDetailedList.this.filterPanel.update();
                        }

                        @Override
                        protected final List<Service> getServices() {
                            return filter.services;
                        }
                    };
                    allPublicationsAdapter.setItemListener(new SectionAdapter.SectionItemListener() {
                        @Override
                        public final void onSectionItemClick(SectionAdapter.SectionItem sectionItem) {
                            if (LocalStoreDetailedList.this.listener != null) {
                                // A section click opens the section's own filter with the
                                // section's category set, cloned so the item's filter is left
                                // unchanged.
                                NewspaperFilter newspaperFilter = (NewspaperFilter) sectionItem.filter.clone();
                                newspaperFilter.category = sectionItem.category;
                                LocalStoreDetailedList.this.listener.openFilter(newspaperFilter);
                            }
                        }
                    });
                    return allPublicationsAdapter;
                }
            });
            return;
        }
        allPublicationsAdapter.setSearchText(this.state.filter.searchText);
        allPublicationsAdapter.notifyDataSetChanged();
    }

    /**
     * Exposes whatever adapter the issue list currently holds, which may be null before the first
     * load.
     */
    public ListAdapter getAdapter() {
        return this.listLayout.getAdapter();
    }
}
