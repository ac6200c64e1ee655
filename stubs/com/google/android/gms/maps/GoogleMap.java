/*
 * Stand-in for Google Maps' GoogleMap (Play services maps can't be had for the support library
 * the app uses). It draws no tiles: it keeps the camera, markers and circles it is given, answers
 * projections from the camera and the size of its view (Web Mercator, 256 dp world tiles), and
 * calls its listeners as a map would: camera moves report to the camera-change listener, taps
 * passed to performClick/performMarkerClick reach the click listeners, and a marker's info window
 * is built by the InfoWindowAdapter.
 */
package com.google.android.gms.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;
    /** Used while the map's view has no size yet, in dp. */
    private static final int DEFAULT_WIDTH_DP = 360;
    private static final int DEFAULT_HEIGHT_DP = 560;

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private boolean myLocationEnabled;
    private OnCameraChangeListener cameraChangeListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private InfoWindowAdapter infoWindowAdapter;

    private final Marker.Host markerHost = new Marker.Host() {
        @Override
        public View getInfoWindow(Marker marker) {
            if (infoWindowAdapter == null) {
                // With no adapter the marker's window is the map's own view here, where the
                // library draws its default window.
                return view;
            }
            // If both adapter methods give null, no window shows here, unlike the library, which
            // falls back to its default window.
            View window = infoWindowAdapter.getInfoWindow(marker);
            return window != null ? window : infoWindowAdapter.getInfoContents(marker);
        }

        @Override
        public void remove(Marker marker) {
            markers.remove(marker);
        }
    };

    public GoogleMap(View view) {
        this.view = view;
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final float getMaxZoomLevel() {
        // Always 21 here; the library's maximum depends on the map type and the place shown.
        return MAX_ZOOM;
    }

    public final float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    public final Projection getProjection() {
        return new Projection(this);
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Puts the camera where the update says, at once; the camera-change listener hears of it on the
     * main thread after this call, as a map reports once it has drawn the new view.
     */
    public final void moveCamera(CameraUpdate update) {
        CameraPosition position = update.apply(this);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        camera = new CameraPosition(position.target, zoom, position.tilt, position.bearing);
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyCameraChange();
            }
        });
    }

    public final void animateCamera(CameraUpdate update) {
        // Jumps at once here, unlike the library's, which moves the camera over time.
        moveCamera(update);
    }

    /** Tells the camera-change listener where the camera is, as a map does after drawing. */
    public final void notifyCameraChange() {
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markerHost);
        markers.add(marker);
        return marker;
    }

    public final Circle addCircle(CircleOptions options) {
        final Circle[] holder = new Circle[1];
        holder[0] = new Circle(options, new Runnable() {
            @Override
            public void run() {
                circles.remove(holder[0]);
            }
        });
        circles.add(holder[0]);
        return holder[0];
    }

    /** Removes every marker and circle. */
    public final void clear() {
        for (Marker marker : markers) {
            marker.hideInfoWindow();
        }
        markers.clear();
        circles.clear();
    }

    public final List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public final List<Circle> getCircles() {
        return new ArrayList<>(circles);
    }

    public final void setMyLocationEnabled(boolean enabled) {
        // No permission check here; the library throws SecurityException without location
        // permission.
        myLocationEnabled = enabled;
    }

    public final boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** Reports a new position of the device while the my-location layer is on. */
    public final void setMyLocation(Location location) {
        if (myLocationEnabled && myLocationChangeListener != null) {
            myLocationChangeListener.onMyLocationChange(location);
        }
    }

    public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public final void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** A tap on the map away from the markers. */
    public final void performClick(LatLng point) {
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    /** A tap on a marker: unless the listener consumes it, the marker shows its info window. */
    public final void performMarkerClick(Marker marker) {
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            marker.showInfoWindow();
        }
    }

    final int getWidth() {
        return view.getWidth() > 0 ? view.getWidth() : Math.round(DEFAULT_WIDTH_DP * density());
    }

    final int getHeight() {
        return view.getHeight() > 0 ? view.getHeight() : Math.round(DEFAULT_HEIGHT_DP * density());
    }

    /** The width of the whole world at this zoom, in pixels. */
    final double worldSize(float zoom) {
        return 256 * density() * Math.pow(2, zoom);
    }

    /** The camera that shows the box, centred, inside the map less the padding on each side. */
    final CameraPosition fit(LatLngBounds bounds, int padding) {
        double east = bounds.northeast.longitude;
        if (east < bounds.southwest.longitude) {
            east += 360;
        }
        double spanX = mercatorX(east) - mercatorX(bounds.southwest.longitude);
        double spanY = mercatorY(bounds.southwest.latitude) - mercatorY(bounds.northeast.latitude);
        // An unsized view counts as 360 by 560 dp here, where the library throws for a bounds
        // update made before layout.
        double width = Math.max(1, getWidth() - 2 * padding);
        double height = Math.max(1, getHeight() - 2 * padding);
        double unit = 256 * density();
        double zoomX = spanX > 0 ? log2(width / (spanX * unit)) : MAX_ZOOM;
        double zoomY = spanY > 0 ? log2(height / (spanY * unit)) : MAX_ZOOM;
        double centerY = (mercatorY(bounds.southwest.latitude) + mercatorY(bounds.northeast.latitude)) / 2;
        double centerX = (mercatorX(bounds.southwest.longitude) + mercatorX(east)) / 2;
        LatLng center = new LatLng(latitudeOf(centerY), centerX * 360.0 - 180.0);
        return new CameraPosition(center, (float) Math.min(zoomX, zoomY), 0, 0);
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    /** Web Mercator x of a longitude, 0 at -180 and 1 at 180. */
    static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Web Mercator y of a latitude, 0 at the top of the world and 1 at the bottom. */
    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitudeOf(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * mercatorY))));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
