package com.example.myandroid;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.Criteria;
import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.a.a.k;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.example.myandroid.BaseStationLocator;
import com.google.android.gms.common.api.e;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.d;
import com.google.android.gms.maps.model.f;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.Arrays;

/**
 * deprecation is suppressed because the GpsStatus and GpsSatellite calls below use the older
 * location status API.
 */
@SuppressWarnings({"deprecation", "SynchronizeOnNonFinalField"})

public class CellTracker extends k
    implements e.b, e.c, com.google.android.gms.maps.e {

    // These flags are static, so they are shared by every instance and keep their values when the
    // activity is recreated in the same process.
    private static boolean allowBackground = false;
    private static boolean displayFrozen = false;

    private static boolean debugLogging = false;    // if true, log events to console

    private static boolean coarseLocationAllowed = true;
    private static boolean active = true;
    private static boolean fineLocationOnly = false;
    private static boolean debugPhoneState = true;
    private static boolean requestModifyPhoneState = false;
    private static boolean autoStartListeners = false;
    private static boolean coarseLocationGranted = false;
    private static boolean fileLoggingEnabled = false;
    private static boolean phoneStateGranted = false;
    private static boolean modifyPhoneStateGranted = false;
    private static boolean logGpsStatus = true;
    private static boolean logSatelliteDetails = false;
    private static boolean showHistoryCircles = true;
    private static boolean bagADebugging = false;

    private static double latitude = 0.0;
    private static double longitude = 0.0;

    private ActionBar actionBar;

    private com.google.android.gms.maps.c googleMap = null;
    private TextView locationView = null;

    private SharedPreferences prefs = null;

    private boolean playServicesAvailable = false;
    private boolean lastFixGps = false;
    private boolean networkFixActive = false;
    private boolean cellFixActive = false;
    private boolean lastFixFused = false;
    private boolean wifiFixActive = false;

    private String lastNetworkInfo = null;

    private LocationManager locationManager = null;

    // A value of -1 means "unknown"; onProviderDisabled sets them back to -1.
    private double altitude = -1.0;
    private float accuracy2 = -1.0f;
    private float speed = -1.0f;
    private float bearing = -1.0f;

    private String gpsStatusText = "none";
    private double cellLatitude = 0.0;
    private double cellLongitude = 0.0;
    private float mapZoom = 11.0f;

    private boolean showImagery = false;
    private boolean alternateMapStyle = false;
    private long lastUpdateTime = 0;                  // Time of last location update
    private long fixTime = 0;

    private FileOutputStream logStream = null;

    private int locationCount = 0;
    private int satellitesUsed = 0;                   // Number of satellites used in solution
    private int satellitesVisible = 0;                //  number of satellites in view
    private int lastSatellitesUsed = 0;               // Previous number of satellites used in solution
    private int lastSatellitesVisible = 0;            //  previous number of satellites in view

    // DecimalFormat is not thread-safe, so use these from one thread only. For example,
    // "##0.00000" turns 37.422 into "37.42200".
    DecimalFormat latLonFormat = new DecimalFormat("##0.00000");
    DecimalFormat preciseLatLonFormat = new DecimalFormat("##0.000000");
    DecimalFormat distanceFormat = new DecimalFormat("#0.00");

    private Handler handler = null;

    f routeOptions = new f();
    com.google.android.gms.maps.model.e cellMarker = null;

    f gsmBasePathOptions = new f();
    com.google.android.gms.maps.model.e cdmaBaseMarker = null;

    com.google.android.gms.maps.model.c[] circles = null;

    d blueCircleOptions = new d();

    int historyIndex = 0;
    int highlightIndex = -1;


    // Runs off the UI thread and writes the static baseStationTable and baseStationCount. Each
    // file name replaces the table, so after several names only the last file's table and count
    // remain.
    public static class BaseStationLoader extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... baseFileNames) {
            for (String baseFileName : baseFileNames) {
                // The count logged here is the one left by the previous file, or the prior load.
                if (debugLogging) Log.v("doMapLoadBackground", "baseFileName " + baseFileName +
                        " (" + baseStationCount + ")");

                baseStationTable = new BaseStationLocator(baseFileName);
                baseStationTable.setupStations(baseFileName);
                baseStationCount = baseStationTable.getStationCount();
                if (baseStationCount > 0) {
                    if (debugLogging) Log.v("doMapLoadBackground", "Made table of " +
                                    baseStationCount + " base stations"
                    );
                } else {
                    if (debugLogging) Log.v("doMapLoadBackground", "No base station table");
                }
            }
            return null;
        }

    }   // end BaseStationLoader


    // Long-click toggles the action bar
    private View.OnLongClickListener actionBarToggleListener = view -> {
        if (debugLogging) Log.i("LongClickFirstListener", "actionBar.isShowing " +
                actionBar.isShowing());
        if (actionBar.isShowing()) {
            actionBar.hide();
        } else {
            actionBar.show();
        }
        // Returning true consumes the long click, so no other click handling follows.
        return true;
    };

    int selectedIndex = -1;

    // --------------- LISTENERS ---------------

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Called when a new location is found via the location manager.
            String provider = location.getProvider();
            // Cleared first so that a location without a networkLocationType leaves this null. The
            // three source flags are cleared only for an empty bundle; a null bundle keeps their
            // previous values.
            lastNetworkInfo = null;

            Bundle extras = location.getExtras();
            if (extras != null) {
                int extrasSize = extras.size();
                if (extrasSize > 0) {
                    if (debugLogging) {
                        Log.i("onLocationChanged", "EXTRA BUNDLE for provider " + provider +
                                " " + extras + " (size " + extrasSize + ")");
                    }
                    String travelState = extras.getString("travelState");
                    if (travelState != null) {
                        Log.i("onLocationChanged", "travelState " +travelState+
                                " (Location Listener)");
                    }

                    // Bundle.getInt gives 0 when the key is absent, so providers that do not
                    // report satellites set the count to 0.
                    satellitesUsed = extras.getInt("satellites");
                    lastNetworkInfo = extras.getString("networkLocationType");
                    // The match is exact and case-sensitive. At most one of the three flags can be
                    // true.
                    wifiFixActive = lastNetworkInfo != null && lastNetworkInfo.compareTo("wifi") == 0;    // using Wi-Fi hotspot
                    networkFixActive = lastNetworkInfo != null && lastNetworkInfo.compareTo("network") == 0;     // using any network
                    cellFixActive = lastNetworkInfo != null && lastNetworkInfo.compareTo("cell") == 0;      // using cell triangulation
                    if (debugLogging) Log.i("onLocationChanged", "bWiFiFlag " + wifiFixActive +
                            " bNetworkFlag " + networkFixActive + " bCellFlag " + cellFixActive +
                            " (networkLocationType " + lastNetworkInfo +
                            ") " + satellitesUsed + " satellites");

                    // The cast throws ClassCastException if this key holds something other than a
                    // Location.
                    Location nonGpsLocation = (Location)extras.get("noGPSLocation");
                    if (nonGpsLocation != null) {
                        Log.w("onLocationChanged", "NON GPS LOCATION: " + nonGpsLocation);
                    }
                } else {
                    wifiFixActive = networkFixActive = cellFixActive = false;
                }
            } else {
                if (debugLogging) Log.w("onLocationChanged",
                        "EXTRA BUNDLE for Provider " + provider +
                        " is NULL");
            }

            lastUpdateTime = System.currentTimeMillis();
            boolean bProviderIsGps = provider.compareTo("gps") == 0;
            boolean bProviderIsFused = provider.compareTo("fused") == 0;
            // GPS and fused fixes are always accepted. Other providers are accepted only when the
            // last accepted fix was neither GPS nor fused, or when 200000 ms (200 s) have passed
            // since fixTime. For example, with fixTime 1,000,000, network fixes are dropped until
            // lastUpdateTime reaches 1,200,000. With fixTime 0, the time test passes for any real
            // clock value.
            if (bProviderIsGps || bProviderIsFused ||
                    (!lastFixGps && !lastFixFused) ||
                    (lastUpdateTime >= (fixTime + 200000L))) {

                // These record the provider of the accepted fix. Once a non-GPS fix is accepted,
                // both become false, and later non-GPS fixes pass through the second clause.
                lastFixGps = bProviderIsGps;
                lastFixFused = bProviderIsFused;
                handleLocation("onLocationChanged", location);
            } else {
                if (debugLogging) Log.v("onLocationChanged", "Ignoring non-GPS location update " +
                        "soon after location update");
            }

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {     // Called when the LocationProvider status changes.
            // -1 marks "no extras" in the log line.
            int satCount = -1;
            if (extras != null && extras.size() > 0) {
                satCount = extras.getInt("satellites");
            }
            if (debugLogging) Log.v("onStatusChanged", "Provider: " + provider +
                    " status: " + serviceStateName(status) + " " + satCount + " satellites"
            );
        }

        @Override
        public void onProviderEnabled(String provider) {      // Used by the LocationManager class to indicate the provider has been enabled
            if (debugLogging) Log.i("onProviderEnabled", provider + " enabled");
        }

        @Override
        public void onProviderDisabled(String provider) {     // Used by the LocationManager class to indicate the provider has been disabled
            if (debugLogging) Log.i("onProviderDisabled", provider + " disabled");

            gpsStatusText = "none";
            // These are static, so the reset to 0, 0 is seen by every instance. onMapReady may
            // then centre on 0, 0.
            latitude = longitude = 0.0;
            cellLatitude = cellLongitude = 0.0;
            // The -1.0f is widened to double for altitude, which matches the -1 "unknown" initial
            // values.
            altitude = accuracy2 = speed = bearing = -1.0f;
            fixTime = 0;
            locationCount = 0;
        }
    };   // end locationListener

    private GpsStatus.Listener gpsStatusListener = event -> {
        // This is wall-clock time, used only to time-stamp log rows.
        long elapsedTime = System.currentTimeMillis();
        Location staleLocation = getLastKnownGpsLocation();
        String eventID = "onGpsStatusChanged";

        String s;
        switch (event) {
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                // A result of 0 is the granted value, the same as
                // PackageManager.PERMISSION_GRANTED.
                if (hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == 0) {
                    GpsStatus status = null;
                    try {
                        status = locationManager.getGpsStatus(null);
                    } catch (SecurityException sex) {
                        Log.e(eventID, "ACCESS_FINE_LOCATION permission needed", sex);
                        // This break leaves the switch, so no row is written for this event.
                        break;
                    }
                    int timeToFirstFix = status.getTimeToFirstFix();
                    s = "GPS SL " + formatTime(elapsedTime) + " ";
                    if (staleLocation != null) {
                        double lat = staleLocation.getLatitude();
                        double lon = staleLocation.getLongitude();
                        s += formatPreciseLatLng(lat, lon) + " ";
                        long fixTimeMillis = staleLocation.getTime();
                        s += formatTime(fixTimeMillis) + " ";
                    }
                    // getTimeToFirstFix is in milliseconds. For example, 4500 ms prints as 4.5
                    // sec.
                    s += "TimetoFirstFix " + (timeToFirstFix / 1000.0) + " sec";
                    if (debugLogging) Log.v(eventID, s + " (Status Listener)");
                    if (logGpsStatus && logStream != null) {
                        writeGpsRow(s + "\n");
                    }
                }
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                if (hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == 0) {
                    GpsStatus status = null;
                    try {
                        status = locationManager.getGpsStatus(null);
                    } catch (SecurityException sex) {
                        Log.e(eventID, "ACCESS_FINE_LOCATION permission needed", sex);
                        break;
                    }
                    Iterable<GpsSatellite> gpsSatellites = status.getSatellites();

                    int satellitesCounter = 0;
                    int satellitesUsedInFix = 0;
                    int satellitesWithAlmanac = 0;
                    int satellitesWithEphemeris = 0;
                    for (GpsSatellite aSat : gpsSatellites) {

                        if (aSat.usedInFix()) {
                            satellitesUsedInFix++;
                        }
                        if (aSat.hasAlmanac()) {
                            satellitesWithAlmanac++;
                        }
                        if (aSat.hasEphemeris()) {
                            satellitesWithEphemeris++;
                        }
                        satellitesCounter++;
                    }
                    // The totals are stored only after counting, from one snapshot of the
                    // satellite list.
                    satellitesVisible = satellitesCounter;
                    satellitesUsed = satellitesUsedInFix;

                    s = "GPS SL " + formatTime(elapsedTime) + " ";
                    if (staleLocation != null) {
                        double lat = staleLocation.getLatitude();
                        s += lat + ", ";
                        double lon = staleLocation.getLongitude();
                        s += lon + " ";
                        long fixTimeMillis = staleLocation.getTime();
                        s += formatTime(fixTimeMillis);
                    }
                    s += "List of " + satellitesVisible + " satellites (" +
                            satellitesUsedInFix + " used in fix):";
                    Log.v(eventID, s + " (Status Listener)");
                    if (logGpsStatus && logStream != null) writeGpsRow(s + "\n");

                    if (logSatelliteDetails && logStream != null) {
                        for (GpsSatellite aSat : status.getSatellites()) {
                            StringBuilder builder = new StringBuilder(128);
                            builder.append("GPS PR ");
                            int prn = aSat.getPrn();
                            float snr = aSat.getSnr();
                            float azimuth = aSat.getAzimuth();
                            float elevation = aSat.getElevation();
                            boolean used = aSat.usedInFix();
                            boolean hasAlmanac = aSat.hasAlmanac();
                            boolean hasEphemeris = aSat.hasEphemeris();

                            // One-digit PRNs get a leading space so that they line up with
                            // two-digit ones.
                            if (prn < 10) {
                                builder.append(" ");
                            }
                            builder.append(prn);
                            if (hasAlmanac) {
                                builder.append(" A=Y ");
                            } else {
                                builder.append(" A=N ");
                            }
                            if (hasEphemeris) {
                                builder.append(" E=Y ");
                            } else {
                                builder.append(" E=N ");
                            }
                            if (used) {
                                builder.append(" U=Y ");
                            } else {
                                builder.append(" U=N ");
                            }

                            builder.append(" SNR ");
                            if (snr < 10.0) {
                                builder.append(" ");
                            }
                            builder.append(snr);
                            builder.append(" azi ");
                            // The padding adds up by range. Azimuth below 10 gets 4 spaces (5.0
                            // becomes "    5.0"). 10 to 99 gets 3 spaces. 100 and over gets none.
                            if (azimuth < 100.0f) {
                                builder.append("  ");
                            }
                            if (azimuth < 10.0f) {
                                builder.append("  ");
                            } else if (azimuth < 100) {
                                builder.append(" ");
                            }
                            builder.append(azimuth);
                            builder.append(" ele ");
                            if (elevation < 10.0f) {
                                builder.append(" ");
                            }
                            builder.append(elevation);
                            s = builder.toString();
                            Log.v(eventID, s + " ");
                            if (logGpsStatus && logStream != null) {
                                writeGpsRow(s + "\n");
                            }
                        }
                    }   // done logging all satellites

                    // The line is redrawn only when a count changes. The last* values are updated
                    // after the redraw so that the next report compares against what is on screen.
                    if (satellitesVisible != lastSatellitesVisible ||
                            satellitesUsed != lastSatellitesUsed) {
                        updateLine45(false);
                        lastSatellitesVisible = satellitesVisible;
                        lastSatellitesUsed = satellitesUsed;
                    }
                }   // Done processing satellite status report
                break;
            case GpsStatus.GPS_EVENT_STARTED:
                // The last* counts are not reset here. After a restart, the first status report
                // redraws only if its counts differ from those shown before the stop.
                satellitesUsed = satellitesVisible = 0;
                s = "GPS SL " + formatTime(elapsedTime) + " STARTED";
                if (debugLogging) Log.v(eventID, s + " (Status Listener)");
                if (logGpsStatus && logStream != null) writeGpsRow(s + "\n");
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                satellitesUsed = satellitesVisible = 0;
                s = "GPS SL " + formatTime(elapsedTime) + " STOPPED";
                if (debugLogging) Log.v(eventID, s + " (Status Listener)");
                if (logGpsStatus && logStream != null) writeGpsRow(s + "\n");
                break;
        }
    };

    private GnssStatus.Callback gnssStatusCallback = null;

    private GnssMeasurementsEvent.Callback gnssMeasurementsCallback = null;

    // Entries follow the GnssStatus constellation numbers 0 to 6 and are padded to 7 characters so
    // that log columns align. A number of 7 or more has no entry.
    private final String[] constellationNames = {
            "UNKNOWN", "GPS    ", "SBAS   ", "GLONASS", "QZSS   ", "BEIDOU ", "GALILEO"
    };

    Location previousLocation = null;

    // Shows the Google Play Services legal notice in a dialog
    Runnable legalNoticeRunnable = () -> {
        com.google.android.gms.common.c apiAvailability = com.google.android.gms.common.c.a();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Legal Notice");
        builder.setMessage(apiAvailability.b(this));
        builder.setPositiveButton("OK", null);
        builder.show();
    };

    private Runnable exitRunnable = () -> {
        // Pending finalizers run before the process ends with status 0; exit does not return.
        System.runFinalization();
        Runtime.getRuntime().exit(0);
    };

    int cellRequestType = 21;
    int cellRequestCode = 27;
    int cellRequestVersion = 4;
    String cellLookupUrl = "https://www.google.com/glm/mmap";
    String externalIpUrl = "http://www.icanhazip.com";

    // --------------- ADMIN ---------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (debugLogging) Log.i("onCreate", " ******************************************** onCreate");
        if (debugLogging) Log.i("onCreate", "in [onCreate()]... " + savedInstanceState);

        // Without debugLogging, both debug features are forced off before permissions are
        // requested. With the defaults, READ_PHONE_STATE is therefore never requested.
        if (!debugLogging) {
            bagADebugging = false;
        }

        if (!debugLogging) {
            debugPhoneState = false;
        }

        // super.onCreate must run before setContentView and before any view lookup.
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            recoverInstanceState(savedInstanceState);
        }

        setContentView(R.layout.main);

        SupportMapFragment mapFragment = (SupportMapFragment) e()
                .a(R.id.map);
        mapFragment.a((com.google.android.gms.maps.e) this);

        prefs = getPreferences(0);
        handler = new Handler();

        if (debugLogging) Log.d("onCreate", "PackageName " + getPackageName());

        // displayFrozen is static and would otherwise carry over from a previous instance.
        displayFrozen = false;

        // Get needed permissions.
        requestAppPermissions();

        initTextViews();

        initSystemServices();

        logDeviceInfo();

        actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // Long-click handlers on the message lines
        findViewById(R.id.txt_message_1).setOnLongClickListener(actionBarToggleListener);
        findViewById(R.id.txt_message_2).setOnLongClickListener(actionBarToggleListener);
        findViewById(R.id.txt_message_3).setOnLongClickListener(actionBarToggleListener);
        findViewById(R.id.txt_message_10).setOnLongClickListener(longClickListener);
        findViewById(R.id.txt_message_11).setOnLongClickListener(longClickListener);
        findViewById(R.id.txt_message_12).setOnLongClickListener(longClickListener);

        // Set flag to keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView();

        // Start listening for location
        if (fineLocationOnly) {
            createGoogleApiClient();
            startLocationRequests();
        }

        // Set up an uncaughtException handler.
        Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);

        initReflection(false);

        // When Play Services is not usable, checkPlayServices may already have shown a dialog. The
        // toast is shown as well.
        playServicesAvailable = checkPlayServices();
        if (!playServicesAvailable) {
            Log.e("onCreate", "Google Play Services missing?");
            showToast((CharSequence) ("Please Install Google Play Services (needed to show maps)"),1,-1);
        }

        if (showHistoryCircles) {
            if (circles == null) {
                // The history holds at most 256 circles, and historyIndex is the next slot to use.
                circles = new com.google.android.gms.maps.model.c[256];  // limit to this many
                for (int i = 0; i < circles.length; i++) {
                    circles[i] = null;
                }
                historyIndex = 0;
            }
        }

        // This needs locationView to be set by this point; the field starts as null.
        locationView.setText(R.string.Godot);

    }   // end onCreate


    // Check whether Google Play Services is installed.  Return true if so.
    private boolean checkPlayServices() {
        boolean bInstalled = false;
        com.google.android.gms.common.c apiAvailability =
                com.google.android.gms.common.c.a();
        int status = apiAvailability.a(getBaseContext());

        // Only status 0 counts as installed. Any other status returns false, even when a
        // resolution dialog is shown.
        if (status != 0) {
            if (debugLogging) {
                Log.w("checkGooglePlayServices",
                        "status " + status + " (expecting 0)");
            }
            Log.e("checkGooglePlayServices", apiAvailability.b(status));
            if (apiAvailability.a(status)) {
                int DIALOG_REQUEST = 9000;
                Dialog errorDialog = apiAvailability.a(
                        this, status, DIALOG_REQUEST);
                if (errorDialog != null) {
                    errorDialog.show();
                }
            }
        } else {
            // The version lookup is only logged. If it throws, Play Services is still reported as
            // installed.
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(
                        "com.google.android.gms",
                        0
                );
                int vCode = pInfo.versionCode;

                if (debugLogging) {
                    Log.v("checkGooglePlayServices", "version " + vCode);
                }
            } catch (Exception ex) {
                Log.e("checkGooglePlayServices", "Exception " + ex);
            }
            bInstalled = true;
        }
        return bInstalled;
    }   // end checkPlayServices

    // Combine two boolean flags into an Int
    private int combineFlags(boolean flag1, boolean flag2)
    {
        // The mapping from (flag1, flag2) is: (true, true) to 2, (true, false) to 4, (false, true)
        // to 3, (false, false) to 1. The result is always 1 to 4, never 0.
        if (flag1) {
            return ( flag2 ?2 : 4);
        } else {
            return (flag2 ?3 : 1);
        }
    }

    @TargetApi(23)
    private int hasPermission(String permName) {
        // Returns 0 when the permission is granted; callers compare against 0.
        return android.support.a.b.a.a(this, permName);
    }

    // --------------- MAP ACTIVITIES ---------------

    // This is called when the map fragment has been created, ready to add markers, polylines, etc.

    @Override
    public void a(com.google.android.gms.maps.c map) {
        // Stored first, because the rest of this method and later updates go through googleMap.
        googleMap = map;
        // Enable the my-location layer when fine location is allowed.
        if (hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == 0) {
            googleMap.a(true);
        } else {
            Log.e("onMapReady", "ACCESS_FINE_LOCATION permission not granted yet");
        }

        com.google.android.gms.maps.f settings = googleMap.b();

        settings.d(false);
        settings.g(false);
        settings.f(false);
        settings.b(false);
        settings.h(true);
        settings.c(true);
        settings.a(true);
        settings.e(true);

        // showImagery and alternateMapStyle pick one of four values; see combineFlags.
        int mapType = combineFlags(showImagery, alternateMapStyle);
        googleMap.a(mapType);

        googleMap.a((com.google.android.gms.maps.c.b) this::showMyLocation);

        // Zoom, then center on the last known location
        googleMap.a(com.google.android.gms.maps.b.a(mapZoom));

        // Null when fine location is not granted or the chosen provider has no last fix.
        Location location = findLastLocation();
        if (location != null) {
            long timeCell = location.getTime();
            double latCell = location.getLatitude();
            double lngCell = location.getLongitude();
            String provider = location.getProvider();
            Log.v("onMapReady", "location from " + provider + ": " +
                    latCell + " " + lngCell + " " +formatTime(timeCell));
            // Only a GPS fix is used for centring. Other providers fall back to the static
            // latitude/longitude, which are 0, 0 until a fix is handled or after a provider is
            // disabled.
            if (provider.compareTo(LocationManager.GPS_PROVIDER) == 0) {
                recenterMap("onMapReady", latCell, lngCell);
            } else {
                Log.e("onMapReady", "Provider (" + provider + ") is not GPS, " +
                        "using old location: " + latitude + " " + longitude);
                recenterMap("onMapReady", latitude, longitude);
            }
        } else {
            Log.e("onMapReady",
                    "Location returned is null, using old location: " +
                            latitude + " " + longitude);
            recenterMap("onMapReady", latitude, longitude);
        }

        googleMap.a(marker -> {
            showToast((CharSequence) ((String)marker.b()),1,-1);
        });
    }   // end onMapReady()


    private Location findLastLocation() {
        Location lastLocation = null;

        if (hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == 0) {
            // A local lookup, independent of the locationManager field.
            LocationManager locationManager =
                    (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
            criteria.setPowerRequirement(Criteria.POWER_HIGH);
            // With enabledOnly false, a disabled provider may be chosen; isProviderEnabled below
            // records that for the log.
            String providerName = locationManager.getBestProvider(criteria, false);
            boolean isEnabled = locationManager.isProviderEnabled(providerName);
            lastLocation = locationManager.getLastKnownLocation(providerName);
            if (lastLocation == null) {
                Log.e("getMyLocation", "Provider: " + providerName + " " + criteria +
                        " " + (isEnabled ? "" : "not ") + "enabled");
            } else {
                double latCell = lastLocation.getLatitude();
                double lngCell = lastLocation.getLongitude();
                long timeCell = lastLocation.getTime();
                String provider = lastLocation.getProvider();
                boolean providerEnabled = locationManager.isProviderEnabled(provider);
                if (debugLogging) Log.v("getMyLocation", "Provider: " + provider + " " + criteria +
                        " " + (providerEnabled ? "" : "not ") + "enabled " + latCell + " " +
                        lngCell + " " + formatTime(timeCell));
            }
        } else {
            Log.e("getMyLocation", "ACCESS_FINE_LOCATION permission not granted yet");
        }

        return lastLocation;
    }

    @TargetApi(23)
    private void requestAppPermissions() {
        if (debugLogging) Log.v("getPermissions", "in getPermissions()");
        final int REQUEST_CODE = 0;

        if (Build.VERSION.SDK_INT >= 23) {
            // Five slots, one per permission checked below, so index never exceeds 5.
            String[] permissionsAll = new String[5];
            int index = 0;

            if (coarseLocationAllowed) {
                int hasCoarseLocation = checkSelfPermission(
                        android.Manifest.permission.ACCESS_COARSE_LOCATION);
                if (hasCoarseLocation == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    coarseLocationGranted = true;
                } else {
                    permissionsAll[index++] = android.Manifest.permission.ACCESS_COARSE_LOCATION;
                }
            }

            // Fine location is also gated by coarseLocationAllowed. When it is already granted,
            // autoStartListeners is set.
            if (coarseLocationAllowed) {
                int hasFineLocation = checkSelfPermission(
                        android.Manifest.permission.ACCESS_FINE_LOCATION);
                if (hasFineLocation ==
                        android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    autoStartListeners = true;
                } else {
                    permissionsAll[index++] = android.Manifest.permission.ACCESS_FINE_LOCATION;
                }
            }

            if (active) {
                int hasExtStorage = checkSelfPermission(
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (hasExtStorage == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    fileLoggingEnabled = true;
                } else {
                    permissionsAll[index++] = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
                }
            }

            if (debugPhoneState) {
                int hasReadPhoneState = checkSelfPermission(
                        android.Manifest.permission.READ_PHONE_STATE);
                if (hasReadPhoneState == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    phoneStateGranted = true;
                } else {
                    permissionsAll[index++] = android.Manifest.permission.READ_PHONE_STATE;
                }
            }

            if (requestModifyPhoneState) {
                int hasModifyPhoneState = checkSelfPermission(
                        android.Manifest.permission.MODIFY_PHONE_STATE);
                if (hasModifyPhoneState == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    modifyPhoneStateGranted = true;
                } else {
                    permissionsAll[index++] = android.Manifest.permission.MODIFY_PHONE_STATE;
                }
            }

            // Permissions are requested only when at least one is missing.
            if (index > 0) {
                // One or more permissions not available...
                if (debugLogging) Log.v("getPermissions", "Need to ask for " + index
                        + " permissions");

                String permissionsNeeded[];
                // The array is trimmed to the filled entries so that no null permission names are
                // passed. When all five are missing, the full array is used as is.
                if (index < permissionsAll.length) {
                    permissionsNeeded = Arrays.copyOf(permissionsAll, index);
                } else {
                    permissionsNeeded = permissionsAll;
                }
                if (debugLogging) {
                    for (String s : permissionsNeeded) {
                        Log.v("getPermissions", s);
                    }
                }

                // The result comes back later through the permission callback with request code 0.
                // Nothing here changes the flags for permissions granted in that dialog.
                requestPermissions(permissionsNeeded, REQUEST_CODE);
            }
        } else {
            // Before API 23, permissions are granted at install, so the flags are set directly.
            // modifyPhoneStateGranted is left unchanged on these versions.
            if (coarseLocationAllowed) {
                autoStartListeners = true;
            }
            if (coarseLocationAllowed) {
                coarseLocationGranted = true;
            }
            if (active) {
                fileLoggingEnabled = true;
            }
            if (debugPhoneState) {
                phoneStateGranted = true;
            }
        }
    }

}  // end class
