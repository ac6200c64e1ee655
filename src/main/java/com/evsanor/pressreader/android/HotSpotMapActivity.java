/*
 * Shows hotspot locations on a map with a companion list, a search box with suggestions, and
 * info-window actions for calling, opening a website, getting directions and zooming into
 * clusters. Every camera move runs loadClusters, which fetches clusters for the visible region and
 * the current searchQuery on a background task, then replaces the markers and the distance-sorted
 * list rows. A submitted search first fetches result bounds and moves the camera, and that move
 * triggers the reload. Typing posts a debounced handler message that starts a suggestions task
 * mixing search history with matching locations. The map arrives asynchronously, so location,
 * camera and launch-extra handling start in onMapReady, while clusterSpots, listSpots and
 * selectedSpot are shared by the markers, the info window and the list adapter.
 */
package com.evsanor.pressreader.android;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.evsanor.pressreader.android.core.JsonWebRequest;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.utils.DisplayUtils;
import com.evsanor.pressreader.android.core.utils.SetUtils;
import com.evsanor.pressreader.android.search.SearchHeaderListItem;
import com.evsanor.pressreader.android.search.SearchListItem;
import com.evsanor.pressreader.android.search.SearchRow;
import com.evsanor.pressreader.android.tooltips.ToolTipController;
import com.evsanor.pressreader.android.tooltips.ToolTipView;
import com.evsanor.pressreader.android.view.FloatingActionButton;
import com.evsanor.pressreader.android.view.MapWrapperLayout;
import com.evsanor.pressreader.android.view.ViewBounds;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Registers itself as the map's my-location listener, so each live fix updates lastLocation and,
 * when it is the first fix, may center the camera.
 */
public class HotSpotMapActivity extends BaseDrawerActivity implements com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener {
    /**
     * Message code for the debounced suggestion load; the same code is posted and removed, so a
     * pending load can be dropped before it starts.
     */
    private static final int MSG_LOAD_SUGGESTIONS = 1239932;

    ToolTipController tooltip;
    SearchView searchView;
    SearchView.SearchAutoComplete searchAutoComplete;
    FloatingActionButton toggleButton;
    ViewGroup menuContainer;
    /**
     * True while the list is expanded. The toggle button sets it and collapseMenu clears it; the
     * tooltip logic reads it to choose tips on small screens.
     */
    boolean panelExpanded;
    /**
     * Sum of locationCount over the entries of the latest cluster load, shown as the total in the
     * list header; for example, clusters with counts 1, 4 and 1 give 6.
     */
    int resultCount;
    /**
     * Spot the user picked by marker, row or suggestion. It is matched with HotSpot.equals after
     * reloads, so the new marker reopens its window and the row stays highlighted.
     */
    HotSpot selectedSpot;
    ListView listView;
    View emptyView;
    com.google.android.gms.maps.GoogleMap map;
    Location lastLocation;
    /**
     * One entry per marker from the latest cluster load; marker clicks and the info window find
     * their spot by scanning this list.
     */
    List<HotSpot> clusterSpots = null;
    /**
     * Rows for the list, sorted by distance: either the same list as clusterSpots or a flattened
     * copy that also holds each cluster's moreLocations.
     */
    List<HotSpot> listSpots = null;
    View menuView;
    private View mapFragmentView;
    TextView headerText;
    /**
     * Pattern applied to cluster loads; null or empty means unfiltered. It is saved and restored
     * across recreation under "mSearchPattern".
     */
    String searchQuery;
    /**
     * Shared by searchHotspots and loadClusters, so starting either one cancels whichever search
     * or load is still running, and only the newest result is applied.
     */
    private AsyncTask<Void, Void, ?> searchTask;
    AsyncTask<Void, Void, ?> suggestionsTask;
    /**
     * Turned off when the activity is launched with extras, so the first location fix does not
     * override the camera those extras set.
     */
    private boolean autoCenter = true;
    private MapWrapperLayout mapWrapper;
    private InfoWindowViews infoWindowViews;
    /**
     * Reads the HotSpot from the clicked view's tag, which the list adapter and the info window
     * set. ACTION_DIAL only opens the dialer with the number filled in; a failure to start it is
     * printed and ignored.
     */
    View.OnClickListener onCallClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HotSpot spot = (HotSpot) v.getTag();
            if (!TextUtils.isEmpty(spot.phone)) {
                try {
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", spot.phone, null));
                    startActivity(dialIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    View.OnClickListener onWebsiteClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HotSpot spot = (HotSpot) v.getTag();
            String strUrl = spot.url;
            if (!TextUtils.isEmpty(strUrl)) {
                if (!strUrl.startsWith("http")) {
                    strUrl = String.format("http://%s", strUrl);
                }
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(strUrl));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    View.OnClickListener onDirectionsClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HotSpot spot = (HotSpot) v.getTag();
            // Directions need a start point, so without a location fix the tap does nothing.
            if (lastLocation != null) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The start is the user's last fix and the destination is the spot's Lat/Lng
                    // as read by readFields.
                    intent.setData(Uri.parse(String.format(Locale.US, "http://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s",
                            lastLocation.getLatitude(), lastLocation.getLongitude(), spot.lat, spot.lng)));
                    startActivity(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    };
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_SUGGESTIONS:
                    // Cancelling first keeps only the newest suggestions task alive, so an older
                    // reply cannot overwrite newer suggestions.
                    if (suggestionsTask != null) {
                        suggestionsTask.cancel(true);
                    }
                    // Before the map callback has fired, the message is dropped and no suggestions
                    // load.
                    if (map != null) {
                        int zoomLevel = (int) map.getMaxZoomLevel();
                        suggestionsTask = new HotSpotSuggestionsTask(zoomLevel);
                        suggestionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };
    private SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String newText) {
            // Drops any pending debounced suggestion load, moves focus off the field and searches
            // with surrounding spaces trimmed.
            handler.removeMessages(MSG_LOAD_SUGGESTIONS);
            searchView.clearFocus();
            searchHotspots(newText.trim());
            return true;
        }

        @Override
        public boolean onQueryTextChange(String query) {

            // Debounces typing: each change removes the pending message and posts a new one 1000
            // ms later. Three letters typed 300 ms apart therefore trigger one load, 1 s after the
            // last letter.
            handler.removeMessages(MSG_LOAD_SUGGESTIONS);
            handler.sendEmptyMessageDelayed(MSG_LOAD_SUGGESTIONS, 1000);
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PressReaderApp.App.getAnalytics().trackPageView("/pressreader/HotSpotMap");

        setTitle(R.string.hotspothub_title);

        setContentView(R.layout.hotspotmap_layout);

        // Any non-empty extras mean the launch asks for a specific view; handleLaunchExtras
        // applies them once the map is ready.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && !bundle.isEmpty()) {
            autoCenter = false;
        }

        // Tooltip overlay first shown 2 s after creation. prepare decides which tips apply,
        // setupView positions them, and shouldWait gates when they appear.
        tooltip = new ToolTipController(this, LayoutInflater.from(this).inflate(R.layout.tooltip_hotspot_map, null)) {
            @Override
            protected void init() {
                super.init();
                showDelayed(2000);
            }

            @Override
            protected void prepare() {
                // Tips are only added while online.
                if (NetworkMonitor.isOnline()) {
                    PressReaderApp.App.getUserSettings();
                    SetUtils.addAll(tips, new String[]{"hotspot_map_general", "hotspot_map_list_header", "hotspot_map_distance", "hotspot_map_current_location"});

                    // On small screens (screenSize 3 or less) the set is rebuilt as general,
                    // current location and list header, which drops the distance tip.
                    if (tips.contains("hotspot_map_general") && DisplayUtils.screenSize <= 3) {
                        tips.clear();
                        PressReaderApp.App.getUserSettings();
                        SetUtils.addAll(tips, new String[]{"hotspot_map_general", "hotspot_map_current_location", "hotspot_map_list_header"});
                    }

                    // addHeaderView wrapped the list adapter, so it is unwrapped to inspect the
                    // real rows.
                    ListAdapter adapter = listView.getAdapter();
                    if (adapter instanceof HeaderViewListAdapter) {
                        adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
                    }

                    // With no rows there is nothing to point at, so every tip is dropped. The
                    // distance tip also needs the first row to have a positive distance.
                    if (adapter == null || adapter.isEmpty()) {
                        tips.clear();
                    } else {
                        HotSpot spot = (HotSpot) adapter.getItem(0);
                        if (spot.distance <= 0) {
                            tips.remove("hotspot_map_distance");
                        }
                    }

                    // On small screens the list tips apply only while the panel is expanded, and
                    // the location tip only while it is collapsed.
                    if (DisplayUtils.screenSize <= 3) {
                        if (!panelExpanded) {
                            tips.remove("hotspot_map_list_header");
                            tips.remove("hotspot_map_distance");
                        } else {
                            tips.remove("hotspot_map_current_location");
                        }
                    }

                    // The header and distance tips are never kept together; the header tip wins.
                    if (tips.contains("hotspot_map_list_header") && tips.contains("hotspot_map_distance")) {
                        tips.remove("hotspot_map_distance");
                    }
                }

            }

            @Override
            protected void setupView(View root) {
                // Top offset for the list tips: the action bar height minus 5 dp, converted with
                // the display density.
                int extraPadding = (int) (getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material) - 5 * DisplayUtils.density);
                ArrayList<Rect> outRects = new ArrayList<>();
                Rect anchorBounds = new Rect();
                Rect parentBounds = new Rect();

                ToolTipView tipsGeneral = (ToolTipView) root.findViewById(R.id.tipsGeneral);
                ToolTipView tipsListHeader = (ToolTipView) root.findViewById(R.id.tipsListHeader);
                ToolTipView tipsDistance = (ToolTipView) root.findViewById(R.id.tipsDistance);
                ToolTipView tipsLocation = (ToolTipView) root.findViewById(DisplayUtils.screenSize > 3 ? R.id.tipsLocation : R.id.tipsLocationBottom);
                ToolTipView tipsList = (ToolTipView) root.findViewById(R.id.tipsList);

                tipsListHeader.setVisibility(View.GONE);
                tipsDistance.setVisibility(View.GONE);
                tipsList.setVisibility(View.GONE);

                Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);

                // Screens of size 3 and up place separate header and distance tips; smaller
                // screens use one combined list tip.
                if (DisplayUtils.screenSize >= 3) {
                    int menuMargin = listView.getMeasuredWidth();
                    // The tips are pushed left by the list width only in landscape on screens
                    // larger than 3, where the list sits beside the map. Otherwise the margin is 0
                    // and the tips are not right-aligned.
                    if (!(metrics.widthPixels > metrics.heightPixels) || DisplayUtils.screenSize <= 3) {
                        menuMargin = 0;
                    }

                    ((RelativeLayout.LayoutParams) tipsListHeader.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] = menuMargin > 0 ? RelativeLayout.TRUE : 0;
                    ((RelativeLayout.LayoutParams) tipsDistance.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] = menuMargin > 0 ? RelativeLayout.TRUE : 0;

                    tipsListHeader.getTextView().setText(R.string.hotspots_listheader);
                    tipsListHeader.setArrowVisibility(false, false, true, false);
                    ((RelativeLayout.LayoutParams) tipsListHeader.getLayoutParams()).topMargin = extraPadding;
                    ((RelativeLayout.LayoutParams) tipsListHeader.getLayoutParams()).rightMargin = menuMargin;
                    tipsListHeader.setVisibility(tips.contains("hotspot_map_list_header") ? View.VISIBLE : View.GONE);

                    // The distance tip stacks below the header tip: its top margin is extraPadding
                    // plus the header tip's measured height plus 10 dp.
                    tipsDistance.getTextView().setText(R.string.hotspots_distance);
                    tipsDistance.setArrowVisibility(false, false, true, false);
                    ((RelativeLayout.LayoutParams) tipsDistance.getLayoutParams()).topMargin = extraPadding + tipsListHeader.getMeasuredHeight() + DisplayUtils.dpToPx(10);
                    ((RelativeLayout.LayoutParams) tipsDistance.getLayoutParams()).rightMargin = menuMargin;
                    tipsDistance.setVisibility(tips.contains("hotspot_map_distance") ? View.VISIBLE : View.GONE);

                } else {
                    // The combined tip shows the header text if that tip is wanted, else the
                    // distance text, and sits 200 dp from the top.
                    if (tips.contains("hotspot_map_list_header")) {
                        tipsList.getTextView().setText(R.string.hotspots_listheader);
                    } else if (tips.contains("hotspot_map_distance")) {
                        tipsList.getTextView().setText(R.string.hotspots_distance);
                    }
                    ((RelativeLayout.LayoutParams) tipsList.getLayoutParams()).topMargin = DisplayUtils.dpToPx(200);
                    tipsList.setArrowVisibility(false, true, false, false, 3);
                    tipsList.setVisibility((tips.contains("hotspot_map_list_header") || tips.contains("hotspot_map_distance")) ? View.VISIBLE : View.GONE);
                }

                tipsGeneral.getTextView().setText(PressReaderApp.App.getString(R.string.hotspots_general, PressReaderApp.App.getString(R.string.app_name)));
                tipsGeneral.setVisibility(tips.contains("hotspot_map_general") ? View.VISIBLE : View.GONE);
                tipsLocation.getTextView().setText(R.string.hotspots_current_location);

                // On larger screens the location tip is anchored to the measured bounds of the
                // my-location button; on small screens the bottom variant keeps a fixed arrow.
                if (DisplayUtils.screenSize > 3) {
                    ViewBounds.measure(findViewById(R.id.mapview_mylocation), anchorBounds, parentBounds);
                    tipsLocation.show(outRects, anchorBounds, parentBounds, new ToolTipView.ArrayPosition[]{ToolTipView.ArrayPosition.Left, ToolTipView.ArrayPosition.TopEnd});
                } else {
                    tipsLocation.setArrowVisibility(false, false, false, true, 5);
                }

                tipsLocation.setVisibility(tips.contains("hotspot_map_current_location") ? View.VISIBLE : View.GONE);

            }

            @Override
            public boolean shouldWait() {
                // On small screens with the list expanded the tooltip always waits. Otherwise a
                // forced tooltip shows at once, and any other defers to the base rule.
                if (DisplayUtils.screenSize > 3 || !panelExpanded) {
                    return isForced() ? false : super.shouldWait();
                } else {
                    return true;
                }
            }
        };

        // Restores the fix and pattern written by onSaveInstanceState, so a recreated activity
        // keeps its filter and does not re-center on the first fix.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("mLastMyLocation")) {
                lastLocation = (Location) savedInstanceState.get("mLastMyLocation");
            }
            if (savedInstanceState.containsKey("mSearchPattern")) {
                searchQuery = savedInstanceState.getString("mSearchPattern");
            }
        }

        // The list panel is inflated once at 320 dp wide. Later it is moved between the inline
        // container and the drawer, so its list and adapter survive each move.
        menuView = LayoutInflater.from(this).inflate(R.layout.hotspotmap_menu, null);
        menuView.setLayoutParams(new ViewGroup.LayoutParams(DisplayUtils.dpToPx(320), ViewGroup.LayoutParams.MATCH_PARENT));
        listView = (ListView) menuView.findViewById(R.id.listview);
        emptyView = menuView.findViewById(R.id.listview_emptyview);

        View headerView = LayoutInflater.from(this).inflate(R.layout.hotspotmap_listview_header, null);
        headerText = (TextView) headerView.findViewById(R.id.listview_header_text);
        // The header goes in before setAdapter, so the ListView wraps the adapter in a
        // HeaderViewListAdapter; refreshList and prepare rely on that wrapper.
        listView.addHeaderView(headerView);
        listView.setAdapter(new HotSpotListAdapter());

        // Present only in layouts that show the list beside the map; null means the list lives in
        // the right-hand drawer.
        menuContainer = (ViewGroup) findViewById(R.id.listview_stub);

        toggleButton = (FloatingActionButton) findViewById(R.id.listview_switch);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A visible list, whether in the drawer or inline, is collapsed; otherwise it is
                // expanded.
                if (drawer.drawerLayout.isDrawerOpen(Gravity.RIGHT) || (menuContainer != null && menuContainer.getVisibility() == View.VISIBLE)) {
                    collapseMenu();
                } else {
                    panelExpanded = true;

                    // Expanding inline first detaches menuView from the drawer, because a view can
                    // have only one parent. The drawer is then locked closed so it cannot also be
                    // swiped open.
                    if (menuContainer != null && menuContainer.getVisibility() == View.GONE) {
                        menuContainer.setVisibility(View.VISIBLE);
                        ((ViewGroup) menuView.getParent()).removeView(menuView);
                        menuContainer.addView(menuView);
                        drawer.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
                        findViewById(R.id.mapview_info).setVisibility(View.VISIBLE);
                        toggleButton.setIconDrawable(R.drawable.mm_expand);
                    } else {
                        drawer.drawerLayout.openDrawer(Gravity.END);
                    }
                    // Tips are re-evaluated 1 s after expanding, because prepare picks different
                    // tips for an expanded panel.
                    tooltip.showDelayed(1000);
                }
            }
        });

        // Initial placement is inline when the container exists. Otherwise menuView goes into the
        // drawer, which is unlocked so it can be swiped open.
        if (menuContainer != null) {
            menuContainer.addView(menuView);
        } else {
            drawer.getSecondaryMenuContainer().addView(menuView);
            drawer.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
        }


        SupportMapFragment fragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapview));
        mapFragmentView = fragment.getView();
        // map stays null until this callback, which is why searchHotspots and the suggestion
        // handler check it first.
        fragment.getMapAsync(new com.google.android.gms.maps.OnMapReadyCallback() {
            @Override
            public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
                map = googleMap;

                googleMap.setMyLocationEnabled(true);
                googleMap.setOnMyLocationChangeListener(HotSpotMapActivity.this);

                com.google.android.gms.maps.UiSettings mapSettings = googleMap.getUiSettings();
                // The built-in zoom and my-location buttons are off; the layout's
                // mapview_mylocation button, wired below, takes the place of the latter.
                mapSettings.setZoomControlsEnabled(false);
                mapSettings.setMyLocationButtonEnabled(false);

                googleMap.setInfoWindowAdapter(new InfoWindowAdapter());
                googleMap.setOnMapClickListener(new com.google.android.gms.maps.GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        // Tapping empty map clears the selection and its row highlight.
                        selectedSpot = null;
                        refreshList();
                    }
                });

                googleMap.setOnMarkerClickListener(new com.google.android.gms.maps.GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
                        selectedSpot = null;
                        // Finds the spot behind the marker by scanning clusterSpots. Returning
                        // false lets the map keep its default of centering on the marker and
                        // opening its info window.
                        for (HotSpot spot : clusterSpots) {
                            if (marker.equals(spot.marker)) {
                                selectedSpot = spot;
                                break;
                            }
                        }

                        refreshList();

                        return false;
                    }
                });

                googleMap.setOnCameraChangeListener(new com.google.android.gms.maps.GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        // Every camera move, including those made by search and by launch extras,
                        // reloads clusters for the new viewport.
                        loadClusters(cameraPosition);
                    }
                });

                // When permission is already granted, the last known fix is used right away,
                // before any live update arrives.
                updateLastKnownLocation();

                mapWrapper = (MapWrapperLayout) findViewById(R.id.map_relative_layout);

                // MapWrapperLayout initialization
                mapWrapper.map = googleMap;
                mapWrapper.bottomOffsetPixels = DisplayUtils.dpToPx(39);
                View infoWindow = getLayoutInflater().inflate(R.layout.hotspotmap_infowindow, null);
                // One info window view is inflated here and reused by InfoWindowAdapter for every
                // marker.
                infoWindowViews = new InfoWindowViews(infoWindow);

                findViewById(R.id.mapview_mylocation).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Asks for permission on each tap, then centers on the last fix if there
                        // is one.
                        requestLocationPermission();
                        if (lastLocation != null) {
                            moveToLocation(lastLocation);
                        }
                    }
                });

                requestLocationPermission();

                // Launch extras move the camera, so they are handled only once the map exists.
                handleLaunchExtras();
            }
        });

        View aboutButton = findViewById(R.id.hotspotmap_help_about);
        if (aboutButton != null) {
            aboutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PressReaderApp.App.prepareHelp();
                    startActivity(ReaderIntents.helpFor("HotSpotMap"));
                }
            });
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the keys that onCreate reads back.
        outState.putParcelable("mLastMyLocation", lastLocation);
        outState.putString("mSearchPattern", searchQuery);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.hotspot_map, menu);

        MenuItem searchItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        // On tablets with screenSize above 3 the search field stays expanded, and clearFocus keeps
        // it unfocused.
        if (DisplayUtils.isTablet() && DisplayUtils.screenSize > 3) {
            searchView.setIconifiedByDefault(false);
            searchView.clearFocus();
        }

        // A restored query is shown without being submitted, with the field expanded but
        // unfocused.
        if (!TextUtils.isEmpty(searchQuery)) {
            searchView.setQuery(searchQuery, false);

            searchView.setIconified(false);
            searchView.clearFocus();
        }

        searchView.setQueryHint(PressReaderApp.App.getString(R.string.search_hotspots));
        searchView.setOnQueryTextListener(searchListener);
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the field records whatever text is left as searchQuery and reloads
                // clusters for the current camera.
                handler.removeMessages(MSG_LOAD_SUGGESTIONS);
                searchQuery = searchView.getQuery().toString();
                loadClusters(map.getCameraPosition());
                return false;
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the expanded field already has focus, suggestions load at once instead of
                // waiting for a text change.
                if (v.hasFocus()) {
                    handler.sendEmptyMessage(MSG_LOAD_SUGGESTIONS);
                }
            }
        });

        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus starts suggestions immediately; losing it cancels a pending
                // debounced load.
                if (hasFocus) {
                    handler.sendEmptyMessage(MSG_LOAD_SUGGESTIONS);
                } else {
                    handler.removeMessages(MSG_LOAD_SUGGESTIONS, null);
                }
            }
        });

        searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        searchAutoComplete.setThreshold(0);
        // The inner text field gets the same focus handling as the SearchView.
        searchAutoComplete.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    handler.sendEmptyMessage(MSG_LOAD_SUGGESTIONS);
                } else {
                    handler.removeMessages(MSG_LOAD_SUGGESTIONS, null);
                }
            }
        });

        searchView.findViewById(R.id.search_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the pattern here makes the reload at the end unfiltered. With empty
                // text the field collapses, but only when it is iconified by default. With text it
                // is emptied, keeps focus and the keyboard is forced open.
                searchQuery = null;
                handler.removeMessages(MSG_LOAD_SUGGESTIONS);
                if (TextUtils.isEmpty(searchView.getQuery())) {
                    if (searchView.isIconfiedByDefault()) {
                        searchView.clearFocus();
                        searchView.setIconified(true);
                    }
                } else {
                    searchView.setQuery(null, true);
                    searchView.requestFocus();
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
                loadClusters(map.getCameraPosition());
            }
        });

        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionClick(int position) {
                // The suggestions adapter hands back prebuilt row views, so the row at position is
                // fetched and its second click listener run. Returning true stops SearchView's own
                // suggestion handling.
                Adapter adapter = searchView.getSuggestionsAdapter();
                if (adapter != null && adapter.getCount() > position && position >= 0) {
                    View item = adapter.getView(position, null, null);
                    if (item != null && item.isEnabled()) {
                        if (item instanceof SearchRow) {
                            ((SearchRow) item).getOnClickListener2().onClick(item);
                            return true;
                        }
                    }
                }

                return false;
            }

            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        // Drops a pending debounced load so no suggestion task starts while the activity is
        // paused.
        handler.removeMessages(MSG_LOAD_SUGGESTIONS);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The searches and suggestion loads still running end unheard, so they touch no released
        // map or view.
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        if (suggestionsTask != null) {
            suggestionsTask.cancel(true);
        }

        // Empties the marker list and removes markers, then detaches the location listener so no
        // fix arrives after destruction.
        if (clusterSpots != null) {
            clusterSpots.clear();
        }

        if (map != null) {
            map.clear();
            map.setOnMyLocationChangeListener((com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener) null);
        }

        super.onDestroy();
    }

    final void requestLocationPermission() {
        // Coarse and fine location are requested together.
        String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        requestAppPermissions(permissions);
    }

    private void updateLastKnownLocation() {
        // Runs only when at least one location permission is held.
        if (PressReaderApp.App.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) || PressReaderApp.App.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            try {
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (locationManager != null) {
                    // With enabledOnly true, getBestProvider names only an enabled provider, and
                    // there may be none. The last known fix from it may also be null.
                    String provider = locationManager.getBestProvider(new Criteria(), true);
                    if (!TextUtils.isEmpty(provider)) {
                        Location location = locationManager.getLastKnownLocation(provider);
                        if (location != null) {
                            // Only the first fix centers the camera, and only while autoCenter is
                            // on; later fixes just update lastLocation.
                            if (lastLocation == null && autoCenter) {
                                moveToLocation(location);
                            }
                            lastLocation = location;
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected final void onPermissionsResult(Hashtable<String, Integer> results) {
        // Re-reads the last known location only when both location permissions appear among the
        // results.
        boolean permissionResult = false;
        if (results.containsKey(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            if (results.containsKey(Manifest.permission.ACCESS_FINE_LOCATION)) {
                permissionResult = true;
            }
        }

        if (permissionResult) {
            updateLastKnownLocation();
        }
    }

    private void searchHotspots(String query) {
        // Nothing happens before the map is ready or when the query equals the pattern already
        // applied.
        if (map == null) {
            return;
        }
        if (!query.equals(searchQuery)) {
            searchQuery = query;

            // An empty query falls back to an unfiltered cluster load for the current view.
            if (TextUtils.isEmpty(searchQuery)) {
                loadClusters(map.getCameraPosition());
            } else {
                if (searchTask != null) {
                    searchTask.cancel(true);
                }

                final int zoomLevel = (int) map.getMaxZoomLevel();

                searchTask = new AsyncTask<Void, Void, LatLngBounds>() {
                    // Returned location with the smallest distance, used to center the camera when
                    // the result bounds are too wide to frame.
                    private HotSpot nearest;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }

                    @Override
                    protected LatLngBounds doInBackground(Void... voids) {
                        return fetchBounds();
                    }

                    @Override
                    protected void onPostExecute(LatLngBounds result) {
                        if (!isCancelled()) {

                            LatLngBounds bounds = result;
                            if (bounds != null) {
                                // Longitude span of the result. Across the 180th meridian, for
                                // example SW 170 and NE -170, the raw -340 becomes 20.
                                double lngDelta = bounds.northeast.longitude - bounds.southwest.longitude;

                                // Handle bounds that cross the 180th meridian.
                                if (lngDelta < 0) {
                                    lngDelta += 360;
                                }

                                double width = mapFragmentView.getWidth();
                                // Zoom at which the span just fits the map width with 256-pixel
                                // world tiles. For width 1080 px and a span of 20 degrees:
                                // 1080*360/20/256 ≈ 75.9, log2 ≈ 6.25, floor 6.
                                double maxZoomLvl = Math.floor(Math.log(width * 360 / lngDelta / 256) / Math.log(2));

                                // The result bounds are framed with a 40 dp padding only when the
                                // computed fit zoom is above map.getMinZoomLevel(). Otherwise the
                                // camera keeps map.getMinZoomLevel() and is centred on the user's
                                // location if it lies inside the bounds, or else on the nearest
                                // returned spot.
                                if (maxZoomLvl > map.getMinZoomLevel()) {
                                    // A camera move fires onCameraChange, which runs loadClusters
                                    // with the pattern now held in searchQuery; the search's
                                    // markers arrive through that path.
                                    map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(bounds, DisplayUtils.dpToPx(40)));
                                } else if (lastLocation != null && bounds.contains(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()))) {
                                    CameraPosition.Builder builder = new CameraPosition.Builder();
                                    builder.target(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
                                    builder.zoom(map.getMinZoomLevel());
                                    CameraPosition position = builder.build();
                                    map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(position));
                                } else if (nearest != null) {
                                    CameraPosition.Builder builder = new CameraPosition.Builder();
                                    builder.target(new LatLng(nearest.lat, nearest.lng));
                                    builder.zoom(map.getMinZoomLevel());
                                    CameraPosition position = builder.build();
                                    map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(position));
                                }

                            } else {
                                // Without usable bounds the current view is reloaded, filtered by
                                // the pattern.
                                loadClusters(map.getCameraPosition());
                            }
                        }
                    }

                    private LatLngBounds fetchBounds() {
                        LatLngBounds bounds = null;
                        String cacheKey;
                        try {
                            // Extra parameters sent with the request: the zoom, the URL-encoded
                            // pattern and, when known, the user's coordinates. searchQuery is read
                            // at run time, on the background thread.
                            cacheKey = String.format("zoomLevel=%s&pattern=%s", zoomLevel, URLEncoder.encode(searchQuery, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            cacheKey = null;
                        }

                        if (lastLocation != null) {
                            cacheKey += String.format("&myLat=%s&myLng=%s", lastLocation.getLatitude(), lastLocation.getLongitude());
                        }


                        JsonWebRequest webRequest = new JsonWebRequest("SponsorshipManager/SearchHotZoneClustersWithBounds");
                        webRequest.extraParams = cacheKey;

                        JsonElement response = webRequest.execute(ServiceRegistry.getCurrent());
                        JsonObject obj = response != null && response.isJsonObject() ? response.getAsJsonObject() : null;
                        if (obj != null && !isCancelled()) {
                            resultCount = 0;
                            // Bounds are built only when all four corner values are non-zero;
                            // otherwise the task returns null and onPostExecute reloads clusters
                            // instead.
                            if (obj.getAsJsonPrimitive("NELat").getAsDouble() != 0 && obj.getAsJsonPrimitive("NELng").getAsDouble() != 0 && obj.getAsJsonPrimitive("SWLat").getAsDouble() != 0 && obj.getAsJsonPrimitive("SWLng").getAsDouble() != 0) {

                                JsonArray locations = obj.getAsJsonArray("Locations");
                                if (locations != null && locations.size() > 0) {
                                    for (int i = 0; i < locations.size(); i++) {
                                        // The returned locations are parsed only to find the
                                        // nearest one; none of them is kept.
                                        HotSpot spot = new HotSpot(locations.get(i).getAsJsonObject());
                                        if (nearest == null || spot.distance < nearest.distance) {
                                            nearest = spot;
                                        }
                                    }
                                }

                                bounds = new LatLngBounds(new LatLng(obj.getAsJsonPrimitive("SWLat").getAsDouble(), obj.getAsJsonPrimitive("SWLng").getAsDouble()),
                                        new LatLng(obj.getAsJsonPrimitive("NELat").getAsDouble(), obj.getAsJsonPrimitive("NELng").getAsDouble()));
                            }
                        }
                        return bounds;
                    }
                };
                searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    private void loadClusters(CameraPosition cameraPosition) {
        // Cancels any running search or load, so only the newest viewport's result is applied.
        if (searchTask != null) {
            searchTask.cancel(true);
        }

        // Zoom and visible region are captured on the UI thread before the background work starts.
        final float zoomLevel = cameraPosition.zoom;
        final VisibleRegion visibleRegion = map.getProjection().getVisibleRegion();

        searchTask = new AsyncTask<Void, Void, List<List<HotSpot>>>() {
            @Override
            protected List<List<HotSpot>> doInBackground(Void... voids) {
                JsonElement element = fetchClusters(visibleRegion.latLngBounds.northeast.latitude,
                        visibleRegion.latLngBounds.northeast.longitude,
                        visibleRegion.latLngBounds.southwest.latitude,
                        visibleRegion.latLngBounds.southwest.longitude);
                if (element != null && !isCancelled()) {
                    resultCount = 0;
                    JsonArray jsonArray = element.getAsJsonArray();
                    if (jsonArray != null && jsonArray.size() > 0) {

                        int size = jsonArray.size();
                        // The result holds two lists: index 0 has the clusters as returned, one
                        // per marker, and index 1 has the list rows.
                        List<List<HotSpot>> result = new ArrayList<>(2);

                        List<HotSpot> clusters = new ArrayList<>(size);
                        result.add(clusters);
                        for (int i = 0; i < size; i++) {
                            HotSpot spot = new HotSpot(jsonArray.get(i).getAsJsonObject());
                            resultCount += spot.locationCount;
                            clusters.add(spot);
                        }

                        // When the locationCount total equals the number of entries, the cluster
                        // list doubles as the row list. Otherwise each cluster is followed by its
                        // moreLocations: counts 1, 4 and 1 give 6, not 3, so the middle cluster's
                        // extra spots join the rows.
                        if (resultCount != size) {
                            List<HotSpot> flats = new ArrayList<>(resultCount);
                            for (HotSpot spot : clusters) {
                                flats.add(spot);
                                if (spot.moreLocations != null) {
                                    flats.addAll(spot.moreLocations);
                                }
                            }
                            result.add(flats);
                        } else {
                            result.add(clusters);
                        }

                        // Rows are sorted by ascending distance. When both indexes share one list,
                        // this also reorders the marker list.
                        Collections.sort(result.get(1), new Comparator<HotSpot>() {
                            @Override
                            public int compare(HotSpot lhs, HotSpot rhs) {
                                return lhs.distance < rhs.distance ? -1 : (lhs.distance == rhs.distance ? 0 : 1);
                            }
                        });

                        return result;
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(List<List<HotSpot>> result) {
                if (!isCancelled()) {
                    // Old markers and the old cluster list are cleared before the new lists go in.
                    // On a null result clusterSpots stays empty or null, and the empty view is
                    // shown.
                    if (clusterSpots != null) {
                        clusterSpots.clear();
                    }
                    map.clear();
                    if (result != null) {
                        clusterSpots = result.get(0);
                        listSpots = result.get(1);
                    }

                    refreshList();

                    if (clusterSpots == null || clusterSpots.size() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        selectedSpot = null;
                    } else {
                        // Header reads as shown rows out of the resultCount total.
                        headerText.setText(PressReaderApp.App.getString(R.string.showing_count_total, listSpots.size(), resultCount));
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);

                        // Markers are recreated from each spot's MarkerOptions. The previously
                        // selected spot, matched by equals, reopens its window and scrolls into
                        // view offset by the header count: row index 2 with one header scrolls to
                        // position 3.
                        for (int i = 0; i < clusterSpots.size(); i++) {
                            HotSpot spot = clusterSpots.get(i);
                            spot.marker = map.addMarker(spot.markerOptions);
                            if (spot.equals(selectedSpot)) {
                                spot.marker.showInfoWindow();
                                listView.smoothScrollToPosition(listSpots.indexOf(spot) + listView.getHeaderViewsCount());
                            }
                        }
                    }
                }
            }

            private JsonElement fetchClusters(double northEastLat, double northEastLng, double southWestLat, double southWestLng) {
                // The float zoom is truncated, so 12.7 sends 12. The viewport corners come next,
                // then the user's coordinates and the encoded pattern when available.
                String cacheKey = String.format("zoomLevel=%s&northEastLat=%s&northEastLng=%s&southWestLat=%s&southWestLng=%s", (int) zoomLevel, northEastLat, northEastLng, southWestLat, southWestLng);

                if (lastLocation != null) {
                    cacheKey += String.format("&myLat=%s&myLng=%s", lastLocation.getLatitude(), lastLocation.getLongitude());
                }

                if (!TextUtils.isEmpty(searchQuery)) {
                    try {
                        cacheKey += String.format("&pattern=%s", URLEncoder.encode(searchQuery, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                JsonWebRequest webRequest = new JsonWebRequest("SponsorshipManager/SearchHotZoneClusters");
                webRequest.extraParams = cacheKey;

                return webRequest.execute(ServiceRegistry.getCurrent());
            }
        };
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    final void refreshList() {
        // Posts to the UI thread so any callback may call it. It notifies the unwrapped adapter,
        // so rows re-read listSpots and selectedSpot, and schedules the tips again 2 s later.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) listView.getAdapter();
                BaseAdapter adapter = (BaseAdapter) headerViewListAdapter.getWrappedAdapter();
                adapter.notifyDataSetChanged();
                tooltip.showDelayed(2000);
            }
        });
    }

    /**
     * Reverses the inline expansion: hides the container, unlocks the drawer, moves menuView back
     * into the drawer and swaps the icon. Without a visible inline panel it just closes the
     * drawer.
     */
    final void collapseMenu() {
        panelExpanded = false;
        if (menuContainer != null && menuContainer.getVisibility() == View.VISIBLE) {
            menuContainer.setVisibility(View.GONE);

            drawer.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
            ((ViewGroup) menuView.getParent()).removeView(menuView);
            drawer.getSecondaryMenuContainer().addView(menuView);

            findViewById(R.id.mapview_info).setVisibility(View.GONE);
            toggleButton.setIconDrawable(R.drawable.mm_shrink);
        } else {
            drawer.drawerLayout.closeDrawer(Gravity.END);
        }
    }

    @Override
    public final void onMyLocationChange(Location location) {
        // Same centering rule as updateLastKnownLocation: only the first fix moves the camera, and
        // only while autoCenter is on.
        if (lastLocation == null && autoCenter) {
            moveToLocation(location);
        }
        lastLocation = location;
    }

    /**
     * Centers on the fix at zoom level 10 without animation; map must already be set.
     */
    private void moveToLocation(Location location) {
        CameraPosition.Builder builder = new CameraPosition.Builder();
        builder.target(new LatLng(location.getLatitude(), location.getLongitude()));
        builder.zoom(10);
        CameraPosition position = builder.build();
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(position));
    }

    /**
     * Applies launch extras once. It is called from onMapReady and onNewIntent, and the finally
     * block swaps in an empty bundle so they are not applied again.
     */
    private void handleLaunchExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && !bundle.isEmpty()) {
            autoCenter = false;

            try {
                LatLngBounds bounds = null;
                // All four corner extras are needed to frame a region with 40 dp padding.
                if (getIntent().getExtras().containsKey("southWestLat") && getIntent().getExtras().containsKey("southWestLng") &&
                        getIntent().getExtras().containsKey("northEastLat") && getIntent().getExtras().containsKey("northEastLng")) {
                    bounds = new LatLngBounds(new LatLng(getIntent().getExtras().getDouble("southWestLat"), getIntent().getExtras().getDouble("southWestLng")),
                            new LatLng(getIntent().getExtras().getDouble("northEastLat"), getIntent().getExtras().getDouble("northEastLng")));
                    map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(bounds, DisplayUtils.dpToPx(40)));
                }

                String cmd_search = getIntent().getExtras().getString("search");
                if (!TextUtils.isEmpty(cmd_search)) {
                    if (searchView != null) {
                        searchView.setQuery(cmd_search, false);
                    }
                    // With bounds given, the pattern is only recorded, so the reload triggered by
                    // the camera move applies it. Without bounds searchQuery is cleared first, so
                    // searchHotspots does not treat the query as unchanged and skip it.
                    searchQuery = bounds != null ? cmd_search : null;

                    if (bounds == null) {
                        searchHotspots(cmd_search);
                    }
                }
            } finally {
                getIntent().replaceExtras(new Bundle());
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, which handleLaunchExtras reads.
        setIntent(intent);
        handleLaunchExtras();
    }

    /**
     * One map entry or list row parsed from a server JSON object; cluster entries carry an extent,
     * a location total and extra locations.
     */
    final class HotSpot {
        MarkerOptions markerOptions;
        boolean active;
        boolean restricted;
        double lat;
        double lng;
        long distance;
        List<HotSpot> moreLocations;
        int locationCount;
        String title;
        String address;
        String phone;
        String url;
        String description;
        com.google.android.gms.maps.model.Marker marker;
        LatLng position;
        LatLng bounds;
        private String id;

        HotSpot(JsonObject json) {
            // Cluster entries carry NE/SW corner keys: position holds the north-east corner and
            // bounds the south-west one. Single entries have only Lat/Lng, and both fields get
            // that point. moreTouch frames LatLngBounds(bounds, position).
            JsonPrimitive el = json.getAsJsonPrimitive("NELat");
            if (el == null || el.isJsonNull()) {
                el = json.getAsJsonPrimitive("Lat");
                if (el != null && !el.isJsonNull()) {
                    position = new LatLng(el.getAsDouble(), json.getAsJsonPrimitive("Lng").getAsDouble());
                    bounds = new LatLng(json.getAsJsonPrimitive("Lat").getAsDouble(), json.getAsJsonPrimitive("Lng").getAsDouble());
                }
            } else {
                position = new LatLng(el.getAsDouble(), json.getAsJsonPrimitive("NELng").getAsDouble());
                bounds = new LatLng(json.getAsJsonPrimitive("SWLat").getAsDouble(), json.getAsJsonPrimitive("SWLng").getAsDouble());
            }

            // Details come from a nested LocationInfo object when present, else from the entry
            // itself.
            JsonObject json1 = json.getAsJsonObject("LocationInfo");
            readFields(json1 != null ? json1 : json);

            // locationCount stays 0 when LocationsTotal is absent or null.
            JsonPrimitive totalJson = json.getAsJsonPrimitive("LocationsTotal");
            if (totalJson != null && !totalJson.isJsonNull()) {
                locationCount = totalJson.getAsInt();
            }

            JsonArray moreJson = json.getAsJsonArray("MoreLocations");
            if (moreJson != null && moreJson.size() > 0) {
                moreLocations = new ArrayList<>(moreJson.size());
                for (int i = 0; i < moreJson.size(); i++) {
                    // Extra locations get only their fields and no MarkerOptions, so they never
                    // get a marker; a tap on their row zooms to their coordinates instead.
                    HotSpot spot = new HotSpot();
                    spot.readFields(moreJson.get(i).getAsJsonObject());
                    moreLocations.add(spot);
                }
            }

            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.title(title);
            // Inactive spots use the off icons, and active ones the restricted or on icons. Each
            // has a plural variant used when locationCount is above 1.
            markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource((
                    active ? (restricted ? (locationCount > 1 ? R.drawable.mm_hotspots_restricted : R.drawable.mm_hotspot_restricted) : (locationCount > 1 ? R.drawable.mm_hotspots_on : R.drawable.mm_hotspot_on)) :
                            (locationCount > 1 ? R.drawable.mm_hotspots_off : R.drawable.mm_hotspot_off))));
            // The marker sits at the Lat/Lng read by readFields, not at the corner stored in
            // position.
            markerOptions.position(new LatLng(lat, lng));
            this.markerOptions = markerOptions;
        }

        private HotSpot() {
        }

        /**
         * Lat, Lng, Enable, Restricted, Id and Title are read unconditionally. Address,
         * Description, Distance, Phone and Url are read only when they are not JSON null, and
         * otherwise keep their defaults.
         */
        private void readFields(JsonObject json) {
            lat = json.getAsJsonPrimitive("Lat").getAsDouble();
            lng = json.getAsJsonPrimitive("Lng").getAsDouble();
            if (!json.get("Address").isJsonNull()) {
                address = json.getAsJsonPrimitive("Address").getAsString();
            }
            if (!json.get("Description").isJsonNull()) {
                description = json.getAsJsonPrimitive("Description").getAsString();
            }
            if (!json.get("Distance").isJsonNull()) {
                distance = json.getAsJsonPrimitive("Distance").getAsLong();
            }
            active = json.getAsJsonPrimitive("Enable").getAsBoolean();
            restricted = json.getAsJsonPrimitive("Restricted").getAsBoolean();
            id = json.getAsJsonPrimitive("Id").getAsString();
            title = json.getAsJsonPrimitive("Title").getAsString();
            if (!json.get("Phone").isJsonNull()) {
                phone = json.getAsJsonPrimitive("Phone").getAsString();
            }
            if (!json.get("Url").isJsonNull()) {
                url = json.getAsJsonPrimitive("Url").getAsString();
            }
        }

        /**
         * Compares coordinates and title only, so a spot from a newer load matches the old
         * selectedSpot; id is ignored. Double.compare treats 0.0 and -0.0 as different.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            HotSpot hotSpot = (HotSpot) o;

            if (Double.compare(hotSpot.lat, lat) != 0)
                return false;
            if (Double.compare(hotSpot.lng, lng) != 0) return false;
            if (title != null ? !title.equals(hotSpot.title) : hotSpot.title != null) return false;

            return true;
        }
    }

    /**
     * Holds the single info window view and its child views, so InfoWindowAdapter can refill them
     * for each marker, plus one press highlighter per tappable item.
     */
    final class InfoWindowViews {
        final View view;
        final TextView moreButton;
        final TouchHighlighter moreTouch;
        final View panel;
        final TextView title;
        final TouchHighlighter urlTouch;
        final TextView url;
        final TouchHighlighter contactTouch;
        final TextView contact;
        final TouchHighlighter descriptionTouch;
        final TextView description;
        final TouchHighlighter distanceTouch;
        final TextView distance;
        final ImageView statusIcon;
        final TextView address;
        final TextView descriptionText;
        final View descriptionContainer;

        public InfoWindowViews(View root) {
            view = root;
            statusIcon = (ImageView) root.findViewById(R.id.status_icon);
            title = (TextView) root.findViewById(R.id.title);
            address = (TextView) root.findViewById(R.id.address);
            contact = (TextView) root.findViewById(R.id.contact);
            url = (TextView) root.findViewById(R.id.url);
            distance = (TextView) root.findViewById(R.id.distance);
            description = (TextView) root.findViewById(R.id.description);
            descriptionText = (TextView) root.findViewById(R.id.description_text);
            descriptionContainer = root.findViewById(R.id.description_text_container);
            panel = root.findViewById(R.id.panel_1);
            moreButton = (TextView) root.findViewById(R.id.more);

            // Two drawables from the same shape; the second is tinted green to serve as the more
            // button's pressed state.
            Drawable normalShape = getResources().getDrawable(R.drawable.abc_btn_default_mtrl_shape);
            Drawable pressedShape = getResources().getDrawable(R.drawable.abc_btn_default_mtrl_shape);
            android.support.v4.graphics.drawable.DrawableCompat.setTint(pressedShape, getResources().getColor(R.color.pressreader_main_green));

            // Finds the tapped cluster, hides its window, clears the selection and frames the
            // cluster's extent with 40 dp padding; the camera move then reloads clusters at the
            // closer zoom.
            moreTouch = new TouchHighlighter(moreButton, normalShape, pressedShape) {
                @Override
                protected void onTap(View v, com.google.android.gms.maps.model.Marker marker) {
                    HotSpot spotWrapper = null;
                    for (HotSpot spot : clusterSpots) {
                        if (marker.equals(spot.marker)) {
                            spotWrapper = spot;
                            break;
                        }
                    }

                    com.google.android.gms.maps.model.Marker spotMarker = spotWrapper.marker;
                    spotMarker.hideInfoWindow();

                    selectedSpot = null;
                    map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(new LatLngBounds(spotWrapper.bounds, spotWrapper.position), DisplayUtils.dpToPx(40)));
                }
            };
            // Reuses the list's click listeners, which read the HotSpot from the view tag set in
            // getInfoWindow.
            contactTouch = new TouchHighlighter(contact, null, getResources().getDrawable(R.drawable.abc_list_selector_background_transition_holo_dark)) {
                @Override
                protected void onTap(View v, com.google.android.gms.maps.model.Marker marker) {
                    onCallClick.onClick(v);
                }
            };
            urlTouch = new TouchHighlighter(url, null, getResources().getDrawable(R.drawable.abc_list_selector_background_transition_holo_dark)) {
                @Override
                protected void onTap(View v, com.google.android.gms.maps.model.Marker marker) {
                    onWebsiteClick.onClick(v);
                }

            };
            distanceTouch = new TouchHighlighter(distance, getResources().getDrawable(R.drawable.hotspotmap_distance_bg_dark), getResources().getDrawable(R.drawable.hotspotmap_distance_bg_dark_pressed)) {
                @Override
                protected void onTap(View v, com.google.android.gms.maps.model.Marker marker) {
                    onDirectionsClick.onClick(v);
                }
            };

            descriptionTouch = new TouchHighlighter(description, null, getResources().getDrawable(R.drawable.abc_list_selector_background_transition_holo_dark)) {
                @Override
                protected void onTap(View v, com.google.android.gms.maps.model.Marker marker) {
                    // Toggles the expanded description. The tag records which spot it was opened
                    // for, so getInfoWindow keeps it open only for that spot.
                    if (descriptionContainer.getVisibility() == View.VISIBLE) {
                        descriptionContainer.setVisibility(View.GONE);
                        description.setTag(null);
                    } else {
                        descriptionContainer.setVisibility(View.VISIBLE);
                        HotSpot spotWrapper = null;
                        for (HotSpot spot : clusterSpots) {
                            if (marker.equals(spot.marker)) {
                                spotWrapper = spot;
                                break;
                            }
                        }
                        description.setTag(spotWrapper);
                    }
                    // Showing the window again renders it afresh, so the toggled section appears.
                    marker.showInfoWindow();
                }
            };
        }

        /**
         * Emulates press feedback on a view inside the rendered info window. Each background
         * change is followed by marker.showInfoWindow() on the current marker.
         */
        public abstract class TouchHighlighter implements View.OnTouchListener {
            private final Handler handler = new Handler();
            /**
             * Runs 150 ms after ACTION_UP. onTap fires only if the press is still active, so a
             * touch that left the view or was cancelled meanwhile does not count as a tap.
             */
            private final Runnable releaseRunnable = new Runnable() {
                @Override
                public void run() {
                    if (releasePress()) {
                        onTap(view, marker);
                    }
                }
            };
            com.google.android.gms.maps.model.Marker marker;
            private final View view;
            private final Drawable normalBackground;
            private final Drawable pressedBackground;
            private boolean pressed = false;

            public TouchHighlighter(View v, Drawable normalBackground, Drawable pressedBackground) {
                view = v;
                this.normalBackground = normalBackground;
                this.pressedBackground = pressedBackground;
                v.setOnTouchListener(this);
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = true;
                // Events outside the view's bounds release the press, so dragging off the view
                // cancels the tap.
                if ((0 <= event.getX() && event.getX() <= view.getWidth() && 0 <= event.getY() && event.getY() <= view.getHeight())) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            // Repeated downs while pressed are ignored. A new down also cancels a
                            // release still pending from an earlier up.
                            if (!pressed) {
                                pressed = true;
                                handler.removeCallbacks(releaseRunnable);
                                // setBackground exists from API 16; older versions use
                                // setBackgroundDrawable.
                                if (Build.VERSION.SDK_INT < 16) {
                                    view.setBackgroundDrawable(pressedBackground);
                                } else {
                                    view.setBackground(pressedBackground);
                                }
                                if (marker != null) {
                                    marker.showInfoWindow();
                                }
                            }
                            result = true;
                            break;
                        case MotionEvent.ACTION_UP:
                            // Release is delayed so the pressed look stays visible for 150 ms
                            // before the action runs.
                            handler.postDelayed(releaseRunnable, 150);
                            result = true;
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            releasePress();
                            result = true;
                            break;
                        default:
                            result = false;
                            break;
                    }
                } else {
                    // result is left true here, so an out-of-bounds event is still reported as
                    // handled.
                    releasePress();
                }
                return result;
            }

            /**
             * Returns true only when it actually ended a press, after restoring the normal
             * background and re-rendering the window; that return value gates onTap.
             */
            private boolean releasePress() {
                if (pressed) {
                    pressed = false;
                    handler.removeCallbacks(releaseRunnable);
                    if (Build.VERSION.SDK_INT < 16) {
                        view.setBackgroundDrawable(normalBackground);
                    } else {
                        view.setBackground(normalBackground);
                    }
                    if (marker != null) {
                        marker.showInfoWindow();
                    }
                    return true;
                }
                return false;
            }

            protected abstract void onTap(View v, com.google.android.gms.maps.model.Marker marker);
        }
    }

    /**
     * Supplies the whole info window from the shared InfoWindowViews, so the default frame is not
     * drawn.
     */
    private final class InfoWindowAdapter implements com.google.android.gms.maps.GoogleMap.InfoWindowAdapter {

        @Override
        public View getInfoWindow(com.google.android.gms.maps.model.Marker marker) {
            // Fills the one shared view with the spot behind the marker, found by scanning
            // clusterSpots.
            InfoWindowViews views = infoWindowViews;
            HotSpot spotWrapper = null;
            for (HotSpot spot : clusterSpots) {
                if (marker.equals(spot.marker)) {
                    spotWrapper = spot;
                    break;
                }
            }

            // Only active or inactive colours are used here; the list row also has a restricted
            // colour.
            views.statusIcon.setColorFilter(getResources().getColor(spotWrapper.active ? R.color.hotspot_active : R.color.hotspot_inactive), PorterDuff.Mode.SRC_ATOP);
            views.title.setText(spotWrapper.title);

            views.address.setText(spotWrapper.address);
            views.address.setVisibility(TextUtils.isEmpty(spotWrapper.address) ? View.GONE : View.VISIBLE);

            views.contact.setText(spotWrapper.phone);
            views.contact.setTag(spotWrapper);
            views.contact.setVisibility(TextUtils.isEmpty(spotWrapper.phone) ? View.GONE : View.VISIBLE);

            views.url.setText(spotWrapper.url);
            views.url.setTag(spotWrapper);
            views.url.setVisibility(TextUtils.isEmpty(spotWrapper.url) ? View.GONE : View.VISIBLE);

            views.distance.setText(getString(R.string.hotspotmap_distance, spotWrapper.distance));
            views.distance.setVisibility(spotWrapper.distance > 0 ? View.VISIBLE : View.GONE);
            views.distance.setTag(spotWrapper);

            views.descriptionText.setText(spotWrapper.description);
            // The description stays open only if it was open and its tag is this same spot, so
            // switching markers collapses it.
            views.descriptionContainer.setVisibility((views.descriptionContainer.getVisibility() == View.VISIBLE && spotWrapper.equals(views.description.getTag())) ? View.VISIBLE : View.GONE);
            views.description.setVisibility(TextUtils.isEmpty(spotWrapper.description) ? View.GONE : View.VISIBLE);

            // The lower panel is hidden when both distance and description are hidden.
            views.panel.setVisibility(views.distance.getVisibility() != View.VISIBLE && views.description.getVisibility() != View.VISIBLE ? View.GONE : View.VISIBLE);

            // The count excludes the spot itself: locationCount 5 shows 4 more. The button appears
            // only when the count is above 1.
            views.moreButton.setText(getString(R.string.hotspotmap_more_locations, spotWrapper.locationCount - 1));
            views.moreButton.setVisibility(spotWrapper.locationCount > 1 ? View.VISIBLE : View.GONE);

            // Each highlighter gets the marker now shown, so its onTap and window refresh act on
            // it.
            views.moreTouch.marker = marker;
            views.contactTouch.marker = marker;
            views.urlTouch.marker = marker;
            views.distanceTouch.marker = marker;
            views.descriptionTouch.marker = marker;

            mapWrapper.setMarkerWithInfoWindow(marker, infoWindowViews.view);

            return infoWindowViews.view;
        }

        @Override
        public View getInfoContents(com.google.android.gms.maps.model.Marker marker) {
            // getInfoWindow always returns a view here, so the map never asks for contents.
            return null;
        }

    }

    /**
     * Binds listSpots to the list rows; the header row is added by the ListView wrapper.
     */
    private final class HotSpotListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return listSpots == null ? 0 : listSpots.size();
        }

        @Override
        public Object getItem(int position) {
            return listSpots.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows have all text, visibility, tags and listeners rebound, and their
            // description collapsed.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.hotspotmap_listview_item, null);
            }

            final HotSpot item = (HotSpot) getItem(position);

            final ImageView statusIcon = (ImageView) convertView.findViewById(R.id.status_icon);
            TextView title = (TextView) convertView.findViewById(R.id.title);
            TextView address = (TextView) convertView.findViewById(R.id.address);
            final TextView contact = (TextView) convertView.findViewById(R.id.contact);
            final TextView url = (TextView) convertView.findViewById(R.id.url);
            final TextView distance = (TextView) convertView.findViewById(R.id.distance);
            TextView description = (TextView) convertView.findViewById(R.id.description);
            TextView descriptionText = (TextView) convertView.findViewById(R.id.description_text);
            final View descriptionContainer = convertView.findViewById(R.id.description_text_container);
            final View panel = convertView.findViewById(R.id.panel_1);

            // The restricted colour applies only to active spots.
            statusIcon.setColorFilter(getResources().getColor(item.active ? (item.restricted ? R.color.hotspot_restricted : R.color.hotspot_active) : R.color.hotspot_inactive), PorterDuff.Mode.SRC_ATOP);
            title.setText(item.title);

            address.setText(item.address);
            address.setVisibility(TextUtils.isEmpty(item.address) ? View.GONE : View.VISIBLE);

            contact.setText(item.phone);
            contact.setVisibility(TextUtils.isEmpty(item.phone) ? View.GONE : View.VISIBLE);
            contact.setTag(item);
            contact.setOnClickListener(onCallClick);

            url.setText(item.url);
            url.setVisibility(TextUtils.isEmpty(item.url) ? View.GONE : View.VISIBLE);
            url.setTag(item);
            url.setOnClickListener(onWebsiteClick);

            distance.setText(getString(R.string.hotspotmap_distance, item.distance));
            distance.setVisibility(item.distance > 0 ? View.VISIBLE : View.GONE);
            distance.setTag(item);
            distance.setOnClickListener(onDirectionsClick);

            descriptionText.setText(item.description);
            descriptionContainer.setVisibility(View.GONE);
            description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);

            panel.setVisibility(distance.getVisibility() != View.VISIBLE && description.getVisibility() != View.VISIBLE ? View.GONE : View.VISIBLE);

            description.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (descriptionContainer.getVisibility() == View.VISIBLE) {
                        descriptionContainer.setVisibility(View.GONE);
                    } else {
                        descriptionContainer.setVisibility(View.VISIBLE);
                    }
                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Entries with a marker are selected, have their window opened and are
                    // centered at the current zoom.
                    if (item.marker != null) {
                        selectedSpot = item;
                        refreshList();
                        item.marker.showInfoWindow();
                        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(item.marker.getPosition()));
                        // After a pick the drawer is closed when the list is not shown inline; an
                        // inline list stays open.
                        if (menuContainer == null || menuContainer.getVisibility() == View.GONE) {
                            collapseMenu();
                        }
                    } else {
                        // Rows without a marker, taken from a cluster's moreLocations, zoom to
                        // their own coordinates at maximum zoom, and that move reloads clusters
                        // there.
                        CameraPosition.Builder builder = new CameraPosition.Builder();
                        builder.target(new LatLng(item.lat, item.lng));
                        builder.zoom(map.getMaxZoomLevel());
                        CameraPosition position = builder.build();
                        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(position));
                    }
                }
            });

            // A recycled row may still carry the highlight, so non-selected rows clear their
            // background.
            if (item.equals(selectedSpot)) {
                convertView.setBackgroundColor(getResources().getColor(R.color.grey_2));
            } else {
                convertView.setBackgroundDrawable(null);
            }

            return convertView;
        }
    }

    /**
     * Loads the suggestion dropdown: recent search history plus up to five matching locations,
     * shown as prebuilt row views through a cursor adapter.
     */
    private final class HotSpotSuggestionsTask extends AsyncTask<Void, Void, List<HotSpot>> {
        private String queryText;
        final int zoomLevel;
        /**
         * Filled on the background thread and read in onPostExecute.
         */
        List<String> searchHistory = new ArrayList<>(5);

        HotSpotSuggestionsTask(int zoomLevel) {
            super();
            this.zoomLevel = zoomLevel;
        }

        @Override
        protected void onPreExecute() {
            // The query text is captured on the UI thread before the work moves to the background.
            queryText = searchView.getQuery().toString();
        }

        @Override
        protected List<HotSpot> doInBackground(Void... voids) {
            return fetchSuggestions();
        }

        @Override
        protected void onPostExecute(List<HotSpot> result) {
            if (!isCancelled()) {

                // Display cursor if needed.
                final List<View> list = new ArrayList<>();
                // Order of rows: history header and entries, then the hotspot header and matches,
                // then a clear-history link when there is history.
                if (searchHistory.size() > 0) {
                    SearchHeaderListItem sectionHeader = new SearchHeaderListItem(HotSpotMapActivity.this, null);
                    sectionHeader.title.setText(getString(R.string.history));
                    list.add(sectionHeader);

                    for (int i = 0; i < searchHistory.size(); i++) {
                        SearchListItem searchItem = new SearchListItem(HotSpotMapActivity.this, null);
                        list.add(searchItem);
                        final String keyword = searchHistory.get(i);
                        searchItem.label.setText(keyword);
                        searchItem.setOnClickListener2(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                searchView.setQuery(keyword, false);
                                searchView.clearFocus();
                                searchHotspots(keyword);
                            }
                        });
                    }
                }

                if (result != null && result.size() > 0) {
                    SearchHeaderListItem sectionHeader = new SearchHeaderListItem(HotSpotMapActivity.this, null);
                    sectionHeader.title.setText(getString(R.string.hotspots));
                    list.add(sectionHeader);

                    for (int i = 0; i < result.size(); i++) {
                        SearchListItem item = new SearchListItem(HotSpotMapActivity.this, null);
                        list.add(item);
                        final HotSpot spot = result.get(i);
                        item.label.setText(spot.title);
                        item.setOnClickListener2(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (spot.marker != null) {
                                    selectedSpot = spot;
                                    refreshList();
                                    spot.marker.showInfoWindow();
                                    map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(spot.marker.getPosition()));
                                    if (menuContainer == null || menuContainer.getVisibility() == View.GONE) {
                                        collapseMenu();
                                    }
                                } else {
                                    CameraPosition.Builder builder = new CameraPosition.Builder();
                                    builder.target(new LatLng(spot.lat, spot.lng));
                                    builder.zoom(map.getMaxZoomLevel());
                                    CameraPosition position = builder.build();
                                    map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(position));
                                }
                                searchView.clearFocus();
                            }
                        });
                    }
                }

                if (searchHistory.size() > 0) {
                    SearchListItem item = new SearchListItem(HotSpotMapActivity.this, null);
                    list.add(item);
                    item.label.setTextAppearance(HotSpotMapActivity.this, R.style.search_links);
                    item.label.setText(getString(R.string.clear_history));
                    item.setOnClickListener2(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new ClearHistoryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    });
                }

                // One cursor row per prebuilt view, so the adapter's count matches list; the _id
                // values are just positions.
                MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
                for (int i = 0; i < list.size(); i++) {
                    cursor.addRow(new Object[]{String.valueOf(i)});
                }

                final android.support.v4.widget.CursorAdapter cursorAdapter = new android.support.v4.widget.CursorAdapter(HotSpotMapActivity.this, cursor) {
                    @Override
                    public View getView(int positionCursor, View convertViewCursor, ViewGroup parentCursor) {
                        // getView returns the prebuilt views, so newView and bindView are never
                        // reached.
                        return list.get(positionCursor);
                    }

                    @Override
                    public View newView(Context context, Cursor cursor, ViewGroup parent) {
                        return null;
                    }

                    @Override
                    public void bindView(View view, Context context, Cursor cursor) {
                    }
                };
                searchView.setSuggestionsAdapter(cursorAdapter);

                // The dropdown opens only when there are rows and the field still has focus;
                // otherwise it is closed.
                if (list.size() > 0 && searchView.hasFocus()) {
                    searchAutoComplete.showDropDown();
                } else {
                    searchAutoComplete.dismissDropDown();
                }

            }
        }

        private List<HotSpot> fetchSuggestions() {
            List<HotSpot> spots = null;
            // The suggestions' own count: the list header's total (the activity's resultCount) is
            // the cluster load's.
            int resultCount = 0;

            String cacheKey;
            try {
                // History request: area 2, the URL-encoded text and at most 5 rows. It runs for
                // empty text too.
                cacheKey = String.format("SearchArea=%s&pattern=%s&rowCount=%s", 2, URLEncoder.encode(queryText, "UTF-8"), 5);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                cacheKey = null;
            }

            JsonWebRequest webRequest = new JsonWebRequest("fts/GetHistory");
            webRequest.extraParams = cacheKey;

            JsonElement element = webRequest.execute(ServiceRegistry.getCurrent());
            if (element != null && !isCancelled()) {
                resultCount = 0;
                JsonArray jsonArray = element.getAsJsonArray();
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.size(); i++) {
                        String item = jsonArray.get(i).getAsString();
                        searchHistory.add(item);
                    }
                }
            }

            // Location matches are fetched only for non-empty text while not cancelled. Otherwise
            // spots stays null and onPostExecute shows history only.
            if (!isCancelled() && !TextUtils.isEmpty(queryText)) {
                try {
                    cacheKey = String.format("zoomLevel=%s&pattern=%s&rowCount=%s", zoomLevel, URLEncoder.encode(queryText, "UTF-8"), 5);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    cacheKey = null;
                }

                if (lastLocation != null) {
                    cacheKey += String.format("&myLat=%s&myLng=%s", lastLocation.getLatitude(), lastLocation.getLongitude());
                }

                webRequest = new JsonWebRequest("SponsorshipManager/SearchHotZoneLocations");
                webRequest.extraParams = cacheKey;

                element = webRequest.execute(ServiceRegistry.getCurrent());
                if (element != null && !isCancelled()) {
                    resultCount = 0;
                    JsonArray jsonArray = element.getAsJsonArray();
                    if (jsonArray != null) {
                        spots = new ArrayList<>(jsonArray.size());
                        for (int i = 0; i < jsonArray.size(); i++) {
                            HotSpot spot = new HotSpot(jsonArray.get(i).getAsJsonObject());
                            resultCount += spot.locationCount;
                            spots.add(spot);
                        }
                        // Matches are ordered by ascending distance.
                        Collections.sort(spots, new Comparator<HotSpot>() {
                            @Override
                            public int compare(HotSpot lhs, HotSpot rhs) {
                                return lhs.distance < rhs.distance ? -1 : (lhs.distance == rhs.distance ? 0 : 1);
                            }
                        });
                    }
                }
            }

            return spots;
        }
    }

    /**
     * Clears the stored history for area 2, then restarts the suggestions task, cancelling any
     * running one, so the dropdown rebuilds without history.
     */
    private final class ClearHistoryTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            JsonWebRequest webRequest = new JsonWebRequest("fts/RemoveHistory");
            webRequest.extraParams = "SearchArea=2";
            webRequest.execute(ServiceRegistry.getCurrent());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (suggestionsTask != null) {
                suggestionsTask.cancel(true);
            }
            if (map != null) {
                int zoomLevel = (int) map.getMaxZoomLevel();
                suggestionsTask = new HotSpotSuggestionsTask(zoomLevel);
                suggestionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

}
