package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * The frame around a map that makes a marker's info window touchable. A map draws its info
 * window as a picture, so touches on it are handed here to the window's view, placed as the map
 * places it: centred above the marker, bottomOffsetPixels (the marker's height) higher.
 */
public class MapWrapperLayout extends RelativeLayout {
    public GoogleMap map;
    public int bottomOffsetPixels;
    private Marker marker;
    private View infoWindow;

    public MapWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The marker whose info window is shown now, and the window's view. */
    public void setMarkerWithInfoWindow(Marker marker, View infoWindow) {
        this.marker = marker;
        this.infoWindow = infoWindow;
        // The window is not in the view tree: it is measured and laid out here, so its views know
        // their bounds when touches come.
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        infoWindow.measure(unspecified, unspecified);
        infoWindow.layout(0, 0, infoWindow.getMeasuredWidth(), infoWindow.getMeasuredHeight());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = false;
        // Touches go to the window only while the marker shows it and both map and window are set;
        // otherwise the map alone gets them.
        if (marker != null && marker.isInfoWindowShown() && map != null && infoWindow != null) {
            Point point = map.getProjection().toScreenLocation(marker.getPosition());
            // The copy is shifted, so the original event still reaches the map unchanged.
            MotionEvent copy = MotionEvent.obtain(ev);
            // Moves the touch into the window's coordinates. Marker at (500, 800), window 200 by
            // 100, offset 40: a touch at (450, 700) becomes (50, 40).
            copy.offsetLocation(-point.x + (infoWindow.getWidth() / 2), -point.y + infoWindow.getHeight() + bottomOffsetPixels);
            handled = infoWindow.dispatchTouchEvent(copy);
            copy.recycle();
        }
        // A touch the window did not take goes to the map as usual.
        return handled || super.dispatchTouchEvent(ev);
    }
}
