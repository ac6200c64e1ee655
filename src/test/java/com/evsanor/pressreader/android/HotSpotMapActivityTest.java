/*
 * Opens the HotSpot map screen under Robolectric against the stub server held by MapScreens, which
 * is created before each test and stopped after it. The screen is reached from the menu or by an
 * intent carrying a search and an optional area. Tests check the venue list, the map markers, the
 * server's search history and the intents that a venue row starts. waitForList is the common wait:
 * it renders every list row below the headers through the adapter and polls until the titles match
 * exactly.
 */
package com.evsanor.pressreader.android;

import static com.evsanor.pressreader.android.PressReaderApp.App;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evsanor.pressreader.android.search.SearchListItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The HotSpot map of a reader in London, against the stub server's venues. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HotSpotMapActivityTest {
    private MapScreens screens;
    /**
     * Set by each test; the checks read it at poll time.
     */
    private HotSpotMapActivity activity;

    @Before
    public void start() throws Exception {
        screens = new MapScreens();
    }

    @After
    public void stop() {
        screens.stop();
    }

    @Test
    public void theMenuOpensTheMapWithTheVenuesNearestFirst() throws Exception {
        activity = screens.openFromMenu(HotSpotMapActivity.class, R.string.hotspothub_title);

        waitForList("Riverside Cafe", "Grand Station Lounge", "Harbour Hotel");
        // Three venues are listed but the map holds two markers.
        assertEquals("Showing 3 of 3", activity.headerText.getText().toString());
        assertEquals(2, activity.map.getMarkers().size());
        activity.toggleButton.performClick();
        // Runs a second of main-looper time so work posted by the toggle is done before the
        // screenshot.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        MapScreens.screenshot(activity.getWindow().getDecorView(), "target/hotspots.png");

        // its help opens the help center at the map's topic
        activity.findViewById(R.id.hotspotmap_help_about).performClick();
        // Help starts the server's help page with the map's anchor.
        assertEquals("http://127.0.0.1:" + screens.server.getPort() + "/help#HotSpotMap", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aSearchFindsAVenueByName() throws Exception {
        activity = screens.openFromMenu(HotSpotMapActivity.class, R.string.hotspothub_title);
        waitForList("Riverside Cafe", "Grand Station Lounge", "Harbour Hotel");

        // true submits the query, which starts the search.
        activity.searchView.setQuery("gare", true);

        waitForList("Cafe de la Gare");
        // The camera ends at latitude 48.84, within 0.01.
        assertEquals(48.84, activity.map.getCameraPosition().target.latitude, 0.01);
        // The server keeps the query as typed in the account's history under "2".
        assertEquals(Arrays.asList("gare"), screens.server.maps.history(screens.account(), "2"));
    }

    @Test
    public void aSearchThatFindsNothingShowsTheEmptyList() throws Exception {
        activity = screens.openFromMenu(HotSpotMapActivity.class, R.string.hotspothub_title);
        waitForList("Riverside Cafe", "Grand Station Lounge", "Harbour Hotel");

        activity.searchView.setQuery("opera house", true);

        MapScreens.waitFor(new MapScreens.Check() {
            public Object value() {
                // When nothing is found the empty view shows, the list is GONE and no marker
                // remains.
                return activity.emptyView.getVisibility() == View.VISIBLE ? Boolean.TRUE : null;
            }
        });
        assertEquals(View.GONE, activity.listView.getVisibility());
        assertEquals(0, activity.map.getMarkers().size());
    }

    @Test
    public void theSuggestionsOfferEarlierSearchesUntilTheHistoryIsCleared() throws Exception {
        activity = screens.openFromMenu(HotSpotMapActivity.class, R.string.hotspothub_title);
        activity.searchView.setQuery("gare", true);
        waitForList("Cafe de la Gare");

        // The box gets focus, then "ga" is put in without submitting, which brings up the
        // suggestions.
        activity.searchAutoComplete.requestFocus();
        activity.searchView.setQuery("ga", false);
        // The suggestions must hold the earlier query, the venue it found and a clear-history
        // item, which is picked.
        MapScreens.suggestion(activity.searchView, SearchListItem.class, "gare");
        MapScreens.suggestion(activity.searchView, SearchListItem.class, "Cafe de la Gare");
        MapScreens.pick(activity.searchView, MapScreens.suggestion(activity.searchView, SearchListItem.class, activity.getString(R.string.clear_history)));

        MapScreens.waitFor(new MapScreens.Check() {
            public Object value() {
                // After clearing, the earlier query leaves the suggestions while the venue stays,
                // and the server's history under "2" is empty.
                return MapScreens.find(activity.searchView, SearchListItem.class, "gare") == null
                        && MapScreens.find(activity.searchView, SearchListItem.class, "Cafe de la Gare") != null ? Boolean.TRUE : null;
            }
        });
        assertEquals(0, screens.server.maps.history(screens.account(), "2").size());
    }

    @Test
    public void aVenueRowCallsOpensItsWebsiteAndGivesDirections() throws Exception {
        activity = screens.openFromMenu(HotSpotMapActivity.class, R.string.hotspothub_title);
        waitForList("Riverside Cafe", "Grand Station Lounge", "Harbour Hotel");
        // Builds the first venue row through the adapter, at the position just past the list's
        // headers.
        View row = activity.listView.getAdapter().getView(activity.listView.getHeaderViewsCount(), null, activity.listView);

        row.findViewById(R.id.contact).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Contact starts a dial whose number is the scheme-specific part of the data URI.
        assertEquals("+44 20 7946 0001", dial.getData().getSchemeSpecificPart());
        row.findViewById(R.id.url).performClick();
        assertEquals(Uri.parse("http://riverside.example.com"), shadowOf(activity).getNextStartedActivity().getData());
        row.findViewById(R.id.distance).performClick();
        // Distance opens a maps URL from 51.501,-0.124 to the venue at 51.508,-0.117.
        assertEquals(Uri.parse("http://maps.google.com/maps?saddr=51.501,-0.124&daddr=51.508,-0.117"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void aLaunchWithASearchAloneSearches() throws Exception {
        // An intent with a search and no area searches for it at once.
        open(new Intent(App, HotSpotMapActivity.class).putExtra("search", "station"));

        waitForList("Grand Station Lounge");
    }

    @Test
    public void anEmptySearchShowsAllTheVenuesOfTheArea() throws Exception {
        // The area runs from 51.45,-0.2 at the south-west corner to 51.55,-0.05 at the north-east.
        open(new Intent(App, HotSpotMapActivity.class).putExtra("search", "cafe")
                .putExtra("southWestLat", 51.45).putExtra("southWestLng", -0.2).putExtra("northEastLat", 51.55).putExtra("northEastLng", -0.05));
        waitForList("Riverside Cafe");

        // Clearing the search with the close button lists every venue of that area again.
        activity.searchView.findViewById(R.id.search_close_btn).performClick();

        waitForList("Riverside Cafe", "Grand Station Lounge", "Harbour Hotel");
    }

    private void open(Intent intent) throws Exception {
        // Builds and sets up the activity from the intent and stores it in the field, then idles.
        activity = Robolectric.buildActivity(HotSpotMapActivity.class, intent).setup().get();
        MapScreens.idle();
    }

    /** Waits until the venue list shows these titles, in this order. */
    private void waitForList(final String... titles) throws Exception {
        MapScreens.waitFor(new MapScreens.Check() {
            public Object value() {
                ListAdapter adapter = activity.listView.getAdapter();
                List<String> shown = new ArrayList<>();
                // Positions run from the header count to the adapter's count; with one header and
                // three venues the count is 4, so positions 1 to 3 give three titles.
                for (int i = activity.listView.getHeaderViewsCount(); i < adapter.getCount(); i++) {
                    shown.add(((TextView) adapter.getView(i, null, activity.listView).findViewById(R.id.title)).getText().toString());
                }
                // Only the exact order matches, and a null result keeps the wait polling.
                return shown.equals(Arrays.asList(titles)) ? Boolean.TRUE : null;
            }
        });
    }
}
