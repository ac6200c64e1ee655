/*
 * Fetches opinion circles for the visible map area and draws them. doInBackground builds a query
 * from the captured zoom and region corners plus the activity's location and filters, then runs a
 * JSON web request on the task's background thread. onPostExecute skips everything if the task was
 * cancelled. Otherwise it clears the map and the activity's circle list and adds one circle per
 * array item. Each circle is recorded in that list, which the map tap listener reads.
 */
package com.evsanor.pressreader.android;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.JsonWebRequest;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.utils.DisplayUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

final class OpinionCirclesTask extends AsyncTask {
    final float val$zoom;
    final VisibleRegion val$region;
    final OpinionTrendsActivity this$0;

    OpinionCirclesTask(OpinionTrendsActivity activity, float zoom, VisibleRegion region) {
        super();
        this.this$0 = activity;
        this.val$zoom = zoom;
        this.val$region = region;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // The corners are passed northeast first, then southwest, each as latitude then longitude,
        // in the same order as the parameters of requestOpinions.
        return this.requestOpinions(this.val$region.latLngBounds.northeast.latitude, this.val$region.latLngBounds.northeast.longitude, this.val$region.latLngBounds.southwest.latitude, this.val$region.latLngBounds.southwest.longitude);
    }

    @Override
    protected final void onPostExecute(Object result) {
        JsonElement element = (JsonElement)result;
        // A cancelled task leaves both the drawn circles and the tracked list untouched.
        if(!this.isCancelled()) {
            // The tracked list is emptied before map.clear() runs. Only circles added below are
            // tracked afterwards.
            this.this$0.circles.clear();
            this.this$0.map.clear();
            // If the result is null or not a JSON array, the map stays empty after clearing.
            if(element != null && element.isJsonArray()) {
                JsonArray array = element.getAsJsonArray();
                // Both colors are read once, before the loop, and shared by every circle.
                int strokeColor = this.this$0.getResources().getColor(R.color.opinion_stroke);
                int fillColor = this.this$0.getResources().getColor(R.color.opinion_fill);
                int i;
                for(i = 0; i < array.size(); ++i) {
                    // Each item is read as an object with a Center object holding Lat and Lng
                    // numbers, plus a Radius number.
                    JsonObject item = array.get(i).getAsJsonObject();
                    JsonObject center = item.get("Center").getAsJsonObject();
                    List circles = this.this$0.circles;
                    GoogleMap map = this.this$0.map;
                    com.google.android.gms.maps.model.CircleOptions options = new com.google.android.gms.maps.model.CircleOptions();
                    options.center(new LatLng(center.getAsJsonPrimitive("Lat").getAsDouble(), center.getAsJsonPrimitive("Lng").getAsDouble()));
                    // The Radius value goes straight to the Maps API, which takes circle radii in
                    // meters.
                    options.radius(item.getAsJsonPrimitive("Radius").getAsDouble());
                    options.strokeColor(strokeColor);
                    // The stroke is 2 dp, converted to pixels for the device.
                    options.strokeWidth(DisplayUtils.dpToPx(2));
                    options.fillColor(fillColor);
                    // Keeping the Circle returned by addCircle lets later taps test against it.
                    circles.add(map.addCircle(options));
                }
            }
        }
    }

    private JsonElement requestOpinions(double northEastLat, double northEastLng, double southWestLat, double southWestLng) {
        // The zoom is truncated to an int, so 12.7 becomes zoomLevel=12. Doubles go in through %s,
        // so a latitude of -33.8 appears as -33.8.
        String query = String.format("zoomLevel=%s&northEastLat=%s&northEastLng=%s&southWestLat=%s&southWestLng=%s", Integer.valueOf(((int)this.val$zoom)), Double.valueOf(northEastLat), Double.valueOf(northEastLng), Double.valueOf(southWestLat), Double.valueOf(southWestLng));
        // myLat and myLng are added only when the activity has a location.
        if(this.this$0.myLocation != null) {
            query = String.valueOf(query) + String.format("&myLat=%s&myLng=%s", Double.valueOf(this.this$0.myLocation.getLatitude()), Double.valueOf(this.this$0.myLocation.getLongitude()));
        }

        // With no filter the offline map path is used. A non-empty opinionsFilter wins over
        // trendsFilter, so only one filter is ever sent, and either one switches the path to the
        // online map.
        String path = "opinions/OpinionsOfflineMap";
        if(!TextUtils.isEmpty(this.this$0.opinionsFilter)) {
            try {
                query = String.valueOf(query) + String.format("&opinionsFilter=%s", URLEncoder.encode(this.this$0.opinionsFilter, "UTF-8"));
            }
            catch(UnsupportedEncodingException e) {
                // If encoding fails, the filter parameter is left out, but the path still switches
                // to the online map.
                e.printStackTrace();
            }

            path = "opinions/OpinionsOnlineMap";
        }
        else if(!TextUtils.isEmpty(this.this$0.trendsFilter)) {
            try {
                query = String.valueOf(query) + String.format("&trendsFilter=%s", URLEncoder.encode(this.this$0.trendsFilter, "UTF-8"));
            }
            catch(UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            path = "opinions/OpinionsOnlineMap";
        }

        JsonWebRequest request = new JsonWebRequest(path);
        // The assembled query is handed over as extraParams, and the request runs against the
        // current service registry.
        request.extraParams = query;
        return request.execute(ServiceRegistry.getCurrent());
    }
}
