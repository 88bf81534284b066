// Stand-in for Google Play services' LocationSettingsStates: which location sources are present
// and usable.
package com.google.android.gms.location;

/**
 * Immutable snapshot of which location sources exist and which are enabled; the combined location
 * checks count only GPS and network, never BLE.
 */
public class LocationSettingsStates {
    public final boolean gpsUsable;
    public final boolean gpsPresent;
    public final boolean networkLocationUsable;
    public final boolean networkLocationPresent;
    public final boolean bleUsable;
    public final boolean blePresent;

    public LocationSettingsStates(boolean gpsUsable, boolean gpsPresent,
            boolean networkLocationUsable, boolean networkLocationPresent,
            boolean bleUsable, boolean blePresent) {
        this.gpsUsable = gpsUsable;
        this.gpsPresent = gpsPresent;
        this.networkLocationUsable = networkLocationUsable;
        this.networkLocationPresent = networkLocationPresent;
        this.bleUsable = bleUsable;
        this.blePresent = blePresent;
    }

    public boolean isGpsUsable() {
        return gpsUsable;
    }

    public boolean isGpsPresent() {
        return gpsPresent;
    }

    public boolean isNetworkLocationUsable() {
        return networkLocationUsable;
    }

    public boolean isNetworkLocationPresent() {
        return networkLocationPresent;
    }

    public boolean isBleUsable() {
        return bleUsable;
    }

    public boolean isBlePresent() {
        return blePresent;
    }

    public boolean isLocationUsable() {
        return gpsUsable || networkLocationUsable;
    }

    public boolean isLocationPresent() {
        return gpsPresent || networkLocationPresent;
    }
}
