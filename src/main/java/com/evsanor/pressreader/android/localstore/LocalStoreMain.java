/*
 * Builds the local store's home page as a column of horizontal sections, one for each entry in the
 * app config's section list, plus an optional left filter panel. A sized onLayout updates
 * layoutMetrics and carouselRect, then posts relayoutTask. That task calls refreshLayouts, which
 * calls rebuildSections, which calls loadSection for each section. loadSection installs an adapter
 * factory the first time a list is seen; later passes go through reloadSection, which fetches
 * issues on a pool thread and pushes them into the existing adapter. Catalog events, library
 * events and pull to refresh share the `refreshing` flag and the section lists, and
 * onDetachedFromWindow releases them all.
 */
package com.evsanor.pressreader.android.localstore;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evsanor.pressreader.android.BaseActivity;
import com.evsanor.pressreader.android.LocalStore;
import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.MainThreadHandler;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.catalog.CatalogIssue;
import com.evsanor.pressreader.android.core.catalog.CatalogIssue.PublicationType;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.db.ServiceCatalog;
import com.evsanor.pressreader.android.core.graphics.DrawableCache;
import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;
import com.evsanor.pressreader.android.core.mylibrary.MyLibrary2;
import com.evsanor.pressreader.android.core.utils.DisplayUtils;
import com.evsanor.pressreader.android.core.utils.SetUtils;
import com.evsanor.pressreader.android.mylibrary.IssueHolder;
import com.evsanor.pressreader.android.mylibrary.LibraryAdapter2;
import com.evsanor.pressreader.android.mylibrary.LibrarySort;
import com.evsanor.pressreader.android.mylibrary.MyLibraryBase;
import com.evsanor.pressreader.android.tooltips.ToolTipController;
import com.evsanor.pressreader.android.tooltips.ToolTipView;
import com.evsanor.pressreader.android.view.CarouselView;
import com.evsanor.pressreader.android.view.ListLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LocalStoreMain extends LinearLayout implements Catalog.CatalogListener, Page
{
	/**
	 * Filter panel found in the inflated layout; it may be null, so every use checks it. On
	 * tablets it becomes an accordion list as wide as layoutMetrics.getPanelWidth().
	 */
	protected ListLayout leftPanelList;
	/**
	 * The FILTER_BUTTONS section. refreshLayouts leaves its height alone, and reloadSection
	 * rebinds it through setupListLayout instead of a catalog task.
	 */
	private ListLayout filterList;
	/**
	 * Holds the section views in configured order. rebuildSections empties and refills it, and
	 * getAllList reads its ListLayout children back.
	 */
	public final LinearLayout listContainer;
	/**
	 * Image cache shared by every adapter built here; it is released last in onDetachedFromWindow.
	 */
	public final DrawableCache imageCache = new DrawableCache();

	private final ScrollView scrollView;
    /**
     * Insets of the issue shadow drawable. Its left inset is taken off layoutMetrics.padding and
     * clamped at zero, so padding 16 with inset 6 gives 10, and inset 20 gives 0.
     */
    private final Rect shadowRect;
	/**
	 * Reload tasks started by reloadSection. Entries stay until cancelLoads cancels them all and
	 * clears the list.
	 */
	private final List<AsyncTask<Void, Void,List<CatalogIssue>>> runningTasks = new ArrayList<>();

	/**
	 * The carousel section; its current list is cast to CarouselView for auto scroll.
	 */
	private ListLayout featuredList;
	/**
	 * Set in onLayout from the measured size; it stays null until the first sized layout, and
	 * refreshLayouts and the carousel adapters read it.
	 */
	private Rect carouselRect;
	public View rootView;

	protected final LocalStoreSource dataSource;
	/**
	 * The context cast to NavigationCallback in the constructor; section, issue and see-all clicks
	 * open filters through it.
	 */
	protected final NavigationCallback callback;

	/**
	 * Phones get 90% of the base width after update, truncated to int: a width of 999 gives 899.1,
	 * which becomes 899.
	 */
	protected LayoutMetrics layoutMetrics = new LayoutMetrics()
	{
		@Override
		public final void update(int contentWidth, int contentHeight)
		{
			super.update(contentWidth, contentHeight);

			if (!DisplayUtils.isTablet())
			{
				this.width = (int) (this.width * 0.9f);
			}
		}
	};
	/**
	 * Posted from onLayout, so the sections are rebuilt on a later main-thread turn instead of
	 * inside the current layout pass.
	 */
	protected Runnable relayoutTask = new Runnable()
	{
		@Override
		public final void run()
		{
			refreshLayouts();
		}
	};

	/**
	 * Keeps the downloaded and purchase-advice sections in step with the library; the context must
	 * be an Activity for this cast.
	 */
	private MyLibraryBase libraryWatcher = new MyLibraryBase((Activity) getContext()) {
		@Override
		public final void onLibraryChanged(boolean reloadItems)
		{
			// A full rebuild is needed only when a refresh would move a list between VISIBLE and
			// GONE.
			boolean relayout = false;

			if (downloadedList != null)
			{
				LibraryAdapter2 adapter = (LibraryAdapter2) downloadedList.getAdapter();
				if (adapter != null)
				{
					// A reload re-reads all items and skips the visibility check; a refresh
					// re-reads them and then compares.
					if (reloadItems)
					{
						adapter.reloadItems();
					}
					else
					{
						adapter.refreshItems();

						// Example: the first download arrives while the list is GONE, so hasItems
						// gives VISIBLE, which differs, and relayout is set.
						if ((LibraryAdapter2.hasItems() ? View.VISIBLE : View.GONE) != downloadedList.getVisibility())
						{
							relayout = true;
						}
					}
				}
			}

			// Purchase advice is checked only on the refresh path, the same way as the downloaded
			// list.
			if (purchaseAdviceList != null && !reloadItems)
			{
				LibraryAdapter2 adapter = (LibraryAdapter2) purchaseAdviceList.getAdapter();
				adapter.refreshItems();

				int visibility = LibraryAdapter2.hasPurchases() ? View.VISIBLE : View.GONE;
				if (visibility != purchaseAdviceList.getVisibility())
				{
					relayout = true;
				}
			}

			if (relayout)
			{
				// rebuildSections recreates every section view, so one visibility change rebuilds
				// the whole page.
				rebuildSections();
			}
		}

		@Override
		public final void onItemsUpdated()
		{
			// The list may exist before its adapter factory has produced an adapter, so both are
			// checked.
			if (downloadedList != null && downloadedList.getAdapter() != null)
			{
				LibraryAdapter2 adapter = (LibraryAdapter2) downloadedList.getAdapter();
				adapter.refreshItems();
			}
		}

		@Override
		public final void onDataChanged()
		{
			// Only tells the views to rebind; the items are not re-read here.
			if (downloadedList != null && downloadedList.getAdapter() != null)
			{
				LibraryAdapter2 adapter = (LibraryAdapter2) downloadedList.getAdapter();
				adapter.notifyDataSetChanged();
			}
		}
	};
	private ListLayout favoritesList;
	/**
	 * Set to null at the start of rebuildSections, so library callbacks skip it until the
	 * DOWNLOADED case creates a new one.
	 */
	private ListLayout downloadedList;
	private ListLayout purchaseAdviceList;
	/**
	 * Set true before a RefreshTask is queued and cleared by that task on the main thread; while
	 * it is true, further refresh requests are ignored.
	 */
	public boolean refreshing;
	private ToolTipController tooltip;
	/**
	 * Pull-to-refresh container; RefreshTask and RefreshRunnable reach it directly to switch the
	 * spinner.
	 */
	final SwipeRefreshLayout refreshLayout;

	/**
	 * Builds the tip overlay from its own inflated layout. prepare and setupView read
	 * featuredList, leftPanelList and layoutMetrics at the time they run, not when the controller
	 * is created.
	 */
	public void initTooltip()
	{
		tooltip = new ToolTipController((Activity) getContext(), LayoutInflater.from(getContext()).inflate(R.layout.tooltip_localstore, null))
		{
			@Override
			protected final void prepare()
			{
				PressReaderApp.App.getUserSettings();
				// Both tips start hidden and are re-enabled below only when their list is missing
				// or empty. setupView shows a tip while its key is in hiddenTips, so the names
				// read the other way round.
				SetUtils.addAll(hiddenTips, new String[]{
						"localstore_accordion_tools_invisibility",
						"localstore_featured_tools_invisibility"
				});

				if (featuredList == null || featuredList.getAdapter() == null || featuredList.getAdapter().getCount() == 0)
				{
					hiddenTips.remove("localstore_featured_tools_invisibility");
				}
				if (leftPanelList != null)
				{
					if (leftPanelList.getAdapter() == null || leftPanelList.getAdapter().getCount() == 0)
					{
						hiddenTips.remove("localstore_accordion_tools_invisibility");
					}
				}

			}

			@Override
			public final boolean canShow()
			{
				// A tip shows only while this page is visible and has not been dismissed, on top
				// of the base rule.
				return super.canShow() && LocalStoreMain.this.getVisibility() == View.VISIBLE && !isDismissed();
			}

			@Override
			protected final void setupView(View tooltipLayout)
			{
				ToolTipView leftPanel = (ToolTipView) tooltipLayout.findViewById(R.id.tipsLeftPanel);
				leftPanel.getTextView().setText(R.string.tips_accordion);
				leftPanel.setArrowVisibility(false, true, false, false);

				ToolTipView featured = (ToolTipView) tooltipLayout.findViewById(R.id.tipsFeatured);
				featured.getTextView().setText(R.string.tips_featured);
				featured.setArrowVisibility(false, true, false, false);

				featured.setVisibility(hiddenTips.contains("localstore_featured_tools_invisibility") ? View.VISIBLE : View.GONE);
				leftPanel.setVisibility(hiddenTips.contains("localstore_accordion_tools_invisibility") ? View.VISIBLE : View.GONE);

				// Tablet positions depend on the measured left panel width and content height, so
				// they are correct only after a sized layout.
				if (DisplayUtils.isTablet())
				{
					if (leftPanel.getVisibility() == View.VISIBLE)
					{
						RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) leftPanel.getLayoutParams();
						// The horizontal-center rule is cleared so the left margin, half the panel
						// width, takes effect.
						lp1.leftMargin = getLeftPanelWidth() / 2;
						lp1.getRules()[RelativeLayout.CENTER_HORIZONTAL] = 0;
						// The top margin snaps to whole menu rows. With content height 1200,
						// density 2 and rows of 96 px, h = 600 + 140 = 740, which gives 7 rows =
						// 672 px plus the action bar height.
						float h = (layoutMetrics.height / 2) + (70 * DisplayUtils.density);

						float height = getResources().getDimensionPixelOffset(R.dimen.menu_list_item_height);
						int itemCount = (int) (h / height);
						lp1.topMargin = (int) ((itemCount * height) +
								getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material));
					}

					if (featured.getVisibility() == View.VISIBLE)
					{
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ((RelativeLayout) featured.getParent()).getLayoutParams();
						// Puts the tip container level with the carousel's middle: action bar
						// height plus half the carousel height, minus 50dp. A 400 px carousel at
						// density 2 gives 200 - 100 = 100 px.
						lp.topMargin = (int) (getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material) +
								(featuredList.getLayoutParams().height / 2 - (50 * DisplayUtils.density)));


						lp.leftMargin = getLeftPanelWidth();

						RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) featured.getLayoutParams();
						// Screens up to LARGE without a big panel center the tip. Others offset it
						// by half the space right of the panel: content 1600 with panel 400 gives
						// 600.
						if (DisplayUtils.screenSize <= Configuration.SCREENLAYOUT_SIZE_LARGE && !layoutMetrics.bigPanel)
						{
							lp1.getRules()[RelativeLayout.CENTER_HORIZONTAL] = RelativeLayout.TRUE;
							lp1.leftMargin = 0;
						}
						else
						{
							lp1.getRules()[RelativeLayout.CENTER_HORIZONTAL] = 0;
							lp1.leftMargin = (layoutMetrics.contentWidth - getLeftPanelWidth()) / 2;
						}
					}
				}
				else
				{
					if (leftPanel.getVisibility() == View.VISIBLE)
					{
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) leftPanel.getLayoutParams();
						layoutParams.getRules()[RelativeLayout.CENTER_HORIZONTAL] = RelativeLayout.TRUE;
						// On phones the panel tip sits 40dp below the action bar, centered.
						layoutParams.topMargin = (int) (getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material)
								+ (40 * DisplayUtils.density));
					}

					if (featured.getVisibility() == View.VISIBLE)
					{
						LinearLayout.LayoutParams arrowLayoutParams = (LinearLayout.LayoutParams) featured.arrow.getLayoutParams();
						arrowLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;

						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ((RelativeLayout) featured.getParent()).getLayoutParams();
						// The featured tip goes 40dp below the bottom of the carousel, counted
						// from the top of the action bar.
						layoutParams.topMargin = (int) (featuredList.getLayoutParams().height + getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material)
								+ (40 * DisplayUtils.density));

						layoutParams.getRules()[RelativeLayout.CENTER_HORIZONTAL] = RelativeLayout.TRUE;
					}
				}

				if (featured.getVisibility() == View.VISIBLE)
				{
					// Scrolls back to the top so the carousel the tip points at is on screen.
					scrollView.smoothScrollTo(0, 0);
				}
			}
		};
	}

	/**
	 * Order matters: the tooltip must exist before showDelayed at the end, and refreshLayout and
	 * scrollView come from the inflated layout, so they are read only after inflation.
	 */
	public LocalStoreMain(Context context, LocalStoreSource dataSource)
	{
		super(context);

		initTooltip();

		this.dataSource = dataSource;

		this.shadowRect = LocalStoreNewspaperView.shadowRectOf(getResources().getDrawable(R.drawable.issue_shadow));
		// The context must implement NavigationCallback, or this cast throws.
		this.callback = (NavigationCallback) context;

		boolean isTablet = DisplayUtils.isTablet();

		// The phone and tablet layouts differ; the tablet one may carry the filter panel.
		rootView = LayoutInflater.from(context).inflate(isTablet
				? R.layout.local_store_main_tablet
				: R.layout.local_store_main_phone,
				this);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		refreshLayout.setColorScheme(R.color.green, R.color.blue, R.color.green, R.color.blue);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public final void onRefresh()
			{
				// Ignores a pull while a refresh is already running; RefreshTask clears the flag
				// when the catalogs finish.
				if(!refreshing)
				{
					refreshing = true;
					PressReaderApp.App.getTaskQueue().execute(new RefreshTask(LocalStoreMain.this, "Localstore manual refresh"));
				}
			}
		});
		this.scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);

		this.leftPanelList = (ListLayout) rootView.findViewById(R.id.filterPanel);
		if (this.leftPanelList != null)
		{
			if (isTablet)
			{
				this.leftPanelList.setType(ListLayout.TYPE_LIST, R.layout.local_store_filter_panel_accortion_list_view);
				// The width set here comes from metrics not yet updated; onLayout sets it again
				// once the real size is known.
				this.leftPanelList.getLayoutParams().width = layoutMetrics.getPanelWidth();
			}
			this.leftPanelList.setDividerHeight(0);
		}

		listContainer = (LinearLayout) rootView.findViewById(R.id.linked_service_container);
		// First tip attempt comes 7 s after construction; canShow still blocks it if the page is
		// hidden.
		tooltip.showDelayed(7000);
	}

	/**
	 * Measured width of the filter panel, which is 0 before it is laid out; the tablet tip
	 * placement uses it.
	 */
	public int getLeftPanelWidth()
	{
		return leftPanelList.getWidth();
	}

	@Override
	public void setVisibility(int visibility)
	{
		super.setVisibility(visibility);

		if (leftPanelList != null)
		{
			leftPanelList.setVisibility(visibility);
		}
		// Carousel auto scroll runs only while this page is visible.
		setAutoScroll(visibility == VISIBLE);
	}

	/**
	 * Both the enabled and active flags follow the argument. Before the featured section exists,
	 * nothing happens.
	 */
	public final void setAutoScroll(boolean active)
	{
		if (featuredList != null)
		{
			CarouselView list = (CarouselView) featuredList.getCurrentList();
			list.setAutoScrollEnabled(active);
			list.setAutoScrollActive(active);
		}
	}

	/**
	 * Collects only direct ListLayout children, so the spacer view added after the recently-read
	 * section is left out.
	 */
	private List<ListLayout> getAllList()
	{
		List<ListLayout> list = new ArrayList<>();
		for (int i = 0; i < listContainer.getChildCount(); i++)
		{
			if (listContainer.getChildAt(i) instanceof ListLayout)
			{
				list.add((ListLayout) listContainer.getChildAt(i));
			}
		}
		return list;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// A layout pass with zero width or height is ignored, so metrics are never updated from an
		// empty size.
		boolean resized = changed && (right - left > 0) && (bottom - top > 0);
		if (resized)
		{
			layoutMetrics.update(right - left, bottom - top);
			carouselRect = CarouselAdapter.calculateRect(right - left, bottom - top, layoutMetrics.getPanelWidth());

			if (DisplayUtils.isTablet())
			{
				if (leftPanelList != null)
				{
					// The panel and its inner list get the same width, so the list fills the
					// panel.
					leftPanelList.getLayoutParams().width = layoutMetrics.getPanelWidth();
					leftPanelList.getCurrentList().getLayoutParams().width = leftPanelList.getLayoutParams().width;
				}
			}
		}
		// Children are laid out with the metrics updated above.
		super.onLayout(changed, left, top, right, bottom);
		if (resized)
		{
			// The handler is initialized before use; the post defers the rebuild until this layout
			// pass has finished.
			MainThreadHandler.init();
			MainThreadHandler.handler.post(relayoutTask);
		}
	}

	/**
	 * Rebuilds everything, then sizes the lists. It needs carouselRect, so it must run after a
	 * sized onLayout.
	 */
	public final void refreshLayouts()
	{
		rebuildSections();
		refreshLeftPanel();

		for (ListLayout layout : getAllList())
		{
			if (layout != null && layout != featuredList && layout != filterList)
			{
				Rect rect = LocalStoreNewspaperView.shadowRectOf(getContext().getResources().getDrawable(R.drawable.issue_shadow));
				// Section height = toolbar + item height + shadow top + shadow bottom: 48 + 300 +
				// 4 + 12 = 364.
				int height = layout.getToolbarHeight() + layoutMetrics.getItemHeight() + rect.top;
				layout.setHeight(height + rect.bottom);
				layout.setToolbarTitleMarginLeft(layoutMetrics.padding);
			}
		}

		if (featuredList != null)
		{
			Rect rect = LocalStoreNewspaperView.shadowRectOf(getContext().getResources().getDrawable(R.drawable.carousel_shadow));
			// The carousel is sized from carouselRect plus the carousel shadow's top and bottom
			// insets.
			featuredList.setHeight(carouselRect.height() + rect.top + rect.bottom);
		}
	}

	/**
	 * Each section gets a freshly inflated ListLayout with no adapter, so loadSection takes its
	 * first-load path for every section.
	 */
	protected final void rebuildSections()
	{
		downloadedList = null;
		listContainer.removeAllViews();

		// Sections appear in the container in the order the config lists them.
		for (SectionType sectionType : SectionType.parseSections(getMainSections()))
		{
			switch (sectionType)
			{
				case FEATURED:
					this.featuredList = (ListLayout) LayoutInflater.from(getContext()).inflate(R.layout.local_store_main_carousel, null);
					listContainer.addView(this.featuredList);

					// The featured filter is ordered by FeaturedOrder, and loadSection leaves its
					// refresh flag unset.
					NewspaperFilter f = new NewspaperFilter(NewspaperFilter.FilterType.Featured);
					f.sortMode = NewspaperFilter.SortMode.FeaturedOrder;
					loadSection(featuredList, f, false, new HorizontalAdapter.LoadState());
					break;

				case FILTER_BUTTONS:
					this.filterList = (ListLayout) LayoutInflater.from(getContext()).inflate(R.layout.local_store_main_common_horizontal_list, null);
					this.filterList.setSelector(android.R.color.transparent);
					this.filterList.setTitle(null);
					listContainer.addView(this.filterList);
					// The filter-button row loads no catalog; setupListLayout gives it a
					// PublicationAdapter.
					setupListLayout(filterList);
					break;

				case ALL_PUBLICATIONS:
					ListLayout list = (ListLayout) LayoutInflater.from(getContext()).inflate(R.layout.local_store_main_common_horizontal_list, null);
					list.setTitle(R.string.publications);
					listContainer.addView(list);

					NewspaperFilter filter = new NewspaperFilter(NewspaperFilter.FilterType.All);
					filter.visible = false;
					loadSection(list, filter, true, new HorizontalAdapter.LoadState());
					break;

				case DOWNLOADED:
					downloadedList = (ListLayout) LayoutInflater.from(getContext()).inflate(R.layout.local_store_main_common_horizontal_list, null);
					downloadedList.setTitle(R.string.downloaded);
					listContainer.addView(downloadedList);

					NewspaperFilter filterDownloaded = new NewspaperFilter(NewspaperFilter.FilterType.Downloaded);
					loadSection(downloadedList, filterDownloaded, true, new HorizontalAdapter.LoadState());
					break;

				case PURCHASE_ADVICE:
					purchaseAdviceList = (ListLayout) LayoutInflater.from(getContext()).inflate(R.layout.local_store_main_common_horizontal_list, null);
					purchaseAdviceList.setTitle(R.string.purchase_advice);
					listContainer.addView(purchaseAdviceList);

					loadSection(purchaseAdviceList, new NewspaperFilter(NewspaperFilter.FilterType.PurchaseAdvices), true, new HorizontalAdapter.LoadState());
					break;

				case FAVORITES:
					favoritesList = (ListLayout) LayoutInflater.from(getContext()).inflate(R.layout.local_store_main_common_horizontal_list, null);
					favoritesList.setTitle(R.string.my_publications);
					listContainer.addView(favoritesList);

					loadSection(favoritesList, new NewspaperFilter(NewspaperFilter.FilterType.Favorites), true, new HorizontalAdapter.LoadState());
					break;

				case RECENTLY:
					list = (ListLayout) LayoutInflater.from(getContext()).inflate(R.layout.local_store_main_common_horizontal_list, null);
					list.setTitle(R.string.recently_read);
					listContainer.addView(list);

					loadSection(list, new NewspaperFilter(NewspaperFilter.FilterType.Recently), true, new HorizontalAdapter.LoadState());
					// A 22dp spacer after recently read, 44 px at density 2; it is a plain View,
					// so getAllList skips it.
					listContainer.addView(new View(getContext(), null), LayoutParams.MATCH_PARENT, (int) (22 * DisplayUtils.density));
					break;

				case FREE_MAGAZINES:
					addFreeSection(PublicationType.Magazine);
					break;

				case FREE_NEWSPAPERS:
					addFreeSection(PublicationType.Newspaper);
					break;

				case LINKED_SERVICE:
					// The list is copied so removing the current service leaves the data source's
					// list alone.
					List<Service> services = new ArrayList<>(dataSource.getServices());
					// Linked sections appear only with two or more services. Three services give
					// two sections, one for each service other than the current one, sorted by
					// date.
					if (services.size() > 1)
					{
						services.remove(ServiceRegistry.getCurrent());
						for (Service service : services)
						{
							ListLayout list2 = (ListLayout) LayoutInflater.from(getContext()).inflate(R.layout.local_store_main_common_horizontal_list, null);
							list2.setTitle(service.title);

							NewspaperFilter filterLinkedService = new NewspaperFilter(NewspaperFilter.FilterType.LinkedServiceWithDates);
							filterLinkedService.sortMode = NewspaperFilter.SortMode.Date;
							filterLinkedService.setService(service);
							filterLinkedService.title = service.title;
							listContainer.addView(list2);
							loadSection(list2, filterLinkedService, true, new HorizontalAdapter.LoadState());
						}
					}
					break;
			}
		}

		listContainer.requestLayout();
	}

	/**
	 * Raw section names from the app config, parsed by SectionType.parseSections.
	 */
	public String[] getMainSections()
	{
		return PressReaderApp.App.getConfig().sections;
	}

	private void setupListLayout(ListLayout list)
	{
		// The adapter is created only once. Later calls keep it and only notify it, while the
		// click listener is replaced each time.
		boolean setAdapter = list.getAdapter() == null;

		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public final void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				if (callback != null)
				{
					//noinspection ConstantConditions
					SectionAdapter.SectionItem item = (SectionAdapter.SectionItem) parent.getAdapter().getItem(position);
					// groupId is written onto the item's own filter before the clone, so the
					// opened copy carries the item's service.
					item.filter.groupId = item.service;
					callback.openFilter((NewspaperFilter) item.filter.clone());
				}
			}
		});
		if (setAdapter)
		{
			list.setAdapterFactory(new ListLayout.AdapterFactory()
			{
				@Override
				public final ListAdapter createAdapter()
				{
					// The adapter starts from an empty filter and shares the page's cache, data
					// source and metrics.
					return new PublicationAdapter(getContext(), imageCache, dataSource, new NewspaperFilter(), layoutMetrics)
					{
					};
				}
			});
		}
		else
		{
			((PublicationAdapter) list.getAdapter()).notifyDataSetChanged();
		}
	}

	private void addFreeSection(final PublicationType type)
	{
		ListLayout list = (ListLayout) LayoutInflater.from(getContext()).inflate(R.layout.local_store_main_common_horizontal_list, null);

		final NewspaperFilter filter = new NewspaperFilter(NewspaperFilter.FilterType.Free, type);

		// With showTop, the section shows all publications of the type ranked by Rate under "top"
		// titles; otherwise it shows only free ones.
		if (dataSource.showTop)
		{
			filter.type = NewspaperFilter.FilterType.All;
			filter.sortMode = NewspaperFilter.SortMode.Rate;

			list.setTitle(getContext().getString(type.equals(PublicationType.Magazine) ? R.string.top_magazines : R.string.top_newspapers));
			filter.title = getContext().getString(type.equals(PublicationType.Magazine) ? R.string.magazines : R.string.newspapers);
		}
		else
		{
			list.setTitle(getContext().getString(type.equals(PublicationType.Magazine) ? R.string.top_free_magazines : R.string.top_free_newspapers));
			filter.title = getContext().getString(type.equals(PublicationType.Magazine) ? R.string.free_magazines : R.string.free_newspapers);
		}

		listContainer.addView(list);
		loadSection(list, filter, true, new HorizontalAdapter.LoadState());
	}

	/**
	 * The first call installs a factory that builds an AllPublicationsAdapter over a blank filter;
	 * later calls only notify the existing adapter.
	 */
	private void refreshLeftPanel()
	{
		if (leftPanelList == null)
		{
			return;
		}
		ListAdapter adapter = leftPanelList.getAdapter();
		if (adapter == null)
		{
			final NewspaperFilter filter = new NewspaperFilter();
			leftPanelList.setAdapterFactory(new ListLayout.AdapterFactory()
			{
				@Override
				public final ListAdapter createAdapter()
				{
					return LocalStoreMain.this.createAdapter(filter);
				}
			});
		}
		else
		{
			((SectionAdapter) adapter).notifyDataSetChanged();
		}
	}

	/**
	 * The adapter asks the data source for services on every getServices call, so it follows
	 * service changes without being rebuilt.
	 */
	protected final ListAdapter createAdapter(NewspaperFilter filter)
	{
		Context context = getContext();
		final DrawableCache imageCache = this.imageCache;
		DisplayUtils.isTablet();

		AllPublicationsAdapter adapter = new AllPublicationsAdapter(context, imageCache, filter, layoutMetrics)
		{
			@Override
			protected final List<Service> getServices()
			{
				return dataSource.getServices();
			}
		};
		adapter.setItemListener(new SectionAdapter.SectionItemListener()
		{
			@Override
			public final void onSectionItemClick(SectionAdapter.SectionItem item)
			{
				if (callback != null)
				{
					NewspaperFilter filter = (NewspaperFilter) item.filter.clone();
					filter.groupId = item.service;
					// flag is true for every item except the one at position 0.
					filter.flag = item.position != 0;
					callback.openFilter(filter);
				}
			}
		});

		return adapter;
	}


	@Override
	public final void onActivated()
	{
		// Nothing happens until the metrics have been computed by a sized layout, because
		// loadSection would skip every section anyway.
		if (!this.layoutMetrics.ready)
		{
			return;
		}

		refreshLeftPanel();
		// Also reloads every section, because cancelLoads ends by calling reloadSection for each
		// list.
		cancelLoads();
		tooltip.showDelayed(7000);
	}

	@Override
	public final void onDeactivated()
	{
		// Stops the carousel while another page is in front.
		setAutoScroll(false);
	}

	public LocalStoreState getState()
	{
		return null;
	}

	@Override
	public String getTitle()
	{
		return getContext().getString(R.string.publications);
	}

	@Override
	public final boolean isRootPage()
	{
		return true;
	}

	/** Shows the sections' current content again. */
	@Override
	public final void configureListView()
	{
		if (this.layoutMetrics.ready)
		{
			cancelLoads();
			refreshLeftPanel();
		}
	}

	/** The hub takes its services from the data source at each load, so it is always valid. */
	@Override
	public final boolean validateServices()
	{
		return true;
	}

	@Override
	public final void refreshSearch()
	{
	}

	/**
	 * Refreshes the catalogs as a pull to refresh does, but without showing the spinner: for a
	 * store opened to show newly loaded catalogs.
	 */
	public static final class SilentRefreshCatalogsRunnable implements Runnable
	{
		/**
		 * Page whose shared refreshing flag this runnable checks and sets.
		 */
		final LocalStoreMain localStoreMain;

		public SilentRefreshCatalogsRunnable(LocalStoreMain localStoreMain)
		{
			this.localStoreMain = localStoreMain;
		}

		@Override
		public final void run()
		{
			// Same guard as the pull gesture, but the spinner's state is left as it is.
			if (!localStoreMain.refreshing)
			{
				localStoreMain.refreshing = true;
				PressReaderApp.App.getTaskQueue().execute(new RefreshTask(localStoreMain, "Localstore silent refresh"));
			}
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// The watcher is released first so library callbacks stop before the lists they touch are
		// torn down.
		libraryWatcher.release();
		tooltip.dismiss();

		for (ListLayout layout : getAllList())
		{
			if (layout != null)
			{
				// Each adapter type has its own release; the list is then detached from its
				// adapter and recycled.
				if (layout.getAdapter() instanceof HorizontalAdapter)
				{
					((HorizontalAdapter) layout.getAdapter()).release();
				}
				else if (layout.getAdapter() instanceof SectionAdapter)
				{
					((SectionAdapter) layout.getAdapter()).release();
				}
				layout.setAdapter(null);
				layout.recycle();
			}
		}

		if (leftPanelList != null)
		{
			SectionAdapter adapter = (SectionAdapter) leftPanelList.getAdapter();
			if (adapter != null)
			{
				adapter.release();
			}
			leftPanelList.recycle();
		}
		// The cache goes last, after every adapter that drew from it has been released.
		this.imageCache.release();

		super.onDetachedFromWindow();
	}

	/**
	 * loadSection sets up a section on the first call and reloads it on later calls.
	 */
	private void loadSection(final ListLayout list, final NewspaperFilter filter, boolean seeAll, final HorizontalAdapter.LoadState loadState)
	{
		if (list == null)
		{
			return;
		}

		int itemHeight = layoutMetrics.getItemHeight();
		// Returns while the metrics give no item height, so the section stays empty until the
		// relayout after a sized layout.
		if (itemHeight <= 0)
		{
			return;
		}

		if (list.getAdapter() != null)
		{
			reloadSection(list);
		}
		else
		{
			filter.visible = true;
			filter.serviceCatalog = ServiceCatalog.DEFAULT;
			loadState.loading = false;
			// Every filter but Featured is marked for refresh.
			if (!filter.type.equals(NewspaperFilter.FilterType.Featured))
			{
				filter.refresh = true;
			}

			// Linked-service filters keep the single service set on them; every other filter takes
			// the data source's current services.
			if (filter.type != NewspaperFilter.FilterType.LinkedService && filter.type != NewspaperFilter.FilterType.LinkedServiceWithDates)
			{
				filter.services = dataSource.getServices();
			}

			// Raises the load limit to maxCount, capped at 10: maxCount 25 with limit 5 gives 10,
			// maxCount 7 gives 7, and maxCount 0 or -1 leaves it alone.
			if (filter.maxCount > 0 && filter.maxCount > loadState.limit)
			{
				loadState.limit = Math.min(10, filter.maxCount);
			}
			// reloadSection reads the filter back from this tag.
			list.setTag(filter);
			list.setHideWhenEmpty(true);
			list.setAdapterFactory(new ListLayout.AdapterFactory()
			{
				@Override
				public final ListAdapter createAdapter()
				{
					final NewspapersBaseAdapter adapter;
					// Downloaded and purchase-advice sections read MyLibrary directly instead of
					// the catalog.
					if (filter.type == NewspaperFilter.FilterType.Downloaded || filter.type == NewspaperFilter.FilterType.PurchaseAdvices)
					{
						adapter = new LibraryAdapter2(getContext(), layoutMetrics, new LibrarySort(LibrarySort.SortOrder.OrderDate),
								libraryWatcher, NewspapersBaseAdapter.ViewMode.GridHorizontal)
						{
							@Override
							protected final int getLeftPadding()
							{
								// Tablets, or any mode other than GridHorizontal, pad by padding
								// minus the shadow's left inset, clamped at zero; phones in
								// GridHorizontal return 0 here.
								return DisplayUtils.isTablet() || !viewMode.equals(NewspapersBaseAdapter.ViewMode.GridHorizontal) ?
										Math.max(0, layoutMetrics.padding - shadowRect.left) : 0;
							}

							@Override
							protected final List<LibraryIssue> getIssues()
							{
								MyLibrary2 library = PressReaderApp.App.getMyLibrary();
								return filter.type == NewspaperFilter.FilterType.Downloaded ?
										library.getDownloaded() :
										library.getPurchased();
							}

							@Override
							protected final LibraryIssue getSelectedIssue()
							{
								return null;
							}
						};
						if (!DisplayUtils.isTablet())
						{
							adapter.setLeftPadding(Math.max(0, layoutMetrics.padding - shadowRect.left));
						}
					}
					else
					{
						// With no services the catalog is not queried. Otherwise the first items
						// load synchronously on the thread that creates the adapter.
						List<CatalogIssue> items = filter.services.isEmpty() ? new ArrayList<CatalogIssue>() :
								loadCatalogItems(PressReaderApp.App, filter);

						if (list.getListType() == ListLayout.TYPE_CAROUSEL)
						{
							adapter = new CarouselAdapter(getContext(), carouselRect, layoutMetrics, imageCache, filter, items,
									loadState, dataSource)
							{
								@Override
								protected final boolean isAvailable(CatalogIssue issue)
								{
									return dataSource.isAvailable(issue.id, issue.publicationKey);
								}

								@Override
								protected final void bindIssue(IssueHolder item, CatalogIssue catalogIssue)
								{
									// Auto scroll is switched off while binding and back on,
									// starting after 10 s, only when the bound issue is new or a
									// favorite.
									CarouselView grid = (CarouselView) list.getCurrentList();
									grid.setAutoScrollEnabled(false);
									super.bindIssue(item, catalogIssue);
									if (item.issue != null && (item.issue.isNew() || item.issue.isFavorite()))
									{
										grid.setAutoScrollEnabled(true);
										grid.startAutoScroll(10000);
									}
								}
							};
						}
						else
						{
							adapter = new HorizontalAdapter(getContext(), layoutMetrics, imageCache, filter, items, loadState,
									NewspapersBaseAdapter.ViewMode.GridHorizontal, dataSource)
							{
								@Override
								protected final boolean isAvailable(CatalogIssue issue)
								{
									return dataSource.isAvailable(issue.id, issue.publicationKey);
								}

								@Override
								public final int getSpanCount()
								{
									// One row, laid out horizontally.
									return 1;
								}

								@Override
								protected final int getLeftPadding()
								{
									return DisplayUtils.isTablet() || !viewMode.equals(NewspapersBaseAdapter.ViewMode.GridHorizontal) ?
											Math.max(0, layoutMetrics.padding - shadowRect.left) : 0;
								}

								@Override
								public final boolean isHorizontal()
								{
									return true;
								}
							};
						}
						if (list.getListType() != ListLayout.TYPE_CAROUSEL && !DisplayUtils.isTablet())
						{
							adapter.setLeftPadding(Math.max(0, layoutMetrics.padding - shadowRect.left));
						}
						// For favorites and all publications, see-all shows only when the first
						// load has more than four items: 5 shows it, 4 hides it. Later reloads do
						// not change it.
						if (filter.type == NewspaperFilter.FilterType.Favorites || filter.type == NewspaperFilter.FilterType.All)
						{
							final List<CatalogIssue> finalItems = items;
							list.post(new Runnable()
							{
								@Override
								public final void run()
								{
									int visibility = finalItems.size() > 4 ? View.VISIBLE : View.GONE;
									list.setSeeAllVisibility(visibility);
								}
							});
						}
						((HorizontalAdapter) adapter).itemListener = new HorizontalAdapter.ItemListener()
						{
							@Override
							public final void onIssueClick(CatalogIssue issue)
							{
								if (callback != null)
								{
									// A clone is sent, so the section's own filter keeps its
									// maxCount and has no issue set.
									NewspaperFilter f = (NewspaperFilter) filter.clone();
									f.maxCount = -1;
									f.catalogIssue = issue;
									callback.openFilter(f);
								}
							}

						};
					}
					return adapter;
				}
			});

			if (list.getListType() == ListLayout.TYPE_CAROUSEL)
			{
				list.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public final void onItemClick(AdapterView<?> parent, View v, int position, long id)
					{
						//noinspection ConstantConditions
						HorizontalAdapter.Item.ItemEntry item = (HorizontalAdapter.Item.ItemEntry) parent.getAdapter().getItem(position);
						if (callback != null)
						{
							NewspaperFilter f = (NewspaperFilter) filter.clone();
							f.maxCount = -1;
							// A carousel entry opens the first of its issues.
							f.catalogIssue = item.issues.get(0);
							callback.openFilter(f);
						}
					}
				});
			}

			if (seeAll)
			{
				list.setOnSeeAllClickListener(new OnClickListener()
				{
					@Override
					public final void onClick(View v)
					{
						// "See all" for a dated linked-service section opens a copy switched to
						// the plain LinkedService type; the other branches pass the section's own
						// filter object.
						if (filter.type == NewspaperFilter.FilterType.LinkedServiceWithDates)
						{
							NewspaperFilter f = (NewspaperFilter) filter.clone();
							f.type = NewspaperFilter.FilterType.LinkedService;
							LocalStoreMain.this.callback.openFilter(f);
						}
						else if (filter.type == NewspaperFilter.FilterType.Downloaded || filter.type == NewspaperFilter.FilterType.PurchaseAdvices)
						{
							LocalStoreMain.this.callback.openFilter(filter);
						}
						else
						{
							LocalStoreMain.this.callback.openFilter(filter);
						}
					}
				});
			}
		}
	}

	/**
	 * reloadSection refreshes a section that already has an adapter: the filter row is rebound,
	 * library sections refresh in place, and catalog sections reload on a pool thread.
	 */
	private void reloadSection(final ListLayout list)
	{
		if (list == null || list.getAdapter() == null)
		{
			return;
		}
		if (list == filterList)
		{
			setupListLayout(filterList);
		}
		else
		{
			// Lists without a filter tag have no catalog query to rerun.
			if (list.getTag() == null)
			{
				return;
			}

			final NewspaperFilter filter = (NewspaperFilter) list.getTag();

			if (filter.type == NewspaperFilter.FilterType.Downloaded || filter.type == NewspaperFilter.FilterType.PurchaseAdvices)
			{
				LibraryAdapter2 adapter = (LibraryAdapter2) list.getAdapter();
				// Library items are refreshed synchronously on the calling thread.
				adapter.refreshItems();
			}
			else
			{
				if (filter.type != NewspaperFilter.FilterType.LinkedService && filter.type != NewspaperFilter.FilterType.LinkedServiceWithDates)
				{
					filter.services = dataSource.getServices();
				}

				AsyncTask<Void, Void,List<CatalogIssue>> task = new AsyncTask<Void, Void, List<CatalogIssue>>()
				{
					@Override
					protected final List<CatalogIssue> doInBackground(Void[] params)
					{
						PressReaderApp app = PressReaderApp.App;
						final NewspaperFilter.FilterType type = filter.type;
						List<CatalogIssue> items;
						if (type == NewspaperFilter.FilterType.Downloaded || type == NewspaperFilter.FilterType.PurchaseAdvices)
						{
							app.getCatalog();
							MyLibrary2 library = app.getMyLibrary();
							List<LibraryIssue> libraryItems = type == NewspaperFilter.FilterType.Downloaded ?
									library.getDownloaded() :
									library.getPurchased();
							items = ServiceCatalog.toCatalogIssues(libraryItems);
						}
						else
						{
							// The catalog query runs off the main thread here.
							items = loadCatalogItems(app, filter);
						}
						return items;
					}

					@Override
					protected final void onPostExecute(List<CatalogIssue> items)
					{
						Activity context = (Activity) getContext();
						// Results are dropped if the task was cancelled or the activity is
						// finishing.
						if (!isCancelled() && context != null && !context.isFinishing())
						{
							//noinspection ConstantConditions
							HorizontalAdapter adapter = (HorizontalAdapter) list.getAdapter();
							if (adapter != null)
							{
								if (adapter instanceof CarouselAdapter)
								{
									((CarouselAdapter) adapter).carouselRect = carouselRect;
								}
								// The count before setIssues decides below whether the list must
								// be rebound.
								int count = adapter.getCount();
								adapter.setIssues(items, -1, filter.sortMode);

								// && binds tighter than ||: this branch runs when the adapter is
								// empty, or when the list is visible and still at its initial
								// height.
								if (adapter.isEmpty() || list.getVisibility() == View.VISIBLE
										&& list.getLayoutParams().height == list.getInitHeight())
								{
									// Rebinds only when the count goes to or from zero, such as 0
									// to 12 or 12 to 0; a carousel also rebinds on any change in
									// count.
									if (count != adapter.getCount() && (adapter.getCount() == 0 || count == 0))
									{
										list.setAdapter(adapter);
									}
									else if (list.getListType() == ListLayout.TYPE_CAROUSEL)
									{
										if (count != adapter.getCount())
										{
											list.setAdapter(adapter);
										}
									}
								}
								else
								{
									// A list that was hidden or resized is shown again, reattached
									// and laid out again.
									list.setVisibility(View.VISIBLE);
									list.setAdapter(adapter);
									list.requestLayout();
								}
								if (count != adapter.getCount())
								{
									// A changed count needs a notify, even when the adapter was
									// just reattached.
									adapter.notifyDataSetChanged();
								}

								if (list.getListType() == ListLayout.TYPE_CAROUSEL)
								{
									// The tips are checked again 1 s after the carousel reloads,
									// since prepare enables the featured tip only while the
									// carousel is missing or empty.
									tooltip.showDelayed(1000);
								}
							}
						}
					}
				};
				// Tracked so cancelLoads can stop it; the thread pool lets sections load in
				// parallel instead of on the serial default executor.
				runningTasks.add(task);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}


	/**
	 * Runs on the caller's thread; it is called both from reload tasks and from adapter factories
	 * on the main thread.
	 */
	public List<CatalogIssue> loadCatalogItems(PressReaderApp app, NewspaperFilter filter)
	{
		return app.getCatalog().getIssues(filter);
	}

	private void cancelLoads()
	{
		// Tasks are cancelled before the reloads below, so late results from older tasks fail the
		// isCancelled check and are dropped.
		for (AsyncTask<Void, Void,List<CatalogIssue>> task : runningTasks)
		{
			task.cancel(true);
		}
		runningTasks.clear();

		for (ListLayout list : getAllList())
		{
			// Starts a fresh load for every section.
			reloadSection(list);
		}
	}

	@Override
	public void onCatalogUpdated(Catalog catalog, boolean reset, List<CatalogIssue> issues)
	{
		// A reset reloads every section; otherwise the changed issues are patched into the
		// horizontal adapters in place.
		if (reset)
		{
			cancelLoads();
			refreshLeftPanel();
		}
		else
		{
			HashMap<String, CatalogIssue> map = new HashMap<>(issues.size());
			// Indexed by id; when two issues share an id, the later one wins.
			for (CatalogIssue issue : issues)
			{
				map.put(issue.id, issue);
			}
			for (ListLayout listLayout : getAllList())
			{
				if (listLayout != null)
				{
					// Only HorizontalAdapter instances take the update; other adapters are left as
					// they are.
					if (listLayout.getAdapter() instanceof HorizontalAdapter)
					{
						((HorizontalAdapter)listLayout.getAdapter()).updateIssues(map);
					}
				}
			}
		}
	}

	@Override
	public final void onCatalogChanged(Catalog catalog)
	{
	}

	protected ViewFlipper getActivityViewFlipper()
	{
		// The context must be a LocalStore for this cast.
		return ((LocalStore) getContext()).viewFlipper;
	}

	/**
	 * On tablets the action bar becomes a scrollable breadcrumb with one label per page in the
	 * view flipper; each call replaces the custom view.
	 */
	public void setupActionBar()
	{
		ActionBar actionBar = ((BaseActivity) getContext()).getDelegate().getSupportActionBar();
		actionBar.show();
		if (DisplayUtils.isTablet())
		{
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);

			final HorizontalScrollView scroll = new HorizontalScrollView(getContext());
			actionBar.setCustomView(scroll);

			LinearLayout linearLayout = new LinearLayout(getContext());
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

			scroll.addView(linearLayout);

			ViewFlipper viewFlipper = getActivityViewFlipper();
			for (int i = 0; i < viewFlipper.getChildCount(); i++)
			{
				// A " » " divider goes before every label but the first, so three pages read A » B
				// » C.
				if (i > 0)
				{
					TextView divider = new TextView(getContext());
					divider.setText(" » ");
					divider.setTextColor(getResources().getColor(R.color.grey_dark));
					divider.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
					divider.setGravity(Gravity.CENTER);
					linearLayout.addView(divider);
				}

				TextView actionBarHome = new TextView(getContext());
				actionBarHome.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
				actionBarHome.setBackgroundResource(R.drawable.abc_item_background_holo_dark);
				actionBarHome.setGravity(Gravity.CENTER);
				actionBarHome.setTextAppearance(getContext(), R.style.TextAppearance_AppCompat_Widget_ActionBar_Title);
				// The last page, the current one, is white; earlier pages are dark grey.
				actionBarHome.setTextColor(i == viewFlipper.getChildCount() - 1 ? getResources().getColor(R.color.white) : getResources().getColor(R.color.grey_dark));
				actionBarHome.setPadding(getResources().getDimensionPixelOffset(R.dimen.default_padding), 0, getResources().getDimensionPixelOffset(R.dimen.default_padding), 0);
				// Every flipper child must be a LocalStoreMain for this cast.
				actionBarHome.setText(((LocalStoreMain) viewFlipper.getChildAt(i)).getTitle());

				actionBarHome.setTag(i);
				linearLayout.addView(actionBarHome);

				// Scrolls to the right end 100 ms later, so the current page's label is visible
				// once the row has been laid out.
				LocalStoreMain.this.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							scroll.fullScroll(View.FOCUS_RIGHT);
						}
						catch (Exception e)
						{
						}
					}
				}, 100);
			}
		}
		else
		{
			// Phones show a plain title instead of the breadcrumb.
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setTitle(getTitle());
		}
	}

}
