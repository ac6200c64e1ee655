/*
 * An abstract page that shows a list of newspaper issues together with a filter panel, a view-mode
 * popup menu and action-bar breadcrumbs. The constructor builds the drawable cache and layout
 * metrics, then calls the subclass `initialize()`. Only after that does it look up the views with
 * ids `ls`, `filterPanel` and `filterPanelExpand`, so they must exist by the time `initialize()`
 * returns. When this view's size changes, `layoutMetrics` is refreshed and a posted task resizes
 * the filter panel and reloads the content. Choosing a mode in the view menu applies it to every
 * page of this type in the activity's `ViewFlipper`, not just this one. Detaching from the window
 * releases the adapter, the list, the pending load and the cache.
 */
package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.BaseActivity;
import com.evsanor.pressreader.android.core.MainThreadHandler;
import com.evsanor.pressreader.android.core.utils.DisplayUtils;
import com.evsanor.pressreader.android.core.graphics.DrawableCache;
import com.evsanor.pressreader.android.view.HListViewEx;
import com.evsanor.pressreader.android.view.ListLayout;
import com.evsanor.pressreader.android.view.ListOptions;
import com.evsanor.pressreader.android.view.MenuEntry;

import java.util.ArrayList;
import java.util.List;

public abstract class LocalStoreDetailedListBase extends LinearLayout {
    protected final DrawableCache drawableCache;
    /**
     * Background load owned by subclasses; `cancelLoad()` cancels it with interruption and clears
     * the field.
     */
    protected AsyncTask<Void, Void, Object> loadTask;
    private ListOptions popupMenu;
    /**
     * Set to true in `onDetachedFromWindow()`; nothing in this class sets it back to false.
     */
    public boolean detached;
    public final ListLayout listLayout;
    /**
     * Current display mode. The constructor seeds it from `getDefaultViewMode()`, and the menu
     * listeners assign it before calling the subclass `setViewMode()` hook.
     */
    public NewspapersBaseAdapter.ViewMode viewMode;
    public FilterPanel filterPanel;
    public final LayoutMetrics layoutMetrics;
    /**
     * Left inset of the content: `layoutMetrics.contentLeft` minus the issue shadow's left inset,
     * floored at zero. For example, contentLeft 30 with a shadow left of 8 gives 22, while
     * contentLeft 5 with a shadow left of 8 gives 0.
     */
    public int contentOffset;
    /**
     * Insets of the carousel shadow drawable, read by `applyViewMode()`. `configureListView()`
     * uses its own local rect from a different drawable.
     */
    protected final Rect shadowRect;

    public LocalStoreDetailedListBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        drawableCache = new DrawableCache();
        layoutMetrics = new LayoutMetrics();
        initialize();
        viewMode = getDefaultViewMode();
        Drawable d = getResources().getDrawable(R.drawable.carousel_shadow);
        shadowRect = NewspaperItemView.shadowRectOf(d);
        // Looked up after `initialize()` and before `configureListView()`, which reads
        // `listLayout` and `viewMode`. Both must therefore be set by this point.
        listLayout = (ListLayout) findViewById(R.id.ls);
        filterPanel = new FilterPanel((ListLayout) findViewById(R.id.filterPanel),
                findViewById(R.id.filterPanelExpand), layoutMetrics, listLayout);
        filterPanel.listLayout.setDividerHeight(0);
        configureListView();
    }
    public abstract ViewFlipper getActivityViewFlipper();

    public abstract void initialize();

    public abstract NewspapersBaseAdapter.ViewMode getDefaultViewMode();

    public abstract void setViewMode(NewspapersBaseAdapter.ViewMode viewMode);

    public abstract SearchView getSearchLayout();

    public abstract void reloadContent(boolean force, boolean keepFilters);

    public abstract String getTitle();

    public abstract void refresh();

    public abstract void onHorizontalScroll(int index);

    public abstract void addMenuItems(List<MenuEntry> list, final ListOptions menu);

    /**
     * Picks the list presentation. Phones always use `TYPE_LIST`. Tablets use `TYPE_LIST` only in
     * List mode and otherwise use a horizontal list inflated from
     * `local_store_detailed_horizontal_view`. It also computes `contentOffset` and the top
     * padding. Menu listeners call it again on tablets whenever a mode switch enters or leaves
     * List.
     */
    private void configureListView() {
        Resources res = getResources();
        Drawable d = res.getDrawable(R.drawable.issue_shadow);
        // This local shadow rect comes from `issue_shadow` and hides the `shadowRect` field for
        // the rest of the method.
        Rect shadowRect = NewspaperItemView.shadowRectOf(d);

        if (!DisplayUtils.isTablet()
                || viewMode.equals(NewspapersBaseAdapter.ViewMode.List)) {
            listLayout.setType(ListLayout.TYPE_LIST);
        } else {
            listLayout.setType(ListLayout.TYPE_HORIZONTAL,
                    R.layout.local_store_detailed_horizontal_view);
        }
        // Only the horizontal list reports scrolls. Each scroll slides the filter panel to the
        // list's absolute X offset, so the panel follows the content.
        if (listLayout.getCurrentList() instanceof LocalStoreHorizontalListView) {
            ((LocalStoreHorizontalListView) listLayout.getCurrentList()).setListener(new HListViewEx.ScrollListener() {
                @Override
                public void onScrolled() {
                    if (filterPanel != null) {
                        filterPanel.slideTo(((LocalStoreHorizontalListView) listLayout.getCurrentList()).getAbsScrollX());
                    }
                }
            });
        }
        // Runs after `setType()` so that it configures whichever list has just become current.
        applyViewMode();

        if (DisplayUtils.isTablet()) {
            contentOffset = Math.max(0, layoutMetrics.contentLeft - shadowRect.left);
            // Top padding is 22 dp less the shadow's top inset. For example, density 2 and a top
            // inset of 6 give (int)(44 − 6) = 38 px.
            listLayout.setPadding(listLayout.getPaddingLeft(),
                    (int) (22 * DisplayUtils.density - shadowRect.top),
                    listLayout.getPaddingRight(),
                    listLayout.getPaddingBottom());
        } else {
            contentOffset = Math.max(0, layoutMetrics.contentLeft - shadowRect.left);
        }
        listLayout.setDividerHeight(0);
    }

    /**
     * Touch interception that dismisses the keyboard. On a down or up event, while this view lacks
     * focus and either the search view or its inner `search_src_text` field is focused, it hides
     * the soft input, pulls focus to this view and consumes the event, so children never receive
     * it. Every other case goes to normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                if (!hasFocus()) {
                    final SearchView searchView = getSearchLayout();
                    boolean searchFocused = searchView != null && searchView.isFocused();
                    if (!searchFocused && searchView != null) {
                        View textField = searchView.findViewById(R.id.search_src_text);
                        if (textField != null && textField.isFocused()) {
                            searchFocused = true;
                        }
                    }
                    if (searchFocused) {
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                        // Moving focus here means the next touch no longer matches the
                        // search-focused case and is dispatched normally.
                        requestFocus();
                        return true;
                    }
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // A layout counts as a resize only if the framework reports a change and both width and
        // height are positive. Zero-size passes leave the metrics untouched.
        boolean sizeChanged = changed && right - left > 0 && bottom - top > 0;
        if (sizeChanged) {
            // Updated before `super.onLayout()` lays out the children, so code running later in
            // this pass and the posted task both see the new size.
            layoutMetrics.update(right - left, bottom - top);
        }
        super.onLayout(changed, left, top, right, bottom);
        if (sizeChanged) {
            // Resize the filter panel and reload once the new layout is in place
            MainThreadHandler.init();
            // Posting defers the work until after the current layout pass completes.
            MainThreadHandler.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The expanded flag is captured before `reloadContent()`, so the later choice
                    // between `reset()` and `scrollToTop()` reflects the panel state from before
                    // the reload.
                    boolean expanded = filterPanel.expanded;
                    FilterPanel panel = filterPanel;
                    if (DisplayUtils.isTablet()) {
                        int panelWidth = panel.layoutMetrics.getPanelWidth();
                        // Widths are written, and a relayout requested, only when the computed
                        // panel width differs from the current one.
                        if (panelWidth != panel.listLayout.getLayoutParams().width) {
                            panel.listLayout.getLayoutParams().width = panelWidth;
                            ((LinearLayout.LayoutParams) panel.listLayout.getCurrentList().getLayoutParams()).width = panel.listLayout.getLayoutParams().width;
                            if (((RelativeLayout.LayoutParams) panel.listLayout.getLayoutParams()).leftMargin < 0) {
                                // With a negative left margin, the panel is slid to −2 ×
                                // panelWidth. For example, a width of 300 gives `slideTo(-600)`.
                                panel.slideTo(panelWidth * -2);
                            }
                            panel.listLayout.requestLayout();
                        }
                    }
                    // A non-forced reload that keeps the current filters.
                    reloadContent(false, true);
                    if (expanded) {
                        filterPanel.reset();
                    } else {
                        scrollToTop();
                    }
                }
            });
        }
    }

    /**
     * Fills a popup menu with view-mode choices. An entry titled with `R.string.view` comes first.
     * Tablets then get List, GridSmall, Grid and Newsstand; phones get List and GridHorizontal.
     * Each entry is marked when it matches the current `viewMode`. Every click dismisses the menu,
     * then walks the activity's flipper pages from last to first and switches each page of this
     * type that is not already in the chosen mode.
     */
    public final void fillViewMenu(List<MenuEntry> popupMenuItems, final ListOptions menu) {
        popupMenuItems.add(new MenuEntry(1, 0, getContext().getString(R.string.view), null, null));
        if (DisplayUtils.isTablet()) {
            // Per-page switch order: assign the field, call the subclass hook, rebuild the list on
            // tablets if List mode was entered or left, apply horizontal-list settings, reload
            // with filters kept, then scroll to the start.
            popupMenuItems.add(new MenuEntry(R.drawable.am_view_list, getContext().getString(R.string.list), null, NewspapersBaseAdapter.ViewMode.List.equals(viewMode),
                    new MenuEntry.MenuClickListener() {
                        @Override
                        public void onClick(MenuEntry item, int tag) {
                            menu.dismiss();
                            NewspapersBaseAdapter.ViewMode mode = NewspapersBaseAdapter.ViewMode.List;
                            final ViewFlipper viewFlipper = getActivityViewFlipper();
                            for (int i = viewFlipper.getChildCount() - 1; i >= 0; i--) {
                                View page = viewFlipper.getChildAt(i);
                                if (page instanceof LocalStoreDetailedListBase) {
                                    LocalStoreDetailedListBase view = (LocalStoreDetailedListBase) page;
                                    if (!view.viewMode.equals(mode)) {
                                        // Decides whether the list type must change. For example,
                                        // Grid to GridSmall gives false, so the horizontal list
                                        // stays and `configureListView()` is skipped; Grid to List
                                        // gives true.
                                        boolean listModeChanged = view.viewMode.equals(NewspapersBaseAdapter.ViewMode.List) || mode.equals(NewspapersBaseAdapter.ViewMode.List);
                                        view.viewMode = mode;
                                        view.setViewMode(mode);
                                        if (DisplayUtils.isTablet() && listModeChanged) {
                                            // `configureListView()` is private, but Java allows
                                            // calling it on another instance of the same class.
                                            view.configureListView();
                                        }
                                        view.applyViewMode();
                                        view.reloadContent(false, true);
                                        view.scrollToTop();
                                    }
                                }
                            }
                        }
                    })
            );
            // Same per-page switch as the List entry, with the target mode GridSmall.
            popupMenuItems.add(new MenuEntry(R.drawable.am_view_smallgrid, getContext().getString(R.string.small_grid), null, NewspapersBaseAdapter.ViewMode.GridSmall.equals(viewMode),
                    new MenuEntry.MenuClickListener() {
                        @Override
                        public void onClick(MenuEntry item, int tag) {
                            menu.dismiss();
                            NewspapersBaseAdapter.ViewMode mode = NewspapersBaseAdapter.ViewMode.GridSmall;
                            final ViewFlipper viewFlipper = getActivityViewFlipper();
                            for (int i = viewFlipper.getChildCount() - 1; i >= 0; i--) {
                                View page = viewFlipper.getChildAt(i);
                                if (page instanceof LocalStoreDetailedListBase) {
                                    LocalStoreDetailedListBase view = (LocalStoreDetailedListBase) page;
                                    if (!view.viewMode.equals(mode)) {
                                        boolean listModeChanged = view.viewMode.equals(NewspapersBaseAdapter.ViewMode.List) || mode.equals(NewspapersBaseAdapter.ViewMode.List);
                                        view.viewMode = mode;
                                        view.setViewMode(mode);
                                        if (DisplayUtils.isTablet() && listModeChanged) {
                                            view.configureListView();
                                        }
                                        view.applyViewMode();
                                        view.reloadContent(false, true);
                                        view.scrollToTop();
                                    }
                                }
                            }
                        }
                    })
            );
            // Same per-page switch, with the target mode Grid.
            popupMenuItems.add(new MenuEntry(R.drawable.am_view_grid, getContext().getString(R.string.grid), null, NewspapersBaseAdapter.ViewMode.Grid.equals(viewMode),
                    new MenuEntry.MenuClickListener() {
                        @Override
                        public void onClick(MenuEntry item, int tag) {
                            menu.dismiss();
                            NewspapersBaseAdapter.ViewMode mode = NewspapersBaseAdapter.ViewMode.Grid;
                            final ViewFlipper viewFlipper = getActivityViewFlipper();
                            for (int i = viewFlipper.getChildCount() - 1; i >= 0; i--) {
                                View page = viewFlipper.getChildAt(i);
                                if (page instanceof LocalStoreDetailedListBase) {
                                    LocalStoreDetailedListBase view = (LocalStoreDetailedListBase) page;
                                    if (!view.viewMode.equals(mode)) {
                                        boolean listModeChanged = view.viewMode.equals(NewspapersBaseAdapter.ViewMode.List) || mode.equals(NewspapersBaseAdapter.ViewMode.List);
                                        view.viewMode = mode;
                                        view.setViewMode(mode);
                                        if (DisplayUtils.isTablet() && listModeChanged) {
                                            view.configureListView();
                                        }
                                        view.applyViewMode();
                                        view.reloadContent(false, true);
                                        view.scrollToTop();
                                    }
                                }
                            }
                        }
                    })
            );
            // Same per-page switch, with the target mode Newsstand. This is the only mode for
            // which `applyViewMode()` passes a nonzero offset.
            popupMenuItems.add(new MenuEntry(R.drawable.am_view_newsstand, getContext().getString(R.string.newsstand), null, NewspapersBaseAdapter.ViewMode.Newsstand.equals(viewMode),
                    new MenuEntry.MenuClickListener() {
                        @Override
                        public void onClick(MenuEntry item, int tag) {
                            menu.dismiss();
                            NewspapersBaseAdapter.ViewMode mode = NewspapersBaseAdapter.ViewMode.Newsstand;
                            final ViewFlipper viewFlipper = getActivityViewFlipper();
                            for (int i = viewFlipper.getChildCount() - 1; i >= 0; i--) {
                                View page = viewFlipper.getChildAt(i);
                                if (page instanceof LocalStoreDetailedListBase) {
                                    LocalStoreDetailedListBase view = (LocalStoreDetailedListBase) page;
                                    if (!view.viewMode.equals(mode)) {
                                        boolean listModeChanged = view.viewMode.equals(NewspapersBaseAdapter.ViewMode.List) || mode.equals(NewspapersBaseAdapter.ViewMode.List);
                                        view.viewMode = mode;
                                        view.setViewMode(mode);
                                        if (DisplayUtils.isTablet() && listModeChanged) {
                                            view.configureListView();
                                        }
                                        view.applyViewMode();
                                        view.reloadContent(false, true);
                                        view.scrollToTop();
                                    }
                                }
                            }
                        }
                    })
            );
        } else {
            // Phone menu. `isTablet()` is false on this branch, so the `configureListView()` call
            // inside these listeners never runs.
            popupMenuItems.add(new MenuEntry(R.drawable.am_view_list,
                    getContext().getString(R.string.list),
                    null,
                    NewspapersBaseAdapter.ViewMode.List.equals(viewMode),
                    new MenuEntry.MenuClickListener() {
                        @Override
                        public void onClick(MenuEntry item, int tag) {
                            menu.dismiss();
                            NewspapersBaseAdapter.ViewMode mode = NewspapersBaseAdapter.ViewMode.List;
                            final ViewFlipper viewFlipper = getActivityViewFlipper();
                            for (int i = viewFlipper.getChildCount() - 1; i >= 0; i--) {
                                View page = viewFlipper.getChildAt(i);
                                if (page instanceof LocalStoreDetailedListBase) {
                                    LocalStoreDetailedListBase view = (LocalStoreDetailedListBase) page;
                                    if (!view.viewMode.equals(mode)) {
                                        boolean listModeChanged = view.viewMode.equals(NewspapersBaseAdapter.ViewMode.List) || mode.equals(NewspapersBaseAdapter.ViewMode.List);
                                        view.viewMode = mode;
                                        view.setViewMode(mode);
                                        if (DisplayUtils.isTablet() && listModeChanged) {
                                            view.configureListView();
                                        }
                                        view.applyViewMode();
                                        view.reloadContent(false, true);
                                        view.scrollToTop();
                                    }
                                }
                            }
                        }
                    })
            );
            // The phone grid entry reuses the grid icon and label but maps to GridHorizontal.
            popupMenuItems.add(new MenuEntry(R.drawable.am_view_grid, getContext().getString(R.string.grid), null, NewspapersBaseAdapter.ViewMode.GridHorizontal.equals(viewMode),
                    new MenuEntry.MenuClickListener() {
                        @Override
                        public void onClick(MenuEntry item, int tag) {
                            menu.dismiss();
                            NewspapersBaseAdapter.ViewMode mode = NewspapersBaseAdapter.ViewMode.GridHorizontal;
                            final ViewFlipper viewFlipper = getActivityViewFlipper();
                            for (int i = viewFlipper.getChildCount() - 1; i >= 0; i--) {
                                View page = viewFlipper.getChildAt(i);
                                if (page instanceof LocalStoreDetailedListBase) {
                                    LocalStoreDetailedListBase view = (LocalStoreDetailedListBase) page;
                                    if (!view.viewMode.equals(mode)) {
                                        boolean listModeChanged = view.viewMode.equals(NewspapersBaseAdapter.ViewMode.List) || mode.equals(NewspapersBaseAdapter.ViewMode.List);
                                        view.viewMode = mode;
                                        view.setViewMode(mode);
                                        if (DisplayUtils.isTablet() && listModeChanged) {
                                            view.configureListView();
                                        }
                                        view.applyViewMode();
                                        view.reloadContent(false, true);
                                        view.scrollToTop();
                                    }
                                }
                            }
                        }
                    })
            );
        }
    }

    /**
     * Affects only the horizontal list. In Newsstand mode it passes true and an offset of
     * −(|newsstandWidth| + shadow left + shadow right); otherwise it passes false and 0. The last
     * argument is always |shadow right|. For example, a newsstand width of 200 with shadow insets
     * of 8 and 10 gives −218.
     */
    protected final void applyViewMode() {
        View view = listLayout.getCurrentList();
        if (view instanceof LocalStoreHorizontalListView) {
            ((LocalStoreHorizontalListView) view).setViewMode(viewMode.equals(NewspapersBaseAdapter.ViewMode.Newsstand),
                    viewMode.equals(NewspapersBaseAdapter.ViewMode.Newsstand) ? -(Math.abs(NewspapersBaseAdapter.newsstandWidth) + shadowRect.left + shadowRect.right) : 0,
                    Math.abs(shadowRect.right));
        }
    }

    /**
     * Teardown order: detach and release the adapter, flag the view as detached, release the list,
     * cancel loading, clear cached drawables, then call super.
     */
    @Override
    public void onDetachedFromWindow() {
        // The cast requires the list's adapter to be a `NewspapersBaseAdapter` or null; any other
        // adapter type throws `ClassCastException` here.
        NewspapersBaseAdapter adapter = (NewspapersBaseAdapter) listLayout.getAdapter();
        if (adapter != null) {
            // The adapter is unhooked from the list before `release()` is called on it.
            listLayout.setAdapter(null);
            adapter.release();
        }
        detached = true;
        if (listLayout != null) {
            listLayout.release();
        }
        cancelLoad();

        if (drawableCache != null) {
            drawableCache.clear();
        }

        super.onDetachedFromWindow();
    }

    /**
     * Calls `cancel(true)`, which may interrupt a running task, then clears the field. Repeated
     * calls only clear the field.
     */
    protected final void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = null;
    }

    /**
     * Rebuilds the action bar title; the context must be a `BaseActivity`. Tablets get a
     * horizontally scrolling trail with one clickable title per flipper child, separated by " » ".
     * The last title is white and the rest are dark grey, and tapping one passes its index to
     * `onHorizontalScroll()`. Phones show only the title of the flipper's current view.
     */
    public void updateBreadcrumbs() {
        final BaseActivity activity = (BaseActivity) getContext();
        android.support.v7.app.ActionBar actionBar = activity.getDelegate().getSupportActionBar();
        actionBar.show();
        if (DisplayUtils.isTablet()) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            final HorizontalScrollView scrollView = new HorizontalScrollView(getContext());
            actionBar.setCustomView(scrollView);

            final LinearLayout layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            scrollView.addView(layout);
            final ViewFlipper viewFlipper = getActivityViewFlipper();
            // Fallback background, replaced when the theme resolves
            // `selectableItemBackgroundBorderless`.
            int selectableItemBackground = R.drawable.abc_item_background_holo_dark;
            TypedValue typedValue = new TypedValue();
            if (getContext().getTheme().resolveAttribute(R.attr.selectableItemBackgroundBorderless, typedValue, true)) {
                selectableItemBackground = typedValue.resourceId;
            }
            for (int i = 0; i < viewFlipper.getChildCount(); i++) {
                if (i > 0) {
                    TextView separator = new TextView(getContext());
                    separator.setText(" » ");
                    separator.setTextColor(getResources().getColor(R.color.grey_dark));
                    separator.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    separator.setGravity(Gravity.CENTER);
                    layout.addView(separator);
                }
                final TextView text = new TextView(getContext());
                text.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                text.setBackgroundResource(selectableItemBackground);
                text.setGravity(Gravity.CENTER);
                text.setTextAppearance(getContext(), R.style.TextAppearance_AppCompat_Widget_ActionBar_Title);
                if (i == viewFlipper.getChildCount() - 1) {
                    text.setTextColor(getResources().getColor(R.color.white));
                } else {
                    text.setTextColor(getResources().getColor(R.color.grey_dark));
                }

                text.setPadding(getResources().getDimensionPixelOffset(R.dimen.default_padding), 0, getResources().getDimensionPixelOffset(R.dimen.default_padding), 0);
                text.setTypeface(text.getTypeface(), Typeface.NORMAL);
                View page = viewFlipper.getChildAt(i);
                text.setText(getViewTitle(page));

                // The tag carries the child index, so the shared click code knows which crumb was
                // tapped.
                text.setTag(i);
                text.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onHorizontalScroll((Integer) v.getTag());
                    }
                });
                layout.addView(text);

                // Posted once per crumb. Each scrolls the trail fully right after 100 ms so the
                // last title is visible, and any exception it raises is swallowed.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scrollView.fullScroll(View.FOCUS_RIGHT);
                        } catch (Exception e) {
                        }
                    }
                }, 100);
            }
        } else {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            View page = getActivityViewFlipper().getCurrentView();
            actionBar.setTitle(getViewTitle(page));
        }
    }

    /**
     * Every flipper child must be a `LocalStoreDetailedListBase` or a `Page`; any other view makes
     * breadcrumb building throw "Not implemented".
     */
    private static String getViewTitle(View view) {
        if (view instanceof LocalStoreDetailedListBase) {
            return ((LocalStoreDetailedListBase) view).getTitle();
        } else if (view instanceof Page) {
            return ((Page) view).getTitle();
        }
        throw new RuntimeException("Not implemented");
    }

    /**
     * Does nothing on phones. On tablets in List mode it only resets the filter panel. In other
     * modes it resets the panel and scrolls to the start only when the adapter has items, the list
     * is horizontal and the first visible position is 0 or 1. For example, a first visible
     * position of 5 leaves everything as it is.
     */
    protected final void scrollToTop() {
        if (DisplayUtils.isTablet()) {
            if (viewMode.equals(NewspapersBaseAdapter.ViewMode.List))
                filterPanel.reset();
            else {
                Adapter adapter = listLayout.getAdapter();
                if (adapter != null && adapter.getCount() > 0) {
                    if (listLayout.getCurrentList() instanceof LocalStoreHorizontalListView && listLayout.getFirstVisiblePosition() <= 1) {
                        filterPanel.reset();
                        listLayout.scrollController.scrollToStart();
                    }
                }
            }
        }
    }

    /**
     * Keeps at most one popup open by dismissing any previous one first. The subclass
     * `addMenuItems()` fills the entries, and the popup is anchored to `v` before it is shown.
     */
    public final void showViewMenu(final View v) {
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }
        popupMenu = ListOptions.create(getContext());
        final ArrayList<MenuEntry> popupMenuItems = new ArrayList<>();
        addMenuItems(popupMenuItems, popupMenu);
        popupMenu.setAdapter(new MenuEntry.MenuAdapter(getContext(), popupMenuItems));
        popupMenu.anchor = v;
        popupMenu.show();
    }

    /**
     * Safe to call repeatedly: the popup reference is cleared after dismissal, so later calls do
     * nothing.
     */
    public final void dismissViewMenu() {
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }
    }
}
