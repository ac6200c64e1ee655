/*
 * Builds a navigation drawer around a support DrawerLayout: it inflates drawer_layout, holds one
 * swappable content view, and fills a ListView with MenuEntry rows under a profile header.
 * refresh() rebuilds the menu only when the key of the current service list changes or the adapter
 * is missing or empty. It then runs an AsyncTask whose onPreExecute fills the profile header on
 * the main thread and whose doInBackground loads favorite issues. Its onPostExecute splices those
 * issues under the Publications row, and the Publications arrow listener repeats the same splice.
 * Service-catalog and network callbacks post refresh() to the main thread, and a content observer
 * on the library URI keeps the Downloaded badge current. onDetachedFromWindow undoes the
 * constructor's registrations and cancels the running task.
 */
package com.evsanor.pressreader.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.core.LocalResourceChecker;
import com.evsanor.pressreader.android.core.MainThreadHandler;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceCatalogs;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.ServiceResult;
import com.evsanor.pressreader.android.core.Tasks;
import com.evsanor.pressreader.android.core.utils.DisplayUtils;
import com.evsanor.pressreader.android.core.utils.SetUtils;
import com.evsanor.pressreader.android.core.catalog.CatalogIssue;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.mylibrary.MyLibrary2;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.dialog.Sections;
import com.evsanor.pressreader.android.tooltips.ToolTipController;
import com.evsanor.pressreader.android.tooltips.ToolTipView;
import com.evsanor.pressreader.android.view.MenuEntry.MenuAdapter;
import com.evsanor.pressreader.android.view.MenuEntry.MenuClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered in the constructor as both a service-catalog listener and a network listener; both
 * callbacks end in refresh() on the main thread.
 */
public class DrawerLayoutEx extends LinearLayout implements ServiceCatalogs.ServiceChangeListener, NetworkMonitor.NetworkConnectionListener {
    /**
     * Built in the constructor. Its prepare and setupView read hasNewsFeed and the drawer list
     * width.
     */
    public ToolTipController tooltipController;
    public final DrawerLayout drawerLayout;
    private final View drawerContainer;
    private final ViewGroup secondaryContainer;
    public final ListView drawerList;
    private final ViewGroup contentFrame;
    /**
     * The one view currently placed in contentFrame; setContentLayout removes it before adding a
     * replacement.
     */
    private View contentView;
    /**
     * The Downloaded row made by the latest buildMenu. The library observer writes its badge, so
     * it must point at the row the adapter is showing.
     */
    private MenuEntry downloadedItem;
    /**
     * Volatile because it is read and written from the main thread and through the task callbacks.
     */
    volatile boolean refreshing;
    /**
     * Starts at 0. The first refresh still builds, because getAdapter() is null until buildMenu
     * sets an adapter.
     */
    private long lastServicesKey;
    private AsyncTask<Void, Void, Void> loadTask;
    /**
     * Kept on the view rather than on the row, so the expanded or collapsed state survives menu
     * rebuilds.
     */
    boolean publicationsExpanded;
    /**
     * Favorite rows from the last finished load, or null when nothing was loaded. onPostExecute
     * removes this batch from the adapter before it is replaced.
     */
    List<MenuEntry> favoriteEntries;
    /**
     * Favorite total from the last load; null when the load was skipped because the app was
     * offline or the service list was empty.
     */
    Integer favoriteCount;
    /**
     * Copied from buildMenu; the tooltip's prepare reads it to decide whether the left-menu tip
     * stays listed.
     */
    private boolean hasNewsFeed;
    /**
     * Optional second listener that onConnectionChanged forwards to after refreshing.
     */
    private NetworkMonitor.NetworkConnectionListener networkListener;
    private final ContentObserver libraryObserver;
    private MenuItem connectivityItem;

    /**
     * Created by createProfileView, which the first buildMenu calls. refresh() always builds
     * before it starts the task, so onPreExecute finds it set.
     */
    ProfileHolder profileHolder;
    /**
     * Replaced by each addPublications call. Favorite rows are inserted right after it when
     * expanded.
     */
    MenuEntry publicationsItem;

    /**
     * Uses no XML attributes and refreshes at once, so the menu and profile header exist before
     * the caller gets the view.
     */
    public static DrawerLayoutEx create(Context context) {
        DrawerLayoutEx drawerLayoutEx = new DrawerLayoutEx(context, null);
        drawerLayoutEx.refresh();
        return drawerLayoutEx;
    }

    public void setDrawerListener(android.support.v7.app.ActionBarDrawerToggle listener) {
        drawerLayout.setDrawerListener(listener);
    }

    /**
     * buildMenu adds the profile header before calling setAdapter, so the ListView wraps the
     * MenuAdapter in a HeaderViewListAdapter; this unwraps it. Returns null until the first
     * buildMenu.
     */
    final MenuAdapter getAdapter() {
        return drawerList.getAdapter() != null ? (MenuAdapter) ((HeaderViewListAdapter) drawerList.getAdapter()).getWrappedAdapter() : null;
    }

    public ViewGroup getSecondaryMenuContainer() {
        return secondaryContainer;
    }

    /**
     * Expects an Activity context, because the tooltip controller and launch() cast getContext()
     * to Activity. The layout is inflated first so that the findViewById calls below can find
     * their views.
     */
    public DrawerLayoutEx(Context context, AttributeSet set) {
        super(context, set);

        LayoutInflater.from(context).inflate(R.layout.drawer_layout, this);

        tooltipController = new ToolTipController((Activity) getContext(), LayoutInflater.from(getContext()).inflate(R.layout.tooltip_left_menu, null)) {

            @Override
            protected void prepare() {
                // Adds the single tip key and takes it out again when there is no news feed, so
                // the key stays in hiddenTips only when hasNewsFeed is true.
                SetUtils.addAll(hiddenTips, new String[]{"left_menu_home_feed_invisibility"});

                if (!hasNewsFeed) {
                    hiddenTips.remove("left_menu_home_feed_invisibility");
                }
            }

            @Override
            protected void setupView(View container) {
                ToolTipView tipsView = (ToolTipView) container.findViewById(R.id.tipsTopStories);
                tipsView.getTextView().setText(R.string.tips_left_menu);
                // The tip is shown exactly when prepare left the key in place, that is, only with
                // a news feed.
                tipsView.setVisibility(hiddenTips.contains("left_menu_home_feed_invisibility") ? View.VISIBLE : View.GONE);
                tipsView.setArrowVisibility(true, false, false, false);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tipsView.getLayoutParams();
                // Places the tip 100 dp below the action bar height. For example, with a 112 px
                // bar and density 2.0 the margin is 112 + 200 = 312 px.
                lp.topMargin = (int)(DrawerLayoutEx.this.getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material) + 100 * DisplayUtils.density);
                // Puts the arrow 5 dp inside the right edge of the drawer list; for example, a 600
                // px wide list at density 2.0 gives 590 px.
                lp.leftMargin = (int)(drawerList.getLayoutParams().width - 5 * DisplayUtils.density);
            }
        };

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerContainer = findViewById(R.id.drawer_container);
        secondaryContainer = (ViewGroup) findViewById(R.id.drawer_secondary);
        drawerList = (ListView) findViewById(R.id.drawer_list);
        contentFrame = (ViewGroup) findViewById(R.id.content_frame);

        // Only the start-side drawer can be opened; the end-side drawer is held closed.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);

        // A Handler made here is bound to the constructing thread's Looper, so onChange runs on
        // that thread and may touch the adapter.
        libraryObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                int downloadedCount = PressReaderApp.App.getMyLibrary().getDownloaded().size();
                // The badge is the count as text (3 downloads give "3"), or null when nothing is
                // downloaded; buildMenu computes the same value.
                String badge = downloadedCount > 0 ? String.format("%d", downloadedCount) : null;

                if (downloadedItem != null) {
                    downloadedItem.badge = badge;
                }

                getAdapter().notifyDataSetChanged();
            }
        };
        // Paired with the unregister call in onDetachedFromWindow; the same goes for the two
        // listener registrations below.
        getContext().getContentResolver().registerContentObserver(MyLibrary2.CONTENT_URI, false, libraryObserver);
        PressReaderApp.App.getServiceCatalogs().addListener(this);
        NetworkMonitor.addListener(this);
    }

    public final void refresh() {
        // The flag blocks a second refresh while one is running. It is cleared at the end of
        // onPostExecute (or when the view leaves the window), so a refresh requested meanwhile
        // (for example, from a connection change) is dropped rather than queued.
        if (refreshing) {
            return;
        }

        refreshing = true;

        // The key summarizes the service list. A rebuild happens when it differs from the last
        // built key, or when the adapter is null or holds no rows; otherwise the existing rows are
        // kept.
        final List<Service> list = PressReaderApp.App.getServiceCatalogs().getServices(true, true);
        long key = ServiceRegistry.computeKey(list);
        boolean changed = key != lastServicesKey || getAdapter() == null || getAdapter().getCount() == 0;

        if (changed) {
            buildMenu();
            // Stored only after the build, so a key is recorded only once a menu exists for it.
            lastServicesKey = key;
        }

        setConnectivityIconVisibility();

        // onPreExecute and onPostExecute run on the main thread and doInBackground on a pool
        // thread; AsyncTask makes the entries and count written in the background visible to
        // onPostExecute.
        loadTask = new AsyncTask<Void, Void, Void>() {
            private List<MenuEntry> entries;
            private Integer count;

            @Override
            protected void onPreExecute() {
                // Requires a connection and no catalog update in progress; it controls both the
                // anonymous flag and whether a network profile fetch may start.
                final boolean enabled = NetworkMonitor.isOnline() && !PressReaderApp.App.getServiceCatalogs().isUpdating();

                if (!isCancelled()) {
                    Service service = ServiceRegistry.getCurrent();

                    String profileName = null;
                    String profileAccount = null;
                    boolean isAnonymous = true;

                    // The header title counts as signed-in only when a current service exists and
                    // enabled holds.
                    if (service != null && enabled) {
                        isAnonymous = false;
                    }

                    if (service != null && !TextUtils.isEmpty(service.userName)) {
                        profileName = service.userName;
                        profileAccount = service.email;
                    }

                    // Without an active current service, fall back to the first active one that has a user name
                    if (service == null || !service.isActive()) {
                        // Each active service met becomes the candidate and marks the header
                        // anonymous. The loop stops at the first one with a user name; if none has
                        // a name, the last active service is kept and profileName stays empty.
                        for (Service s: ServiceRegistry.getServices()) {
                            if (s.isActive()) {
                                service = s;
                                isAnonymous = true;
                                if (!TextUtils.isEmpty(s.userName)) {
                                    profileName = s.userName;
                                    profileAccount = s.email;
                                    break;
                                }
                            }
                        }
                    }

                    // With a usable, active service but no name, the profile is fetched on the app
                    // task queue. Otherwise the header is filled right away from what is known.
                    if (service != null && TextUtils.isEmpty(profileName) && enabled && service.isActive()) {
                        final Service s = service;

                        PressReaderApp.App.getTaskQueue().execute(new Tasks.NamedTask("DrawerLayout - getUserSocialProfile") {
                            @Override
                            public void run() {
                                // Runs on the task queue thread. The header is touched only in the
                                // Runnable posted to the main handler below.
                                final ServiceResult result = LocalResourceChecker.getUserSocialProfile(s, false);

                                MainThreadHandler.init();
                                MainThreadHandler.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Activity activity = (Activity) getContext();

                                        // The post can arrive after the activity is closing, in
                                        // which case the header is left alone.
                                        if (activity == null || activity.isFinishing()) {
                                            return;
                                        }

                                        // A non-null result fills the header from the service's
                                        // name, email and photo. A null result falls back to the
                                        // default account name with no account line and the
                                        // default photo.
                                        if (result != null) {
                                            profileHolder.setTitle(s.getName());
                                            profileHolder.setAccount(s.email);
                                            profileHolder.setPhoto(s.photo);
                                        } else if (!getDefaultAccountName().equals(profileHolder.title.getText())) {
                                            profileHolder.setTitle(getDefaultAccountName());
                                            profileHolder.setAccount(null);
                                            profileHolder.setPhoto(null);
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        // The photo is reset first, so a service photo appears only when a name
                        // was found and a service is known.
                        profileHolder.setPhoto(null);
                        if (TextUtils.isEmpty(profileName)) {
                            profileHolder.setTitle(getDefaultAccountName());
                            profileHolder.setAccount(null);
                        } else {
                            profileHolder.setTitle(profileName);
                            profileHolder.setAccount(profileAccount);

                            if (service != null) {
                                profileHolder.setPhoto(service.photo);
                            }
                        }
                    }
                    // The title stays enabled only when onPreExecute judged the user signed in;
                    // the fallback loop above always leaves it disabled.
                    profileHolder.title.setEnabled(!isAnonymous);

                    getAdapter().notifyDataSetChanged();
                }

                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // With an empty list, no connection or a cancelled task, entries and count stay
                // null, which onPostExecute reads as "no favorites".
                if (!list.isEmpty() && NetworkMonitor.isOnline() && !isCancelled()) {
                    count = PressReaderApp.App.getCatalog().getFavoriteCount(list);

                    // Favorites across the same services as the refresh, sorted by rate, so
                    // inserted rows keep that order.
                    NewspaperFilter filter = new NewspaperFilter(NewspaperFilter.FilterType.Favorites, (byte) 0);
                    filter.services = list;
                    filter.sortMode = NewspaperFilter.SortMode.Rate;

                    for (CatalogIssue paper : PressReaderApp.App.getCatalog().getIssues(filter)) {
                        // Created lazily, so entries stays null rather than empty when the catalog
                        // returns no issues.
                        if (entries == null) {
                            entries = new ArrayList<MenuEntry>();
                        }

                        // Each row keeps its CatalogIssue in tag; a click opens that issue by id
                        // through launch().
                        MenuEntry item = new MenuEntry(0, paper.title);
                        item.layoutId = R.layout.menu_list_item_favorite;
                        item.tag = paper;
                        item.clickListener = new MenuEntry.MenuClickListener() {
                            @Override
                            public void onClick(MenuEntry entry, int position) {
                                launch(PressReaderApp.App.getIntents().getIssueIntent(((CatalogIssue) entry.tag).id));
                            }
                        };
                        entries.add(item);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (!isCancelled()) {
                    // Removes the previous batch first, so rows from an earlier refresh do not
                    // stay in the list after favoriteEntries is replaced.
                    if (favoriteEntries != null && !favoriteEntries.isEmpty()) {
                        for (MenuEntry item : favoriteEntries) {
                            getAdapter().entries.remove(item);
                        }
                    }

                    favoriteEntries = entries;
                    favoriteCount = count;

                    MenuAdapter adapter = getAdapter();

                    // From here on, the steps match the Publications arrow listener, so a refresh
                    // and an arrow tap give the same layout.
                    publicationsItem.badge = "";

                    if (favoriteEntries != null && !favoriteEntries.isEmpty()) {
                        for (MenuEntry item : favoriteEntries) {
                            adapter.entries.remove(item);
                        }
                    }

                    // When expanded, the favorites go right after the Publications row in rate
                    // order. For example, with Publications at index 1 and three favorites, they
                    // land at indices 2, 3 and 4.
                    if (favoriteEntries != null && !favoriteEntries.isEmpty() && publicationsExpanded) {
                        int index = adapter.entries.indexOf(publicationsItem) + 1;
                        for (MenuEntry item : favoriteEntries) {
                            adapter.entries.add(index++, item);
                        }
                    } else if (!PressReaderApp.App.getConfig().isBranded() && favoriteCount != null && favoriteCount > 0) {
                        publicationsItem.badge = Integer.toString(favoriteCount);
                    }

                    // Any loaded favorites clear the badge again. So collapsed with five favorites
                    // ends with "" even though "5" was just set; a count shows only when no
                    // favorite rows were loaded.
                    if (favoriteEntries != null && !favoriteEntries.isEmpty()) {
                        publicationsItem.badge = "";
                    }

                    adapter.notifyDataSetChanged();
                }

                // A task cancelled by onDetachedFromWindow never gets here; the flag is cleared
                // there.
                refreshing = false;
            }

        };

        // Runs on the shared thread pool, so it does not wait behind other tasks on the serial
        // executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onDetachedFromWindow() {
        NetworkMonitor.removeListener(this);
        PressReaderApp.App.getServiceCatalogs().removeListener(this);

        if (loadTask != null) {
            // cancel(false) does not interrupt doInBackground, but onPostExecute is then skipped,
            // which is why the flag is cleared right below.
            loadTask.cancel(false);
        }

        loadTask = null;
        refreshing = false;

        getContext().getContentResolver().unregisterContentObserver(libraryObserver);

        super.onDetachedFromWindow();
    }

    /**
     * Inflates with no parent and hands the result to the View overload.
     */
    public void setContentLayout(int layoutId) {
        View view = LayoutInflater.from(getContext()).inflate(layoutId, null);

        setContentLayout(view);
    }

    /**
     * Index 0 puts the new view beneath any other children of contentFrame, such as overlays
     * declared in the layout.
     */
    public void setContentLayout(View view) {
        if (contentView != null) {
            contentFrame.removeView(contentView);
        }

        contentView = view;
        contentFrame.addView(view, 0);
    }

    /**
     * The header click opens the profile. buildMenu calls this only while the list has no header,
     * so a single ProfileHolder serves every later refresh.
     */
    public final View createProfileView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.drawer_profile, null);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfile();
            }
        });

        profileHolder = new ProfileHolder(view);

        return view;
    }

    public void openProfile() {
        launch(PressReaderApp.App.getIntents().getProfileIntent());
    }

    /**
     * hasServices needs a connection and at least one service; enabled also needs no catalog
     * update in progress and an authorized current service. Rows are created with that state, so a
     * state change needs a new build to show.
     */
    public void buildMenu() {
        final boolean hasServices = NetworkMonitor.isOnline() && PressReaderApp.App.getServiceCatalogs().getServices(false, false).size() > 0;
        final boolean enabled = hasServices && !PressReaderApp.App.getServiceCatalogs().isUpdating() && ServiceRegistry.getCurrent() != null && ServiceRegistry.getCurrent().isAuthorized();

        MenuAdapter adapter = new MenuAdapter(PressReaderApp.App, null, R.style.Theme_Pressreader) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Favorite rows get a top shadow when they are first or follow a non-favorite row,
                // and a bottom shadow when they are last or precede a non-favorite row. For
                // example, Publications at 1 and favorites at 2 and 3 give row 2 only a top shadow
                // and row 3 only a bottom shadow.
                MenuEntry entry = entries.get(position);
                View v = super.getView(position, convertView, parent);
                if (entry.layoutId == R.layout.menu_list_item_favorite) {
                    boolean showTop = true;
                    boolean showBottom = true;

                    if (position != 0 && (position <= 0 || entries.get(position - 1).layoutId == R.layout.menu_list_item_favorite)) {
                        showTop = false;
                    }

                    if (position != entries.size() - 1 && (position >= entries.size() + 1 || entries.get(position + 1).layoutId == R.layout.menu_list_item_favorite)) {
                        showBottom = false;
                    }

                    v.findViewById(R.id.shadowTop).setVisibility(showTop ? View.VISIBLE : View.INVISIBLE);
                    v.findViewById(R.id.shadowBottom).setVisibility(showBottom ? View.VISIBLE : View.INVISIBLE);
                }

                return v;
            }
        };

        // The two layouts given to the adapter, one for menu rows and one for header rows.
        adapter.setLayouts(R.layout.menu_list_item, R.layout.menu_list_item_header);

        List<MenuEntry> entries = new ArrayList<MenuEntry>();

        // Added once only. Later rebuilds keep the same header view and profileHolder.
        if (drawerList.getHeaderViewsCount() == 0) {
            drawerList.addHeaderView(createProfileView());
        }

        // Set in a local first and copied to the field, so a config without a news feed resets the
        // field to false.
        boolean hasNewsFeed = false;

        if (PressReaderApp.App.getConfig().hasNewsFeed) {
            MenuEntry entry = new MenuEntry(0, R.drawable.lm_home, getContext().getString(R.string.newsfeed), null, new MenuClickListener() {
                @Override
                public void onClick(MenuEntry entry, int position) {
                    launch(PressReaderApp.App.getIntents().getSectionIntent(Sections.Section.TopNews));
                }
            });
            entry.enabled = enabled;
            entries.add(entry);

            hasNewsFeed = true;
        }

        this.hasNewsFeed = hasNewsFeed;

        // The Publications row is enabled by hasServices alone, not by the stricter enabled flag.
        addPublications(entries, hasServices);

        // Same badge rule as the library observer, so a fresh build starts with the current count.
        int downloadedCount = PressReaderApp.App.getMyLibrary().getDownloaded().size();
        String downloadedBadge = downloadedCount > 0 ? String.format("%d", downloadedCount) : null;
        downloadedItem = new MenuEntry(0, R.drawable.i_downloaded, getContext().getString(R.string.downloaded), downloadedBadge, new MenuClickListener() {
            @Override
            public void onClick(MenuEntry entry, int position) {
                launch(PressReaderApp.App.getIntents().getMyLibraryIntent());
            }
        });
        entries.add(downloadedItem);

        if (PressReaderApp.App.getConfig().hasBookmarks() || PressReaderApp.App.getConfig().hasMonitors) {
            // Entries built with first argument 1 and no title or icon sit between the groups of
            // rows.
            entries.add(new MenuEntry(1, 0, null, null, null));

            if (PressReaderApp.App.getConfig().hasBookmarks()) {
                MenuEntry entry = new MenuEntry(0, R.drawable.lm_mybookmarks, getContext().getString(R.string.bookmarks), null, new MenuClickListener() {
                    @Override
                    public void onClick(MenuEntry entry, int position) {
                        launch(PressReaderApp.App.getIntents().getSectionIntent(Sections.Section.Bookmarks));
                    }
                });
                entry.enabled = enabled;
                entries.add(entry);
            }

            if (PressReaderApp.App.getConfig().hasMonitors) {
                MenuEntry entry = new MenuEntry(0, R.drawable.lm_mytopics, getContext().getString(R.string.monitors), null, new MenuClickListener() {
                    @Override
                    public void onClick(MenuEntry entry, int position) {
                        launch(PressReaderApp.App.getIntents().getSectionIntent(Sections.Section.Monitors));
                    }
                });
                entry.enabled = enabled;
                entries.add(entry);
            }
        }

        if (PressReaderApp.App.getConfig().hasHotspot) {
            entries.add(new MenuEntry(1, 0, null, null, null));

            MenuEntry entry = new MenuEntry(0, R.drawable.i_hotspot, getContext().getString(R.string.hotspothub_title), null, new MenuClickListener() {
                @Override
                public void onClick(MenuEntry entry, int position) {
                    launch(PressReaderApp.App.getIntents().getHotspotIntent());
                }
            });
            entry.enabled = enabled;
            entries.add(entry);
        }

        if (PressReaderApp.App.getConfig().hasOpinionTrends) {
            entries.add(new MenuEntry(1, 0, null, null, null));

            MenuEntry entry = new MenuEntry(0, R.drawable.lm_opiniontrends, getContext().getString(R.string.opinion_trends), null, new MenuClickListener() {
                @Override
                public void onClick(MenuEntry entry, int position) {
                    launch(PressReaderApp.App.getIntents().getOpinionTrendsIntent());
                }
            });
            entry.enabled = enabled;
            entries.add(entry);
        }

        entries.add(new MenuEntry(1, 0, null, null, null));

        if (PressReaderApp.App.getConfig().hasMyAccount()) {
            MenuEntry entry = new MenuEntry(0, R.drawable.lm_myaccounts, getContext().getString(R.string.my_account), null, new MenuClickListener() {
                @Override
                public void onClick(MenuEntry entry, int position) {
                    launch(PressReaderApp.App.getIntents().getAccountIntent());
                }
            });
            // My Account stays usable offline when offline services exist.
            entry.enabled = NetworkMonitor.isOnline() || !ServiceRegistry.getOfflineServices().isEmpty();
            entries.add(entry);
        }

        addSettings(entries);

        if (!PressReaderApp.App.getConfig().isLimited() && (PressReaderApp.App.getIntents().getAboutUsIntent() != null || PressReaderApp.App.getIntents().getBlogIntent() != null)) {
            entries.add(new MenuEntry(1, 0, null, null, null));

            // About Us and Blog need only a connection and no catalog update, not an authorized
            // service.
            final boolean validState = NetworkMonitor.isOnline() && !PressReaderApp.App.getServiceCatalogs().isUpdating();
            if (PressReaderApp.App.getIntents().getAboutUsIntent() != null) {
                MenuEntry entry = new MenuEntry(0, R.drawable.lm_aboutus, getContext().getString(R.string.about_us), null, new MenuClickListener() {
                    @Override
                    public void onClick(MenuEntry entry, int position) {
                        launch(PressReaderApp.App.getIntents().getAboutUsIntent());
                    }
                });
                entry.enabled = validState;
                entries.add(entry);
            }

            if (PressReaderApp.App.getIntents().getBlogIntent() != null) {
                MenuEntry entry = new MenuEntry(0, R.drawable.lm_blog, getContext().getString(R.string.blog), null, new MenuClickListener() {
                    @Override
                    public void onClick(MenuEntry entry, int position) {
                        launch(PressReaderApp.App.getIntents().getBlogIntent());
                    }
                });
                entry.enabled = validState;
                entries.add(entry);
            }
        }

        entries.add(new MenuEntry(1, 0, null, null, null));

        if (PressReaderApp.App.getConfig().hasHelp) {
            MenuEntry entry = new MenuEntry(0, R.drawable.lm_help, getContext().getString(R.string.help_center), null, new MenuClickListener() {
                @Override
                public void onClick(MenuEntry entry, int position) {
                    launch(PressReaderApp.App.getIntents().getHelpIntent(null));
                }
            });
            // Help also needs a help-center URL that resolves to a non-empty string.
            entry.enabled = enabled && !TextUtils.isEmpty(ResourceUrl.helpCenter.resolve(null));
            entries.add(entry);
        }

        adapter.setEntries(entries);

        // The exit row is enabled by a boolean resource; its click sends a local broadcast and
        // does not finish anything here.
        final boolean exitButton = getResources().getBoolean(R.bool.sdk_exit_button);

        if (exitButton) {
            entries.add(new MenuEntry(1, 0, null, null, null));
            entries.add(new MenuEntry(0, R.drawable.abc_ic_ab_back_mtrl_am_alpha, getContext().getString(R.string.sdk_exit_button_text), null, new MenuClickListener() {
                @Override
                public void onClick(MenuEntry entry, int position) {
                    android.support.v4.content.LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("PR.SDK_EXIT_APP"));
                }
            }));
        }

        // Shown only when the config has neither My Account nor a full version; the click opens
        // the link stored in string resources with ACTION_VIEW.
        if (!PressReaderApp.App.getConfig().hasMyAccount() && !PressReaderApp.App.getConfig().hasFullVersion) {
            entries.add(new MenuEntry(1, 0, null, null, null));
            MenuEntry entry = new MenuEntry(0, R.drawable.launchicon, getContext().getString(R.string.install_fullversion), null, new MenuClickListener() {
                @Override
                public void onClick(MenuEntry entry, int position) {
                    Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getContext().getString(R.string.install_fullversion_link)));
                    getContext().startActivity(intent);
                }
            });
            entry.enabled = hasServices;
            entries.add(entry);
        }

        // Called after the header is added, which makes the ListView wrap the adapter as
        // getAdapter expects.
        drawerList.setAdapter(adapter);
    }

    public final void addPublications(List<MenuEntry> entries, boolean enabled) {
        // The badge starts as "", and onPostExecute or the arrow listener may set it to the
        // favorite count.
        publicationsItem = new MenuEntry(0, R.drawable.i_publications, getContext().getString(R.string.local_store_title), "", new MenuClickListener() {
            @Override
            public void onClick(MenuEntry entry, int position) {
                launch(PressReaderApp.App.getIntents().getPublicationsIntent());
            }
        }) {
            @Override
            public final int getArrowIcon() {
                // No arrow appears until favorites are loaded; after that it points up when
                // expanded and down when collapsed.
                if (favoriteEntries == null || favoriteEntries.isEmpty()) {
                    return 0;
                }

                return publicationsExpanded ? R.drawable.lm_publications_arrow_up : R.drawable.lm_publications_arrow;
            }
        };
        // Toggles the expanded state, then removes and reinserts favorites and sets the badge with
        // the same steps as onPostExecute.
        publicationsItem.setArrowListener(new MenuClickListener() {
            @Override
            public void onClick(MenuEntry entry, int position) {
                publicationsExpanded = !publicationsExpanded;
                MenuAdapter adapter = getAdapter();

                publicationsItem.badge = "";

                if (favoriteEntries != null && !favoriteEntries.isEmpty()) {
                    for (MenuEntry item : favoriteEntries) {
                        adapter.entries.remove(item);
                    }
                }

                if (favoriteEntries != null && !favoriteEntries.isEmpty() && publicationsExpanded) {
                    int index = adapter.entries.indexOf(publicationsItem) + 1;
                    for (MenuEntry item : favoriteEntries) {
                        adapter.entries.add(index++, item);
                    }
                } else if (!PressReaderApp.App.getConfig().isBranded() && favoriteCount != null && favoriteCount > 0) {
                    publicationsItem.badge = Integer.toString(favoriteCount);
                }

                if (favoriteEntries != null && !favoriteEntries.isEmpty()) {
                    publicationsItem.badge = "";
                }

                adapter.notifyDataSetChanged();
            }
        });
        publicationsItem.enabled = enabled;
        entries.add(publicationsItem);
    }

    /**
     * Settings is always added and, unlike most rows, never has its enabled state set here.
     */
    public final void addSettings(List<MenuEntry> entries) {
        entries.add(new MenuEntry(0, R.drawable.lm_settings, getContext().getString(R.string.main_settings), null, new MenuClickListener() {
            @Override
            public void onClick(MenuEntry entry, int position) {
                launch(PressReaderApp.App.getIntents().getSettingsIntent());
            }
        }));
    }

    /**
     * Every menu click goes through here, so the drawer closes before any navigation.
     */
    public final void launch(Intent intent) {
        drawerLayout.closeDrawer(drawerContainer);

        // An intent naming the current activity calls onSameScreen instead of starting a duplicate
        // activity. A web page's intent names no component and is always started.
        if (intent.getComponent() != null && getContext().getClass().getCanonicalName().equals(intent.getComponent().getClassName()) && getContext() instanceof MainActivityContract) {
            ((MainActivityContract) getContext()).onSameScreen();
        } else {
            getContext().startActivity(intent);
            // After starting the new activity, the current one is finished when its class carries
            // ActivityFinishAnnotation; this assumes the context is an Activity.
            if (getContext().getClass().isAnnotationPresent(ActivityFinishAnnotation.class)) {
                ((Activity) getContext()).finish();
            }
        }
    }

    /**
     * Only the top padding is set; left, right and bottom are set to 0.
     */
    public void setPaddingTop(int paddingTop) {
        drawerContainer.setPadding(0, paddingTop, 0, 0);
    }

    /**
     * May be called from any thread. refresh() is posted to the main handler because it touches
     * views and starts an AsyncTask.
     */
    @Override
    public final void onServicesChanged() {
        MainThreadHandler.init();
        MainThreadHandler.handler.post(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    public void setNetworkConnectionListener(NetworkMonitor.NetworkConnectionListener networkListener) {
        this.networkListener = networkListener;
    }

    /**
     * Refreshes first, then forwards the same connection state to the optional listener on the
     * main thread.
     */
    @Override
    public final void onConnectionChanged(final boolean connected) {
        MainThreadHandler.init();
        MainThreadHandler.handler.post(new Runnable() {
            @Override
            public void run() {
                refresh();

                if (networkListener != null) {
                    networkListener.onConnectionChanged(connected);
                }
            }
        });
    }

    /**
     * Applies the visibility rule at once, so the icon is correct before the next refresh.
     */
    public void setConnectivityIcon(MenuItem connectivityItem) {
        this.connectivityItem = connectivityItem;
        setConnectivityIconVisibility();
    }

    public void setConnectivityIconVisibility() {
        if (connectivityItem != null && !PressReaderApp.App.getConfig().isLimited()) {
            // && binds tighter than ||, so the icon shows when offline, or when no update is
            // running and there is no authorized current service. For example, online and updating
            // hides it; online, idle and with no current service shows it. Limited configs never
            // change it.
            connectivityItem.setVisible(!NetworkMonitor.isOnline() || !PressReaderApp.App.getServiceCatalogs().isUpdating() && (ServiceRegistry.getCurrent() == null || !ServiceRegistry.getCurrent().isAuthorized()));
        }
    }

    protected String getDefaultAccountName() {
        // In branded builds, every literal "PressReader" in the account string is replaced by the
        // brand name; otherwise the string is used as it is.
        return PressReaderApp.App.getConfig().isBranded() ? getResources().getString(R.string.pressreader_account).replace("PressReader", PressReaderApp.App.getConfig().brandName) : getResources().getString(R.string.pressreader_account);
    }

    /**
     * Caches the three header views so that onPreExecute and the posted profile result can update
     * them without looking them up again.
     */
    private final class ProfileHolder {
        private ImageView photo;
        TextView title;
        private TextView account;

        public ProfileHolder(View view) {
            photo = (ImageView) view.findViewById(R.id.image);
            title = (TextView) view.findViewById(R.id.title);
            account = (TextView) view.findViewById(R.id.account);
        }

        public void setTitle(String text) {
            title.setText(text);
        }

        public void setAccount(String text) {
            account.setText(text);
            // Empty or null text hides the account line entirely instead of leaving a blank row.
            account.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }

        public void setPhoto(Bitmap bitmap) {
            // A null bitmap restores the default user_photo drawable, so clearing a profile also
            // clears its photo.
            if (bitmap != null) {
                photo.setImageBitmap(bitmap);
            } else {
                photo.setImageDrawable(getResources().getDrawable(R.drawable.user_photo));
            }
        }
    }
}
