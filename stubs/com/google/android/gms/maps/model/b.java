// Stand-in for the Google Maps bitmap-descriptor factory (obfuscated name model.b).
package com.google.android.gms.maps.model;

public final class b {
    private b() {
    }

    /** An icon from a drawable resource. */
    public static a a(int resId) {
        return new a(resId);
    }
}
