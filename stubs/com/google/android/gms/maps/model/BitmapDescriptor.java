// Stand-in for a Google Maps bitmap descriptor (made by BitmapDescriptorFactory): a marker icon, by resource id.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final int resId;

    BitmapDescriptor(int resId) {
        this.resId = resId;
    }
}
