// Stand-in for Google Play services' GoogleApiClient. It holds the Context the location
// stand-ins use, and its connect() reports onConnected(null) on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
        private final List<Api> apis = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        /**
         * Unlike Play services, whose build() throws when no API was added, this stub builds even
         * with an empty API list and never reads the APIs.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks, failedListeners, apis);
        }
    }

    public final Context context;
    public final List<ConnectionCallbacks> connectionCallbacks;
    public final List<OnConnectionFailedListener> connectionFailedListeners;
    public final List<Api> apis;
    public boolean connected = false;
    /** Fused-location listeners registered through this client, each with the LocationManager
     *  listener that forwards to it. */
    public final Map<com.google.android.gms.location.LocationListener, android.location.LocationListener>
            locationListeners = new HashMap<>();

    GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks,
            List<OnConnectionFailedListener> failedListeners, List<Api> apis) {
        this.context = context;
        this.connectionCallbacks = new ArrayList<>(callbacks);
        this.connectionFailedListeners = new ArrayList<>(failedListeners);
        this.apis = new ArrayList<>(apis);
    }

    /**
     * connected turns true here, before onConnected runs, whereas Play services keeps
     * isConnected() false until connecting completes; this stub never calls the failed listeners.
     */
    public void connect() {
        if (connected) {
            return;
        }
        connected = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (ConnectionCallbacks callback : connectionCallbacks) {
                callback.onConnected(null);
            }
        });
    }

    /** Disconnecting also ends the location updates requested through this client. */
    public void disconnect() {
        connected = false;
        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (android.location.LocationListener listener : locationListeners.values()) {
            locationManager.removeUpdates(listener);
        }
        locationListeners.clear();
    }

    public boolean isConnected() {
        return connected;
    }
}
