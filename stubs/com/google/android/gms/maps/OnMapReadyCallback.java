/*
 * Stand-in for Google Maps' OnMapReadyCallback (Play services maps can't be had for the support
 * library the app uses).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
