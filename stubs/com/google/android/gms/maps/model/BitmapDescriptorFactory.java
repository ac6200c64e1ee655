/*
 * Stand-in for Google Maps' BitmapDescriptorFactory (Play services maps can't be had for the
 * support library the app uses).
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
