/*
 * Opens Opinion Trends through MapScreens' side-menu helper against the stub server. It checks the
 * opinions list and its sort buttons, the leaders list, tag and text search, follows, search
 * history and the map's circles. Setup waits until the six opinions show in their first order, so
 * every test starts from a loaded list, and teardown stops the screens' server. Loading runs off
 * the main thread, so checks poll with MapScreens.waitFor, whose Check returns null to keep
 * waiting. waitForList reads titles straight from the adapter and skips it while it is loading.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evsanor.pressreader.android.search.SearchListItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Opinion Trends, opened from the side menu by a reader in London, against the stub server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpinionTrendsActivityTest {
    /**
     * Titles the stub server serves for the starting area. Tests compare lists by these titles in
     * order.
     */
    private static final String RENTS = "Rents are too high for young families";
    private static final String CYCLE = "Cycle lanes make the city safer";
    private static final String BUSES = "Night buses should run every ten minutes";
    private static final String BRIDGES = "The river needs more bridges";
    private static final String MARKETS = "Local markets beat supermarkets on price";
    private static final String PARKS = "Parks should stay open all night in summer";

    private MapScreens screens;
    private OpinionTrendsActivity activity;

    @Before
    public void open() throws Exception {
        screens = new MapScreens();
        activity = screens.openFromMenu(OpinionTrendsActivity.class, R.string.opinion_trends);
        waitForList(RENTS, CYCLE, BUSES, BRIDGES, MARKETS, PARKS);
    }

    @After
    public void stop() {
        screens.stop();
    }

    @Test
    public void theMenuOpensTheOpinionsOfTheAreaInEachSort() throws Exception {
        // The label is the count, a space and the plural string.
        assertEquals("6 " + activity.getString(R.string.opinions), activity.opinionsCountView.getText().toString());
        MapScreens.screenshot(activity.getWindow().getDecorView(), "target/opinions.png");

        // by date the newest comes last, by growth the fastest growing first
        activity.findViewById(R.id.opinion_sort_date).performClick();
        // Only the order each sort gives is checked, so these lists must follow the server's dates
        // and growth figures.
        waitForList(BRIDGES, PARKS, MARKETS, CYCLE, RENTS, BUSES);
        activity.findViewById(R.id.opinion_sort_growing).performClick();
        waitForList(BUSES, PARKS, CYCLE, RENTS, MARKETS, BRIDGES);

        // the leaders of the area, the most followed first; then the lists alone, without the map
        activity.leadersCountView.performClick();
        assertEquals("3 leaders", activity.leadersCountView.getText().toString());
        List<String> leaders = new ArrayList<>();
        // Names and counts are read from the adapter's items, not from row views.
        for (OpinionTrendsActivity.LeaderItem leader : ((OpinionTrendsActivity.LeadersAdapter) activity.leadersView.getAdapter()).items) {
            leaders.add(leader.name + " " + leader.count);
        }
        assertEquals(Arrays.asList("Cleo Columnist 260", "Ann Writer 200", "Ben Editor 120"), leaders);
        // The switch hides the map's container, leaving the lists alone.
        activity.findViewById(R.id.opinion_switch).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.opinion_map_container).getVisibility());
    }

    @Test
    public void aPickedTagFiltersTheListUntilMyLocationResetsIt() throws Exception {
        // A partial word is typed, and the tag suggestion appears once typing pauses.
        type("hous");
        TextView tag = (TextView) ((OpinionTrendsActivity.TrendsViewHolder) MapScreens.suggestion(activity.searchView, OpinionTrendsActivity.TrendsViewHolder.class, "housing"))
                .container.getChildAt(0).findViewById(R.id.title);
        // The click goes to the title inside the suggestion's first child.
        tag.performClick();

        waitForList(RENTS);
        // While the tag filters the list it is the subtitle. My location clears both.
        assertEquals("housing", activity.getSupportActionBar().getSubtitle());

        activity.findViewById(R.id.opinion_mylocation).performClick();
        waitForList(RENTS, CYCLE, BUSES, BRIDGES, MARKETS, PARKS);
        assertEquals(null, activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void aQueryThatMatchesNothingSaysSo() throws Exception {
        activity.searchView.setQuery("zebra crossings", true);

        // With no titles, this waits for an empty list that is no longer loading.
        waitForList();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.opinion_empty).getVisibility());
        // The query is wrapped in curly quotes.
        assertEquals("No opinions match \u201czebra crossings\u201d.", ((TextView) activity.findViewById(R.id.opinion_empty_text)).getText().toString());
    }

    @Test
    public void followAndUnfollowReachTheServer() throws Exception {
        final OpinionTrendsActivity.OpinionViewHolder row = row(0);
        // The follow is done once pendingFollows is empty and the item is marked following. The
        // count then rises from 210 to 211.
        row.followButton.performClick();
        MapScreens.waitFor(new MapScreens.Check() {
            public Object value() {
                return activity.pendingFollows.isEmpty() && item(0).following ? Boolean.TRUE : null;
            }
        });
        assertTrue(screens.server.maps.follows(screens.account(), 104));
        assertEquals("211", row(0).count.getText().toString());

        row(0).followButton.performClick();
        MapScreens.waitFor(new MapScreens.Check() {
            public Object value() {
                return activity.pendingFollows.isEmpty() && !item(0).following ? Boolean.TRUE : null;
            }
        });
        assertFalse(screens.server.maps.follows(screens.account(), 104));
        assertEquals("210", row(0).count.getText().toString());
    }

    @Test
    public void aFollowTheServerNeverGetsChangesNothingAndMayBeTriedAgain() throws Exception {
        // The server is stopped first, so the follow request fails.
        screens.stop();
        row(0).followButton.performClick();

        MapScreens.waitFor(new MapScreens.Check() {
            public Object value() {
                return activity.pendingFollows.isEmpty() ? Boolean.TRUE : null;
            }
        });
        // An extra idle lets any UI update after the failure run before the row is checked.
        MapScreens.idle();
        assertFalse(item(0).following);
        assertEquals("210", row(0).count.getText().toString());
        assertEquals(View.VISIBLE, row(0).icon.getVisibility());
    }

    @Test
    public void searchesAreKeptAsHistoryAndCleared() throws Exception {
        activity.searchView.setQuery("rents", true);
        waitForList(RENTS);
        // History is saved on the server after the search, so this waits until it appears.
        MapScreens.waitFor(new MapScreens.Check() {
            public Object value() {
                return history().isEmpty() ? null : Boolean.TRUE;
            }
        });
        assertEquals(Arrays.asList("rents"), history());

        // An empty query brings up the history and a clear-history entry.
        type("");
        MapScreens.suggestion(activity.searchView, SearchListItem.class, "rents");
        MapScreens.pick(activity.searchView, MapScreens.suggestion(activity.searchView, SearchListItem.class, activity.getString(R.string.clear_history)));
        MapScreens.waitFor(new MapScreens.Check() {
            public Object value() {
                return history().isEmpty() ? Boolean.TRUE : null;
            }
        });
        // the suggestions come again, without the history
        MapScreens.waitFor(new MapScreens.Check() {
            public Object value() {
                return MapScreens.find(activity.searchView, SearchListItem.class, "rents") == null ? Boolean.TRUE : null;
            }
        });
    }

    @Test
    public void aCameraMoveReloadsTheCirclesAndATapZoomsToOne() throws Exception {
        // Circles arrive only after loading, so this waits for at least one.
        MapScreens.waitFor(new MapScreens.Check() {
            public Object value() {
                return activity.map.getCircles().isEmpty() ? null : Boolean.TRUE;
            }
        });
        for (Circle circle : activity.map.getCircles()) {
            assertEquals(51.5, circle.getCenter().latitude, 0.1);
        }

        // the screen's own moves are not reloaded for 2 s
        Thread.sleep(Math.max(0, activity.lastMoveTime + 2100 - System.currentTimeMillis()));
        // A move to another city must reload circles around the new target.
        activity.map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(48.855, 2.351)).zoom(12).build()));
        MapScreens.waitFor(new MapScreens.Check() {
            public Object value() {
                List<Circle> circles = activity.map.getCircles();
                return !circles.isEmpty() && Math.abs(circles.get(0).getCenter().latitude - 48.855) < 0.01 ? Boolean.TRUE : null;
            }
        });
        for (Circle circle : activity.map.getCircles()) {
            assertEquals(2.35, circle.getCenter().longitude, 0.01);
        }
        waitForList("Les terrasses doivent rester ouvertes plus tard", "Plus de pistes cyclables sur les quais");

        Circle circle = activity.map.getCircles().get(0);
        // Tapping a circle centres the camera on it and zooms in past 12.
        activity.map.performClick(circle.getCenter());
        MapScreens.idle();
        assertEquals(circle.getCenter().latitude, activity.map.getCameraPosition().target.latitude, 0.001);
        assertTrue(activity.map.getCameraPosition().zoom > 12);
    }

    /** Types into the search box; the suggestions follow once the typing pauses. */
    private void type(String text) {
        // Focus goes to the text field first so that suggestions are shown.
        activity.searchTextView.requestFocus();
        activity.searchView.setQuery(text, false);
    }

    private List<String> history() {
        try {
            // Copies the server's history into a list. Checked exceptions are wrapped so that
            // Check.value can call this.
            return new ArrayList<>(screens.server.maps.history(screens.account(), "3"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private OpinionTrendsActivity.OpinionItem item(int position) {
        // Reads the item at that adapter position.
        return ((OpinionTrendsActivity.OpinionAdapter) activity.resultsView.getAdapter()).items.get(position);
    }

    private OpinionTrendsActivity.OpinionViewHolder row(int position) {
        // Idles first so the rows are laid out. findViewHolderForAdapterPosition gives null for a
        // position not laid out, which fails here.
        MapScreens.idle();
        return (OpinionTrendsActivity.OpinionViewHolder) activity.resultsView.getCurrentList().findViewHolderForAdapterPosition(position).itemView;
    }

    /** Waits until the opinions list shows these titles, in this order. */
    private void waitForList(final String... titles) throws Exception {
        MapScreens.waitFor(new MapScreens.Check() {
            public Object value() {
                RecyclerView.Adapter<?> adapter = activity.resultsView.getAdapter();
                // Keeps waiting while another adapter is set or the opinions are still loading.
                if (!(adapter instanceof OpinionTrendsActivity.OpinionAdapter) || ((OpinionTrendsActivity.OpinionAdapter) adapter).loading) {
                    return null;
                }
                List<String> shown = new ArrayList<>();
                for (OpinionTrendsActivity.OpinionItem item : ((OpinionTrendsActivity.OpinionAdapter) adapter).items) {
                    shown.add(item.title);
                }
                // The list must match exactly, in the same order.
                return shown.equals(Arrays.asList(titles)) ? Boolean.TRUE : null;
            }
        });
    }
}
