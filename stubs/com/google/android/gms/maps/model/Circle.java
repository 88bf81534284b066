// Stand-in for a Google Maps circle: what was drawn, from its options.
package com.google.android.gms.maps.model;

import java.util.List;

public class Circle {
    public final LatLng center;
    public final double radius;
    public final int strokeColor;
    public final int fillColor;
    public final float zIndex;
    public final boolean visible;
    /** The app's tag: the label text it attaches, or null once cleared. */
    public Object tag = null;
    public boolean removed = false;
    private final List<Circle> liveCircles;

    /** Copies the options; liveCircles is the map's list this circle leaves when removed. */
    public Circle(CircleOptions options, List<Circle> liveCircles) {
        center = options.center;
        radius = options.radius;
        strokeColor = options.strokeColor;
        fillColor = options.fillColor;
        zIndex = options.zIndex;
        visible = options.visible;
        this.liveCircles = liveCircles;
    }

    /** Sets the tag. */
    public void setTag(Object tag) {
        this.tag = tag;
    }

    /** Removes the circle from the map. */
    public void remove() {
        removed = true;
        liveCircles.remove(this);
    }
}
