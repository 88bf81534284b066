// Stand-in for Google Play services' location SettingsApi. It answers with the provider states
// Android's LocationManager reports.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

public class SettingsApi {

    /** Success (0) when location is on and GPS or network location is enabled, else
     *  "resolution required" (6). The answer is taken now and delivered on the main looper. */
    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
            LocationSettingsRequest request) {
        LocationManager lm =
                (LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = lm.getAllProviders();
        boolean gpsPresent = providers.contains(LocationManager.GPS_PROVIDER);
        boolean networkPresent = providers.contains(LocationManager.NETWORK_PROVIDER);
        boolean gpsUsable = gpsPresent && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkUsable =
                networkPresent && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        LocationSettingsStates states = new LocationSettingsStates(
                gpsUsable, gpsPresent, networkUsable, networkPresent, false, false);
        Status status = lm.isLocationEnabled() && (gpsUsable || networkUsable)
                ? new Status(Status.SUCCESS, "SUCCESS")
                : new Status(Status.RESOLUTION_REQUIRED, "RESOLUTION_REQUIRED");
        return new PendingResult<>(new LocationSettingsResult(status, states));
    }
}
