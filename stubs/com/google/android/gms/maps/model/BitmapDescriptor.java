/*
 * Stand-in for Google Maps' BitmapDescriptor (Play services maps can't be had for the support
 * library the app uses): names the drawable a marker shows.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
