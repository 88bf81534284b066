package com.example.myandroid;
import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.a.a.k;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.d;
import com.google.android.gms.maps.model.f;
import java.io.FileOutputStream;

public class CellTracker extends k
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        OnMapReadyCallback {

    /**
     * Static flags are shared by all instances and outlive activity recreation within the process.
     */
    private static boolean allowBackground = false;
    private static boolean displayFrozen = false;
    private static boolean debugLogging = false;
    private static boolean coarseLocationAllowed = true;
    private static boolean active = true;
    private static boolean fineLocationOnly = false;
    private static boolean allowWiFiCell = false;
    private static boolean listenersActive = false;
    private static boolean autoStartListeners = false;
    private static boolean fileLoggingEnabled = false;
    private static boolean cellEnabled = true;
    private static boolean gpsWriteEnabled = true;
    private static boolean soundEnabled = false;
    private static boolean circlesEnabled = true;

    /**
     * -1 until a base station load completes. It is written on the loader's background thread.
     */
    private static int baseStationCount = -1;
    private static double latitude = 0;
    private static double longitude = 0;

    Menu optionsMenu;

    private boolean centerMap = true;
    private GoogleMap googleMap = null;
    private boolean cellInfoCallPending = false;
    private boolean locationPending = false;

    private SharedPreferences prefs = null;
    private TelephonyManager telephonyManager = null;
    private boolean phoneListenerRegistered = false;
    /**
     * -1 until parseOperator stores a parsed code.
     */
    private int networkMcc = -1;
    private int networkMnc = -1;
    private int simMcc = -1;
    private int simMnc = -1;
    private String localIp = null;
    private ConnectivityManager connectivityManager = null;
    private LocationManager locationManager = null;
    private boolean locationUpdatesRequested = false;
    private boolean fusedUpdatesRequested = false;
    private float mapZoom = 11;
    private boolean satelliteEnabled = false;
    private boolean terrainEnabled = false;
    private boolean longDistanceUpdates = false;
    private boolean slowUpdates = false;
    private boolean gnssStatusRegistered = false;

    private FileOutputStream cellFileStream = null;
    private FileOutputStream logStream = null;

    private Handler handler = null;
    private ToneGenerator toneGenerator = null;
    private GoogleApiClient googleApiClient = null;
    private LocationRequest locationRequest = null;

    d cdmaCircleOptions = new d();
    com.google.android.gms.maps.model.c[] circles = null;
    f polylineOptions = new f();

    /**
     * Clearing the pending flag after processing lets the next cell info update be scheduled.
     */
    private Runnable cellInfoRunnable = () -> {
            processCellInfos2(telephonyManager.getAllCellInfo(), true);
            cellInfoCallPending = false;
        };

    private com.google.android.gms.location.LocationListener fusedLocationListener = location -> {
           lastUpdateTime = System.currentTimeMillis();
           handleLocation("onNewLocationChanged", location);
        };

    int cdmaSystemId = -1;
    int cdmaNetworkId = -1;
    int cdmaBaseStationId = -1;
    boolean cdmaLookupFound = false;
    int gsmMcc = -1;
    int gsmMnc = -1;
    int gsmLac = -1;
    int gsmCid = -1;
    boolean cellChanged = false;
    int exitRequestId = -1;
    int lteTac = -1;
    int ltePci = -1;
    int lteCi = -1;
    boolean lteFound = false;
    private GnssStatus.Callback gnssStatusCallback = null;

    Runnable legalNoticeAction = () -> {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle("Legal Notice");
        alertBuilder.setMessage(apiAvailability.getOpenSourceSoftwareLicenseInfo(this));
        alertBuilder.setPositiveButton("OK", null);
        alertBuilder.show();
    };

    int defaultDelay = 27;
    int gpsPeriod = 4;
    String mmapUrl = "https://www.google.com/glm/mmap";
    String ipLookupUrl = "http://www.icanhazip.com";

    // Loads the base station table from the given files in the background
    public static class BaseStationLoader extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... baseFileName) {
            // Each file name replaces the whole table, so when several are passed only the last
            // file's stations remain.
            for (String s : baseFileName) {
                if (debugLogging) {
                    Log.v("doMapLoadBackground",
                            "baseFileName " + s + " (" + baseStationCount + ")");
                }

                baseStationTable = new com.example.myandroid.BaseStationLocator(s);
                baseStationTable.setupStations(s);
                // A table with zero stations sets the count to 0, not -1, so onResume will not
                // start another load in this process.
                baseStationCount = baseStationTable.getStationCount();
                if (baseStationCount > 0) {
                    if (debugLogging) {
                        Log.v("doMapLoadBackground",
                                "Made table of " + baseStationCount + " base stations");
                    }
                } else if (debugLogging) {
                    Log.v("doMapLoadBackground", "No base station table");
                }
            }
            return null;
        }
    }

    private boolean parseOperator(String operator, boolean isSim) {
        int mcc = -1;
        int mnc = -1;
        boolean valid = false;
        int opLength = operator.length();
        // An empty operator leaves the stored SIM and network codes untouched. A null operator
        // throws here.
        if (opLength == 0) {
            if (debugLogging) {
                Log.w("parseOperator",
                        "operator \"" + operator + "\" string " + opLength + " length");
            }

        } else {
            try {
                if (opLength >= 3) {
                    // The MCC is always the first three characters and the MNC is everything after
                    // them, so two- and three-digit MNCs both parse.
                    mcc = Integer.parseInt(operator.substring(0, 3));
                }

                if (opLength >= 4) {
                    mnc = Integer.parseInt(operator.substring(3));
                }
                valid = true;
            } catch (NumberFormatException e) {
                Log.e("parseOperator", "NumberFormatException", e);
                valid = false;
            } catch (StringIndexOutOfBoundsException e) {
                Log.e("parseOperator", "SubString", e);
                valid = false;
            }

            if (debugLogging) {
                Log.v("parseOperator",
                        "MCC " + mcc + " MNC " + mnc + " (" + operator + ") "
                                + (isSim ? "SIM" : "NET"));
            }
            if (isSim) {
                simMcc = mcc;
                simMnc = mnc;
            } else {
                networkMcc = mcc;
                networkMnc = mnc;
            }
        }
        // True only when both codes could be present. A three-character operator still stores its
        // MCC, with MNC -1, but returns false. Example: "310260" gives MCC 310, MNC 260 and true.
        return (valid && opLength >= 4);
    }

    private void logNetworkInfo2() {
        if (connectivityManager != null) {
            // getAllNetworks exists from Lollipop on. Older releases query the mobile, Wi-Fi and
            // active networks by type. Nothing is logged unless debugLogging is on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (debugLogging) {
                    Network[] networks = connectivityManager.getAllNetworks();
                    if (networks.length == 1) {
                        Log.i("getNetworkingInfo", "There is " + networks.length + " network:");
                    } else {
                        Log.i("getNetworkingInfo", "There are " + networks.length + " networks:");
                    }
                    for (Network net : networks) {
                        NetworkInfo netInfo = connectivityManager.getNetworkInfo(net);
                        Log.i("getNetworkingInfo", describeNetwork(netInfo, true));
                    }
                }
            } else {
                if (debugLogging) {
                    NetworkInfo mobNetInfo = connectivityManager
                            .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    if (mobNetInfo == null) {
                        Log.e("getNetworkingInfo", "getNetworkInfo(TYPE_MOBILE) returned null");
                    } else {
                        Log.d("getNetworkingInfo",
                                "Mobile " + describeNetwork(mobNetInfo, true));
                    }
                    NetworkInfo wifiNetInfo = connectivityManager
                            .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (wifiNetInfo == null) {
                        Log.e("getNetworkingInfo", "getNetworkInfo(TYPE_WIFI) returned null");
                    } else {
                        Log.d("getNetworkingInfo",
                                "WiFi   " + describeNetwork(wifiNetInfo, true));
                    }
                    NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                    if (activeNetInfo == null) {
                        Log.e("getNetworkingInfo",
                                "getActiveNetworkInfo() returned null");
                    } else {
                        Log.d("getNetworkingInfo",
                                "Active " + describeNetwork(activeNetInfo, true));
                    }
                }
            }
        }
    }

    /**
     * Returns "no connection" for null. With detailed set, it adds the extra info, reason and
     * detailed state when present.
     */
    private String describeNetwork(NetworkInfo netInfo, boolean detailed) {
        String description = "no connection";
        if (netInfo != null) {
            boolean available = netInfo.isAvailable();
            boolean connected = netInfo.isConnected();
            boolean roaming = netInfo.isRoaming();
            boolean failover = netInfo.isFailover();
            String typeName = netInfo.getTypeName();
            String subtypeName = netInfo.getSubtypeName();
            description = "NetType: " + typeName + " "
                    + subtypeName + " "
                    + (available ? "(available) " : "(not available) ")
                    + (connected ? "(connected) " : "(not connected) ")
                    + (roaming ? "(roaming) " : "")
                    + (failover ? "(failover) " : "")
                    + "state: " + netInfo.getState() + " ";
            if (detailed) {
                String extraInfo = netInfo.getExtraInfo();
                if (extraInfo != null) {
                    description += "extrainfo: " + extraInfo + " ";
                }
                String reason = netInfo.getReason();
                if (reason != null) {
                    description += "reason: " + reason + " ";
                }
                String details = netInfo.getDetailedState().toString();
                if (details != null) {
                    description += "details: " + details + " ";
                }
            }
        }
        return description;
    }

    private void refreshIpInfo() {
        localIp = getLocalIpAddress();
        if (localIp != null) {
            if (debugLogging) {
                Log.i("getIpInfo", "Local IP " + localIp);
            }
            showIpLine();
        }

        // The public address lookup runs even when no local address was found.
        requestPublicIp();
    }

    @Override
    public void onStart() {
        if (debugLogging) {
            Log.d("onStart", "in [onStart()]...");
        }

        // The fused client is connected only in fused mode, and before super.onStart.
        if (fineLocationOnly && googleApiClient != null &&
                !googleApiClient.isConnected()) {
            googleApiClient.connect();
        }
        super.onStart();
    }

    @Override
    public void onResume() {
        if (debugLogging) {
            Log.d("onResume", "in [onResume()]...");
        }

        super.onResume();
        // onPause sets displayFrozen. With background running on, the screen lines may have missed
        // updates while paused, so all are redrawn.
        if (allowBackground && displayFrozen) {
            Log.v("onResume", "Bringing screen back up to date");
            updateLine1(true);
            updateLine2();
            updateLine3(false);
            updateLocationLine(false);
            updateLine45(true);
            updateLine6(2);
            showIpLine();
            showBatteryLine();
            showNetworkLine();
        }
        displayFrozen = false;
        // This runs after the redraw above, so the redraw uses the values held before the
        // preferences are read. Everything below sees the restored flags.
        restoreState();

        // The tone generator is created once and then kept. soundEnabled here is the restored
        // value.
        if (soundEnabled && toneGenerator == null) {
            toneGenerator =
                    new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
        }

        if (fileLoggingEnabled) {
            resumeLogging();
        }
        keepScreenBright();
        startupInteractions();

        // -1 means no load has finished yet. The count is static, so a recreated activity reuses
        // the loaded table.
        if (baseStationCount == -1) {
            BaseStationLoader baseStationLoader = new BaseStationLoader();
            baseStationLoader.execute("base_station_coordinates.csv");
        }
        logDeviceInfo();
        if (simOperatorChanged()) {
            showBatteryLine();
        }
        logSimInfo();
        logNetworkInfo2();
        logNetworkInfo();
        refreshIpInfo();
        scheduleCellInfoUpdate("onResume", 3);
    }

    private void startupInteractions() {
        // locationPending below tracks the broadcast receiver registration, not a location
        // request.
        if (autoStartListeners && !listenersActive) {
            startListeners();
            listenersActive = true;
        } else {
            Log.i("startupInteractions", "Listeners already set up");
        }

        if (!locationPending) {
            registerBatteryReceivers();
            locationPending = true;
        } else {
            Log.i("startupInteractions", "BroadcastReceiver already set up");
        }
    }

    private void resumeLogging() {
        if (fileLoggingEnabled) {
            // Files are opened only when missing, so repeated resumes reuse the open streams. A
            // RESUME row is written only if the cell file exists.
            if (cellEnabled && cellFileStream == null) {
                setupCellFile2("cell");
            }
            if (gpsWriteEnabled && logStream == null) {
                setupGpsFile2("gps");
            }
            if (cellEnabled && cellFileStream != null) {
                writeCellRow(WriteReason.RESUME);
            }
        }
    }

    private void startListeners() {
        if (!listenersActive) {
            if (telephonyManager != null && !phoneListenerRegistered) {
                telephonyManager.listen(phoneStateListener,
                        PhoneStateListener.LISTEN_CELL_LOCATION |
                        PhoneStateListener.LISTEN_DATA_CONNECTION_STATE |
                        PhoneStateListener.LISTEN_SIGNAL_STRENGTHS |
                        PhoneStateListener.LISTEN_CELL_INFO);
                phoneListenerRegistered = true;
            }

            // In fused mode, positions come through the GoogleApiClient instead, so
            // LocationManager updates are not requested.
            if (!fineLocationOnly && locationManager != null && !locationUpdatesRequested) {
                // Values are in milliseconds and metres: 5 s and 20 m by default, 20 s with slow
                // updates and 100 m with long-distance updates.
                int minTime = (slowUpdates ? 20000 : 5000);
                float minDistance = (longDistanceUpdates ? 100.0f : 20.0f);
                if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            minTime, minDistance, locationListener);

                    // The network provider shares the GPS listener and the same thresholds.
                    if (allowWiFiCell) {
                        locationManager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER,
                                minTime, minDistance, locationListener);
                    }
                    locationUpdatesRequested = true;
                } else {
                    Log.e("StartupListeners",
                            "ACCESS_FINE_LOCATION permission not granted");
                }

            }
            if (locationManager != null && gpsWriteEnabled && !gnssStatusRegistered) {
                // GpsStatus listeners serve releases before Android N. From N on, the GnssStatus
                // callback is used; it is created once and reused on every re-registration.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    locationManager.addGpsStatusListener(gpsStatusListener);
                } else {
                    if (gnssStatusCallback == null) {
                        registerGnssCallback();
                    }
                    locationManager.registerGnssStatusCallback(gnssStatusCallback);
                }
                gnssStatusRegistered = true;
            }
            listenersActive = true;
        }
    }

    private void registerBatteryReceivers() {
        registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_LOW));
        registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_OKAY));
        registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
        registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
        registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(broadcastReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // MODE_CHANGED_ACTION exists only from KitKat on.
            registerReceiver(broadcastReceiver, new IntentFilter(LocationManager.MODE_CHANGED_ACTION));
        }
        // Marks the receiver as registered, so stopListeners unregisters it exactly once.
        locationPending = true;
    }

    private String describeState() {
        if (googleMap != null) {
            mapZoom = googleMap.getCameraPosition().zoom;
        }
        String description = " Zoom: " + mapZoom
                + " Satellite: " + satelliteEnabled
                + " Terrain: " + terrainEnabled
                + " Center: " + centerMap
                + " CellWrite: " + cellEnabled
                + " GpsWrite: " + gpsWriteEnabled
                + " Circles: " + circlesEnabled
                + " Fused: " + fineLocationOnly
                + " Network: " + allowWiFiCell
                + " Background: " + allowBackground
                + " Sound: " + soundEnabled
                + " Latitude: " + latitude
                + " Longitude: " + longitude;

        return description;
    }

    private void saveState() {
        if (prefs == null) {
            prefs = getPreferences(this.MODE_PRIVATE);
        }
        final SharedPreferences.Editor editor = prefs.edit();
        if (googleMap != null) {
            mapZoom = googleMap.getCameraPosition().zoom;
        }
        // These keys must match those read in restoreState.
        editor.putFloat("Zoom", mapZoom);
        editor.putBoolean("Satellite", satelliteEnabled);
        editor.putBoolean("Terrain", terrainEnabled);
        editor.putBoolean("Center", centerMap);
        editor.putBoolean("CellWrite", cellEnabled);
        editor.putBoolean("GpsWrite", gpsWriteEnabled);
        editor.putBoolean("Circles", circlesEnabled);
        editor.putBoolean("Fused", fineLocationOnly);
        editor.putBoolean("Network", allowWiFiCell);
        editor.putBoolean("Background", allowBackground);
        editor.putBoolean("Sound", soundEnabled);
        // Coordinates are narrowed to float, since SharedPreferences has no double type. Near 100
        // degrees one float step is about 7.6e-6 degrees, under a metre.
        editor.putFloat("Latitude", (float) latitude);
        editor.putFloat("Longitude", (float) longitude);
        // commit writes synchronously, so the values are stored before onPause or onDestroy
        // continues.
        editor.commit();

        if (debugLogging) {
            Log.w("saveState", describeState());
        }
    }

    private void restoreState() {
        if (prefs == null) {
            prefs = getPreferences(this.MODE_PRIVATE);
        }
        try {
            // Each current value serves as the default, so a missing key leaves that field
            // unchanged.
            mapZoom = prefs.getFloat("Zoom", mapZoom);
            if (googleMap != null) {
                googleMap.a(com.google.android.gms.maps.b.a(mapZoom));
            }
            satelliteEnabled = prefs.getBoolean("Satellite", satelliteEnabled);
            terrainEnabled = prefs.getBoolean("Terrain", terrainEnabled);
            centerMap = prefs.getBoolean("Center", centerMap);
            cellEnabled = prefs.getBoolean("CellWrite", cellEnabled);
            gpsWriteEnabled = prefs.getBoolean("GpsWrite", gpsWriteEnabled);
            circlesEnabled = prefs.getBoolean("Circles", circlesEnabled);
            fineLocationOnly = prefs.getBoolean("Fused", fineLocationOnly);
            allowWiFiCell = prefs.getBoolean("Network", allowWiFiCell);
            allowBackground = prefs.getBoolean("Background", allowBackground);
            soundEnabled = prefs.getBoolean("Sound", soundEnabled);
            latitude = prefs.getFloat("Latitude", (float) latitude);
            longitude = prefs.getFloat("Longitude", (float) longitude);

            if (debugLogging) {
                Log.w("restoreState", describeState());
            }
        } catch (Exception e) {
            Log.e("restoreState", "Exception", e);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);

        if (googleMap != null) {
            mapZoom = googleMap.getCameraPosition().zoom;
        }
        // These Bundle keys must match those read in recoverInstanceState.
        saveState.putFloat("Zoom", mapZoom);
        saveState.putBoolean("Satellite", satelliteEnabled);
        saveState.putBoolean("Terrain", terrainEnabled);
        saveState.putBoolean("Center", centerMap);
        saveState.putBoolean("CellWrite", cellEnabled);
        saveState.putBoolean("GpsWrite", gpsWriteEnabled);
        saveState.putBoolean("Circles", circlesEnabled);
        saveState.putBoolean("Fused", fineLocationOnly);
        saveState.putBoolean("Network", allowWiFiCell);
        saveState.putBoolean("Background", allowBackground);
        saveState.putBoolean("Sound", soundEnabled);
        saveState.putFloat("Latitude", (float) latitude);
        saveState.putFloat("Longitude", (float) longitude);

        if (debugLogging) {
            Log.w("onSaveInstanceState", describeState());
        }
    }

    private void recoverInstanceState(Bundle recoverState) {
        try {
            // Zoom is applied to the map at once if the map exists; otherwise it is only kept in
            // mapZoom.
            mapZoom = recoverState.getFloat("Zoom", mapZoom);
            if (googleMap != null) {
                googleMap.a(com.google.android.gms.maps.b.a(mapZoom));
            }
            satelliteEnabled = recoverState.getBoolean("Satellite", satelliteEnabled);
            terrainEnabled = recoverState.getBoolean("Terrain", terrainEnabled);
            centerMap = recoverState.getBoolean("Center", centerMap);
            cellEnabled = recoverState.getBoolean("CellWrite", cellEnabled);
            gpsWriteEnabled = recoverState.getBoolean("GpsWrite", gpsWriteEnabled);
            circlesEnabled = recoverState.getBoolean("Circles", circlesEnabled);
            fineLocationOnly = recoverState.getBoolean("Fused", fineLocationOnly);
            allowWiFiCell = recoverState.getBoolean("Network", allowWiFiCell);
            allowBackground = recoverState.getBoolean("Background", allowBackground);
            soundEnabled = recoverState.getBoolean("Sound", soundEnabled);
            latitude = recoverState.getFloat("Latitude", (float) latitude);
            longitude = recoverState.getFloat("Longitude", (float) longitude);
            if (debugLogging) {
                Log.w("recoverInstanceState", describeState());
            }
        } catch (Exception e) {
            Log.e("recoverInstanceState", "Exception", e);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle recoverState) {
        if (debugLogging) {
            Log.w("onRestoreInstanceState", "in [onRestoreInstanceState()]..." + recoverState);
        }
        super.onRestoreInstanceState(recoverState);
        recoverInstanceState(recoverState);
    }

    @Override
    public void onBackPressed() {
        if (debugLogging) {
            Log.w("onBackPressed", "in [onBackPressed()]...");
        }
        super.onBackPressed();
    }

    @Override
    public void onRestart() {
        if (debugLogging) {
            Log.w("onRestart", "in [onRestart()]...");
        }
        super.onRestart();
    }

    @Override
    public void onPause() {
        if (debugLogging) {
            Log.d("onPause", "in [onPause()]...");
        }
        // The PAUSE row is written before listeners stop, while the cell values are still being
        // tracked.
        if (cellEnabled && cellFileStream != null) {
            writeCellRow(WriteReason.PAUSE);
        }

        // With background running on, listeners and the broadcast receiver stay registered after
        // the activity leaves the screen.
        if (allowBackground) {
            Log.i("onPause", "Not stopping listeners or unregistering broadcastReceiver");
            showToast((CharSequence) "CellTracker will continue to run in the background",
                    Toast.LENGTH_LONG, -1);
        } else {
            stopListeners();
        }

        // handler must already exist here, because it is used without a null check.
        handler.removeCallbacks(screenDimTask);
        saveState();
        // Tells onResume to redraw the screen lines.
        displayFrozen = true;
        super.onPause();
    }

    private void stopListeners() {
        if (listenersActive) {
            stopListeners2();
            listenersActive = false;
        } else {
            Log.i("stopInteractions", "Listeners already inactive");
        }

        if (locationPending) {
            // One unregisterReceiver call drops every filter this receiver was registered with, so
            // all the registerReceiver calls are undone here at once. The flag keeps a second call
            // from throwing IllegalArgumentException.
            unregisterReceiver(broadcastReceiver);
            locationPending = false;
        } else {
            Log.i("stopInteractions", "BroadcastReceiver already inactive");
        }

        handler.removeCallbacks(cellInfoRunnable);
        cellInfoCallPending = false;
    }

    @Override
    public void onStop() {
        if (debugLogging) {
            Log.i("onStop", "in [onStop()]...");
        }

        // Only a connected client is disconnected, matching the connect in onStart.
        if (fineLocationOnly && googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (debugLogging) {
            Log.d("onDestroy", "in [onDestroy()]...");
        }

        // The DESTROY row must be written before the file is closed below.
        if (cellEnabled && cellFileStream != null) {
            writeCellRow(WriteReason.DESTROY);
        }
        if (cellFileStream != null) {
            closeCellFile();
        }

        if (logStream != null) {
            closeGpsFile();
        }

        // Called directly, not through stopListeners, so it runs whatever listenersActive says.
        stopListeners2();
        saveState();

        if (debugLogging) {
            Log.i("onDestroy", " ******************************************** onDestroy");
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Log.e("onLowMemory", "in [onLowMemory()]...");
        super.onLowMemory();
    }

    private void createGoogleApiClient() {
        if (googleApiClient == null) {
            if (debugLogging) {
                Log.v("CellTracker", "Create GoogleApiClient");
            }
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    protected void startLocationRequests() {
        // startFusedUpdates passes locationRequest to the fused API, so this must run before it.
        locationRequest = new LocationRequest();
        // The interval is 5000 ms, or 20000 ms with slow updates. The fastest interval stays 5000
        // ms either way, and fixes closer than 2 m apart are not delivered.
        int requestMilli = (slowUpdates ? 20000 : 5000);
        locationRequest.setInterval(requestMilli);
        locationRequest.setFastestInterval(5000L);
        // 100 is LocationRequest.PRIORITY_HIGH_ACCURACY.
        locationRequest.setPriority(100);
        locationRequest.setSmallestDisplacement(2.0F);

        if (debugLogging) {
            Log.v("CellTracker", "Create LocationRequest");
        }
        LocationSettingsRequest.Builder builder =
                new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build())
                .setResultCallback(locationCallback);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Location lastLocation = null;
        if (debugLogging) {
            Log.v("onConnected (gApi)", "GoogleApiClient onConnected " + connectionHint);
        }

        if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // The last location may be null. In that case the stored coordinates keep their
            // previous values.
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            startFusedUpdates();

        } else {
            Log.e("onConnected (gApi)",
                    "ACCESS_FINE_LOCATION permission not granted");
        }

        if (lastLocation != null) {
            latitude = lastLocation.getLatitude();
            longitude = lastLocation.getLongitude();
            long cTime = lastLocation.getTime();
            if (debugLogging) {
                Log.w("onConnected (gApi)",
                        "LastLocation: " + "Lat " + latitude + " Lng " + longitude + " "
                                + formatTime(cTime));
            }
        } else {
            Log.e("onConnected (gApi)", "LastLocation is null");
        }
    }

    protected void startFusedUpdates() {
        if (debugLogging) {
            Log.v("CellTracker", "start FusedLocation updates");
        }

        if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient,
                    locationRequest, fusedLocationListener);
            fusedUpdatesRequested = true;
        } else {
            Log.e("CellTracker", "ACCESS_FINE_LOCATION permission not granted");
        }
    }
}
