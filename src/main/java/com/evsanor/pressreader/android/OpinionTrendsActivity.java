package com.evsanor.pressreader.android;

import android.Manifest;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.JsonWebRequest;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.dialog.TextViewDialog;
import com.evsanor.pressreader.android.search.SearchListItem;
import com.evsanor.pressreader.android.search.SearchRow;
import com.evsanor.pressreader.android.view.ListLayoutRecyclerView;
import com.evsanor.pressreader.android.view.RecyclerViewEx;
import com.evsanor.pressreader.android.view.suggestions.SuggestionView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Opinion trends: a map of where opinions gather (one circle each, for the visible area) over the
 * paged lists of the area's opinions and of its leaders, with their totals. The opinions sort by
 * rating, date or growth; the search box suggests earlier searches, popular opinions and tags, and
 * a picked query or tag filters the map and the lists. Opinions can be followed, opened in the
 * text view, and the user's searches are kept as history on the server.
 *
 * Most of the screen's listeners and tasks are classes beside it: the Opinion* listeners,
 * OpinionCirclesTask, SuggestionsTask, FollowTask and the history tasks.
 */
public class OpinionTrendsActivity extends BaseDrawerActivity {
    /**
     * The rowCount of every page request; a page with fewer items ends its list.
     */
    private static final int PAGE_SIZE = 20;
    private static final float LOCATION_ZOOM = 10;
    /**
     * Mean earth radius in metres, for offsetPoint.
     */
    private static final double EARTH_RADIUS = 6371009.0;

    /**
     * name() goes out as the sort parameter (sort=TopGrowing), so renaming a constant changes the
     * request.
     */
    enum SortMode {
        Rate, Date, TopGrowing
    }

    TextViewDialog textViewDialog;
    /** The list shown now: resultsView (the opinions) or leadersView. */
    ListLayoutRecyclerView recyclerView;
    ListLayoutRecyclerView resultsView;
    ListLayoutRecyclerView leadersView;
    /** Whether the shown list has pages left to load. */
    boolean canLoadMore;
    /**
     * The shown list runs oldest to newest (the opinions by date): new pages come in at the top, so
     * the loading end is the top.
     */
    boolean reversed;
    /** When the screen last placed the camera itself; camera changes right after it are its own. */
    long lastMoveTime;
    final List<Circle> circles = new ArrayList<>();
    GoogleMap map;
    Location myLocation;
    TextView opinionsCountView;
    TextView leadersCountView;
    /**
     * search sets opinionsFilter and clears trendsFilter, and selectTrend does the reverse; if
     * both were set, opinionsFilter wins everywhere.
     */
    String opinionsFilter;
    String trendsFilter;
    SuggestionView searchView;
    AutoCompleteTextView searchTextView;
    /** The opinions whose follow change is being sent; FollowTask removes them from its thread. */
    final Set<Long> pendingFollows = Collections.synchronizedSet(new HashSet<Long>());
    ListController listController;
    SortMode sortMode = SortMode.Rate;

    private boolean mapShown = true;
    private View mapContainer;
    private View loadMoreView;
    private View emptyView;
    private TextView emptyText;
    private SearchAdapter searchAdapter;
    private AsyncTask<?, ?, ?> circlesTask;
    private SuggestionsTask suggestionsTask;
    private Subscription textSubscription;
    private Subscription selectSubscription;
    /**
     * Made with the activity on the main thread; onDestroy drops its pending reloads.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PressReaderApp.App.getAnalytics().trackPageView("/pressreader/OpinionTrends");
        setTitle(R.string.opinion_trends);
        setContentView(R.layout.opinion_trends);

        // A restored myLocation is where onMapReady centres the map, and it stops updateLocation
        // from moving it again.
        if (savedInstanceState != null) {
            opinionsFilter = savedInstanceState.getString("opinionsFilter");
            trendsFilter = savedInstanceState.getString("trendsFilter");
            myLocation = savedInstanceState.getParcelable("myLocation");
        }

        mapContainer = findViewById(R.id.opinion_map_container);
        opinionsCountView = (TextView) findViewById(R.id.opinions_count);
        leadersCountView = (TextView) findViewById(R.id.leaders_count);
        opinionsCountView.setOnClickListener(new ListTabListener(true));
        leadersCountView.setOnClickListener(new ListTabListener(false));

        findViewById(R.id.opinion_refresh).setOnClickListener(new OpinionRefreshListener(this));
        findViewById(R.id.opinion_sort_rate).setOnClickListener(new OpinionSortByRateListener(this));
        findViewById(R.id.opinion_sort_date).setOnClickListener(new OpinionSortByDateListener(this));
        findViewById(R.id.opinion_sort_growing).setOnClickListener(new OpinionSortByGrowthListener(this));
        findViewById(R.id.opinion_mylocation).setOnClickListener(new OpinionMyLocationListener(this));
        findViewById(R.id.opinion_switch).setOnClickListener(new OpinionSwitchViewListener(this));
        loadMoreView = findViewById(R.id.opinion_load_more);
        loadMoreView.setOnClickListener(new OpinionLoadMoreListener(this));
        emptyView = findViewById(R.id.opinion_empty);
        emptyText = (TextView) findViewById(R.id.opinion_empty_text);
        // Any touch on the empty list asks for its first page again.
        emptyText.setOnTouchListener(new OpinionEmptyTouchListener(this));
        searchAdapter = new SearchAdapter(this);
        ((ListView) findViewById(R.id.opinion_searches)).setAdapter(searchAdapter);

        resultsView = (ListLayoutRecyclerView) findViewById(R.id.opinion_results);
        leadersView = (ListLayoutRecyclerView) findViewById(R.id.opinion_leaders);
        resultsView.getCurrentList().addOnScrollListener(new OpinionPagingScrollListener(this));
        leadersView.getCurrentList().addOnScrollListener(new OpinionPagingScrollListener(this));
        recyclerView = resultsView;
        listController = new ListController();
        updateSortButtons();
        // No list has an adapter yet, so paging starts off and the load-more view is hidden.
        showList(resultsView);
        // Needs emptyText and searchAdapter, set above; a restored filter shows in the subtitle.
        applySearchFilter(this);

        SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.opinion_map);
        // Nothing loads before the map is ready: loadOpinions returns while map is null, and
        // ListController has no area.
        fragment.getMapAsync(new MapReadyCallback());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("opinionsFilter", opinionsFilter);
        outState.putString("trendsFilter", trendsFilter);
        outState.putParcelable("myLocation", myLocation);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.opinion_trends, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        searchView = (SuggestionView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(getString(R.string.search_opinions));
        searchTextView = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
        // The dropdown also opens on an empty box, for the history.
        searchTextView.setThreshold(0);
        // A restored filter goes back into the box unsubmitted, so it is not searched again or
        // added to the history.
        String filter = !TextUtils.isEmpty(opinionsFilter) ? opinionsFilter : trendsFilter;
        if (!TextUtils.isEmpty(filter)) {
            searchView.setIconified(false);
            searchView.setQuery(filter, false);
            searchView.clearFocus();
        }
        searchView.setOnSuggestionListener(new SuggestionClickListener());
        searchView.setOnQueryTextFocusChangeListener(new SearchFocusListener());

        // Suggestions follow the typing once it pauses; a submitted query is searched at once.
        textSubscription = Observable.create(new TextCallbackBinder(this, searchView))
                .debounce(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe(new QueryTextSubscriber());
        selectSubscription = Observable.create(new TextSelectCallbackBinder(this, searchView))
                .subscribe(new QuerySubmitSubscriber());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Cancelled tasks never reach onPostExecute, so none of them touches the screen after it
        // is destroyed.
        handler.removeCallbacksAndMessages(null);
        if (textSubscription != null) {
            textSubscription.unsubscribe();
        }
        if (selectSubscription != null) {
            selectSubscription.unsubscribe();
        }
        if (suggestionsTask != null) {
            suggestionsTask.cancel(true);
        }
        if (circlesTask != null) {
            circlesTask.cancel(true);
        }
        if (textViewDialog != null) {
            textViewDialog.release();
            textViewDialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPermissionsResult(Hashtable<String, Integer> results) {
        // Whatever the answer, updateLocation checks the permissions itself.
        updateLocation();
    }

    /** Everything again for the visible area: the circles and both lists. */
    void refresh() {
        loadOpinions();
    }

    /** The next page of the shown list. */
    void loadMore() {
        // Only the shown list pages; the hidden one keeps what it has.
        listController.load(true, true);
    }

    /** Whether the shown list runs top-down, loading its next page at the bottom. */
    boolean isListView() {
        return !reversed;
    }

    /** Loads the circles and the lists for the area the map shows now. */
    void loadOpinions() {
        if (map == null) {
            return;
        }
        float zoom = map.getCameraPosition().zoom;
        VisibleRegion region = map.getProjection().getVisibleRegion();
        // Cancelled so that an older area's circles can never arrive after the new area's.
        if (circlesTask != null) {
            circlesTask.cancel(true);
        }
        circlesTask = new OpinionCirclesTask(this, zoom, region).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The area is set before load, which does nothing until it has one.
        listController.setArea(zoom, region);
        listController.load(false, false);
    }

    /** Drops the search and tag filters and loads the area without them. */
    void resetFilters() {
        opinionsFilter = null;
        trendsFilter = null;
        if (searchView != null) {
            // Emptied without submitting, so no search of "" runs.
            searchView.setQuery("", false);
            searchView.clearFocus();
        }
        applySearchFilter(this);
        loadOpinions();
    }

    /** Shows the map over the lists, or the lists alone. */
    void switchView() {
        mapShown = !mapShown;
        mapContainer.setVisibility(mapShown ? View.VISIBLE : View.GONE);
    }

    /** Loads both lists again for the last loaded area. */
    void reloadData() {
        listController.load(false, false);
    }

    /** Reloads the lists, after a moment when delayed (the page that asked is still loading). */
    void updateList(boolean delayed) {
        if (delayed) {
            // Posted on handler, which onDestroy clears; after 500 ms both lists are rebuilt.
            handler.postDelayed(new OpinionDelayedReload(this), 500);
        } else {
            reloadData();
        }
    }

    /** Asks for the search suggestions of the query in the search box. */
    void loadSuggestions() {
        if (searchView == null) {
            return;
        }
        // Cancelled so only the latest query's suggestions are shown.
        if (suggestionsTask != null) {
            suggestionsTask.cancel(true);
        }
        suggestionsTask = new SuggestionsTask(this);
        suggestionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    static void setSortMode(OpinionTrendsActivity activity, SortMode mode) {
        activity.sortMode = mode;
        activity.updateSortButtons();
        // The sort applies to the opinions, which are shown for it.
        activity.showList(activity.resultsView);
        activity.listController.load(false, true);
    }

    /**
     * The point at the given distance (metres) and bearing (degrees clockwise from north) from the
     * centre, on a sphere of the earth's mean radius.
     */
    static LatLng offsetPoint(LatLng center, double radius, double bearing) {
        // Great-circle destination. For example, centre 0, 0 at 111195 m: bearing 0 gives about 1,
        // 0 and bearing 90 about 0, 1.
        double distance = radius / EARTH_RADIUS;
        double heading = Math.toRadians(bearing);
        double lat1 = Math.toRadians(center.latitude);
        double lng1 = Math.toRadians(center.longitude);
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(distance) + Math.cos(lat1) * Math.sin(distance) * Math.cos(heading));
        double lng2 = lng1 + Math.atan2(Math.sin(heading) * Math.sin(distance) * Math.cos(lat1), Math.cos(distance) - Math.sin(lat1) * Math.sin(lat2));
        // LatLng clamps the latitude and wraps the longitude into -180..180.
        return new LatLng(Math.toDegrees(lat2), Math.toDegrees(lng2));
    }

    /** Centres the map on the location and loads what is around it. */
    static void moveToLocation(OpinionTrendsActivity activity, Location location) {
        if (activity.map == null) {
            return;
        }
        // Set before moveCamera, so the camera change it causes counts as the screen's own.
        activity.lastMoveTime = System.currentTimeMillis();
        CameraPosition position = new CameraPosition.Builder().target(new LatLng(location.getLatitude(), location.getLongitude())).zoom(LOCATION_ZOOM).build();
        // moveCamera jumps without animation, so loadOpinions reads the new position.
        activity.map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
        activity.loadOpinions();
    }

    /** Shows the filter in force (a searched query or a tag) and what an empty list means with it. */
    static void applySearchFilter(OpinionTrendsActivity activity) {
        String filter = !TextUtils.isEmpty(activity.opinionsFilter) ? activity.opinionsFilter : activity.trendsFilter;
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(filter);
        }
        // With a filter, the empty text names it; opinions_not_found takes it as its argument.
        activity.emptyText.setText(TextUtils.isEmpty(filter) ? activity.getString(R.string.opinions_empty) : activity.getString(R.string.opinions_not_found, filter));
        activity.searchAdapter.notifyDataSetChanged();
    }

    /** Opens the text view on the articles that carry the opinion. */
    static void openOpinion(OpinionTrendsActivity activity, OpinionItem item) {
        // One dialog, made on first use and kept; onDestroy releases it.
        if (activity.textViewDialog == null) {
            activity.textViewDialog = new TextViewDialog(activity, null, ServiceRegistry.getCurrent());
            activity.textViewDialog.listener = new OpinionAddedListener(activity);
        }
        activity.textViewDialog.showAdvSearch(item.title);
    }

    static boolean isBusy(OpinionTrendsActivity activity, OpinionItem item) {
        return activity.pendingFollows.contains(item.id);
    }

    /**
     * Sends a follow or unfollow of the opinion; onDone runs on the UI thread once it is answered.
     * False when a change of the same opinion is still on its way.
     */
    static boolean toggleItem(OpinionTrendsActivity activity, OpinionItem item, Runnable onDone) {
        // Adding to the synchronized set is one atomic step, so of two quick taps only one sends;
        // the set keeps the id until FollowTask removes it.
        if (!activity.pendingFollows.add(item.id)) {
            return false;
        }
        // Sorted by rating, the count shown is the followers, so it moves with them.
        PressReaderApp.App.getTaskQueue().execute(new FollowTask(activity, "FollowTask", item, activity.sortMode == SortMode.Rate, onDone));
        return true;
    }

    /** Filters the map and the lists by a popular tag. */
    static void selectTrend(OpinionTrendsActivity activity, String trend) {
        activity.trendsFilter = trend;
        // A tag replaces any searched query; only one filter is ever sent.
        activity.opinionsFilter = null;
        if (activity.searchView != null) {
            activity.searchView.setQuery(trend, false);
            activity.searchView.clearFocus();
        }
        applySearchFilter(activity);
        activity.loadOpinions();
    }

    /** Removes the saved search filters, the search history, on the server. */
    static void clearFilters(OpinionTrendsActivity activity) {
        new ClearHistoryTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** The history is gone: the suggestions are asked for again, without it. */
    static void onHistoryCleared(OpinionTrendsActivity activity) {
        activity.loadSuggestions();
    }

    /** Searches the opinions for the query, and keeps the query in the history. */
    static void search(OpinionTrendsActivity activity, String query) {
        if (activity.searchView != null) {
            activity.searchView.setQuery(query, false);
            activity.searchView.clearFocus();
        }
        activity.opinionsFilter = query;
        activity.trendsFilter = null;
        // An empty or blank query clears both filters and is not kept as history.
        if (!TextUtils.isEmpty(query)) {
            PressReaderApp.App.getTaskQueue().execute(new AddHistoryTask(activity, "AddHistoryTask", query));
            // Moved to the top of this screen's list without duplicates.
            activity.searchAdapter.add(query);
        }
        applySearchFilter(activity);
        activity.loadOpinions();
    }

    /** The request parameters of the area and the filters, as OpinionCirclesTask sends them. */
    String areaQuery(float zoom, VisibleRegion region) {
        // The zoom is cut to a whole level (10.7 sends 10); Locale.US keeps the digits ASCII.
        String query = String.format(Locale.US, "zoomLevel=%s&northEastLat=%s&northEastLng=%s&southWestLat=%s&southWestLng=%s", (int) zoom,
                region.latLngBounds.northeast.latitude, region.latLngBounds.northeast.longitude,
                region.latLngBounds.southwest.latitude, region.latLngBounds.southwest.longitude);
        // myLocation is optional; without a fix no myLat or myLng is sent.
        if (myLocation != null) {
            query += String.format(Locale.US, "&myLat=%s&myLng=%s", myLocation.getLatitude(), myLocation.getLongitude());
        }
        try {
            if (!TextUtils.isEmpty(opinionsFilter)) {
                // Form encoding: "new law" becomes new+law.
                query += "&opinionsFilter=" + URLEncoder.encode(opinionsFilter, "UTF-8");
            } else if (!TextUtils.isEmpty(trendsFilter)) {
                query += "&trendsFilter=" + URLEncoder.encode(trendsFilter, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this never runs.
            throw new AssertionError(e);
        }
        return query;
    }

    /** Shows one of the two lists, with its empty view and paging state. */
    void showList(ListLayoutRecyclerView list) {
        ListLayoutRecyclerView other = list == resultsView ? leadersView : resultsView;
        // The two lists share one empty view; the hidden list lets go of it so it follows only the
        // shown one.
        other.setVisibility(View.GONE);
        other.setEmptyView(null);
        list.setVisibility(View.VISIBLE);
        list.setEmptyView(emptyView);
        recyclerView = list;
        opinionsCountView.setSelected(list == resultsView);
        leadersCountView.setSelected(list == leadersView);
        updatePaging();
    }

    /** Follows the shown list: whether pages are left, and which end loads them. */
    void updatePaging() {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // A list with no adapter yet (no area loaded) has no pages to load.
        canLoadMore = adapter instanceof PagedAdapter && ((PagedAdapter) adapter).hasMore();
        // Only the opinions by date run oldest to newest; the leaders always read top-down.
        reversed = recyclerView == resultsView && sortMode == SortMode.Date;
        loadMoreView.setVisibility(canLoadMore ? View.VISIBLE : View.GONE);
    }

    private void updateSortButtons() {
        findViewById(R.id.opinion_sort_rate).setSelected(sortMode == SortMode.Rate);
        findViewById(R.id.opinion_sort_date).setSelected(sortMode == SortMode.Date);
        findViewById(R.id.opinion_sort_growing).setSelected(sortMode == SortMode.TopGrowing);
    }

    /** Asks for the location permission, then takes the last known location. */
    private void locate() {
        // The answer comes back through onPermissionsResult, which takes the location.
        requestAppPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
    }

    /** The first location found centres the map on the user. */
    private void updateLocation() {
        // Either the coarse or the fine permission is enough.
        if (!PressReaderApp.App.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) && !PressReaderApp.App.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return;
        }
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        try {
            // Only enabled providers count; with none the provider is null and no location is
            // read.
            String provider = locationManager.getBestProvider(new Criteria(), true);
            // The provider's last known fix, which can be null; then nothing changes.
            Location location = TextUtils.isEmpty(provider) ? null : locationManager.getLastKnownLocation(provider);
            if (location != null) {
                // Only the first fix moves the map; later ones only change the myLat and myLng
                // sent.
                boolean first = myLocation == null;
                myLocation = location;
                if (first) {
                    moveToLocation(this, location);
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /** Loads the lists of an area: new adapters for it, or the next page of the shown list. */
    final class ListController {
        /**
         * The area of the last loadOpinions; region stays null until then, so load does nothing.
         */
        private float zoom;
        private VisibleRegion region;

        void setArea(float zoom, VisibleRegion region) {
            this.zoom = zoom;
            this.region = region;
        }

        /**
         * With nextPage, the shown list's next page; else new adapters for the area, for the shown
         * list only or for both.
         */
        void load(boolean nextPage, boolean shownOnly) {
            if (region == null) {
                return;
            }
            if (nextPage) {
                // A page request is ignored while one is loading or when the list is complete.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter instanceof PagedAdapter) {
                    ((PagedAdapter) adapter).loadMore();
                }
                return;
            }
            if (!shownOnly || recyclerView == resultsView) {
                resultsView.load(new OpinionAdapterFactory(OpinionTrendsActivity.this, zoom, region));
            }
            if (!shownOnly || recyclerView == leadersView) {
                leadersView.load(new OpinionLeadersAdapterFactory(OpinionTrendsActivity.this, zoom, region));
            }
            // Taken from the adapter now shown; onPage updates it again when the first page comes.
            updatePaging();
        }
    }

    /** An opinion: what it says, its followers, and whether the user follows it. */
    static class OpinionItem {
        final long id;
        final String title;
        int followers;
        boolean following;
        /** The figure the list shows beside it: the server's count for the sort in force. */
        int count;

        OpinionItem(JsonObject json) {
            // Id and Title are required: Gson's get returns null for a missing key, so this throws
            // NullPointerException.
            id = json.get("Id").getAsLong();
            title = json.get("Title").getAsString();
            followers = json.has("Followers") ? json.get("Followers").getAsInt() : 0;
            following = json.has("Following") && json.get("Following").getAsBoolean();
            // Without Count the followers are shown: {"Followers": 12} gives count 12.
            count = json.has("Count") ? json.get("Count").getAsInt() : followers;
        }
    }

    /**
     * The row of an opinion, in the lists and in the search suggestions: a tap runs followListener
     * (it opens the opinion), the button beside it follows or unfollows.
     */
    static class OpinionViewHolder extends SearchRow {
        final TextView title;
        final TextView count;
        final ImageView icon;
        final View progress;
        final View followButton;
        /**
         * In the lists this holds the listener that opens the opinion, not the follow button's.
         */
        View.OnClickListener followListener;

        OpinionViewHolder(Context context) {
            super(context, null);
            LayoutInflater.from(context).inflate(R.layout.opinion_item, this, true);
            title = (TextView) findViewById(R.id.opinion_title);
            count = (TextView) findViewById(R.id.opinion_count);
            icon = (ImageView) findViewById(R.id.opinion_follow_icon);
            progress = findViewById(R.id.opinion_follow_progress);
            followButton = findViewById(R.id.opinion_follow);
        }

        /**
         * SuggestionClickListener runs this when the row is picked as a search suggestion.
         */
        @Override
        public View.OnClickListener getOnClickListener2() {
            return followListener;
        }
    }

    /** The row of popular tags in the search suggestions; each tag is a label in container. */
    static class TrendsViewHolder extends SearchRow {
        final ViewGroup container;

        TrendsViewHolder(Context context) {
            super(context, null);
            LayoutInflater.from(context).inflate(R.layout.opinion_trends_row, this, true);
            container = (ViewGroup) findViewById(R.id.opinion_trends_container);
        }
    }

    /**
     * A list of an area that the server gives out page by page: {"Total": n, "Items": [...]}.
     * The first page is asked for as soon as the adapter is made.
     */
    abstract class PagedAdapter<T> extends RecyclerViewEx.LoadMoreAdapter<RecyclerViewEx.SimpleViewHolder> {
        /**
         * Each adapter keeps the area it was made for, so later pages ask for that area even if
         * the map has moved since.
         */
        final float zoom;
        final VisibleRegion region;
        List<T> items = new ArrayList<>();
        int total;
        /**
         * Until the first page is read, hasMore is true whatever total holds, so the first request
         * is never skipped.
         */
        private boolean started;

        PagedAdapter(float zoom, VisibleRegion region) {
            this.zoom = zoom;
            this.region = region;
            // Runs inside the super constructor: createRequest may use zoom, region and the
            // activity, but not fields of its own subclass, which are not yet set.
            loadMore();
        }

        /** The request of the page that starts at offset. */
        abstract JsonWebRequest createRequest(int offset);

        abstract T parse(JsonObject json);

        @Override
        public int getTotalCount() {
            return total;
        }

        @Override
        public int getCurrentCount() {
            return items.size();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        boolean hasMore() {
            // For example, 40 items of a total of 45 is true; 45 of 45 is false.
            return !started || items.size() < total;
        }

        @Override
        public void loadMore() {
            // loading lets only one page request run at a time.
            if (loading || !hasMore()) {
                return;
            }
            loading = true;
            // The offset is the count already held: after two pages it is 40.
            new PageTask(this, createRequest(items.size())).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /** A page came (null when the request failed: the list stays as it is). */
        void onPage(JsonElement result) {
            // Cleared even when the request fails, so a later loadMore can try again.
            loading = false;
            if (result != null && result.isJsonObject()) {
                JsonObject page = result.getAsJsonObject();
                started = true;
                // Without Total it becomes 0, and the page is still read.
                total = page.has("Total") ? page.get("Total").getAsInt() : 0;
                List<T> added = new ArrayList<>();
                JsonArray array = page.has("Items") ? page.getAsJsonArray("Items") : new JsonArray();
                for (int i = 0; i < array.size(); i++) {
                    added.add(parse(array.get(i).getAsJsonObject()));
                }
                addPage(added);
                // A page short of its size is the last one, whatever the total said.
                if (added.size() < PAGE_SIZE) {
                    // For example, Total 50 but a third page of 5 makes total 45, and hasMore
                    // turns false.
                    total = items.size();
                }
            }
            // Also on a failed page, so the list's load-more footer leaves its loading state.
            notifyDataSetChanged();
            // A page of a hidden or replaced adapter leaves the paging of the shown list alone.
            if (recyclerView.getAdapter() == this) {
                updatePaging();
            }
        }

        void addPage(List<T> page) {
            items.addAll(page);
        }
    }

    /** The area's opinions, in the sort in force; by date the newest come last. */
    class OpinionAdapter extends PagedAdapter<OpinionItem> {

        OpinionAdapter(float zoom, VisibleRegion region) {
            super(zoom, region);
        }

        @Override
        JsonWebRequest createRequest(int offset) {
            JsonWebRequest request = new JsonWebRequest("Opinions/GetOpinions");
            // sortMode is read when each page is asked for, e.g. &sort=Date&offset=20&rowCount=20.
            request.extraParams = areaQuery(zoom, region) + String.format(Locale.US, "&sort=%s&offset=%d&rowCount=%d", sortMode.name(), offset, PAGE_SIZE);
            return request;
        }

        @Override
        OpinionItem parse(JsonObject json) {
            return new OpinionItem(json);
        }

        @Override
        void addPage(List<OpinionItem> page) {
            if (sortMode == SortMode.Date) {
                // Older pages go on top of the newer ones.
                Collections.reverse(page);
                items.addAll(0, page);
                // The held items are just this page, so this is the first page.
                if (items.size() == page.size()) {
                    // The first page opens at the newest opinion.
                    resultsView.getCurrentList().scrollToPosition(items.size() - 1);
                }
            } else {
                super.addPage(page);
            }
        }

        @Override
        public RecyclerViewEx.SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            OpinionViewHolder row = new OpinionViewHolder(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerViewEx.SimpleViewHolder(row);
        }

        @Override
        public void onBindViewHolder(RecyclerViewEx.SimpleViewHolder holder, int position) {
            // Always an OpinionViewHolder, made by onCreateViewHolder.
            OpinionViewHolder row = (OpinionViewHolder) holder.itemView;
            OpinionItem item = items.get(position);
            row.title.setText(item.title);
            row.count.setText(String.valueOf(item.count));
            row.icon.setImageResource(item.following ? R.drawable.i_check : R.drawable.i_plus_gray);
            boolean busy = isBusy(OpinionTrendsActivity.this, item);
            // INVISIBLE rather than GONE keeps the icon's place, so the row does not shift while
            // the spinner shows.
            row.icon.setVisibility(busy ? View.INVISIBLE : View.VISIBLE);
            row.progress.setVisibility(busy ? View.VISIBLE : View.INVISIBLE);
            // New listeners on every bind, since a reused row shows another item.
            row.followListener = new OpenOpinionListener(item);
            row.setOnClickListener(row.followListener);
            row.followButton.setOnClickListener(new FollowListener(this, item));
        }
    }

    /** A leader of the area's opinions: {"Name", "Count"}. */
    static final class LeaderItem {
        final String name;
        final int count;

        LeaderItem(JsonObject json) {
            // Name is required; a missing key throws NullPointerException.
            name = json.get("Name").getAsString();
            count = json.has("Count") ? json.get("Count").getAsInt() : 0;
        }
    }

    /** The area's leaders, the most followed first. */
    class LeadersAdapter extends PagedAdapter<LeaderItem> {

        LeadersAdapter(float zoom, VisibleRegion region) {
            super(zoom, region);
        }

        @Override
        JsonWebRequest createRequest(int offset) {
            JsonWebRequest request = new JsonWebRequest("Opinions/GetLeaders");
            request.extraParams = areaQuery(zoom, region) + String.format(Locale.US, "&offset=%d&rowCount=%d", offset, PAGE_SIZE);
            return request;
        }

        @Override
        LeaderItem parse(JsonObject json) {
            return new LeaderItem(json);
        }

        @Override
        public RecyclerViewEx.SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerViewEx.SimpleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.opinion_leader_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerViewEx.SimpleViewHolder holder, int position) {
            LeaderItem item = items.get(position);
            ((TextView) holder.itemView.findViewById(R.id.leader_name)).setText(item.name);
            ((TextView) holder.itemView.findViewById(R.id.leader_count)).setText(String.valueOf(item.count));
        }
    }

    /** This screen's earlier searches, the latest first; a tap searches again. */
    static final class SearchAdapter extends BaseAdapter {
        final OpinionTrendsActivity activity;
        private final List<String> queries = new ArrayList<>();

        SearchAdapter(OpinionTrendsActivity activity) {
            this.activity = activity;
        }

        void add(String query) {
            // Removed first, so [a, b, c] plus b becomes [b, a, c].
            queries.remove(query);
            queries.add(0, query);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return queries.size();
        }

        @Override
        public Object getItem(int position) {
            return queries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SearchListItem row = convertView instanceof SearchListItem ? (SearchListItem) convertView : new SearchListItem(activity, null);
            String query = queries.get(position);
            row.label.setText(query);
            row.setOnClickListener(new SearchAdapterClickListener(this, query));
            return row;
        }
    }

    /** Loads one page of a list off the UI thread. */
    static final class PageTask extends AsyncTask<Void, Void, JsonElement> {
        private final PagedAdapter<?> adapter;
        private final JsonWebRequest request;

        PageTask(PagedAdapter<?> adapter, JsonWebRequest request) {
            this.adapter = adapter;
            this.request = request;
        }

        @Override
        protected JsonElement doInBackground(Void... voids) {
            // Runs off the UI thread; onPostExecute hands the result to the adapter on the UI
            // thread.
            return request.execute(ServiceRegistry.getCurrent());
        }

        @Override
        protected void onPostExecute(JsonElement result) {
            adapter.onPage(result);
        }
    }

    /** The map is there: it reloads on camera moves, zooms to a tapped circle, and finds the user. */
    private final class MapReadyCallback implements OnMapReadyCallback {
        @Override
        public void onMapReady(GoogleMap googleMap) {
            map = googleMap;
            // The screen's own my-location button is used instead.
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.setOnCameraChangeListener(new OpinionCameraListener(OpinionTrendsActivity.this));
            map.setOnMapClickListener(new OpinionCircleTapListener(OpinionTrendsActivity.this));
            // The map's first camera change then counts as the screen's own.
            lastMoveTime = System.currentTimeMillis();
            if (myLocation != null) {
                moveToLocation(OpinionTrendsActivity.this, myLocation);
            } else {
                loadOpinions();
            }
            // Asked after the first load, so the map never waits for the permission answer.
            locate();
        }
    }

    /** The opinions and leaders totals double as the tabs of the two lists. */
    private final class ListTabListener implements View.OnClickListener {
        private final boolean opinions;

        ListTabListener(boolean opinions) {
            this.opinions = opinions;
        }

        @Override
        public void onClick(View v) {
            // Only switches the shown list; nothing is reloaded.
            showList(opinions ? resultsView : leadersView);
        }
    }

    /** A tap on a list row opens its opinion. */
    private final class OpenOpinionListener implements View.OnClickListener {
        private final OpinionItem item;

        OpenOpinionListener(OpinionItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            openOpinion(OpinionTrendsActivity.this, item);
        }
    }

    /** The follow button of a list row; the row shows a spinner until the server answers. */
    private final class FollowListener implements View.OnClickListener, Runnable {
        private final OpinionAdapter adapter;
        private final OpinionItem item;

        FollowListener(OpinionAdapter adapter, OpinionItem item) {
            this.adapter = adapter;
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            // run redraws the row at once with its spinner; FollowTask runs it again once the
            // server answers.
            if (!isBusy(OpinionTrendsActivity.this, item) && toggleItem(OpinionTrendsActivity.this, item, this)) {
                run();
            }
        }

        /** Redraws the item's row: with the spinner while sending, with its new state after. */
        @Override
        public void run() {
            // -1 when the adapter no longer holds this object, e.g. after a reload made new items;
            // nothing is redrawn then.
            int index = adapter.items.indexOf(item);
            if (index >= 0) {
                adapter.notifyItemChanged(index);
            }
        }
    }

    /** A picked suggestion runs its row's action; headers and tags take no pick. */
    private final class SuggestionClickListener implements SearchView.OnSuggestionListener {
        @Override
        public boolean onSuggestionSelect(int position) {
            // False leaves the SearchView's own handling.
            return false;
        }

        @Override
        public boolean onSuggestionClick(int position) {
            android.widget.Adapter adapter = searchView.getSuggestionsAdapter();
            if (adapter != null && position >= 0 && position < adapter.getCount()) {
                // A fresh row is built only to read its enabled state and its listener; rows
                // without them fall back to the SearchView's default.
                View row = adapter.getView(position, null, null);
                if (row instanceof SearchRow && row.isEnabled() && ((SearchRow) row).getOnClickListener2() != null) {
                    ((SearchRow) row).getOnClickListener2().onClick(row);
                    return true;
                }
            }
            return false;
        }
    }

    /** The suggestions open as soon as the box takes the focus, with the history. */
    private final class SearchFocusListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                // With threshold 0, an empty box still gets suggestions, the history among them.
                loadSuggestions();
            }
        }
    }

    private final class QueryTextSubscriber extends Subscriber<Object> {
        @Override
        public void onNext(Object text) {
            // The text itself is not used; loadSuggestions starts a new SuggestionsTask.
            loadSuggestions();
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
            // After an error the stream ends, and suggestions no longer follow the typing.
            e.printStackTrace();
        }
    }

    private final class QuerySubmitSubscriber extends Subscriber<Object> {
        @Override
        public void onNext(Object query) {
            // Trimmed, so " tax " searches tax and a blank query clears the filters.
            search(OpinionTrendsActivity.this, ((String) query).trim());
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
            e.printStackTrace();
        }
    }
}
