/*
 * Builds the search suggestion drop-down for the opinion trends search box. In the background it
 * fetches up to three history entries and then, unless cancelled, up to five matching opinions
 * plus tags. On the main thread these become prebuilt row views: a history header and rows,
 * Popular Opinions rows with follow buttons, a single Popular tags row of clickable labels, and a
 * clear-history row. A MatrixCursor with one _id row per view feeds SuggestionsAdapter, and inner
 * listeners send clicks back to the activity.
 */
package com.evsanor.pressreader.android;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.JsonWebRequest;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.search.SearchHeaderListItem;
import com.evsanor.pressreader.android.search.SearchListItem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

final class SuggestionsTask extends AsyncTask {
    final OpinionTrendsActivity activity;
    /**
     * Filled on the background thread by fetchSuggestions and read in onPostExecute; AsyncTask
     * runs these two in order. The capacity of 3 matches the history rowCount.
     */
    final List<String> history = new ArrayList<>(3);
    private String query;

    SuggestionsTask(OpinionTrendsActivity activity) {
        this.activity = activity;
        // The query is captured at construction, so text typed later does not change this task's
        // requests.
        this.query = activity.searchView.getQuery().toString();
    }

    @Override
    protected final Object doInBackground(Object[] objArr) {
        return fetchSuggestions();
    }

    @Override
    protected final void onPostExecute(Object obj) {
        JsonElement element = (JsonElement) obj;
        // A cancelled task builds nothing and leaves the current drop-down as it is.
        if (!isCancelled()) {
            List arrayList = new ArrayList();
            int i;
            int i2;
            if (this.history.size() > 0) {
                SearchHeaderListItem searchHeaderListItem = new SearchHeaderListItem(this.activity, null);
                searchHeaderListItem.title.setText(this.activity.getString(R.string.history));
                arrayList.add(searchHeaderListItem);
                for (i = 0; i < this.history.size(); i++) {
                    SearchListItem searchListItem = new SearchListItem(this.activity, null);
                    arrayList.add(searchListItem);
                    String str = this.history.get(i);
                    searchListItem.label.setText(str);
                    searchListItem.setOnClickListener2(new HistoryClickListener(str));
                }
            }
            // A null or JSON null result, as when cancellation skipped the second request, drops
            // the opinion and tag sections while history rows still show.
            if (!(element == null || element.isJsonNull())) {
                JsonObject asJsonObject = element.getAsJsonObject();
                // The response object is expected to hold both an Opinions array and a Trends
                // array.
                JsonArray asJsonArray = asJsonObject.get("Opinions").getAsJsonArray();
                SearchHeaderListItem searchHeaderListItem2;
                if (asJsonArray.size() > 0) {
                    searchHeaderListItem2 = new SearchHeaderListItem(this.activity, null);
                    searchHeaderListItem2.title.setText("Popular Opinions");
                    arrayList.add(searchHeaderListItem2);
                    for (i2 = 0; i2 < asJsonArray.size(); i2++) {
                        // Each opinion gets its own holder, and its listeners capture this opinion
                        // and this holder.
                        final OpinionTrendsActivity.OpinionViewHolder holder = new OpinionTrendsActivity.OpinionViewHolder(this.activity);
                        arrayList.add(holder);
                        JsonObject asJsonObject2 = asJsonArray.get(i2).getAsJsonObject();
                        final OpinionTrendsActivity.OpinionItem opinion = new OpinionTrendsActivity.OpinionItem(asJsonObject2);
                        holder.title.setText(opinion.title);
                        holder.count.setText(String.valueOf(opinion.followers));
                        holder.icon.setImageResource(opinion.following ? R.drawable.i_check : R.drawable.i_plus_gray);
                        holder.followListener = new OpenOpinionListener(opinion);
                        holder.followButton.setOnClickListener(new FollowClickListener(opinion, holder));
                    }
                }
                JsonArray asJsonArray2 = asJsonObject.get("Trends").getAsJsonArray();
                if (asJsonArray2.size() > 0) {
                    searchHeaderListItem2 = new SearchHeaderListItem(this.activity, null);
                    searchHeaderListItem2.title.setText("Popular tags");
                    arrayList.add(searchHeaderListItem2);
                    // All tags share one row, and its container gets one inflated label per tag.
                    OpinionTrendsActivity.TrendsViewHolder trendsHolder = new OpinionTrendsActivity.TrendsViewHolder(this.activity);
                    arrayList.add(trendsHolder);
                    for (int i3 = 0; i3 < asJsonArray2.size(); i3++) {
                        String asString = asJsonArray2.get(i3).getAsJsonObject().get("Text").getAsString();
                        TrendClickListener trendClickListener = new TrendClickListener(asString);
                        // Inflating with attachToRoot false and then calling addView attaches each
                        // label exactly once, using the container's layout params.
                        View inflate = LayoutInflater.from(trendsHolder.getContext()).inflate(R.layout.opinion_trend_label, trendsHolder.container, false);
                        TextView textView = (TextView) inflate.findViewById(R.id.title);
                        textView.setText(asString);
                        textView.setOnClickListener(trendClickListener);
                        trendsHolder.container.addView(inflate);
                    }
                }
            }
            // The clear-history row goes last and appears only when history rows were shown.
            if (this.history.size() > 0) {
                SearchListItem searchListItem2 = new SearchListItem(this.activity, null);
                arrayList.add(searchListItem2);
                searchListItem2.label.setTextAppearance(this.activity, R.style.search_links);
                searchListItem2.label.setText(this.activity.getString(R.string.clear_history));
                searchListItem2.setOnClickListener2(new ClearHistoryListener());
            }
            // The cursor supplies only a count and ids, and position i maps to arrayList.get(i).
            // Example: a header, two history rows and a clear row give four cursor rows, 0 to 3.
            MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id"});
            for (i2 = 0; i2 < arrayList.size(); i2++) {
                matrixCursor.addRow(new Object[]{String.valueOf(i2)});
            }
            this.activity.searchView.setSuggestionsAdapter(new SuggestionsAdapter(this.activity, matrixCursor, arrayList));
            // The drop-down opens only when there are rows and the box still has focus, so a late
            // result does not pop up after the user has moved on.
            if (arrayList.size() <= 0 || !this.activity.searchView.hasFocus()) {
                this.activity.searchTextView.dismissDropDown();
            } else {
                this.activity.searchTextView.showDropDown();
            }
        }
    }

    /**
     * Sends two requests in order: history for search area 3 with rowCount 3, then the opinion
     * search with rowCount 5. Returns the opinion result, or null when the task is cancelled
     * before the second request.
     */
    private JsonElement fetchSuggestions() {
        String str = null;
        JsonElement result = null;
        String format;
        try {
            format = String.format("SearchArea=%s&pattern=%s&rowCount=%s", new Object[]{Integer.valueOf(3), URLEncoder.encode(this.query, "UTF-8"), Integer.valueOf(3)});
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            format = null;
        }
        JsonWebRequest jsonWebRequest = new JsonWebRequest("fts/GetHistory");
        jsonWebRequest.extraParams = format;
        JsonElement execute = jsonWebRequest.execute(ServiceRegistry.getCurrent());
        // History is read only from an array response, and every element must be a string.
        if (!(execute == null || isCancelled() || !execute.isJsonArray())) {
            JsonArray asJsonArray = execute.getAsJsonArray();
            for (int i = 0; i < asJsonArray.size(); i++) {
                this.history.add(asJsonArray.get(i).getAsString());
            }
        }
        // Checked again so that a cancellation between the two requests skips the second one.
        if (!isCancelled()) {
            try {
                str = String.format("pattern=%s&rowCount=%s", new Object[]{URLEncoder.encode(this.query, "UTF-8"), Integer.valueOf(5)});
            } catch (UnsupportedEncodingException e2) {
                e2.printStackTrace();
            }
            JsonWebRequest jsonWebRequest2 = new JsonWebRequest("Opinions/SearchOpinions");
            jsonWebRequest2.extraParams = str;
            result = jsonWebRequest2.execute(ServiceRegistry.getCurrent());
        }
        return result;
    }

    /**
     * Picking a history entry puts it in the box without submitting, clears focus, stores it as
     * the opinion filter, and then applies the filter and reloads opinions. The filter is stored
     * before those two calls so both run with the new value.
     */
    final class HistoryClickListener implements View.OnClickListener {
        final String historyQuery;

        HistoryClickListener(String historyQuery) {
            super();
            this.historyQuery = historyQuery;
        }

        @Override
        public final void onClick(View view) {
            activity.searchView.setQuery(this.historyQuery, false);
            activity.searchView.clearFocus();
            activity.opinionsFilter = this.historyQuery;
            OpinionTrendsActivity.applySearchFilter(activity);
            activity.loadOpinions();
        }
    }

    /**
     * Opens the chosen opinion, then clears focus on the search box.
     */
    final class OpenOpinionListener implements View.OnClickListener {
        final OpinionTrendsActivity.OpinionItem item;

        OpenOpinionListener(OpinionTrendsActivity.OpinionItem item) {
            super();
            this.item = item;
        }

        @Override
        public final void onClick(View view) {
            OpinionTrendsActivity.openOpinion(activity, this.item);
            activity.searchView.clearFocus();
        }
    }

    /**
     * Ignores taps while the activity reports the item busy. When toggleItem accepts the request,
     * the icon is swapped for a progress indicator until FollowDone runs.
     */
    final class FollowClickListener implements View.OnClickListener {
        final OpinionTrendsActivity.OpinionViewHolder holder;
        final OpinionTrendsActivity.OpinionItem item;

        FollowClickListener(OpinionTrendsActivity.OpinionItem item, OpinionTrendsActivity.OpinionViewHolder holder) {
            super();
            this.item = item;
            this.holder = holder;
        }

        @Override
        public final void onClick(View view) {
            if(!OpinionTrendsActivity.isBusy(activity, this.item)) {
                // If toggleItem returns false, the icon stays and no progress is shown.
                if(OpinionTrendsActivity.toggleItem(activity, this.item, new FollowDone())) {
                    this.holder.icon.setVisibility(View.INVISIBLE);
                    this.holder.progress.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Runs after the follow request. It restores the icon for the item's new state and copies
         * the flag onto the matching opinion in the results list, so both lists show the same
         * state.
         */
        final class FollowDone implements Runnable {
            @Override
            public final void run() {
                int index = 0;
                holder.icon.setImageResource((item.following ? R.drawable.i_check : R.drawable.i_plus_gray));
                // INVISIBLE, not GONE, so the hidden progress keeps its layout space.
                holder.icon.setVisibility(View.VISIBLE);
                holder.progress.setVisibility(View.INVISIBLE);
                // The results list may have no adapter or items yet, and then only this suggestion
                // row is updated.
                if(activity.resultsView.getCurrentList().getAdapter() == null) {
                    return;
                }

                List<OpinionTrendsActivity.OpinionItem> items = ((OpinionTrendsActivity.OpinionAdapter)activity.resultsView.getCurrentList().getAdapter()).items;
                if(items == null) {
                    return;
                }

                while(index < items.size()) {
                    // Items match by id using ==. Only the first match is updated, and
                    // notifyItemChanged(index) is called for that position.
                    if(items.get(index).id == item.id) {
                        items.get(index).following = item.following;
                        activity.resultsView.getCurrentList().getAdapter().notifyItemChanged(index);
                        break;
                    }

                    ++index;
                }
            }
        }
    }

    /**
     * Passes the tag text of the clicked label to the activity's selectTrend.
     */
    final class TrendClickListener implements View.OnClickListener {
        final String trend;

        TrendClickListener(String trend) {
            super();
            this.trend = trend;
        }

        @Override
        public final void onClick(View view) {
            OpinionTrendsActivity.selectTrend(activity, this.trend);
        }
    }

    final class ClearHistoryListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            // The clear-history row: clearFilters removes the saved search filters (the history).
            OpinionTrendsActivity.clearFilters(activity);
        }
    }

    /**
     * CursorAdapter whose cursor only supplies the row count. The overridden getView returns the
     * prebuilt views and skips newView and bindView, so both are left empty.
     */
    final class SuggestionsAdapter extends CursorAdapter {
        final List views;

        SuggestionsAdapter(Context context, Cursor cursor, List views) {
            super(context, cursor);
            this.views = views;
        }

        @Override
        public final void bindView(View view, Context context, Cursor cursor) {
        }

        @Override
        public final View newView(Context context, Cursor cursor, ViewGroup parent) {
            return null;
        }

        // rows are prebuilt views, one per position
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            return (View) this.views.get(position);
        }
    }
}
