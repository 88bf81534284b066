// Stand-in for Google Play services' fused location provider. It hands on to Android's
// LocationManager and its fused provider ("fused").
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastLocation(GoogleApiClient client) {
        return locationManager(client).getLastKnownLocation(LocationManager.FUSED_PROVIDER);
    }

    /** Registers a LocationManager listener on the fused provider that forwards each fix to the
     *  given listener. Asking again for the same listener replaces its request. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            LocationListener listener) {
        android.location.LocationListener forwarder = client.locationListeners.get(listener);
        if (forwarder == null) {
            forwarder = listener::onLocationChanged;
            client.locationListeners.put(listener, forwarder);
        }
        locationManager(client).requestLocationUpdates(LocationManager.FUSED_PROVIDER,
                request.interval, request.smallestDisplacement, forwarder, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forwarder = client.locationListeners.remove(listener);
        if (forwarder != null) {
            locationManager(client).removeUpdates(forwarder);
        }
    }
}
