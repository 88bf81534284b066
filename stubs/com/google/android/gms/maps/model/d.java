// Stand-in for Google Maps' circle options (obfuscated name model.d). The app reuses one
// options object for many circles, so a circle copies these values when it is added.
package com.google.android.gms.maps.model;

public class d {
    public LatLng center = null;
    public double radius = 0;
    public int strokeColor = 0xff000000;
    public int fillColor = 0;
    public float zIndex = 0;
    public boolean visible = true;

    public d a(LatLng center) {
        this.center = center;
        return this;
    }

    /** Radius in metres. */
    public d a(double radius) {
        this.radius = radius;
        return this;
    }

    /** Outline colour (ARGB); 0 draws no outline. */
    public d a(int color) {
        strokeColor = color;
        return this;
    }

    /** Fill colour (ARGB). */
    public d b(int color) {
        fillColor = color;
        return this;
    }

    /** Drawing order: a higher value is drawn above a lower one. */
    public d a(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public d a(boolean visible) {
        this.visible = visible;
        return this;
    }
}
