package com.example.myandroid;
import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.a.a.k;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.util.Log;

import com.example.myandroid.BaseStationLocator;
import com.google.android.gms.common.api.e;
import com.google.android.gms.maps.model.LatLng;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

/**
 * Permission and feature flags are static, so every instance and the background loader share them.
 * The marker and circle methods draw only while mapOverlaysEnabled is set, but
 * showTimingAdvanceOverlay does not check it. Every drawing path dereferences googleMap, so it
 * must be assigned before any of them runs.
 */
public class CellTracker extends k
        implements e.b, e.c, com.google.android.gms.maps.e {

    private static boolean debugLogging = false;
    private static boolean coarseLocationAllowed = true;
    private static boolean active = true;
    private static boolean fineLocationOnly = false;
    private static boolean readPhoneStateAllowed = true;
    private static boolean modifyPhoneStateAllowed = false;
    private static boolean autoStartListeners = false;
    private static boolean coarseLocationGranted = false;
    private static boolean fileLoggingEnabled = false;
    private static boolean readPhoneStateGranted = false;
    private static boolean modifyPhoneStateGranted = false;
    private static boolean keepTimingAdvanceTrail = true;
    private com.google.android.gms.maps.c googleMap = null;
    private Random random = new Random();
    private boolean mapOverlaysEnabled = false;
    /**
     * Starts at -1, so the "above 100" gate in showTimingAdvanceOverlay lets drawing through until
     * something stores a larger value here.
     */
    private float accuracy2 = -1.0F;
    private double distanceMoved = 0;
    private Method timeStampTypeMethod = null;
    private Method timeStampTypeToStringMethod = null;
    private Method networkTypeNameMethod = null;
    private Method networkClassMethod = null;
    private Method setCellInfoListRateMethod = null;
    private Method currentPhoneTypeMethod = null;
    private Method lteAsuMethod = null;
    private Method lteRsrpMethod = null;
    private Method lteRsrqMethod = null;
    private Method lteRssnrMethod = null;
    private Method lteCqiMethod = null;
    private Method lteRsrpBoostMethod = null;
    private Method tdScdmaDbmMethod = null;
    private Method cellIdMethod = null;
    private Method lteTacMethod = null;
    private Method arfcnMethod = null;
    private Method bsicMethod = null;
    private Method earfcnMethod = null;
    private Method uarfcnMethod = null;
    private Method carrierAggregationMethod = null;
    private Field lteSignalStrengthField = null;
    private Field lteRsrpField = null;
    private Field lteRsrqField = null;
    private Field lteRssnrField = null;
    private Field lteCqiField = null;
    private Field gsmSignalStrengthField = null;
    private Field gsmBitErrorRateField = null;
    private Field gsmTimingAdvanceField = null;
    private Field wcdmaSignalStrengthField = null;
    private Field wcdmaBitErrorRateField = null;
    com.google.android.gms.maps.model.f cellMarkerOptions = new com.google.android.gms.maps.model.f();
    com.google.android.gms.maps.model.e cellMarker2 = null;
    com.google.android.gms.maps.model.f routeOptions = new com.google.android.gms.maps.model.f();
    com.google.android.gms.maps.model.e cellMarker = null;
    com.google.android.gms.maps.model.f gsmBasePathOptions = new com.google.android.gms.maps.model.f();
    com.google.android.gms.maps.model.e cdmaBaseMarker = null;
    com.google.android.gms.maps.model.d cdmaCircleOptions = new com.google.android.gms.maps.model.d();
    com.google.android.gms.maps.model.c accuracyCircle = null;
    com.google.android.gms.maps.model.d circleOptionsB = new com.google.android.gms.maps.model.d();
    com.google.android.gms.maps.model.c circleB = null;
    com.google.android.gms.maps.model.c[] circles = null;
    com.google.android.gms.maps.model.f polylineOptions = new com.google.android.gms.maps.model.f();
    com.google.android.gms.maps.model.e blueMarker = null;
    com.google.android.gms.maps.model.d blueCircleOptions = new com.google.android.gms.maps.model.d();
    com.google.android.gms.maps.model.c blueCircle = null;
    /**
     * Next slot to fill in circles. It stays in 0..255 because it wraps at 256 after each store.
     */
    int historyIndex = 0;
    double lastLatitude = 0;
    double lastLongitude = 0;
    /**
     * The -1 values mean nothing has been drawn yet. A clamped timing advance is never negative,
     * so the first call never matches and always draws.
     */
    int lastCellKey = -1;
    int lastTimingAdvance = -1;
    int previousIndex = -1;
    int currentIndex = -1;


    /**
     * Loads tables on a background thread and writes the shared static table and count from there.
     * Each file name replaces the previous table, so only the last name's table remains. The first
     * log line shows the count left by the previous file.
     */
    public static class BaseStationLoader extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... baseFileNames) {

            for (String name : baseFileNames) {
                if (debugLogging) {
                    Log.v("doMapLoadBackground", "baseFileName " + name + " (" + baseStationCount + ")");
                }
                baseStationTable = new BaseStationLocator(name);
                baseStationTable.setupStations(name);
                baseStationCount = baseStationTable.getStationCount();
                if (baseStationCount > 0) {
                    if (debugLogging) {
                        Log.v("doMapLoadBackground", "Made table of " + baseStationCount + " base stations");
                    } else if (debugLogging) {
                        Log.v("doMapLoadBackground", "No base station table");
                    }
                }
            }
            return null;
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        // Only request code 0 is handled here; any other code is passed to the superclass
        // unchanged.
        if(requestCode!=0 ) {
            Log.e("onRequestPermitResult", "Unexpected requestCode "+requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            // The loop length comes from grantResults, and permissions is indexed in parallel with
            // it. Both arrays must be the same length. A permission name not listed below is
            // ignored because the switch has no default.
            int n = grantResults.length;
            if(debugLogging)Log.w("onRequestPermitResult", "requestCode=" + requestCode+ " for "+n+" permissions");

            for (int i = 0; i < n; i++) {
                switch (permissions[i]) {
                    case Manifest.permission.ACCESS_COARSE_LOCATION:
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            if(debugLogging) Log.w("onRequestPermitResult", "ACCESS_COARSE_LOCATION Permission granted ("+i+")");
                            coarseLocationGranted = true;
                        } else {
                            // A denial clears the matching "allowed" flag and leaves the "granted"
                            // flag as it was. A grant sets only the "granted" flag.
                            coarseLocationAllowed = false;
                            Log.e("onRequestPermitResult", "You must grant ACCESS_COARSE_LOCATION permission to get coarse location "+grantResults[i]);
                            showToast("You must grant ACCESS_COARSE_LOCATION permission to get coarse location ", 1, -1);
                        }
                        break;

                    case Manifest.permission.ACCESS_FINE_LOCATION:
                        if(grantResults[i] ==PackageManager.PERMISSION_GRANTED) {
                            if(debugLogging) Log.w("onRequestPermitResult", "ACCESS_FINE_LOCATION Permission granted ("+i+")");
                            autoStartListeners = true;
                            // System services are set up before the API client and location
                            // requests, which run only in fine-location-only mode.
                            initSystemServices();
                            if(fineLocationOnly) {
                                createGoogleApiClient();
                                startLocationRequests();
                                a((Bundle) null);
                            }
                            // The permission is checked again before googleMap is used. googleMap
                            // is dereferenced without a null check, so it must already exist here.
                            boolean fineLocationAvailable = (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
                            if(fineLocationAvailable){
                                googleMap.a(true);
                            }
                        } else {
                            coarseLocationAllowed = false;
                            Log.e("onRequestPermitResult", "You must grant ACCESS_FINE_LOCATION permission to get fine location ");
                            showToast("You must grant ACCESS_FINE_LOCATION permission to get fine location ", 1, -1);
                        }
                        break;

                    case Manifest.permission.WRITE_EXTERNAL_STORAGE:

                        if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
                            if(debugLogging) Log.w("onRequestPermitResult", "WRITE_EXTERNAL_STORAGE permission granted ("+i+")");
                            fileLoggingEnabled = true;
                            resumeLogging();
                        } else{
                            // Denying storage clears the shared active flag, not a
                            // logging-specific one.
                            active = false;
                            Log.e("onRequestPermitResult","You should grant WRITE_EXTERNAL_STORAGE permission to write log files ");
                            showToast("You should grant WRITE_EXTERNAL_STORAGE permission to write log files ", 1, -1);
                        }
                        break;

                    case Manifest.permission.READ_PHONE_STATE:

                        if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
                            if(debugLogging)Log.w("onRequestPermitResult", "READ_PHONE_STATE permission granted ("+i+")");
                            readPhoneStateGranted = true;
                        } else{
                            readPhoneStateAllowed = false;
                            Log.e("onRequestPermitResult","You should grant READ_PHONE_STATE permission to read phone state ");
                            showToast("You should grant READ_PHONE_STATE permission to read phone state ", 1, -1);
                        }
                        break;

                    case Manifest.permission.MODIFY_PHONE_STATE:

                        if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
                            if(debugLogging) Log.w("onRequestPermitResult", "MODIFY_PHONE_STATE permission granted ("+i+")");
                            modifyPhoneStateGranted = true;
                        } else{
                            modifyPhoneStateAllowed = false;
                            Log.e("onRequestPermitResult","You should grant MODIFY_PHONE_STATE permission to modify phone state ");
                            showToast("You should grant MODIFY_PHONE_STATE permission to modify phone state ", 1, -1);
                        }
                        break;
                }
            }
        }
    }

    @SuppressLint("NewApi")
    private void initReflection(boolean addToClipboard) {
        try {
            lteAsuMethod = SignalStrength.class.getDeclaredMethod("getLteSignalStrength");
            if(addToClipboard)Log.v("getByReflection", lteAsuMethod.toString() );
            lteRsrpMethod = SignalStrength.class.getDeclaredMethod("getLteRsrp");
            if(addToClipboard)Log.v("getByReflection", lteRsrpMethod.toString() );
            lteRsrqMethod = SignalStrength.class.getDeclaredMethod("getLteRsrq");
            if(addToClipboard)Log.v("getByReflection", lteRsrqMethod.toString() );
            lteRssnrMethod = SignalStrength.class.getDeclaredMethod("getLteRssnr");
            if(addToClipboard)Log.v("getByReflection", lteRssnrMethod.toString() );
            lteCqiMethod = SignalStrength.class.getDeclaredMethod("getLteCqi");
            if(addToClipboard)Log.v("getByReflection", lteCqiMethod.toString() );
            if(Build.VERSION.SDK_INT >= 24 ) {
                tdScdmaDbmMethod = SignalStrength.class.getDeclaredMethod("getTdScdmaDbm");
                if(addToClipboard)Log.v("getByReflection", tdScdmaDbmMethod.toString() );
            }
            if(Build.VERSION.SDK_INT >= 26 ) {
                lteRsrpBoostMethod = SignalStrength.class.getDeclaredMethod("getLteRsrpBoost");
                if (addToClipboard) Log.v("getByReflection", lteRsrpBoostMethod.toString());
            }
        } catch(Exception e) {
            Log.e("getByReflection", "Exception SignalStrength class", e);
        }

        try {
            lteSignalStrengthField = CellSignalStrengthLte.class.getDeclaredField("mSignalStrength");
            // Fields are made accessible so their values can be read directly through reflection.
            lteSignalStrengthField.setAccessible(true);
            if(addToClipboard)Log.v("getByReflection", lteSignalStrengthField.toString() );
        } catch(Exception e) {
            Log.e("getByReflection", "Exception CellSignalStrengthLte class", e);
        }
        try {
            // These four fields are looked up only below SDK 26; from 26 on they stay null.
            if(Build.VERSION.SDK_INT < 26 ) {
                lteRsrpField = CellSignalStrengthLte.class.getDeclaredField("mRsrp");
                lteRsrpField.setAccessible(true);
                if (addToClipboard) Log.v("getByReflection", lteRsrpField.toString());
                lteRsrqField = CellSignalStrengthLte.class.getDeclaredField("mRsrq");
                lteRsrqField.setAccessible(true);
                if (addToClipboard) Log.v("getByReflection", lteRsrqField.toString());
                lteRssnrField = CellSignalStrengthLte.class.getDeclaredField("mRssnr");
                lteRssnrField.setAccessible(true);
                if (addToClipboard) Log.v("getByReflection", lteRssnrField.toString());
                lteCqiField = CellSignalStrengthLte.class.getDeclaredField("mCqi");
                lteCqiField.setAccessible(true);
                if (addToClipboard) Log.v("getByReflection", lteCqiField.toString());
            }
        } catch(Exception e) {
            Log.e("getByReflection", "Exception CellSignalStrengthLte class", e);
        }
        try {
            gsmSignalStrengthField = CellSignalStrengthGsm.class.getDeclaredField("mSignalStrength");
            gsmSignalStrengthField.setAccessible(true);
            if(addToClipboard)Log.v("getByReflection", gsmSignalStrengthField.toString() );
            gsmBitErrorRateField = CellSignalStrengthGsm.class.getDeclaredField("mBitErrorRate");
            gsmBitErrorRateField.setAccessible(true);
            if(addToClipboard)Log.v("getByReflection", gsmBitErrorRateField.toString() );
            // The timing-advance field is looked up only on SDK 24 and 25.
            if(Build.VERSION.SDK_INT >= 24 && Build.VERSION.SDK_INT < 26) {
                gsmTimingAdvanceField = CellSignalStrengthGsm.class.getDeclaredField("mTimingAdvance");
                gsmTimingAdvanceField.setAccessible(true);
                if (addToClipboard) Log.v("getByReflection", gsmTimingAdvanceField.toString());
            }
        } catch(Exception e) {
            Log.e("getByReflection", "Exception CellSignalStrengthGsm class", e);
        }
        try {
            if(Build.VERSION.SDK_INT >= 18 ) {
                wcdmaSignalStrengthField = CellSignalStrengthWcdma.class.getDeclaredField("mSignalStrength");
                wcdmaSignalStrengthField.setAccessible(true);
                if (addToClipboard) Log.v("getByReflection", wcdmaSignalStrengthField.toString());
                wcdmaBitErrorRateField = CellSignalStrengthWcdma.class.getDeclaredField("mBitErrorRate");
                wcdmaBitErrorRateField.setAccessible(true);
                if (addToClipboard) Log.v("getByReflection", wcdmaBitErrorRateField.toString());
            }
        } catch(Exception e) {
            Log.e("getByReflection", "Exception CellSignalStrengthWcdma class", e);
        }
        try {
            if(Build.VERSION.SDK_INT < 21) {
                cellIdMethod = CdmaCellLocation.class.getDeclaredMethod("getLteCellId");
                if (addToClipboard) Log.v("getByReflection", cellIdMethod.toString());
                lteTacMethod = CdmaCellLocation.class.getDeclaredMethod("getLteTac");
                if (addToClipboard) Log.v("getByReflection", lteTacMethod.toString());
            }
        } catch(Exception e) {
            Log.e("getByReflection", "Exception CdmaCellLocation class", e);
        }
        try {
            networkClassMethod = TelephonyManager.class.getDeclaredMethod("getNetworkClass", int.class);
            if (addToClipboard) Log.v("getByReflection", networkClassMethod.toString());
            setCellInfoListRateMethod = TelephonyManager.class.getDeclaredMethod("setCellInfoListRate", int.class);
            if (addToClipboard) Log.v("getByReflection", setCellInfoListRateMethod.toString());
            networkTypeNameMethod = TelephonyManager.class.getDeclaredMethod("getNetworkTypeName", int.class);
            if (addToClipboard) Log.v("getByReflection", networkTypeNameMethod.toString());
            currentPhoneTypeMethod = TelephonyManager.class.getDeclaredMethod("getCurrentPhoneType");
            if (addToClipboard) Log.v("getByReflection", currentPhoneTypeMethod.toString());
        } catch(Exception e){
            Log.e("getByReflection", "Exception TelephonyManager class", e);
        }
        try {
            timeStampTypeMethod = CellInfo.class.getDeclaredMethod("getTimeStampType");
            if (addToClipboard) Log.v("getByReflection", timeStampTypeMethod.toString());
            timeStampTypeToStringMethod = CellInfo.class.getDeclaredMethod("timeStampTypeToString", int.class);
            // Of the methods, only this one is made accessible.
            timeStampTypeToStringMethod.setAccessible(true);
            if (addToClipboard) Log.v("getByReflection", timeStampTypeToStringMethod.toString());
        } catch(Exception e) {
            Log.e("getByReflection", "Exception CellInfo class", e);
        }
        try {
            // ARFCN and BSIC lookups are limited to SDK 23 exactly; the same limit applies to
            // EARFCN and UARFCN below.
            if(Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 24){
                arfcnMethod = CellIdentityGsm.class.getDeclaredMethod("getArfcn");
                if (addToClipboard) Log.v("getByReflection", arfcnMethod.toString());
                bsicMethod = CellIdentityGsm.class.getDeclaredMethod("getBsic");
                if (addToClipboard) Log.v("getByReflection", bsicMethod.toString());
            }
        } catch(Exception e) {
            Log.e("getByReflection", "Exception CellIdentityGsm class", e);
        }
        try {
            if(Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 24){
                earfcnMethod = CellIdentityLte.class.getDeclaredMethod("getEarfcn");
                if (addToClipboard) Log.v("getByReflection", earfcnMethod.toString());
            }
        } catch(Exception e) {
            Log.e("getByReflection", "Exception CellIdentityLte class", e);
        }
        try {
            if(Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 24){
                uarfcnMethod = CellIdentityWcdma.class.getDeclaredMethod("getUarfcn");
                if (addToClipboard) Log.v("getByReflection", uarfcnMethod.toString());
            }
        } catch(Exception e) {
            Log.e("getByReflection", "Exception CellIdentityWcdma class", e);
        }
        try {
            if(Build.VERSION.SDK_INT >= 26 ){
                carrierAggregationMethod = ServiceState.class.getDeclaredMethod("isUsingCarrierAggregation");
                if (addToClipboard) Log.v("getByReflection", carrierAggregationMethod.toString());
            }
        } catch(Exception e){
            Log.e("getByReflection", "Exception ServiceState class", e);
        }
    }

    private double convertUnit(int unit) {
        // The product is computed in int arithmetic and truncated by the division before it
        // becomes a double. For example, 9 gives 625, then 0.000625, while 1 gives 625/9 = 69,
        // then 0.000069. The product exceeds int range once |unit| is above 3,435,973.
        return (double) (unit * 625 / 9) / 1000000.0D;
    }

    private int scaleCoordinate(double coord) {
        // For example, 51.5 gives 741600, and 0.0001 rounds to 1. Math.round returns a long that
        // is narrowed to int, so the result fits only while |coord| stays below about 149,130.
        return (int) Math.round(coord * 14400.0D);
    }

    private void showLocationMarker(double lat, double lon, String label, int type) {
        if(mapOverlaysEnabled) {
            String latLng = "(" + formatLatLng(lat, lon) + ")";
            LatLng coord = new LatLng(lat, lon);

            // The previous marker is cleared first, so at most one of this kind is referenced at a
            // time. The options object is reused across calls, so every property is set again on
            // each call.
            if(cellMarker2 != null) {
                clearGsmBaseMarker();
            }
            cellMarkerOptions.a(coord);
            cellMarkerOptions.a(0.5f, 0.5f);
            cellMarkerOptions.a(label);
            cellMarkerOptions.b(latLng);
            // Types 1 to 3 select the suffixed drawables. Any other value, including 0 and
            // negatives, falls back to the plain drawable.
            switch (type){
                case 1:
                    cellMarkerOptions.a(com.google.android.gms.maps.model.b.a(R.drawable.circle_red_030));
                    break;
                case 2:
                    cellMarkerOptions.a(com.google.android.gms.maps.model.b.a(R.drawable.circle_red_150));
                    break;
                case 3:
                    cellMarkerOptions.a(com.google.android.gms.maps.model.b.a(R.drawable.circle_red_270));
                    break;
                default:
                    cellMarkerOptions.a(com.google.android.gms.maps.model.b.a(R.drawable.circle_red));
                    break;
            }
            cellMarker2 = googleMap.a(cellMarkerOptions);
            if (debugLogging) {
                Log.i("showOverlayA", label + " " + lat + " " + lon + " direction " + type);
            }
        }
    }

    private void showCyanMarker(double lat, double lon, String label, int type) {
        if(mapOverlaysEnabled) {
            String latLngLabel = "(" + formatLatLng(lat, lon) + ")";
            LatLng coord = new LatLng(lat, lon);

            if (cellMarker != null) {
                clearGsmMarkers();
            }
            routeOptions.a(coord);
            routeOptions.a(0.5f, 0.5f);
            routeOptions.a(label);
            routeOptions.b(latLngLabel);
            switch (type) {
                case 1:
                    routeOptions.a(com.google.android.gms.maps.model.b.a(R.drawable.circle_cyan_030));
                    break;
                case 2:
                    routeOptions.a(com.google.android.gms.maps.model.b.a(R.drawable.circle_cyan_150));
                    break;
                case 3:
                    routeOptions.a(com.google.android.gms.maps.model.b.a(R.drawable.circle_cyan_270));
                    break;
                default:
                    routeOptions.a(com.google.android.gms.maps.model.b.a(R.drawable.circle_cyan));
                    break;
            }
            cellMarker = googleMap.a(routeOptions);
            if (debugLogging) {
                Log.i("showOverlayL", label + " " + lat + " " + lon + " direction " + type);
            }
        }
    }

    private void showAccuracyCircle(double lat, double lon, String label, int type, int accuracy,int accuracy2) {
        if(mapOverlaysEnabled) {
            String latLngLabel = "(" + formatLatLng(lat, lon) + ")";
            LatLng coord = new LatLng(lat, lon);

            // The marker and the circle are cleared together if either one exists, so a leftover
            // half of the pair is not kept.
            if (cdmaBaseMarker != null || accuracyCircle != null) {
                clearCdmaMarkers();
            }
            // A negative accuracy is logged and replaced with 1, so the circle is never built with
            // a negative value.
            if (accuracy < 0) {
                Log.e("showOverlayBC", "Negative accuracy " + accuracy);
                accuracy = 1;
            }
            gsmBasePathOptions.a(coord);
            gsmBasePathOptions.a(0.5f, 0.5f);
            gsmBasePathOptions.a(label);
            gsmBasePathOptions.b(latLngLabel);
            switch (type) {
                case 1:
                    gsmBasePathOptions.a(com.google.android.gms.maps.model.b.a(R.drawable.cat_yellow_030));
                    break;
                case 2:
                    gsmBasePathOptions.a(com.google.android.gms.maps.model.b.a(R.drawable.cat_yellow_150));
                    break;
                case 3:
                    gsmBasePathOptions.a(com.google.android.gms.maps.model.b.a(R.drawable.cat_yellow_270));
                    break;
                default:
                    gsmBasePathOptions.a(com.google.android.gms.maps.model.b.a(R.drawable.cat_yellow));
                    break;
            }
            cdmaBaseMarker = googleMap.a(gsmBasePathOptions);
            if (debugLogging) {
                Log.i("showOverlayBC", label + " " + lat + " " + lon + " direction " + type + " accuracy " + accuracy);
            }

            // An alpha of 40 out of 255 makes the fill mostly transparent, so the map stays
            // visible underneath.
            int color = Color.argb(40, 120, 120, 0);
            cdmaCircleOptions.a(coord);
            cdmaCircleOptions.a((double) accuracy);
            cdmaCircleOptions.a(0);
            cdmaCircleOptions.b(color);
            cdmaCircleOptions.a(true);
            accuracyCircle = googleMap.a(cdmaCircleOptions);
            if (accuracyCircle != null) {
                accuracyCircle.a(label + "\n" + latLngLabel);
            }

        }
    }

    private void showBlueAccuracyCircle(double lat, double lon, String label, int type, int accuracy,int accuracy2) {
        if(mapOverlaysEnabled) {
            String latLngLabel = "(" + formatLatLng(lat, lon) + ")";
            LatLng coord = new LatLng(lat, lon);

            // This works the same way as the yellow overlay, with separate fields so both overlays
            // can be shown at once.
            if(blueMarker != null || blueCircle != null) {
                clearLteMarkers();
            }
            if (accuracy < 0) {
                Log.e("showOverlayEF", "Negative accuracy " + accuracy);
                accuracy = 1;
            }
            polylineOptions.a(coord);
            polylineOptions.a(0.5f, 0.5f);
            polylineOptions.a(label);
            polylineOptions.b(latLngLabel);
            switch (type) {
                case 1:
                    polylineOptions.a(com.google.android.gms.maps.model.b.a(R.drawable.cat_blue_030));
                    break;
                case 2:
                    polylineOptions.a(com.google.android.gms.maps.model.b.a(R.drawable.cat_blue_150));
                    break;
                case 3:
                    polylineOptions.a(com.google.android.gms.maps.model.b.a(R.drawable.cat_blue_270));
                    break;
                default:
                    polylineOptions.a(com.google.android.gms.maps.model.b.a(R.drawable.cat_blue));
                    break;
            }
            blueMarker = googleMap.a(polylineOptions);
            if (debugLogging) {
                Log.i("showOverlayEF", label + " " + lat + " " + lon + " direction " + type + " accuracy " + accuracy);
            }

            int color = Color.argb(40, 40, 40, 250);
            blueCircleOptions.a(coord);
            blueCircleOptions.a((double) accuracy);
            blueCircleOptions.a(0);
            blueCircleOptions.b(color);
            blueCircleOptions.a(true);
            blueCircle = googleMap.a(blueCircleOptions);
            if (blueCircle != null) {
                blueCircle.a(label + "\n" + latLngLabel);
            }

        }
    }

    // Random RGB colour derived from the seed, with the given alpha in the top byte
    int seededColor(long seed, int alpha) {
        int rgba;
        // The shared Random is reseeded on every call, so the same seed always gives the same
        // colour. nextInt(16777216) gives 0..0xFFFFFF, which fills the low 24 bits. Alpha bits
        // above the lowest 8 are shifted out, and 0x80 produces a negative int (0x80xxxxxx).
        random.setSeed(seed);
        int k = random.nextInt(16777216);
        rgba = alpha << 24 | k;
        return rgba;
    }

    private void showTimingAdvanceOverlay(double lat, double lon, int type, String label, int cellKey, int rat) {
        LatLng coord = new LatLng(lat, lon);
        float radius=-1;

        // This overlay is skipped while accuracy2 is above 100, which does not happen at its
        // initial -1.
        if(accuracy2 > 100.) {
            return;
        }

        if (type < 0) {
            Log.e("showOverlayD", "Negative TimingAdvance " + type);
            type = 1;
        }

        // A repeat of the same cell and timing advance within 50 m of the last drawn point is
        // skipped. The last position changes only when a circle is drawn, so small moves add up
        // until they reach 50 m from that point.
        if(type==lastTimingAdvance && cellKey==lastCellKey){
            distanceMoved = distanceMeters(lastLatitude,lastLongitude,lat,lon);
            if(distanceMoved < 50.){
                return;
            }
        }

        // Without a trail, the previous circle is cleared so that only the newest one is held.
        if(!keepTimingAdvanceTrail) {
            if (circleB != null) {
                clearTimingAdvanceCircle();
            }
        }

        float x = 1;
        int color=0x80808080;
        // Radius is the per-RAT step times the timing advance. For example, RAT 1 with TA 3 gives
        // 554 * 3 = 1662 m, and RAT 4 with TA 2 gives 299.706 m. The colour is seeded from the
        // cell key with low bits dropped (divide by 3, >>8 or >>4), so keys that differ only in
        // those bits share a colour. Unknown RATs use fixed grey.
        switch (rat){
            case 1:
                x = 554.0f;
                color = seededColor(cellKey/3,0x80);
                radius=x*type;
                break;
            case 4:
                x = 149.853f;
                color = seededColor(cellKey>>8,0x80);
                radius=x*type;
                break;
            case 5:
                x = 117.0f;
                color = seededColor(cellKey>>4,0x80);
                radius=x*type;
                break;
            default:
                x = 149.853f;
                color = 0x80808080;
                radius=x*type;
                break;
        }
        // Timing advance 0 would give a zero radius, so half a step is used instead. For RAT 1
        // that is 277 m.
        if(type == 0){
            radius = x/2.f;
        }
        circleOptionsB.a(coord);
        circleOptionsB.a((double) radius);
        circleOptionsB.a(color);
        circleOptionsB.a(true);
        // This value falls as the timing advance grows. TA 0 gives 1282 and TA 10 gives 1272.
        circleOptionsB.a((float)(1282-type));
        circleB = googleMap.a(circleOptionsB);
        if (circleB != null) {
            // The label truncates the radius, so 299.706 m shows as "299 m".
            circleB.a(label+"\nTA " + type + ": " + ((int) radius) + " m");
        }
        // circles is used as a ring buffer. It must hold at least 256 entries, because the index
        // runs up to 255; a null array turns storage off. The slot about to be overwritten holds
        // the oldest circle, which is handled before its reference is replaced.
        if(keepTimingAdvanceTrail && circles != null) {
            if(circles[historyIndex]!=null) {
                circles[historyIndex].a(null);
                circles[historyIndex].a();
            }
            circles[historyIndex++] = circleB;
            if (historyIndex >= 256) {
                historyIndex = 0;
            }
        }
        // Last-drawn state is updated only after a circle is added. The early returns above leave
        // it as it was.
        lastLatitude = lat;
        lastLongitude = lon;
        lastCellKey = cellKey;
        lastTimingAdvance = type;
    }

    public void clearOverlays() {
        // The trail branch walks all 256 slots and nulls each one. Otherwise, only the single
        // current circle is handled.
        if(keepTimingAdvanceTrail && circles != null) {
            for (int i = 0; i < 256; i++) {
                if(circles[i]!=null) {
                    circles[i].a(null);
                    circles[i].a();
                    circles[i] = null;
                }
            }
        } else {
            circleB.a();
        }
        historyIndex=0;
        circleB = null;
        lastLongitude = 0;
        lastLatitude = 0;
        // Resetting to -1 makes the next showTimingAdvanceOverlay call draw regardless of
        // position.
        lastCellKey = -1;
        lastTimingAdvance = -1;
    }
}
