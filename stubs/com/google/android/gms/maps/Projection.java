/*
 * Stand-in for Google Maps' Projection (Play services maps can't be had for the support library
 * the app uses): converts between the map's pixels and the world for the camera it was made for.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final GoogleMap map;
    private final double centerX;
    private final double centerY;
    private final double worldSize;

    Projection(GoogleMap map) {
        this.map = map;
        // Tilt and bearing are ignored here; the library's projection accounts for both.
        this.worldSize = map.worldSize(map.getCameraPosition().zoom);
        this.centerX = GoogleMap.mercatorX(map.getCameraPosition().target.longitude) * worldSize;
        this.centerY = GoogleMap.mercatorY(map.getCameraPosition().target.latitude) * worldSize;
    }

    public Point toScreenLocation(LatLng point) {
        double x = GoogleMap.mercatorX(point.longitude) * worldSize - centerX + map.getWidth() / 2.0;
        double y = GoogleMap.mercatorY(point.latitude) * worldSize - centerY + map.getHeight() / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = (centerX + point.x - map.getWidth() / 2.0) / worldSize;
        double y = (centerY + point.y - map.getHeight() / 2.0) / worldSize;
        return new LatLng(GoogleMap.latitudeOf(y), x * 360.0 - 180.0);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromScreenLocation(new Point(0, map.getHeight()));
        LatLng northeast = fromScreenLocation(new Point(map.getWidth(), 0));
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }
}
