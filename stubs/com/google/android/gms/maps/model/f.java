// Stand-in for Google Maps' marker options (obfuscated name model.f). The app reuses one
// options object for many markers, so a marker copies these values when it is added.
package com.google.android.gms.maps.model;

public class f {
    public LatLng position = null;
    public String title = null;
    public String snippet = null;
    public a icon = null;
    public float anchorU = 0.5f;
    public float anchorV = 1.0f;

    public f a(LatLng position) {
        this.position = position;
        return this;
    }

    /** Anchor point of the icon, as fractions of its width and height. */
    public f a(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public f a(String title) {
        this.title = title;
        return this;
    }

    public f b(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public f a(a icon) {
        this.icon = icon;
        return this;
    }
}
