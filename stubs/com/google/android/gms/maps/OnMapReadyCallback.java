// Stand-in for the Google Maps map-ready callback.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    /** Called with the map once it is ready. */
    void onMapReady(GoogleMap map);
}
