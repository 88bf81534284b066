package com.example.myandroid;
import android.os.AsyncTask;
import android.os.Build;
import android.support.a.a.k;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.util.Log;
import android.util.Pair;
import android.widget.TextView;

import com.example.myandroid.BaseStationLocator;
import com.google.android.gms.common.api.e;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.List;

public class CellTracker extends k implements e.b,
        e.c, com.google.android.gms.maps.e {

    /**
     * Static flags, so they also gate logging inside the static BaseStationLoader.
     */
    private static boolean debugLogging = false;

    private static boolean debugMenu = false;

    /**
     * -1 means no table is loaded yet, 0 means a table loaded with no stations. The lookups treat
     * the two cases differently.
     */
    private static int baseStationCount = -1;
    private static BaseStationLocator baseStationTable = null;

    /**
     * 0.0 in either coordinate means no known position. setLatLngFromCell then will not correct an
     * out-of-range base position.
     */
    private static double latitude = 0.0;
    private static double longitude = 0.0;
    private double baseLatitude;
    private double baseLongitude2;
    private double lteBaseLatitude;
    private double lteBaseLongitude;
    private boolean baseOnMap;
    private boolean baseFixed, baseFromTable, gsmBaseFound, lteBaseFound;

    private TextView cdmaGsmText = null;
    private TextView lteText = null;

    private int cellCountB = 0;

    private int cdmaSystemId = 0;
    private int cdmaNetworkId = 0;
    private int cdmaBaseStationId = 0;

    private int gsmLac = 0;
    private int gsmCid = 0;
    private int gsmPsc = -1;
    private int gsmSignalStrength = 99;
    private int gsmBitErrorRate = 99;
    private int gsmArfcn = -1;
    private int gsmBsic = -1;

    private int lteEarfcn = -1;
    private int lteTac = 0;
    private int lteCi = 0;

    private int lteSignalStrength = -1;
    private int lteRsrp = -1;
    private int lteRsrq = -1;
    /**
     * Unset is Integer.MAX_VALUE rather than -1 because -1 lies inside the accepted RSSNR range of
     * -200..300.
     */
    private int lteRssnr = Integer.MAX_VALUE;
    private int lteCqi = -1;
    private int lteTimingAdvance = -1;
    private int lteRsrpBoost = -1;

    private long connectionStartTime = 0L;
    private long lastSignalTime = 0L;

    /**
     * At least one integer digit and five decimals, so 0.5 prints as "0.50000" and -3.2 as
     * "-3.20000".
     */
    DecimalFormat latFormat = new DecimalFormat( "##0.00000" );
    DecimalFormat latLonFormat = new DecimalFormat( "##0.00000" );
    DecimalFormat longLatFormat = new DecimalFormat( "##0.000000" );
    DecimalFormat preciseLatLonFormat = new DecimalFormat( "##0.000000" );

    private Method timeStampTypeMethod = null;
    private Method timeStampStringMethod = null;
    private Method lteAsuMethod = null;
    private Method lteRsrpMethod = null;
    private Method lteRsrqMethod = null;
    private Method lteRssnrMethod = null;
    private Method lteCqiMethod = null;
    private Method lteRsrpBoostMethod = null;
    private Method tdScdmaDbmMethod = null;

    private Field lteSignalStrengthField = null;
    private Field lteRsrpField = null, lteRsrqField = null, lteRssnrField = null, lteCqiField = null;

    private Field gsmSignalStrengthField = null;
    private Field gsmBitErrorRateField = null;

    private Field wcdmaSignalStrengthField = null;
    private Field wcdmaBitErrorRateField = null;

    private SignalStrength signalStrength = null;

    // Last CDMA lookup request and its result
    int lastCdmaSystemId = -1;
    /**
     * Lookups reject IDs <= 0, so these -1 values never match a real request and the first lookup
     * always queries the table.
     */
    int lastCdmaNetworkId = -1;
    int lastCdmaBaseStationId = -1;
    boolean cdmaLookupFound = false;

    // Last GSM lookup request and its result
    int lastGsmMcc = -1;
    int lastGsmMnc = -1;
    int lastGsmLac = -1;
    int lastGsmCid = -1;
    boolean gsmLookupFound = false;

    // Last LTE lookup request and its result
    int lastLteMcc = -1;
    int lastLteMnc = -1;
    int lastLteTac = -1;
    int lastLteCi = -1;
    boolean lteLookupFound = false;

    /**
     * Loads base station tables off the UI thread into the static table and count.
     */
    public static class BaseStationLoader extends AsyncTask<String, Integer, Void> {

        @Override
        protected Void doInBackground(String... baseFileNames) {
            return loadBaseStations(baseFileNames);
        }

        protected Void loadBaseStations(String...baseFileNames) {
            for (String baseFileName : baseFileNames) {
                if (debugLogging)
                    Log.v("doMapLoadBackground", "baseFileName " + baseFileName + " (" + baseStationCount + ")");
                // Each file replaces the table and count, so with several files only the last
                // file's stations stay usable.
                baseStationTable = new BaseStationLocator(baseFileName);
                baseStationTable.setupStations(baseFileName);
                baseStationCount = baseStationTable.getStationCount();
                if (baseStationCount > 0) {
                    if (debugLogging)
                        Log.v("doMapLoadBackground", "Made table of " + baseStationCount + " base stations");
                } else if (debugLogging)
                    Log.v("doMapLoadBackground","No base station table");
            }
            return null;
        }
    }

    /**
     * Processes the CellInfo list, either from getAllCellInfo or from onCellInfoChanged.
     */
    private void processCellInfos2( List<CellInfo> cellInfos, boolean getAll ) {
        int count, cdmaCount, gsmCount, lteCount, wcdmaCount, registeredCount;
        boolean active;

        if ( ! getAll)
            Log.e("processCellInfos", " ******************************************** " + cellInfos);
        if ( cellInfos == null ) {
            if ( debugLogging)
                Log.w( "processCellInfos", "cellInfos is null (no connection?)" );
            return;
        }
        count = cellInfos.size();
        if ( count == 0 ) {
            if ( debugLogging)
                Log.w( "processCellInfos", "cellInfos has zero elements (no connection?)" );
            return;
        }
        if (debugLogging)
            Log.i( "processCellInfos", "cellInfos for " + count + " cells " + (getAll ? " (GetAllCellInfo)" : " (onCellInfoChanged)") + ":" );
        if ( debugMenu )
            writeCellString( "// processCellInfos" + " cellInfos for " + count + " cells " + (getAll ? " (GetAllCellInfo)" : " (onCellInfoChanged)") + ":\n" );
        signalStrength = null;
        registeredCount = cdmaCount = gsmCount = lteCount = wcdmaCount = 0;
        // On N and later a full list replaces the IDs, so a cell missing from it does not keep its
        // old CDMA/GSM/LTE identity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (getAll) {
                gsmCid = 0;
                gsmLac = 0;
                gsmPsc = -1;
                cdmaBaseStationId = 0;
                cdmaNetworkId = 0;
                cdmaSystemId = 0;
                lteCi = 0;
                lteTac = 0;
            }
        }
        // Index among the non-null cells
        int index = 0;
        for (CellInfo cellInfo : cellInfos) {
            if (cellInfo == null)
                continue;
            active = cellInfo.isRegistered();
            if ( active ) {
                registeredCount++;
            }
            // Overwritten for each cell, so after the loop both times hold the timestamp of the
            // last non-null cell.
            lastSignalTime = cellInfo.getTimeStamp();
            connectionStartTime = lastSignalTime;
            if ( timeStampTypeMethod != null && timeStampStringMethod != null) {
                // Only called when both reflected methods were found. The string it returns is not
                // kept.
                getTimeStampString(cellInfo);
            }
            if ( cellInfo instanceof CellInfoCdma) {
                processCdmaCellInfo((CellInfoCdma) cellInfo, index, cdmaCount, getAll);
                if ( active ) {
                    cdmaCount++;
                }
            }
            else if ( cellInfo instanceof CellInfoLte ) {
                processLteCellInfo((CellInfoLte) cellInfo, index, lteCount, getAll);
                if ( active ) {
                    lteCount++;
                }
            }
            else if ( cellInfo instanceof CellInfoGsm ) {
                processGsmCellInfo((CellInfoGsm) cellInfo, index, gsmCount, getAll);
                if ( active ) {
                    gsmCount++;
                }
            }
            else if (Build.VERSION.SDK_INT >= 18) {
                if ( cellInfo instanceof CellInfoWcdma ) {
                    processWcdmaCellInfo((CellInfoWcdma) cellInfo, index, wcdmaCount, getAll);
                    if (active) {
                        wcdmaCount++;
                    }
                }
            } else {
                cellCountB = 0;
                Log.e("processCellInfos", "CellInfo is class " + cellInfo.getClass());
                Log.e( "processCellInfos", "CellInfo " + index + (active ? " (reg) " : " (not reg) ") + cellInfo);
                gsmCid = 0;
                gsmLac = 0;
                gsmPsc = -1;
                cdmaBaseStationId = 0;
                cdmaNetworkId = 0;
                cdmaSystemId = 0;
                if ( debugLogging)
                    writeCellString( "// ERROR: processCellInfos " + cellInfo + "\n" );
            }
            index++;
        }
        if ( debugLogging) {
            if (registeredCount == 0) {
                Log.w("processCellInfos", "NO registered cells");
            }
            if (registeredCount > 2) {
                Log.w("processCellInfos", "More than two registered cells " + registeredCount + " ?");
            } else if (registeredCount > 1) {
                Log.i("processCellInfos", "Two registered cells");
            }
        }
        // Registered WCDMA cells are not counted here, so a WCDMA-only list still shows "no
        // registered cells" for CDMA/GSM.
        if ( cdmaCount == 0 && gsmCount == 0 ) {
            cdmaGsmText.setText( "CDMA/GSM (no registered cells)" );
            showCdmaBaseOnMap( false, 0, null );
        }
        if ( gsmCount == 0) {
            gsmBsic = -1;
            gsmArfcn = -1;
        }
        if ( lteCount == 0 ) {
            lteText.setText( "LTE  (no registered cells)" );
            showLteBaseOnMap(false, 0, null);
            lteEarfcn = -1;
        }
    }

    /**
     * Extract the timestamp type and string from the CellInfo, if supported
     *
     * @param cellInfo the CellInfo object
     * @return the timestamp string, or null on failure
     */
    private String getTimeStampString(CellInfo cellInfo) {
        String timeStampString = null;
        // Precondition: both reflected methods are non-null. Any failure, including a null or
        // non-Integer type, yields null.
        try {
            int timeStampType = (Integer) CellTracker.this.timeStampTypeMethod.invoke( cellInfo );
            timeStampString = (String) CellTracker.this.timeStampStringMethod.invoke( cellInfo, timeStampType );
        } catch ( Exception e ) {
            Log.e( "getTimeStampType", "Exception", e );
            timeStampString = null;
        }
        return timeStampString;
    }

    /**
     * Set the base station latitude and longitude, adjusting them with the last known position
     * when they are out of range.
     *
     * @param bsLat the latitude to use
     * @param bsLon the longitude to use
     * @return true if the latitude and longitude were set
     */
    private boolean setLatLngFromCell( int bsLat, int bsLon ) {
        int testBsLat, testBsLon;
        baseOnMap = false;
        baseFromTable = baseFixed = false;
        baseLongitude2 = baseLatitude = 0.0;
        // Both coordinates at Integer.MAX_VALUE, or both at 0, mean no position was reported.
        if ( ( bsLat == Integer.MAX_VALUE && bsLon == Integer.MAX_VALUE ) || ( bsLat == 0 && bsLon == 0 )) {
            return false;
        }
        // Bounds are ±90 and ±180 degrees in quarter arc-seconds: 90 × 3600 × 4 = 1296000 and 180
        // × 3600 × 4 = 2592000.
        if ( bsLat < -1296000 || bsLat > 1296000 || bsLon < -2592000 || bsLon > 2592000 ) {
            // A correction needs a known device position. Without one, an out-of-range value is
            // rejected.
            if ( bsLat != 0 && bsLat != Integer.MAX_VALUE && CellTracker.latitude != 0.0 && CellTracker.longitude != 0.0 ) {
                Pair<Integer, Integer> latampair = getCorrectedBaseStation(bsLat, CellTracker.latitude, CellTracker.longitude);
                testBsLat = latampair.first;
                testBsLon = latampair.second;
                baseLatitude = convertUnit(testBsLat);
                baseLongitude2 = convertUnit(testBsLon);
                baseOnMap = true;
                baseFixed = true;
                if ( debugLogging )
                    Log.w( "convertCdmaLatLng", "bsLat/bsLon Adjusted " + testBsLat + " " + testBsLon + " => " + baseLatitude + " " + baseLongitude2 );
                return true;
            } else {
                return false;
            }
        } else {
            baseLatitude = convertUnit( bsLat );
            baseLongitude2 = convertUnit( bsLon );
            baseOnMap = true;
            return true;
        }
    }

    /**
     * Lookup the latitude and longitude of a CDMA base station in the table of base stations.
     * A repeated request returns the previous result.
     *
     * @return true if the latitude and longitude were found in the table of base stations
     */
    private boolean lookupCdmaLatLng(int systemId, int networkId, int baseStationId) {
        // Invalid IDs return false without touching the cached request or result.
        if ( systemId <= 0 || networkId <= 0 || baseStationId <= 0 )
            return false;
        // The table loaded with no stations, so the result is recorded as not found.
        if ( baseStationCount == 0 ) {
            cdmaLookupFound = false;
            return false;
        }
        // The table is not loaded yet. The cache is left alone so the same IDs are looked up once
        // loading finishes.
        if ( baseStationCount < 0 || baseStationTable == null )
            return false;
        if ( systemId == lastCdmaSystemId && networkId == lastCdmaNetworkId && baseStationId == lastCdmaBaseStationId ) {
            if ( debugLogging )
                Log.w( "lookupCdmaLatLng", "Ignoring repeated CDMA lookup request for " + systemId + ":" + networkId + ":" + baseStationId + " " + ( cdmaLookupFound ? "" : "not " )  + "in table");
            return cdmaLookupFound;
        }
        // The request is cached before the query, so a miss for these IDs is not retried until
        // different IDs are asked for.
        lastCdmaSystemId = systemId;
        lastCdmaNetworkId = networkId;
        lastCdmaBaseStationId = baseStationId;
        // CDMA entries use 0 in the first key position, where GSM and LTE pass the MCC.
        Pair<Double, Double> coordinates = baseStationTable.findCoordinates( 0, systemId, networkId, baseStationId );
        double lat = coordinates.first;
        double lng = coordinates.second;
        // A 0.0 coordinate means not found. A station exactly on the equator or the prime meridian
        // is therefore treated as missing.
        if ( lat != 0.0 && lng != 0.0 ) {
            baseLatitude = lat;
            baseLongitude2 = lng;
            baseOnMap = true;
            baseFromTable = true;
            if ( debugLogging )
                Log.d( "lookupCdmaLatLng", systemId + ":" + networkId + ":" + baseStationId + " -> " + lat + " " + lng );
            cdmaLookupFound = true;
            return true;
        }
        baseFromTable = false;
        if ( debugLogging )
            Log.w( "lookupCdmaLatLng", systemId + ":" + networkId + ":" + baseStationId + " not in table" );
        cdmaLookupFound = false;
        return false;
    }

    /**
     * Lookup the latitude and longitude of a GSM base station in the table of base stations.
     * A repeated request returns the previous result.
     *
     * @return true if the latitude and longitude were found in the table of base stations
     */
    private boolean lookupGsmLatLng(int mcc, int mnc, int lac, int cid) {
        if ( mcc <= 0 || mnc <= 0 || lac <= 0 || cid <= 0 )
            return false;
        if ( baseStationCount == 0 ) {
            gsmLookupFound = false;
            return false;
        }
        if ( baseStationCount < 0 || baseStationTable == null )
            return false;
        if ( mcc == lastGsmMcc && mnc == lastGsmMnc && lac == lastGsmLac && cid == lastGsmCid ) {
            if ( debugLogging )
                Log.w( "lookupGsmLatLng", "Ignoring repeated GSM lookup request for " + mcc + ":" + mnc + " " + lac + ":" + cid + " " + ( gsmLookupFound ? "" : "not " ) + "in table" );
            return gsmLookupFound;
        }
        lastGsmMcc = mcc;
        lastGsmMnc = mnc;
        lastGsmLac = lac;
        lastGsmCid = cid;
        Pair<Double, Double> coordinates = baseStationTable.findCoordinates( mcc, mnc, lac, cid );
        double lat = coordinates.first;
        double lng = coordinates.second;
        if ( lat != 0.0 && lng != 0.0 ) {
            baseLatitude = lat;
            baseLongitude2 = lng;
            gsmBaseFound = true;

            if ( debugLogging )
                Log.d( "lookupGsmLatLng", mcc + ":" + mnc + " " + lac + ":" + cid + " -> " + lat + " " + lng );
            gsmLookupFound = true;
            return true;
        }
        gsmBaseFound = false;
        if ( debugLogging )
            Log.w( "lookupGsmLatLng", mcc + ":" + mnc + " " + lac + ":" + cid + " not in table" );
        gsmLookupFound = false;
        return false;
    }

    /**
     * Lookup the latitude and longitude of an LTE base station in the table of base stations.
     * A repeated request returns the previous result.
     *
     * @return true if the latitude and longitude were found in the table of base stations
     */
    private boolean lookupLteLatLng(int mcc, int mnc, int tac, int ci) {
        if ( mcc <= 0 || mnc <= 0 || tac <= 0 || ci <= 0 )
            return false;
        if ( baseStationCount == 0 ) {
            lteLookupFound = false;
            return false;
        }
        if ( baseStationCount < 0 || baseStationTable == null )
            return false;
        if ( mcc == lastLteMcc && mnc == lastLteMnc && tac == lastLteTac && ci == lastLteCi ) {
            if ( debugLogging )
                Log.w( "lookupLteLatLng", "Ignoring repeated LTE lookup request for " + mcc + ":" + mnc + " " + tac + ":" + ci + " " + ( lteLookupFound ? "" : "not " )  + "in table");
            return lteLookupFound;
        }
        lastLteMcc = mcc;
        lastLteMnc = mnc;
        lastLteTac = tac;
        lastLteCi = ci;
        Pair<Double, Double> coordinates = baseStationTable.findCoordinates( mcc, mnc, tac, ci );
        double lat = coordinates.first;
        double lng = coordinates.second;
        if ( lat != 0.0 && lng != 0.0 ) {
            lteBaseLatitude = lat;
            lteBaseLongitude = lng;
            lteBaseFound = true;
            if ( debugLogging )
                Log.d( "lookupLteLatLng", mcc + ":" + mnc + " " + tac + ":" + ci + " -> " + lat + " " + lng );
            lteLookupFound = true;
            return true;
        }
        lteBaseFound = false;
        if ( debugLogging)
            Log.w( "lookupLteLatLng", mcc + ":" + mnc + " " + tac + ":" + ci + " not in table" );
        lteLookupFound = false;
        return false;
    }

    /**
     * A reflected method that was not found leaves its field at the previous value. One exception
     * stops all later invocations, which also keep their old values.
     */
    void extractSignalStrength(SignalStrength sigStr) {
        int errCount = 0;
        try {
            if (CellTracker.this.lteAsuMethod != null)
                lteSignalStrength = (Integer) CellTracker.this.lteAsuMethod.invoke( sigStr );
            if (CellTracker.this.lteRsrpMethod != null)
                lteRsrp = (Integer) CellTracker.this.lteRsrpMethod.invoke( sigStr );
            if (CellTracker.this.lteRsrqMethod != null)
                lteRsrq = (Integer) CellTracker.this.lteRsrqMethod.invoke( sigStr );
            if (CellTracker.this.lteRssnrMethod != null)
                lteRssnr = (Integer) CellTracker.this.lteRssnrMethod.invoke( sigStr );
            if (CellTracker.this.lteCqiMethod != null)
                lteCqi = (Integer) CellTracker.this.lteCqiMethod.invoke( sigStr );
            if (CellTracker.this.lteRsrpBoostMethod != null) {
                lteRsrpBoost = (Integer) CellTracker.this.lteRsrpBoostMethod.invoke(sigStr);
            }
            if (CellTracker.this.tdScdmaDbmMethod != null) {
                int scdmaSigStr = (Integer) CellTracker.this.tdScdmaDbmMethod.invoke(sigStr);
                if ( debugLogging && scdmaSigStr != Integer.MAX_VALUE)
                    Log.w("extractSigStrLteSS", "TD-SCDMA Dbm " + scdmaSigStr + "!");
            }
        } catch (Exception e) {
            Log.e("extractSigStrLteSS", "Exception " + sigStr, e);
        }
        // Range checks run only when the ASU value is known (not 99 or Integer.MAX_VALUE).
        // errCount affects only which log level is used.
        if ( lteSignalStrength != 99 && lteSignalStrength != Integer.MAX_VALUE ) {
            if ( lteSignalStrength < 0 || lteSignalStrength > 31 )
                errCount++;
            if ( lteRsrp < -140 || lteRsrp > -44 )
                errCount++;
            if ( lteRsrq < -20 || lteRsrq > -3 )
                errCount++;
            if ( lteRssnr < -200 || lteRssnr > 300 )
                errCount++;
            if ( lteCqi < 0 || lteCqi > 15 )
                errCount++;
        }
        if ( debugLogging && ( CellTracker.this.lteAsuMethod == null || CellTracker.this.lteRsrpMethod == null || CellTracker.this.lteRsrqMethod == null || CellTracker.this.lteRssnrMethod == null || CellTracker.this.lteCqiMethod == null ) ) {
            Log.w("extractSigStrLteSS", "missing getLte methods in SignalStrength");
        }
        if ( lteSignalStrength != 99 && lteSignalStrength != Integer.MAX_VALUE && lteRsrp != Integer.MAX_VALUE && lteRsrq != Integer.MAX_VALUE && debugLogging ) {
            if (errCount != 0)
                Log.e("extractSigStrLteSS", "SignalStrength " + lteSignalStrength + " RSRP " + lteRsrp + " RSRQ " + lteRsrq + " RSSNR " + lteRssnr + " CQI " + lteCqi);
            else if (debugLogging)
                Log.i("extractSigStrLteSS", "SignalStrength " + lteSignalStrength + " RSRP " + lteRsrp + " RSRQ " + lteRsrq + " RSSNR " + lteRssnr + " CQI " + lteCqi);
        }
        // Integer.MAX_VALUE marks an unavailable value
        if ( lteSignalStrength == Integer.MAX_VALUE || lteSignalStrength == 0)
            lteSignalStrength = 99;
        if ( lteRsrp == Integer.MAX_VALUE)
            lteRsrp = -1;
        if ( lteRsrq == Integer.MAX_VALUE)
            lteRsrq = -1;
        if ( lteRssnr == Integer.MAX_VALUE)
            lteRssnr = Integer.MAX_VALUE;
        if ( lteCqi == Integer.MAX_VALUE)
            lteCqi = -1;
        // Timing advance is normalized here too, although this method does not read it.
        if (lteTimingAdvance == Integer.MAX_VALUE )
            lteTimingAdvance = -1;
    }

    void extractLteSignalStrength(CellSignalStrengthLte cellSigStrength) {
        int errCount = 0;
        // From O on, the public getters are used. Earlier releases read the values through the
        // reflected fields, and a field that was not found keeps its previous value.
        lteTimingAdvance = cellSigStrength.getTimingAdvance();
        if ( Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ) {
            lteRsrp = cellSigStrength.getRsrp();
            lteRsrq = cellSigStrength.getRsrq();
            lteRssnr = cellSigStrength.getRssnr();
            lteCqi = cellSigStrength.getCqi();
        } else {
            try {
                if ( lteRsrpField != null )
                    lteRsrp = (Integer) lteRsrpField.get( cellSigStrength );
                if ( lteRsrqField != null )
                    lteRsrq = (Integer) lteRsrqField.get( cellSigStrength );
                if ( lteRssnrField != null )
                    lteRssnr = (Integer) lteRssnrField.get( cellSigStrength );
                if ( lteCqiField != null )
                    lteCqi = (Integer) lteCqiField.get( cellSigStrength );
            } catch ( Exception e ) {
                Log.e( "extractSigStrLte", "Fields LTE " + cellSigStrength, e );
            }
        }
        try {
            // The ASU value is always read through reflection, whatever the SDK level.
            if ( lteSignalStrengthField != null ) {
                lteSignalStrength = (Integer) lteSignalStrengthField.get( cellSigStrength );
            }
        } catch ( Exception e ) {
            Log.e( "extractSigStrLte", "Fields LTE " + cellSigStrength, e );
        }
        // Range checks and errCount are only used when debugLogging is on. Timing advance is
        // accepted in 0..1282.
        if ( lteSignalStrength != 99 && lteSignalStrength != Integer.MAX_VALUE && debugLogging ) {
            if ( lteSignalStrength < 0 || lteSignalStrength > 31 )
                errCount++;
            if ( lteRsrp < -140 || lteRsrp > -44 )
                errCount++;
            if ( lteRsrq < -20 || lteRsrq > -3 )
                errCount++;
            if ( lteRssnr < -200 || lteRssnr > 300 )
                errCount++;
            if ( lteCqi < 0 || lteCqi > 15 )
                errCount++;
            if ( lteTimingAdvance < 0 || lteTimingAdvance > 1282 )
                errCount++;
            if (errCount != 0)
                Log.e("extractSigStrLte", "SignalStrength " + lteSignalStrength + " RSRP " + lteRsrp + " RSRQ " + lteRsrq + " RSSNR " + lteRssnr + " CQI " + lteCqi + " TA " + lteTimingAdvance);
            else
                Log.i("extractSigStrLte", "SignalStrength " + lteSignalStrength + " RSRP " + lteRsrp + " RSRQ " + lteRsrq + " RSSNR " + lteRssnr + " CQI " + lteCqi + " TA " + lteTimingAdvance);
        }
        if ( lteSignalStrength == Integer.MAX_VALUE || lteSignalStrength == 0)
            lteSignalStrength = 99;
        if ( lteRsrp == Integer.MAX_VALUE)
            lteRsrp = -1;
        if ( lteRsrq == Integer.MAX_VALUE)
            lteRsrq = -1;
        if ( lteRssnr == Integer.MAX_VALUE)
            lteRssnr = Integer.MAX_VALUE;
        if ( lteCqi == Integer.MAX_VALUE)
            lteCqi = -1;
    }

    /**
     * A field that was not found, or an exception, leaves the previous GSM value in place.
     */
    void extractGsmSignalStrength(CellSignalStrengthGsm cellSigStrength) {
        try {
            if ( gsmSignalStrengthField != null ) {
                gsmSignalStrength = (Integer) gsmSignalStrengthField.get( cellSigStrength );
            }
            if ( gsmBitErrorRateField != null ) {
                gsmBitErrorRate = (Integer) gsmBitErrorRateField.get( cellSigStrength );
            }
        } catch ( Exception e ) {
            Log.e( "extractSigStrGsm", "Fields GSM " + cellSigStrength, e );
        }
    }

    /**
     * WCDMA values go into the GSM fields, so whichever of GSM or WCDMA was processed last sets
     * the shared signal strength and bit error rate.
     */
    void extractWcdmaSignalStrength(CellSignalStrengthWcdma cellSigStrength) {
        try {
            if ( wcdmaSignalStrengthField != null ) {
                gsmSignalStrength = (Integer) wcdmaSignalStrengthField.get( cellSigStrength );
            }
            if ( wcdmaBitErrorRateField != null ) {
                gsmBitErrorRate = (Integer) wcdmaBitErrorRateField.get( cellSigStrength );
            }
        } catch ( Exception e ) {
            Log.e( "extractSigStrWcdma", "Fields WCDMA " + cellSigStrength, e );
        }
    }

    /**
     * Five decimals, for example 12.3456789 prints as "12.34568".
     */
    private String formatLatLng(double latitude, double longitude) {
        return latFormat.format(latitude) + " " + latLonFormat.format(longitude);
    }

    /**
     * Six decimals, for example 12.3456789 prints as "12.345679".
     */
    private String formatPreciseLatLng(double latitude, double longitude) {
        return longLatFormat.format(latitude) + " " + preciseLatLonFormat.format(longitude);
    }

}
