package com.example.myandroid;
import android.os.AsyncTask;
import android.os.Build;
import android.support.a.a.k;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.widget.Toast;

import com.example.myandroid.stations.BaseStationTable;
import com.google.android.gms.common.api.e;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.List;

/**
 * Tracks the serving cell location, signal strengths and data connection state from telephony
 * callbacks. It shows them and appends rows to the cell file when cellEnabled is set.
 */
public class CellTracker extends k
        implements e.b, e.c, com.google.android.gms.maps.e {
    // Set this to true For logcat debugging messages
    static private boolean debugLogging = false;
    // Set this to true to write cell records to the cell file
    static private boolean cellEnabled = true;
    // Set this to true to hear a tone when the data state changes
    static private boolean soundEnabled = false;
    // Set this to true to record listener events as comments
    static private boolean debugMenu = false;
    public static File primaryFile = null;
    public static File secondaryFile = null;
    /**
     * Bits set in sectorMask are ignored when deciding whether two cell IDs belong to the same
     * site.
     */
    private int sectorMask;
    private int cdmaGsmLineId;
    private int lastSectorDigit;
    private int lteSectorDigit;
    private boolean baseOnMap;
    private boolean baseFixed;
    private boolean baseFromTable;
    private boolean gsmBaseFound;
    private boolean lteBaseFound;
    private double cdmaMapLatitude;
    private double cdmaMapLongitude;
    private int accuracy;
    private boolean cdmaRegistered;
    private boolean cdmaRegisteredPending;
    private double lastLatitude2;
    private double lastLongitude2;
    private int lteAccuracy;
    private boolean lteRegistered;
    private boolean lteRegisteredPending;
    private TelephonyManager telephonyManager = null;
    private int cellPhoneType = 0;
    private String networkOperator = "";
    private int networkMcc = -1;
    private int networkMnc = -1;
    private int lastMnc = -1;
    private boolean gsmPhone = false;
    private boolean signalIsGsm = false;
    private boolean isLte = false;
    private boolean wasLte = false;
    private int cdmaSystemId = 0;
    private int cdmaNetworkId = 0;
    private int cdmaBaseStationId = 0;
    private int lastSystemId = 0;
    private int lastNetworkId = 0;
    private int lastBaseStationId = 0;
    private int sectorChange = 0;
    /**
     * Integer.MAX_VALUE marks unknown. gsmSignalDbm also holds the CDMA base station latitude, and
     * baseLongitude its longitude.
     */
    private int gsmSignalDbm = Integer.MAX_VALUE;
    private int baseLongitude = Integer.MAX_VALUE;
    private int cdmaDbm2 = -120;
    private int cdmaEcio = -160;
    private int gsmLac = 0;
    private int gsmCid = 0;
    private int gsmPsc = -1;
    private int lastLac = 0;
    private int lastCid = 0;
    private int gsmSignalStrength = 99;
    private int gsmBitErrorRate = 99;
    private int evdoDbm = -120;
    private int evdoEcio = -160;
    private int evdoSnr = -1;
    private int lteTac = 0;
    private int lteCi = 0;
    private int ltePci = 0;
    private int lteRsrp = -1;
    private int lteRsrq = -1;
    private int lteCqi = -1;
    private int lteRssnr = Integer.MAX_VALUE;
    private int lteSignalStrength = -1;
    private int cellIdentity = 0;
    private int dataState = 0;
    private int repeatLocationCount = 0;
    private int repeatSignalCount = 0;
    private long lastUpdateTime = 0L;
    private long connectionStartTime = 0L;
    private long lastSignalTime = 0L;
    private long lastDataTime = 0L;
    private FileOutputStream cellFileStream = null;
    DecimalFormat latLonFormat = new DecimalFormat("##0.00000");
    DecimalFormat preciseLatLonFormat = new DecimalFormat("##0.000000");
    DecimalFormat distanceFormat = new DecimalFormat("#0.00");
    private Method cellIdMethod = null;
    private Method lteTacMethod = null;
    private SignalStrength signalStrength = null;
    private CellLocation cellLocation = null;
    int selectedIndex = -1;
    int defaultCount = 27;
    String ipLookupUrl = "http://www.icanhazip.com";

    /**
     * Loads base station tables off the UI thread. Each file replaces the static table, so after
     * several names only the last file's table and count remain. The parameters must be a String
     * array, or the cast fails.
     */
    public static class BaseStationLoader extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] fileNames) {
            return loadBaseStations((String[]) fileNames);
        }

        protected Void loadBaseStations(String... baseFileNames) {
            for (String baseFileName : baseFileNames) {
                if (debugLogging)
                    Log.v("doMapLoadBackground", "baseFileName " + baseFileName + " (" + baseStationCount + ")");
                baseStationTable = new BaseStationTable(baseFileName);
                baseStationTable.setupStations(baseFileName);
                baseStationCount = baseStationTable.getStationCount();
                if (baseStationCount > 0) {
                    if (debugLogging)
                        Log.v("doMapLoadBackground", "Made table of " + baseStationCount + " base stations");
                } else if (debugLogging)
                    Log.v("doMapLoadBackground", "No base station table");
            }
            return null;
        }
    }

    /**
     * Each callback ignores null input, updates the shared cell state, refreshes the display lines
     * and may write a cell row.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCellLocationChanged(CellLocation c) {
            int cellId, lac, psc;
            super.onCellLocationChanged(c);
            if (c == null) {
                if (debugLogging)
                    Log.w("onCellLocationChanged", "Null cellLocation?");
                if (debugMenu)
                    writeCellString("// " + "onCellLocationChanged" + " Null cellLocation\n");
                return;
            } else if (!c.equals(cellLocation) || repeatLocationCount++ >= 8) {
                repeatLocationCount = 0;
            } else if (c instanceof GsmCellLocation) {
                if (debugLogging)
                    Log.w("onCellLocationChanged", "Ignoring repeated GSM cell location " + ((GsmCellLocation) c));
                return;
            } else if (c instanceof CdmaCellLocation) {
                if (debugLogging)
                    Log.w("onCellLocationChanged", "Ignoring repeated CDMA cell location " + ((CdmaCellLocation) c));
                return;
            }
            if (debugLogging)
                Log.v("onCellLocationChanged", "CellLocation:     " + c);
            cellLocation =  c;
            // One timestamp is used for both fields, so they stay equal.
            connectionStartTime = lastUpdateTime = System.currentTimeMillis();
            // Both base coordinates are reset to the MAX_VALUE unknown marker for each new
            // location, so a GSM cell never keeps a CDMA base position.
            baseLongitude = gsmSignalDbm = Integer.MAX_VALUE;
            baseFixed = baseFromTable = false;
            networkOperator = telephonyManager.getNetworkOperator();
            parseOperator(networkOperator, false);

            int type;
            if ( c instanceof GsmCellLocation )
            {
                GsmCellLocation gsmCellLocation =  (GsmCellLocation) c;
                if (debugLogging)
                    Log.v("onCellLocationChanged", "GsmCellLocation:  " + gsmCellLocation);
                if (debugMenu)
                    writeCellString("// (GSM) onCellLocationChanged " + gsmCellLocation + "\n");
                cellId = gsmCellLocation.getCid();
                // MAX_VALUE is folded into -1, so the all-unknown test below treats both markers
                // alike.
                if (cellId == Integer.MAX_VALUE) cellId = -1;
                lac = gsmCellLocation.getLac();
                if (lac == Integer.MAX_VALUE) lac = -1;
                psc = gsmCellLocation.getPsc();
                if (lac == -1 && cellId == -1 && psc == -1) {
                    Log.e("onCellLocationChanged", "Ignoring worthless GSM cell ID " + gsmCellLocation);
                    return;
                } else {
                    // An unknown PSC is handled as a GSM cell (type 1). A known PSC is handled as
                    // LTE (type 4) and feeds the LTE sector guess.
                    if (psc == -1 || psc == Integer.MAX_VALUE) {
                        cdmaGsmLineId = guessSectorGsm(cellId);
                        if (debugLogging)
                            Log.w("onCellLocationChanged", "PhoneType " + networkTypeName(1) + " sectorDigit " + cdmaGsmLineId + " (CID " + cellId + ")");
                        type = 1;
                        gsmBaseFound = lookupGsmLatLng(networkMcc, networkMnc, lac, cellId);
                        cdmaSystemId = cdmaNetworkId = cdmaBaseStationId = 0;
                        if (psc == Integer.MAX_VALUE)
                            psc = -1;
                        // A sector step is only computed within the same LAC and with a positive
                        // sector digit; otherwise it is reset to 0. An unchanged CID leaves
                        // sectorChange as it was.
                        if (lac == lastLac && cdmaGsmLineId > 0) {
                            if (cellId != lastCid) {
                                // CIDs that differ in bits outside sectorMask are treated as
                                // different sites, so no sector step is reported.
                                if (((lastCid ^ cellId) & ~sectorMask) != 0) {
                                    sectorChange = 0;
                                } else {
                                    // The digit difference is wrapped to -1..1 for three sectors.
                                    // Last 3 and new 1 gives -2 + 3 = 1; last 1 and new 3 gives 2
                                    // - 3 = -1.
                                    sectorChange = cdmaGsmLineId - lastSectorDigit;
                                    if (sectorChange < -1)
                                        sectorChange += 3;
                                    else if (sectorChange > 1)
                                        sectorChange -= 3;
                                }
                            }
                        } else
                            sectorChange = 0;
                    } else {
                        Log.w("onCellLocationChanged", "LAC " + lac + " CID " + cellId + " PSC " + psc + " LTE?");
                        type = 4;
                        lteSectorDigit = guessSectorLte(cellId, psc);
                        if (debugLogging)
                            Log.w("onCellLocationChanged", "PhoneType " + networkTypeName(4) + " sectorDigit " + lteSectorDigit + " (CID " + cellId + ")");
                        lteBaseFound = lookupLteLatLng(networkMcc, networkMnc, lac, cellId);
                    }
                    // Lookups are requested only for a positive LAC and CID. The previous position
                    // is zeroed and accuracy set to -1 before each request. LTE results use fields
                    // separate from the GSM and CDMA ones.
                    if (lac > 0 && cellId > 0) {
                        if (type == 4) {
                            lastLatitude2 = lastLongitude2 = 0;
                            lteAccuracy = -1;
                            lteRegistered = lteRegisteredPending = true;
                            requestMmapLocation(networkMcc, networkMnc, lac, cellId, 4);
                        } else {
                            cdmaMapLatitude = cdmaMapLongitude = 0;
                            accuracy = -1;
                            cdmaRegistered = cdmaRegisteredPending = true;
                            requestMmapLocation(networkMcc, networkMnc, lac, cellId, 1);
                        }
                    }
                    // Compare before updating lastMnc and lastLac, so each network change is
                    // logged once.
                    if (networkMnc != lastMnc || lac != lastLac) {
                        logNetworkInfo();
                        lastMnc = networkMnc;
                        lastLac = lac;
                    }
                    // These are stored after the sector-change calculation, which reads the
                    // previous values.
                    lastCid = cellId;
                    lastSectorDigit = cdmaGsmLineId;
                    if (lac > 0 && cellId > 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // On API 24 and later, keep GSM and LTE values apart
                            if (type == 1) {
                                gsmLac = lac;
                                gsmCid = cellId;
                                gsmPsc = psc;
                            } else if (type == 4) {
                                lteTac = lac;
                                lteCi = cellId;
                                ltePci = psc;
                            }
                        } else {
                            // Older SDKs: remember the values from getCellLocation here
                            gsmLac = lac;
                            gsmCid = cellId;
                            gsmPsc = psc;
                        }
                    }
                }
            }
            else if ( c instanceof CdmaCellLocation )
            {
                CdmaCellLocation cdmaCellLocation =  (CdmaCellLocation) c;
                if (debugLogging) Log.v("onCellLocationChanged", "CdmaCellLocation: " + cdmaCellLocation);
                if (debugMenu) writeCellString("// (CDMA) onCellLocationChanged " + cdmaCellLocation + "\n");
                // In this branch cellId, lac and psc hold the base station, network and system
                // IDs, and gsmSignalDbm holds the base station latitude.
                cellId = cdmaCellLocation.getBaseStationId();
                lac = cdmaCellLocation.getNetworkId();
                psc = cdmaCellLocation.getSystemId();
                gsmSignalDbm = cdmaCellLocation.getBaseStationLatitude();
                baseLongitude = cdmaCellLocation.getBaseStationLongitude();
                if (psc == -1 && lac == -1 && cellId == -1) {
                    Log.e("onCellLocationChanged", "Ignoring worthless CDMA cell ID" + cdmaCellLocation);
                    baseOnMap = false;
                    return;
                }
                // On API 26 and later, the CDMA base coordinates are swapped when both are known
                // and the latitude is either outside ±1296000 or negative while the longitude is
                // positive. The units are quarter seconds, so 1296000 is 90 × 3600 × 4, which is
                // 90 degrees.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                        gsmSignalDbm != Integer.MAX_VALUE &&
                        baseLongitude != Integer.MAX_VALUE &&
                        (gsmSignalDbm > 1296000 ||
                                gsmSignalDbm < -1296000 ||
                                (gsmSignalDbm < 0 && baseLongitude > 0))) {
                    if (debugLogging)
                        Log.e("onCellLocationChanged", "Interchanged latitude " + gsmSignalDbm + " and longitude " + baseLongitude);
                    // Latitude and longitude look interchanged, swap them back
                    int temp = baseLongitude;
                    baseLongitude = gsmSignalDbm;
                    gsmSignalDbm = temp;
                }
                // Latitude must lie within ±1296000 and longitude within ±2592000 (180 degrees in
                // quarter seconds). Anything outside, including the MAX_VALUE unknown marker,
                // keeps the base off the map at this point.
                if (gsmSignalDbm < -1296000 || gsmSignalDbm > 1296000 || baseLongitude < -2592000 || baseLongitude > 2592000) {
                    if (gsmSignalDbm == 0 && baseLongitude == 0) {
                        baseOnMap = false;
                    } else {
                        baseOnMap = false;
                    }
                } else baseOnMap = true;
                // Below API 21 the LTE TAC and CI are read by reflection when the methods were
                // found. Any failure, including a result that is not an Integer, is logged and
                // leaves the previous values.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        if (lteTacMethod != null)
                            lteTac = (int) lteTacMethod.invoke(cdmaCellLocation);
                        if (cellIdMethod != null)
                            lteCi = (int) cellIdMethod.invoke(cdmaCellLocation);
                        if (lteTacMethod != null && cellIdMethod != null && debugLogging)
                            Log.w("onCellLocationChanged", "TAC: " + lteTac + " CI: " + lteCi);
                    } catch (Exception e) {
                        Log.e("onCellLocationChanged", "LTE methods TAC or CI " + cdmaCellLocation, e);
                    }
                }
                // The result of setLatLngFromCell replaces the range check above, and a hit from
                // lookupCdmaLatLng then forces the base onto the map.
                baseOnMap = setLatLngFromCell(gsmSignalDbm,baseLongitude);
                if (lookupCdmaLatLng(psc, lac, cellId))
                    baseOnMap = true;
                // A CDMA location clears the GSM identifiers, as the GSM branch clears the CDMA
                // ones.
                gsmLac = gsmCid = 0;
                gsmPsc = -1;
                type = 2;
                cdmaGsmLineId = guessSectorCdma(psc,cellId);
                // The CDMA sector step needs the same system and network IDs. The CIDs are
                // compared outside sectorMask, and the difference is wrapped as in the GSM branch.
                boolean b = psc == lastSystemId && lac == lastNetworkId;
                if (b && cdmaGsmLineId > 0) {
                    if (cellId != lastBaseStationId) {
                        if (((lastBaseStationId ^ cellId) & ~sectorMask) == 0) {
                            sectorChange = cdmaGsmLineId - lastSectorDigit;
                            if (sectorChange < -1)
                                sectorChange += 3;
                            else if (sectorChange > 1)
                                sectorChange -= 3;
                        } else
                            sectorChange = 0;
                    }
                }
                else {
                    sectorChange = 0;
                }
                if (psc > 0 && lac > 0 && cellId > 0) {
                    cdmaMapLatitude = cdmaMapLongitude = 0;
                    accuracy = -1;
                    cdmaRegistered = cdmaRegisteredPending = true;
                    // The system ID goes in the MNC slot for CDMA lookups.
                    requestMmapLocation(networkMcc, psc, lac, cellId, 2);
                }
                if (psc != lastSystemId || lac != lastNetworkId) {
                    logNetworkInfo();
                    lastSystemId = psc;
                    lastNetworkId = lac;
                }
                lastBaseStationId = cellId;
                lastSectorDigit = cdmaGsmLineId;
                cellPhoneType = 2;
                if (psc > 0 && cellId > 0 && cellId > 0) {
                    cdmaSystemId = psc;
                    cdmaNetworkId = lac;
                    cdmaBaseStationId = cellId;
                }
            } else {
                // An unrecognized location class clears both GSM and CDMA identifiers. It returns
                // before any display update, map update or file row.
                Log.wtf("onCellLocationChanged", "Not GSM or CDMA class " + c.getClass());
                Log.wtf("onCellLocationChanged", "Not an instance of CdmaCellLocation or GsmCellLocation " + c);
                if (debugMenu)
                    writeCellString("// onCellLocationChanged " + c + "\n");
                if (debugLogging) Log.e("onCellLocationChanged", "GSM reset: " + gsmLac + ":" + gsmCid + " " + gsmPsc);
                gsmLac = gsmCid = 0;
                gsmPsc = -1;
                if (debugLogging) Log.e("onCellLocationChanged", "CDMA reset: " + cdmaSystemId + ":" + cdmaNetworkId + ":" + cdmaBaseStationId);
                cdmaNetworkId = cdmaSystemId = cdmaBaseStationId = 0;
                cellPhoneType = 0;
                if (debugLogging)
                    writeCellString("// ERROR: onCellLocationChanged " + c + "\n");
                return;
            }
            if (cellPhoneType == 2 || cellPhoneType == 1) {
                updateLine1(true);
                updateLine6(2);
            }
            // Only CDMA locations update the base station marker. keyID stays null when the base
            // is off the map.
            if (type == 2) {
                String keyID = null;
                if (baseOnMap)
                    keyID = makeId(2);
                showCdmaBaseOnMap(baseOnMap, cdmaGsmLineId, keyID);
            }
            if (cellEnabled && cellFileStream != null) {
                writeCellRow(WriteReason.BASE);
            }
            scheduleCellInfoUpdate("onCellLocationChanged",5);
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength s) {
            super.onSignalStrengthsChanged(s);
            String densityString;
            if (s == null) {
                if (debugLogging) Log.w("onSigStrChanged", "signalStrenghts null");
                return;
            }
            signalIsGsm = s.isGsm();
            // The label combines signal type and phone type. A GSM signal on a non-GSM phone is
            // shown as LTE, and a non-GSM signal on a GSM phone as unknown.
            if (signalIsGsm)
                densityString = gsmPhone ? "(GSM)" : "(LTE)";
            else
                densityString = gsmPhone ? "???" : "(CDMA)";
            // The repeat rule is the same as for locations: up to eight identical reports are
            // dropped and the ninth is processed.
            if (!s.equals(signalStrength) || repeatSignalCount++ >= 8) {
                repeatSignalCount = 0;
                if (debugLogging)
                    Log.v("onSigStrChanged", s.toString() + " " + densityString);
                signalStrength = s;
                if (debugMenu)
                    writeCellString("// onSigStrChanged " + s + "\n");
            } else {
                if (debugLogging) Log.w("onSigStrChanged", "Ignoring repeated Signal Strengths" + s);
                return;
            }
            lastSignalTime = lastUpdateTime = System.currentTimeMillis();
            gsmSignalStrength = s.getGsmSignalStrength();
            // Negative or MAX_VALUE readings fall back to 99, the field's initial value.
            if (gsmSignalStrength == Integer.MAX_VALUE || gsmSignalStrength < 0)
                gsmSignalStrength = 99;
            gsmBitErrorRate = s.getGsmBitErrorRate();
            if (gsmBitErrorRate == Integer.MAX_VALUE || gsmBitErrorRate < 0)
                gsmBitErrorRate = 99;
            cdmaDbm2 = s.getCdmaDbm();
            cdmaEcio = s.getCdmaEcio();
            evdoDbm = s.getEvdoDbm();
            evdoSnr = s.getEvdoSnr();
            // -1 matches the initial value of evdoSnr.
            if (evdoSnr == Integer.MAX_VALUE)
                evdoSnr = -1;
            evdoEcio = s.getEvdoEcio();
            extractSignalStrength(s);
            // LTE is decided by the network type last reported to onDataConnectionStateChanged. 13
            // is TelephonyManager.NETWORK_TYPE_LTE.
            boolean b = cellIdentity == 13;
            if (b != isLte && debugLogging)
                Log.w("onSigStrChanged", "bIsLte " + isLte + " (NetworkType)");
            isLte = b;
            updateLine1(false);
            updateLine2();
            updateLine3(true);
            // The LTE lines are redrawn while on LTE and once more on the first update after
            // leaving it, because wasLte is only updated further down.
            if (isLte) {
                showNetworkLine();
                showLteSignalLine(false, false, false);
            } else if (wasLte) {
                showNetworkLine();
                showLteSignalLine(false, false, false);
            }
            if (cellEnabled && cellFileStream != null) {
                writeCellRow(WriteReason.SSI);
            }
            wasLte = isLte;
            // LTE reschedules with 0 and other networks with 60.
            if (isLte)
                scheduleCellInfoUpdate("onSigStrChanged",0);
            else
                scheduleCellInfoUpdate("onSigStrChanged",60);
        }

        @Override
        public void onCellInfoChanged(List<CellInfo> currentCellInfoList) {
            // A null list is only logged and does not reschedule.
            if (currentCellInfoList == null) {
                if (debugLogging) Log.w("onCellInfoChanged", "Null cellInfos!");
                if (debugMenu) writeCellString("// " + "onCellInfoChanged" + " Null cellInfos!\n");
            } else {
                if (debugLogging)
                    Log.e("onCellInfoChanged", " ******************************************** " + currentCellInfoList);
                if (debugLogging) Log.e("onCellInfoChanged", "Info for " + currentCellInfoList.size() + " cells");
                processCellInfos2(currentCellInfoList,false);
                scheduleCellInfoUpdate("onCellInfoChanged",60);
            }
        }

        // Returns -1 when sound is off. Returns 0 for states other than connected or disconnected,
        // and for network types not listed. The value is passed to showToast as the tone.
        private int toneForDataState(int state, int networkType) {
            int tone = 0;
            if (!soundEnabled) tone = -1;
            else if (state == 2) { // connected
                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        tone = 6;
                        break;
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        tone = 3;
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        tone = 91;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        tone = 90;
                        break;
                    default:
                        break;
                }
            } else if (state == 0) { // disconnected
                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        tone = 4;
                        break;
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        tone = 1;
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        tone = 86;
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        tone = 94;
                        break;
                    default:
                        break;
                }
            }
            return tone;
        }

        @Override
        public void onDataActivity(int dataActivity) {
            String activity;
            // Only logs; no state is changed.
            switch (dataActivity) {
                case TelephonyManager.DATA_ACTIVITY_IN:
                    activity = "DATA_ACTIVITY_IN " + dataState;
                    if (dataState == 2) {
                        if (debugLogging) Log.i("onDataActivity", activity);
                    } else if (debugLogging) Log.i("onDataActivity", activity);
                    break;
                case TelephonyManager.DATA_ACTIVITY_OUT:
                    activity = "DATA_ACTIVITY_OUT " + dataState;
                    if (dataState == 2) {
                        if (debugLogging) Log.i("onDataActivity", activity);
                    } else if (debugLogging) Log.i("onDataActivity", activity);
                    break;
                case TelephonyManager.DATA_ACTIVITY_INOUT:
                    activity = "DATA_ACTIVITY_INOUT " + dataState;
                    if (dataState == 2) {
                        if (debugLogging) Log.i("onDataActivity", activity);
                    } else if (debugLogging) Log.i("onDataActivity", activity);
                    break;
                case TelephonyManager.DATA_ACTIVITY_NONE:
                    activity = "DATA_ACTIVITY_NONE " + dataState;
                    if (dataState == 2) {
                        if (debugLogging) Log.i("onDataActivity", activity);
                    } else if (debugLogging) Log.i("onDataActivity", activity);
                    break;
            }
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            super.onDataConnectionStateChanged(state,networkType);
            lastDataTime = lastUpdateTime = System.currentTimeMillis();
            // Kept for onSignalStrengthsChanged, which derives the LTE flag from it.
            cellIdentity = networkType;
            dataState = state;
            String dataStateText = "DATA " + dataStateName(state) + " " + decodeNetworkType(networkType);
            int tone = -1; // none
            if (!soundEnabled) tone = -1;
            else tone = toneForDataState(state,networkType);
            showToast(dataStateText, Toast.LENGTH_LONG, tone);
            if (debugLogging) Log.i("onDataConnectionState",dataStateText);
            // Any network type other than LTE resets the LTE metrics to their initial unknown
            // values.
            if (cellIdentity != 13) {
                lteRsrp = lteRsrq = lteCqi = lteSignalStrength = -1;
                lteRssnr = Integer.MAX_VALUE;
            }
            else {
                // sometimes we missed the sig strength change that started LTE
                isLte = true;
            }
            if (cellEnabled && cellFileStream != null)
                writeCellRow(WriteReason.DATA);
            updateLine3(true);
            showNetworkLine();
            showLteSignalLine(true, false, false);
        }
    };

}
