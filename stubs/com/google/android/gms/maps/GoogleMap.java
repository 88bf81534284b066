// Stand-in for the Google Maps map object. Nothing is drawn: the map
// keeps what it is given (markers, circles, camera, map type, my-location layer, UI settings,
// listeners) in public fields, so a run or a test can read it back.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    /** The my-location button listener; returns whether it handled the click. */
    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    /** Listener for a tap on a marker (its info window). */
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    /** Live markers, in the order added; a removed marker leaves this list. */
    public final List<Marker> markers = new ArrayList<>();
    /** Live circles, in the order added; a removed circle leaves this list. */
    public final List<Circle> circles = new ArrayList<>();
    /** 1 normal, 2 satellite, 3 terrain, 4 hybrid (0 none). */
    public int mapType = 1;
    public boolean myLocationEnabled = false;
    public final UiSettings uiSettings = new UiSettings();
    /** Last camera target set, or null before any. */
    public LatLng cameraTarget = null;
    public float zoom = 2.0f;
    public OnMyLocationButtonClickListener myLocationButtonListener = null;
    public OnInfoWindowClickListener infoWindowClickListener = null;

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    /** Turns the my-location layer on or off. */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /** Moves the camera. */
    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            cameraTarget = update.target;
        }
        if (!Float.isNaN(update.zoom)) {
            zoom = update.zoom;
        }
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(cameraTarget, zoom);
    }

    /** Adds a marker built from the options as they are now. */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    /** Adds a circle built from the options as they are now. */
    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles);
        circles.add(circle);
        return circle;
    }
}
