// Stand-in for Google Maps' marker options. The app reuses one
// options object for many markers, so a marker copies these values when it is added.
package com.google.android.gms.maps.model;

public class MarkerOptions {
    public LatLng position = null;
    public String title = null;
    public String snippet = null;
    public BitmapDescriptor icon = null;
    public float anchorU = 0.5f;
    public float anchorV = 1.0f;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    /** Anchor point of the icon, as fractions of its width and height. */
    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
