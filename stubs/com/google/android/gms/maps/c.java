// Stand-in for the Google Maps map object (obfuscated name maps.c). Nothing is drawn: the map
// keeps what it is given (markers, circles, camera, map type, my-location layer, UI settings,
// listeners) in public fields, so a run or a test can read it back.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class c {

    /** The my-location button listener; returns whether it handled the click. */
    public interface b {
        boolean a();
    }

    /** Listener for a tap on a marker (its info window). */
    public interface d {
        void a(com.google.android.gms.maps.model.e marker);
    }

    /** Live markers, in the order added; a removed marker leaves this list. */
    public final List<com.google.android.gms.maps.model.e> markers = new ArrayList<>();
    /** Live circles, in the order added; a removed circle leaves this list. */
    public final List<com.google.android.gms.maps.model.c> circles = new ArrayList<>();
    /** 1 normal, 2 satellite, 3 terrain, 4 hybrid (0 none). */
    public int mapType = 1;
    public boolean myLocationEnabled = false;
    public final f uiSettings = new f();
    /** Last camera target set, or null before any. */
    public LatLng cameraTarget = null;
    public float zoom = 2.0f;
    public b myLocationButtonListener = null;
    public d markerClickListener = null;

    public void a(int mapType) {
        this.mapType = mapType;
    }

    /** Turns the my-location layer on or off. */
    public void a(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public f b() {
        return uiSettings;
    }

    public void a(b listener) {
        myLocationButtonListener = listener;
    }

    public void a(d listener) {
        markerClickListener = listener;
    }

    /** Moves the camera. */
    public void a(a update) {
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
    public com.google.android.gms.maps.model.e a(com.google.android.gms.maps.model.f options) {
        com.google.android.gms.maps.model.e marker =
                new com.google.android.gms.maps.model.e(options, markers);
        markers.add(marker);
        return marker;
    }

    /** Adds a circle built from the options as they are now. */
    public com.google.android.gms.maps.model.c a(com.google.android.gms.maps.model.d options) {
        com.google.android.gms.maps.model.c circle =
                new com.google.android.gms.maps.model.c(options, circles);
        circles.add(circle);
        return circle;
    }
}
