/*
 * Stand-in for Google Maps' Marker (Play services maps can't be had for the support library the
 * app uses): a marker that a GoogleMap keeps; showing its info window asks the map's
 * InfoWindowAdapter for the window's view, which the marker then holds.
 */
package com.google.android.gms.maps.model;

import android.view.View;

public final class Marker {
    /** What the map does for a marker: build its info window, forget it. */
    public interface Host {
        View getInfoWindow(Marker marker);

        void remove(Marker marker);
    }

    private final MarkerOptions options;
    private final Host host;
    private View infoWindow;

    public Marker(MarkerOptions options, Host host) {
        this.options = options;
        this.host = host;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }

    /** Builds the window again, as the real map redraws it on each call. */
    public void showInfoWindow() {
        // Other markers keep their windows here; the library shows one info window at a time.
        infoWindow = host.getInfoWindow(this);
    }

    public void hideInfoWindow() {
        infoWindow = null;
    }

    public boolean isInfoWindowShown() {
        return infoWindow != null;
    }

    /** The view the adapter built for the shown info window; null while it is hidden. */
    public View getInfoWindow() {
        return infoWindow;
    }

    public void remove() {
        infoWindow = null;
        host.remove(this);
    }
}
