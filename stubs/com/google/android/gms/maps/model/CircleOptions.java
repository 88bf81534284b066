// Stand-in for Google Maps' circle options. The app reuses one
// options object for many circles, so a circle copies these values when it is added.
package com.google.android.gms.maps.model;

public class CircleOptions {
    public LatLng center = null;
    public double radius = 0;
    public int strokeColor = 0xff000000;
    public int fillColor = 0;
    public float zIndex = 0;
    public boolean visible = true;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    /** Radius in metres. */
    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    /** Outline colour (ARGB); 0 draws no outline. */
    public CircleOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    /** Fill colour (ARGB). */
    public CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    /** Drawing order: a higher value is drawn above a lower one. */
    public CircleOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public CircleOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }
}
