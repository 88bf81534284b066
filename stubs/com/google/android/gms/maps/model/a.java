// Stand-in for a Google Maps bitmap descriptor (made by model.b): a marker icon, by resource id.
package com.google.android.gms.maps.model;

public final class a {
    public final int resId;

    a(int resId) {
        this.resId = resId;
    }
}
