// Stand-in for Google Play services' LocationRequest: the wanted update interval, priority and
// smallest displacement.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    public long interval = 3600000L;
    public long fastestInterval = 600000L;
    public int priority = 102;
    public float smallestDisplacement = 0.0f;

    /**
     * Negative millis are stored as given, whereas Play services throws IllegalArgumentException.
     */
    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }
}
