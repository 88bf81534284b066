// Stand-in for a Google Maps marker: what was drawn, from its options.
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {
    public final LatLng position;
    public final String title;
    public final String snippet;
    /** Drawable resource id of the icon, 0 when none was set. */
    public final int iconResId;
    public final float anchorU;
    public final float anchorV;
    public boolean removed = false;
    private final List<Marker> liveMarkers;

    /** Copies the options; liveMarkers is the map's list this marker leaves when removed. */
    public Marker(MarkerOptions options, List<Marker> liveMarkers) {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        iconResId = options.icon == null ? 0 : options.icon.resId;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        this.liveMarkers = liveMarkers;
    }

    /** Removes the marker from the map. */
    public void remove() {
        removed = true;
        liveMarkers.remove(this);
    }

    /** The title. */
    public String getTitle() {
        return title;
    }
}
