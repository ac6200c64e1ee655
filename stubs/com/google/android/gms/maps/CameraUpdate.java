/*
 * Stand-in for Google Maps' CameraUpdate (Play services maps can't be had for the support
 * library the app uses): a change of the camera, worked out against the map it is applied to.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    CameraUpdate() {
    }

    abstract CameraPosition apply(GoogleMap map);
}
