/*
 * Loads opinions again when the map camera changes, unless the change falls within two seconds of
 * the activity's last move time.
 */
package com.evsanor.pressreader.android;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

final class OpinionCameraListener implements GoogleMap.OnCameraChangeListener {
    final OpinionTrendsActivity this$0;

    OpinionCameraListener(OpinionTrendsActivity activity) {
        this.this$0 = activity;
    }

    @Override
    public final void onCameraChange(CameraPosition position) {
        // Math.abs lets the 2000 ms gap hold on either side of now, so a gap of 1999 ms loads
        // nothing.
        if(Math.abs(this.this$0.lastMoveTime - System.currentTimeMillis()) >= 2000) {
            this.this$0.loadOpinions();
        }
    }
}
