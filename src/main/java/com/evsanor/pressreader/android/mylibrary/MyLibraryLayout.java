/*
 * Builds the My Library screen: a main list backed by LibraryAdapter2 and a filter panel list
 * backed by LibraryAdapter, both filtered by one shared LibrarySort. The constructor sets up the
 * lists and a tooltip controller, then calls refresh, which installs the filter panel adapter.
 * reloadContent installs or refreshes the main adapter. That adapter's notifyDataSetChanged calls
 * refresh again, so the filter panel is re-notified whenever the main list changes. Selections
 * from either list go to the Listener, which is the same object as callbacks. The view mode and
 * cleanup period are read from and written to the user settings.
 */
package com.evsanor.pressreader.android.mylibrary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evsanor.pressreader.android.BaseActivity;
import com.evsanor.pressreader.android.MyLibrary;
import com.evsanor.pressreader.android.R;
import static com.evsanor.pressreader.android.PressReaderApp.App;
import com.evsanor.pressreader.android.core.AlertDialogs;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.utils.DisplayUtils;
import com.evsanor.pressreader.android.core.utils.SetUtils;
import com.evsanor.pressreader.android.localstore.IssueInfo;
import com.evsanor.pressreader.android.localstore.LocalStoreDetailedListBase;
import com.evsanor.pressreader.android.localstore.NewspapersBaseAdapter;
import com.evsanor.pressreader.android.settings.SettingsFragment;
import com.evsanor.pressreader.android.tooltips.ToolTipController;
import com.evsanor.pressreader.android.tooltips.ToolTipView;
import com.evsanor.pressreader.android.view.ListLayout;
import com.evsanor.pressreader.android.view.ListOptions;
import com.evsanor.pressreader.android.view.MenuEntry;

import java.util.List;

/**
 * A library layout whose main list, filter panel, tooltips, action bar title and overflow menu all
 * read the one shared filter.
 */
public class MyLibraryLayout extends LocalStoreDetailedListBase {

    /**
     * Callbacks for the owner of the layout; the constructor stores the MyLibraryBase argument
     * here, so that type must implement this interface.
     */
    public interface Listener {
        void onItemSelected(LibraryAdapter.LibraryEntry entry);
        void onPublicationSelected(LibraryItem libraryItem);
        void onPublicationIssueSelected(LibraryItem libraryItem, IssueInfo info);
        void onEmptyChanged(boolean isEmpty);
    }

    protected String title;
    /**
     * Shared by reference with both adapters and the tooltip logic, so changing its fields affects
     * every list built from it.
     */
    public LibrarySort filter;
    public final MyLibraryBase callbacks;
    protected final Listener listener;
    protected ToolTipController tooltip;

    public MyLibraryLayout(Context context, AttributeSet attrs, final MyLibraryBase callbacks, String title, String filterText) {
        super(context, attrs);

        this.title = title;
        // The same object serves as both listener and callbacks; both fields are final and set
        // only here.
        this.listener = callbacks;
        this.callbacks = callbacks;

        listLayout.setEmptyHint(getContext().getString(R.string.my_library_noitems));

        // The filter panel's current list is cast to ListView, so it must be one for the divider
        // setup to work.
        ListView listView = (ListView) filterPanel.listLayout.getCurrentList();
        listView.setDivider(new ColorDrawable(context.getResources().getColor(R.color.menu_item_splitter)));
        listView.setDividerHeight(DisplayUtils.dpToPx(1));

        // Starts sorted by date, with the caller's search text; an empty text selects a different
        // set of tips in prepare.
        filter = new LibrarySort(LibrarySort.SortOrder.OrderDate);
        filter.filterText = filterText;


        View tooltipsView = LayoutInflater.from(getContext()).inflate(R.layout.tooltip_mylibrary, null);
        // The context must be an Activity, because the controller is built with it.
        tooltip = new ToolTipController((Activity) getContext(), tooltipsView){
            @Override
            protected void prepare() {
                // Despite the name, a key left in hiddenTips makes setupView show that tip. The
                // tips seeded here are then trimmed by the checks below.
                String[] defaultHidden = null;
                if (TextUtils.isEmpty(filter.filterText))
                    defaultHidden = new String[]{ "mylibrary_view_modes_invisibility", "mylibrary_left_panel_invisibility" };
                else
                    defaultHidden = new String[]{ "mylibrary_detailed_purchase_advice_invisibility" };
                App.getUserSettings();
                SetUtils.addAll(hiddenTips, defaultHidden);
                LibraryAdapter2 adapter = getAdapter();
                // With no main adapter or no items, every tip is dropped, including the defaults
                // just added.
                if (adapter == null || adapter.getCount() == 0)
                    hiddenTips.clear();
                // check if there are available purchases
                if (adapter == null || !adapter.hasAdvice())
                    hiddenTips.remove("mylibrary_detailed_purchase_advice_invisibility");
                // check if newer issues are available for downloaded publications
                LibraryAdapter libraryAdapter = (LibraryAdapter) filterPanel.listLayout.getAdapter();
                // The left panel tip is kept only when the device is online and some entry's known
                // issue date is later than its item date. The early return skips its removal.
                // Example: an issue dated the 10th against an item dated the 5th keeps the tip. A
                // null filter adapter, being offline or finding no newer entry all remove it.
                if (libraryAdapter != null) {
                    boolean hasUpdates = false;
                    if (NetworkMonitor.isOnline())
                        for (LibraryAdapter.LibraryEntry entry: libraryAdapter.entries)
                            if (entry.issue != null && entry.issue.getDate() != null && entry.item != null && entry.item.getDate() != null && entry.issue.getDate().after(entry.item.getDate())) {
                               hasUpdates = true;
                               break;
                            }
                    if (hasUpdates)
                        return;
                }
                hiddenTips.remove("mylibrary_left_panel_invisibility");
            }

            @Override
            protected void setupView(View tipsView) {
                // Left Panel TIP
                ToolTipView tipsLeftPanel = (ToolTipView) tipsView.findViewById(R.id.tipsLeftPanel);

                // View Modes TIP
                ToolTipView tipsViewModes = (ToolTipView) tipsView.findViewById(R.id.tipsViewModes);

                // Purchase Advice TIP
                ToolTipView tipsAdvice = (ToolTipView) tipsView.findViewById(R.id.tipsAdvice);

                // LEFT PANEL TIP
                tipsLeftPanel.setArrowVisibility(false, true, false, false);
                tipsLeftPanel.getTextView().setText(R.string.tips_my_library_left_panel);
                // Each tip is visible only while its key is still in hiddenTips after prepare.
                tipsLeftPanel.setVisibility(hiddenTips.contains("mylibrary_left_panel_invisibility") ? View.VISIBLE : View.GONE);

                // VIEW MODES TIP
                tipsViewModes.getTextView().setText(R.string.tips_view_modes);
                tipsViewModes.setVisibility(hiddenTips.contains("mylibrary_view_modes_invisibility") ? View.VISIBLE : View.GONE);

                // Purchase Advice TIP
                tipsAdvice.getTextView().setText(R.string.tips_my_library_purchase_advice);
                tipsAdvice.setVisibility(hiddenTips.contains("mylibrary_detailed_purchase_advice_invisibility") ? View.VISIBLE : View.GONE);

                int height = getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material);
                // Places the view modes tip just under the action bar, 5dp higher than its bottom
                // edge. For example, a height of 112px at density 2 gives 102px.
                final int offsetMargin = (int) (height - DisplayUtils.density * 5);
                ((RelativeLayout.LayoutParams)tipsViewModes.getLayoutParams()).topMargin = offsetMargin;
                // On tablets the left panel tip is moved to the horizontal middle of the filter
                // panel. The centering rule is cleared so the left margin takes effect.
                if (DisplayUtils.isTablet()) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tipsLeftPanel.getLayoutParams();
                    params.leftMargin = filterPanel.listLayout.getWidth() / 2;
                    params.getRules()[RelativeLayout.CENTER_HORIZONTAL] = 0;

                    // Snaps the tip's top to a whole number of menu rows below the action bar.
                    // Example: density 2 and a header height of 100 give an offset of 190; with
                    // 96px rows, itemCount is 1, so topMargin is 96 plus the action bar height.
                    final float offset = 70 * DisplayUtils.density + layoutMetrics.headerHeight / 2;
                    float itemHeight = getResources().getDimensionPixelOffset(R.dimen.menu_list_item_height);
                    int itemCount = (int) (offset / itemHeight);
                    params.topMargin = (int)(itemCount * itemHeight + getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material));
                }
                ((RelativeLayout.LayoutParams)tipsViewModes.getLayoutParams()).topMargin = offsetMargin;
                tipsViewModes.setArrowVisibility(false, true, false, false);
                ((LinearLayout.LayoutParams)tipsViewModes.contentView.getLayoutParams()).gravity = Gravity.RIGHT;
                if (DisplayUtils.isTablet())
                    tipsViewModes.getTextView().setMaxWidth((int) (DisplayUtils.density * 160));
            }

            @Override
            public boolean canShow() {
                // Adds to the base rule: tips show only while this layout is visible and the
                // controller has not been dismissed.
                return super.canShow() && MyLibraryLayout.this.getVisibility() == VISIBLE && !isDismissed();
            }
        };
        // Shows the tips at once on creation; configureListView shows them again after a 7000
        // delay.
        tooltip.showDelayed(0);

        // Installs the filter panel adapter if none is set yet.
        refresh();
    }

    public LibrarySort getFilter() {
        return filter;
    }

    @Override
    public void initialize() {
        // Tablets use the shared detailed layout and phones use a library-specific one, so the
        // views found later must exist in both.
        LayoutInflater.from(getContext()).inflate(DisplayUtils.isTablet() ? R.layout.local_store_detailed_tablet : R.layout.mylibrary_detailed_phone, this);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public SearchView getSearchLayout() {
        // The context must be a MyLibrary activity; this cast, and the similar ones in other
        // methods, fail otherwise.
        return ((MyLibrary) getContext()).searchLayout;
    }

    public final void configureListView() {
        LibraryAdapter2 adapter = getAdapter();
        if (adapter != null) {
            // Through the override in createAdapter, this also calls refresh and so updates the
            // filter panel.
            adapter.notifyDataSetChanged();
        }
        tooltip.showDelayed(7000);
    }

    public LibraryAdapter2 getAdapter(){
        return (LibraryAdapter2) listLayout.getAdapter();
    }
    
    @Override
    public final void reloadContent(boolean createNew, boolean forceRefresh) {
        Activity activity = (Activity) getContext();
        if (detached || listLayout == null || activity == null || activity.isFinishing())
            return;

        LibraryAdapter2 adapter = getAdapter();
        // Reuses an existing adapter by pushing the current view mode and reloading its items. The
        // factory below is installed only on the first load.
        if (adapter != null) {
            adapter.viewMode = viewMode;
            adapter.refreshItems();
        } else {
            // Clears any selection count shown in the action mode before the new list loads.
            if (callbacks.actionMode != null)
                callbacks.actionMode.setTitle(null);
            listLayout.setAdapterFactory(new ListLayout.AdapterFactory(){

                @Override
                public ListAdapter createAdapter() {
                    return MyLibraryLayout.this.createAdapter();
                }

                @Override
                public void onLoaded() {
                    // Reports whether the loaded main list is empty, then ends the filter panel's
                    // loading state.
                    if (listener != null)
                        listener.onEmptyChanged(listLayout.getAdapter().isEmpty());
                    filterPanel.finishLoading();
                }
            });
        }
    }

    public LibraryAdapter2 createAdapter() {
        // Passes the shared filter and callbacks, so sort and search changes seen by the filter
        // panel also apply here.
        return new LibraryAdapter2((Activity) getContext(), layoutMetrics, filter, callbacks, viewMode){

            @Override
            protected int getLeftPadding() {
                return MyLibraryLayout.this.contentOffset;
            }

            // Chains each main list change into refresh, keeping the filter panel in step.
            @Override
            public void notifyDataSetChanged() {
                super.notifyDataSetChanged();
                MyLibraryLayout.this.refresh();
            }

            @Override
            protected void onEditModeChanged(boolean value) {
                ((MyLibrary) MyLibraryLayout.this.getContext()).setEditMode(value);
            }

            @Override
            public int getViewHeight() {
                // Height left for items: the filter panel's view height minus the main list's top
                // and bottom padding.
                return filterPanel.viewHeight - (MyLibraryLayout.this.listLayout.getPaddingTop() + MyLibraryLayout.this.listLayout.getPaddingBottom());
            }
        };
    }

    @Override
    public void onHorizontalScroll(int direction) {
        ViewFlipper flipper = getActivityViewFlipper();
        if (flipper.getChildCount() > 1)
            ((MyLibrary) this.getContext()).onBackPressed();
    }

    public final void showTooltips() {
        tooltip.showDelayed(0);
    }

    @Override
    public void onDetachedFromWindow() {
        // Releases the tooltip controller before the base detach runs.
        tooltip.release();
        super.onDetachedFromWindow();
    }

    @Override
    public void addMenuItems(List<MenuEntry> menuEntries, final ListOptions options) {
        // On phones only, adds an Edit entry that closes the menu and turns on edit mode.
        if (!DisplayUtils.isTablet()) {
            MenuEntry menuItem = new MenuEntry(0, R.drawable.i_edit_dark, getContext().getString(R.string.edit), null, new MenuEntry.MenuClickListener() {

                @Override
                public void onClick(MenuEntry menuEntry, int index) {
                    options.dismiss();
                    ((MyLibrary) getContext()).setEditMode(true);
                }
            });
            menuItem.layoutId = R.layout.menu_list_item_light;
            menuEntries.add(menuItem);
        }

        fillViewMenu(menuEntries, options);
        // An entry with id 1, no icon and no click handler, labelled with the settings title,
        // placed before the cleanup entry.
        menuEntries.add(new MenuEntry(1, 0, getContext().getString(R.string.main_settings), null, null));
        MenuEntry menuItem = new MenuEntry(R.drawable.am_removeissues, getContext().getString(R.string.pref_cleanup), null, false, new MenuEntry.MenuClickListener() {

            @Override
            public void onClick(MenuEntry menuEntry, int index) {
                options.dismiss();
                final android.support.v7.app.AlertDialog.Builder builder = AlertDialogs.create(getContext());
                builder.setTitle(R.string.pref_cleanup);
                final SettingsFragment.CleanupOptions cleanup = new SettingsFragment.CleanupOptions();
                // Pre-selects the choice that matches the cleanup days stored in the user
                // settings.
                int currentIndex = cleanup.dayIndex(App.getUserSettings().getCleanupDays());
                builder.setSingleChoiceItems(cleanup.cleanupLabels, currentIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Choice 0 means never and is stored as -1. Any other choice maps to the
                        // days array shifted by one, so choice 2 stores cleanupDays[1].
                        int days = which == 0 ? -1 : cleanup.cleanupDays[which - 1];
                        App.getUserSettings().setCleanupDays(days);
                    }
                });
                builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
        int daysCount = App.getUserSettings().getCleanupDays();
        // The entry's detail text comes from the stored value: -1 shows the never string, and any
        // other count is formatted as the number of days kept.
        menuItem.details = daysCount == -1 ? getContext().getString(R.string.cleanup_never) : getContext().getString(R.string.keep_back_issues, daysCount);
        menuItem.layoutId = R.layout.menu_list_item_light;
        menuEntries.add(menuItem);
    }

    @Override
    public ViewFlipper getActivityViewFlipper() {
        return ((MyLibrary) getContext()).flipper;
    }

    @Override
    public void updateBreadcrumbs() {
        // Tablets, a missing filter adapter or fewer than two filter entries fall back to the base
        // breadcrumbs. Otherwise a clickable custom title replaces the action bar title.
        if (DisplayUtils.isTablet() || filterPanel.listLayout.getAdapter() == null || filterPanel.listLayout.getAdapter().getCount() < 2)
            super.updateBreadcrumbs();
        else {
            final android.support.v7.app.ActionBar actionBar = ((BaseActivity) getContext()).getDelegate().getSupportActionBar();
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(R.layout.newsfeed_title);
            ((TextView) actionBar.getCustomView().findViewById(R.id.title)).setText(R.string.downloaded);
            actionBar.getCustomView().findViewById(R.id.title).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the title opens a dialog that shows the filter panel's own adapter
                    // in a new list.
                    final ListLayout listView = new ListLayout(getContext(), null);
                    listView.setDividerHeight(0);

                    final Dialog dialog = new Dialog(getContext());
                    dialog.setTitle(R.string.downloaded);
                    final LibraryAdapter adapter = (LibraryAdapter) filterPanel.listLayout.getAdapter();
                    // Replaces the adapter's item listener, so a choice made in the dialog closes
                    // the dialog before being passed to the listener.
                    adapter.setItemListener(new LibraryAdapter.ItemListener() {
                        @Override
                        public void onItemSelected(LibraryAdapter.LibraryEntry entry) {
                            dialog.dismiss();
                            listener.onItemSelected(entry);
                        }
                    });
                    listView.setAdapter(adapter);
                    dialog.setContentView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    dialog.show();
                }
            });
        }
    }

    @Override
    public NewspapersBaseAdapter.ViewMode getDefaultViewMode() {
        // Tablets default to Grid and phones to GridHorizontal. A value saved by setViewMode
        // overrides either default.
        NewspapersBaseAdapter.ViewMode defaultMode = DisplayUtils.isTablet() ? NewspapersBaseAdapter.ViewMode.Grid : NewspapersBaseAdapter.ViewMode.GridHorizontal;
        return App.getUserSettings().getEnumValue("mylibrary_view_mode", defaultMode);
    }

    @Override
    public final void refresh() {
        // On the first call the filter panel gets a factory that builds its adapter. Later calls
        // only notify the existing adapter to redraw.
        LibraryAdapter adapter = (LibraryAdapter) filterPanel.listLayout.getAdapter();
        if (adapter == null) {
            filterPanel.listLayout.setAdapterFactory(new ListLayout.AdapterFactory(){

                @Override
                public void onLoaded() {
                    // After loading, ends the panel's loading state and rebuilds the breadcrumbs,
                    // which depend on how many filter entries were loaded.
                    super.onLoaded();
                    filterPanel.finishLoading();
                    updateBreadcrumbs();
                }

                @Override
                public ListAdapter createAdapter() {
                    // The filter panel adapter uses the same filter as the main list, so both show
                    // matching content.
                    LibraryAdapter adapter = new LibraryAdapter(getContext(), filter) {

                        @Override
                        protected void onLoaded() {
                            super.onLoaded();
                            filterPanel.finishLoading();
                        }
                    };
                    adapter.setItemListener(new LibraryAdapter.ItemListener() {
                        @Override
                        public void onItemSelected(LibraryAdapter.LibraryEntry entry) {
                            // Selections in the filter panel go straight to the listener.
                            listener.onItemSelected(entry);
                        }
                    });
                    return adapter;
                }
            });
        } else
            adapter.notifyDataSetChanged();
    }
    
    @Override
    public final void setViewMode(NewspapersBaseAdapter.ViewMode viewMode) {
        // Stores the mode under the key that getDefaultViewMode reads; this method does not change
        // any field.
        App.getUserSettings().setEnumValue(viewMode, "mylibrary_view_mode");
    }
}
