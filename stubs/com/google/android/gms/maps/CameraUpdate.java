// Stand-in for a Google Maps camera update (made by CameraUpdateFactory): a new target, or a new zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {
    /** The new camera target, or null when only the zoom changes. */
    public final LatLng target;
    /** The new zoom, or NaN when only the target changes. */
    public final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
