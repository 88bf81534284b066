// Stand-in for the Google Maps camera-update factory (obfuscated name maps.b).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class b {
    private b() {
    }

    /** Zoom to the given level, keeping the target. */
    public static a a(float zoom) {
        return new a(null, zoom);
    }

    /** Move the camera to the given point, keeping the zoom. */
    public static a a(LatLng target) {
        return new a(target, Float.NaN);
    }
}
