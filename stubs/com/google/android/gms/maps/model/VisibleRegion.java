/*
 * Stand-in for Google Maps' VisibleRegion (Play services maps can't be had for the support
 * library the app uses): the part of the world the map shows; no tilt, so its corners are the
 * box's.
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLng nearLeft;
    public final LatLng nearRight;
    public final LatLng farLeft;
    public final LatLng farRight;
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds bounds) {
        this.latLngBounds = bounds;
        this.nearLeft = bounds.southwest;
        this.farRight = bounds.northeast;
        this.nearRight = new LatLng(bounds.southwest.latitude, bounds.northeast.longitude);
        this.farLeft = new LatLng(bounds.northeast.latitude, bounds.southwest.longitude);
    }
}
