/*
 * Turns a tap on the map into a zoom onto the opinion circle under it. The activity's tracked
 * circles are checked in list order. The first circle whose center lies closer to the tap than its
 * radius becomes the camera's new bounds.
 */
package com.evsanor.pressreader.android;

import android.location.Location;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.evsanor.pressreader.android.core.utils.DisplayUtils;

import java.util.Iterator;

final class OpinionCircleTapListener implements GoogleMap.OnMapClickListener {
    final OpinionTrendsActivity this$0;

    OpinionCircleTapListener(OpinionTrendsActivity activity) {
        this.this$0 = activity;
    }

    @Override
    public final void onMapClick(LatLng point) {
        // Null entries are skipped, and a tap outside every circle leaves the camera unchanged.
        Iterator iterator = this.this$0.circles.iterator();
        while(true) {
            if(!iterator.hasNext()) {
                break;
            }
            Object next = iterator.next();
            if(next == null) {
                continue;
            }

            LatLng center = ((Circle)next).getCenter();
            double radius = ((Circle)next).getRadius();
            float[] distance = new float[1];
            // distanceBetween writes meters into distance[0], the same unit as the circle radius,
            // so a tap 300 m from the center of a 500 m circle counts as inside.
            Location.distanceBetween(point.latitude, point.longitude, center.latitude, center.longitude, distance);
            if(distance[0] < radius) {
                // zoom the map to the bounds of the tapped circle
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                // The four offsetPoint results, taken with the radius at angles 0, 90, 180 and
                // 270, are gathered into a single bounds.
                builder.include(OpinionTrendsActivity.offsetPoint(center, radius, 0.0)).include(OpinionTrendsActivity.offsetPoint(center, radius, 90.0)).include(OpinionTrendsActivity.offsetPoint(center, radius, 180.0)).include(OpinionTrendsActivity.offsetPoint(center, radius, 270.0));
                // The 40 dp padding, converted to pixels, keeps the bounds inset from the map
                // edges.
                this.this$0.map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), DisplayUtils.dpToPx(40)));
                // Stopping at the first hit means that when circles overlap, the one earlier in
                // the list wins.
                break;
            }
        }
    }
}
