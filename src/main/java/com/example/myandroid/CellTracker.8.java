package com.example.myandroid;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.support.a.a.k;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.util.Log;

import com.example.myandroid.BaseStationLocator;
import com.google.android.gms.common.api.e;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;

public class CellTracker extends k implements
    e.b, e.c, com.google.android.gms.maps.e {

    private static boolean debugLogging = false;
    private static boolean debugMenu = false;
    private boolean baseOnMap;
    private static boolean circlesEnabled = true;
    private static boolean cellEnabled = true;

    /**
     * -1 means no table has been loaded yet, as distinct from a loaded table with 0 stations.
     */
    private static int baseStationCount = -1;

    private int cellCountB = 0;

    private int cdmaSystemId = 0;
    private int cdmaNetworkId = 0;
    private int cdmaBaseStationId = 0;

    private int gsmLac = 0;
    private int gsmCid = 0;
    private int gsmPsc = -1;
    /**
     * 99 is the "unknown" signal and bit-error value. The -1 defaults below mark other readings as
     * unknown.
     */
    private int gsmSignalStrength = 99;
    private int gsmBitErrorRate = 99;
    private int gsmTimingAdvance = -1;
    private int gsmArfcn = -1;
    private int gsmBsic = -1;
    private int wcdmaUarfcn = -1;
    private int lteEarfcn = -1;

    private int mcc = -1;
    private int mnc = -1;

    private int lteTac = 0;
    private int lteCi = 0;
    private int ltePci = 0;

    private int cdmaDbm = -1;
    private int lteRsrp = -1;
    private int lteRsrq = -1;
    /**
     * Integer.MAX_VALUE is the platform's "unavailable" value for RSSNR.
     */
    private int lteRssnr = Integer.MAX_VALUE;
    private int lteCqi = -1;
    private int lteTimingAdvance = -1;

    private int cellTypeD;

    private boolean flagDQ;
    private boolean flagDR;
    int defaultDelay = 27;

    private boolean cdmaRegistered;
    private boolean cdmaRegisteredPending;

    private int cdmaGsmLineId;

    private boolean flagCD;
    private boolean flagCE;

    private FileOutputStream cellFileStream = null;
    DecimalFormat latLonFormat = new DecimalFormat("##0.00000");
    DecimalFormat distanceFormat = new DecimalFormat("#0.00");

    private Method arfcnMethod = null;
    private Method bsicMethod = null;
    private Method earfcnMethod = null;
    private Method getEcioMethod = null;

    private Field fieldFQ = null;

    String ipLookupUrl= "http://www.icanhazip.com";


    /**
     * Builds the base station table off the UI thread. Each file name replaces the static table,
     * so only the last file's stations remain, and baseStationCount reports that table.
     */
    public static class BaseStationLoader extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground( String... fileName) {

            for (String baseFileName : fileName) {
                if (debugLogging) Log.v("doMapLoadBackground", "baseFileName " + baseFileName +
                        " (" + baseStationCount + ")");
                baseStationTable = new BaseStationLocator(baseFileName);     // Make a new one
                baseStationTable.setupStations(baseFileName);
                baseStationCount = baseStationTable.getStationCount();
                if (baseStationCount > 0) {
                    if (debugLogging)
                        Log.v("doMapLoadBackground", "Made table of " + baseStationCount + " base stations");
                    else if (debugLogging)
                        Log.v("doMapLoadBackground", "No base station table");
                }
            }
            return null;
        }

    }

    private void processGsmCellInfo(CellInfoGsm cellInfo, int cellCount, int checkMode, boolean bCellTowerChanged) {

        boolean bReg = cellInfo.isRegistered();
        CellIdentityGsm gsmCell = cellInfo.getCellIdentity();

        if (debugLogging) Log.i("processCellInfo Gsm", "GSM  " +
                cellCount + (bReg ? " (reg " : " (not reg) ") + gsmCell);

        if ( debugMenu) writeCellString("// " + "processCellInfo Gsm" +
                " GSM  " + cellCount + (bReg ? " (reg) " : " (not reg) ") + gsmCell + "\n");

        int mcc2 = gsmCell.getMcc();
        int mnc2 = gsmCell.getMnc();
        int cid2 = gsmCell.getCid();
        int lac2 = gsmCell.getLac();

        // Returns before any stored state changes: a cell that reports either code as
        // Integer.MAX_VALUE, the platform's "unavailable" value, is dropped entirely. Because of
        // this early return, the MAX_VALUE checks on mcc2 and mnc2 further down never fire; only
        // their zero checks can change anything.
        if ((mcc2 == Integer.MAX_VALUE) || (mnc2 == Integer.MAX_VALUE)) {

            if (bReg) Log.e("processCellInfo Gsm", "Ignoring worthless GSM ID " + gsmCell);
            else Log.w("processCellInfo Gsm", "Ignoring worthless GSM ID " + gsmCell);

            return;     // Quit on Bad MCC and MNC
        }

        // Only the registered cell in checkMode 0 resets the other technologies' IDs and channel
        // numbers, so values from a previously camped CDMA or WCDMA cell don't linger. lteEarfcn
        // is deliberately left as it was.
        if (bReg && (checkMode == 0)) {
            cdmaSystemId = 0;
            cdmaNetworkId = 0;
            cdmaBaseStationId = 0;
            wcdmaUarfcn = -1;
            // Don't clear LTE values
            gsmArfcn = -1;
            gsmBsic = -1;
            // getArfcn and getBsic exist from API 24. Older releases fall back to reflected
            // methods, and only when both were found. If those calls fail or are absent, both
            // values stay -1.
            if (Build.VERSION.SDK_INT >= 24) {
                gsmArfcn = gsmCell.getArfcn();
                gsmBsic = gsmCell.getBsic();
                if (debugLogging) Log.w("processCellInfo Gsm", "(GSM) ARFCN " + gsmArfcn +
                        " BSIC " + gsmBsic + " get");
            } else {
                if ((arfcnMethod != null) && (bsicMethod != null)) {
                    try {
                        gsmArfcn = (int) arfcnMethod.invoke(gsmCell);
                        gsmBsic = (int) bsicMethod.invoke(gsmCell);
                        if (debugLogging) Log.w("processCellInfo Gsm", "(GSM) ARFCN "
                                + gsmArfcn + " BSIC " + gsmBsic + " field");
                    } catch (Exception gax) {
                        Log.e("processCellInfo Gsm", "getArfcn or getBsic failed "
                                + gsmCell, gax);
                    }
                }
            }
        }

        if (mcc2 == Integer.MAX_VALUE) mcc2 = -1;
        if (mcc2 == 0) mcc2 = -1;

        if (mnc2 == Integer.MAX_VALUE) mnc2 = -1;
        if (mnc2 == 0) mnc2 = -1;

        if (lac2 == Integer.MAX_VALUE) lac2 = -1;

        if (cid2 == Integer.MAX_VALUE) cid2 = -1;

        // For GSM, we expect LAC up to 65535 and CID up to 65534

        if (bReg && ((lac2 == -1) || (cid2 == -1) || (lac2 > 65535) || (cid2 >= 65535) ))
            if (debugLogging) Log.w("processCellInfo Gsm", "BAD GSM" +
                    " MCC " + mcc2 + " MNC " + mnc2 + " LAC " + lac2 + " CID " + cid2);

        if ((lac2 != -1) && (cid2 != -1)) {

            if (debugLogging) Log.i("processCellInfo Gsm", "GSM  " +
                    cellCount + (bReg ? " (reg) " : " (not reg) ") +
                    "MCC " + mcc2 + " MNC " + mnc2 + " LAC " + lac2 + " CID " + cid2 +
                    " ARFCN " + gsmArfcn + " BSIC " + gsmBsic);

            // Stored state, the map, the display lines and the log file are all driven only by the
            // registered cell in checkMode 0. Neighbour cells are only logged.
            if (bReg && (checkMode == 0)) {     // Only the camped 2G cell
                mcc = mcc2;
                mnc = mnc2;
                gsmLac = lac2;
                gsmCid = cid2;
                gsmPsc = -1;
                cellCountB = 1;

                if ( lookupGsmLatLng( mcc, mnc, gsmLac, gsmCid)) {
                    cdmaGsmLineId = guessSectorGsm( gsmCid);
                    String cellId = null;

                    // flagCD decides whether the base is drawn or removed. cellId stays null on
                    // the removal path, and it is passed to showGsmBaseOnMap that way.
                    if ( flagCD) {
                        cellId = makeId( 1);
                        Log.w("processCellInfo Gsm", "Putting GSM base on map from processCellInfos() " +
                                cellId + " " + cdmaGsmLineId);
                    }
                    else Log.w("processCellInfo Gsm", "Removing GSM base from map from processCellInfos() " +
                            cellId + " " + cdmaGsmLineId);
                    showGsmBaseOnMap( flagCD, cdmaGsmLineId, cellId);
                }
                else if ( debugLogging) Log.w("processCellInfo Gsm","Not found in GSM base station table " +
                        mcc + ":" + mnc + " " + gsmLac + ":" + gsmCid + " (" + baseStationCount + ")");

                // Runs whether or not the table lookup succeeded, so the display follows the new
                // cell even when its base position is unknown.
                updateLine1( true);
                updateLine6( 1);

                if ( cellEnabled && (cellFileStream != null)) writeCellRow( WriteReason.CELLINFO);

            }

            // The location request passes the stored mcc, mnc, gsmLac and gsmCid rather than this
            // cell's locals. For an unregistered cell those are still the last registered cell's
            // values.
            if ( checkMode == 0) {
                cdmaRegistered = bReg;
                cdmaRegisteredPending = false;
                requestMmapLocation(mcc, mnc, gsmLac, gsmCid, 1);
            }
        }

        CellSignalStrengthGsm gsmSS = cellInfo.getCellSignalStrength();

        if (debugLogging) Log.i("processCellInfo Gsm", "GSM  " +
                cellCount + (bReg ? " (reg) " : " (not reg) ") + gsmSS);

        if ( debugMenu) writeCellString("// " + "processCellInfo Gsm" +
                " GSM  " + cellCount + (bReg ? " (reg) " : " (not reg) ") + gsmSS + "\n");

        if (bReg && (checkMode == 0)) {

            String cellId = makeId( 1);

            // getTimingAdvance on CellSignalStrengthGsm exists from API 26. Before that it is read
            // through the reflected field if one was found, and otherwise treated as unavailable.
            if (Build.VERSION.SDK_INT >= 26)
                gsmTimingAdvance = gsmSS.getTimingAdvance();
            else if ( fieldFQ != null) {
                try {
                    gsmTimingAdvance = (int) fieldFQ.get(gsmSS);
                }
                catch (Exception fqx) {
                    Log.e("processCellInfo Gsm", "mGsmTimingAdvance failed " +
                            gsmSS, fqx);
                }
            }
            else {
                gsmTimingAdvance = Integer.MAX_VALUE;
            }

            // A negative or unavailable advance hides the circle and is stored as -1. An advance
            // of exactly 0 matches neither branch, so an existing circle is left in place and 0 is
            // kept.
            if ((gsmTimingAdvance < 0) || (gsmTimingAdvance == Integer.MAX_VALUE)) {
                showGsmOnMap( false, gsmTimingAdvance, cellId, gsmCid, 1);     // Ensure it goes away
                gsmTimingAdvance = -1;
            }
            else if (gsmTimingAdvance > 0) {
                if ( circlesEnabled) {  // If enabled, write non-zero advance on map
                    showGsmOnMap(true, gsmTimingAdvance, cellId, gsmCid, 1);
                }
                Log.e("processCellInfo Gsm", "GSM TimingAdvance " + gsmTimingAdvance);
            }
        }

        extractGsmSignalStrength( gsmSS);

        // 99 is the "unknown" value in the ASU and bit-error-rate convention. MAX_VALUE and
        // negatives are folded into it so that one test below covers every missing reading.
        if ( gsmSignalStrength == Integer.MAX_VALUE ) gsmSignalStrength = 99;
        if ( gsmSignalStrength < 0 ) gsmSignalStrength = 99;

        if ( gsmBitErrorRate == Integer.MAX_VALUE ) gsmBitErrorRate = 99;
        if ( gsmBitErrorRate < 0 ) gsmBitErrorRate = 99;

        // Line 2 and the log row are skipped only when strength is unknown and the bit error rate
        // is unknown or 0. Any real strength reading gets through.
        if (bReg && (checkMode == 0) && !((gsmSignalStrength == 99) &&
                ((gsmBitErrorRate == 99) || (gsmBitErrorRate == 0)))) {

            updateLine2( );

            if (cellEnabled && (cellFileStream != null)) writeCellRow(WriteReason.CELLINFO);
        }
    }

    private void processLteCellInfo(CellInfoLte cellInfo, int cellCount, int checkMode, boolean bCellTowerChanged) {

        int mcc2; int mnc2; int lteTac2; int lteCi2; int ltePci2;

        boolean bReg = cellInfo.isRegistered();
        CellIdentityLte lteCell = cellInfo.getCellIdentity();

        if (debugLogging) Log.i("processCellInfo Lte", "LTE  " +
                cellCount + (bReg ? " (reg) " : " (not reg) ") + lteCell);

        if ( debugMenu) writeCellString("// " + "processCellInfo Lte" +
                " LTE   " + cellCount + (bReg ? " (reg) " : " (not reg) ") + lteCell + "\n");

        mcc2 = lteCell.getMcc();
        mnc2 = lteCell.getMnc();
        lteTac2 = lteCell.getTac();
        lteCi2 = lteCell.getCi();
        ltePci2 = lteCell.getPci();

        if (bReg && (checkMode == 0)) {
            wcdmaUarfcn = -1;
            gsmArfcn = -1;
            gsmBsic = -1;
            // getEarfcn exists from API 24. Older releases use the reflected method if present,
            // and otherwise store -1. A failed reflective call leaves the previous lteEarfcn
            // untouched.
            if (Build.VERSION.SDK_INT >= 24) {
                lteEarfcn = lteCell.getEarfcn();
            }
            else if (earfcnMethod != null) {
                try {
                    lteEarfcn = (int) earfcnMethod.invoke( lteCell);
                } catch (Exception gax) {
                    Log.e("processCellInfo Lte", "getEarfcn failed " +
                            lteCell, gax);
                }
            }
            else {
                lteEarfcn = -1;
            }
        }

        if (mcc2 == Integer.MAX_VALUE) mcc2 = -1;
        // MCC 0 counts as missing, but MNC 0 is kept, because 0 is a usable network code.
        if (mcc2 == 0) mcc2 = -1;

        if (mnc2 == Integer.MAX_VALUE) mnc2 = -1;

        if (lteTac2 == Integer.MAX_VALUE) lteTac2 = -1;

        if (lteCi2 == Integer.MAX_VALUE) lteCi2 = -1;

        if (ltePci2 == Integer.MAX_VALUE) ltePci2 = -1;

        // Valid LTE PCIs are 0..503. An out-of-range or missing ID only blocks the registered
        // cell. An unregistered cell with a bad PCI falls through to the else branch and is still
        // processed if its other IDs are present.
        if (bReg && ((mcc2 == -1) || (mnc2 == -1) || (lteTac2 == -1) || (lteCi2 == -1) || (ltePci2 < 0) || (ltePci2 > 503)) ) {
            if (debugLogging) Log.w("processCellInfo Lte", "BAD LTE ID" +
                    " MCC " + mcc2 + " MNC " + mnc2 + " TAC " + lteTac2 + " CI " + lteCi2 + " PCI " + ltePci2 +
                    " EARFCN " + lteEarfcn);
        }
        else    {
            if ((mcc2 != -1) && (mnc2 != -1) && (lteTac2 != -1) && (lteCi2 != -1)) {
                if (debugLogging) Log.i("processCellInfo Lte", "LTE  " +
                        cellCount + (bReg ? " (reg) " : " (not reg) ") +
                        "MCC " + mcc2 + " MNC " + mnc2 + " TAC " + lteTac2 + " CI " + lteCi2 + " PCI " + ltePci2 +
                        " EARFCN " + lteEarfcn);

                if (bReg && (checkMode == 0)) {
                    mcc = mcc2;
                    mnc = mnc2;
                    lteTac = lteTac2;
                    lteCi = lteCi2;
                    ltePci = ltePci2;

                    // Line 6 is refreshed here only when no base marker is currently shown.
                    if ( !baseOnMap) updateLine6( 1);

                    if ( lookupLteLatLng( mcc, mnc, lteTac, lteCi)) {
                        cellTypeD = guessSectorLte( lteCi, ltePci);
                        String cellId = null;

                        // flagCE selects draw or remove, the same pattern as flagCD in the GSM
                        // path. cellId is null when removing.
                        if ( flagCE) {
                            cellId = makeId( 4);
                            if ( debugLogging) Log.w("processCellInfo Lte", "Putting LTE base on map from processCellInfos() " +
                                    cellId + " " + cellTypeD);
                        }
                        else Log.w("processCellInfo Lte","Removing LTE base on map from processCellInfos() " +
                                cellId + " " + cellTypeD);

                        showLteBaseOnMap( flagCE, cellTypeD, cellId);
                    }
                    else if ( debugLogging) Log.w("processCellInfo Lte","Not found in LTE base station table " +
                            mcc + ":" + mnc + " " + lteTac + ":" + lteCi + " (" + baseStationCount + ")");
                }

                if ( checkMode == 0) {
                    flagDQ = bReg;
                    flagDR = false;
                    requestMmapLocation(mcc, mnc, lteTac, lteCi, 4);
                }

                CellSignalStrengthLte lteSS = cellInfo.getCellSignalStrength();

                if (debugLogging) Log.i("processCellInfo Lte", "LTE  " +
                        cellCount + (bReg ? " (reg) " : " (not reg) ") + lteSS);

                if ( debugMenu) writeCellString("// " + "processCellInfo Lte" +
                        " LTE  " + cellCount + (bReg ? " (reg) " : " (not reg) ") + lteSS + "\n");

                // Kept only to compare against the RSRP produced by extractLteSignalStrength; any
                // mismatch is logged below.
                int lteSsVal = lteSS.getDbm();
                if (lteSsVal == Integer.MAX_VALUE) lteSsVal = -1;

                extractLteSignalStrength( lteSS);
                if ( lteCqi != -1) Log.e("processCellInfo Lte", "CQI: " + lteCqi + "!");

                if (bReg && (checkMode == 0)) {

                    String cellId = makeId( 4);

                    lteTimingAdvance = lteSS.getTimingAdvance();

                    if ( debugLogging) Log.d("processCellInfo Lte", "TA " + lteTimingAdvance + " bShowCircles " + circlesEnabled);

                    // Unlike the GSM path, an advance of 0 counts as valid here and draws a
                    // circle. Only a missing value, mapped to -1, removes it.
                    if ( lteTimingAdvance == Integer.MAX_VALUE) lteTimingAdvance = -1;      // In case there's no data

                    if ( lteTimingAdvance >= 0) {
                        if ( circlesEnabled) {
                            showGsmOnMap( true, lteTimingAdvance, cellId, lteCi, 4);     // Use "Gsm" to set Circle
                        }
                    }
                    else {
                        showGsmOnMap( false, lteTimingAdvance, cellId, lteCi, 4);     // Ensure it goes away
                    }

                    // Line 3 needs both a known channel and a valid timing advance. An unknown
                    // lteEarfcn of -1 still passes the != 0 test.
                    if ((lteEarfcn != 0) && (lteTimingAdvance >= 0)) {
                        updateLine3(true);
                        showLteSignalLine( false, false, false);
                    }
                }

                if (lteRsrp != lteSsVal) Log.w("processCellInfo Lte", "RSRP " + lteRsrp +
                        " Dbm " + lteSsVal);

                if ( bReg && ((cdmaDbm == -1) || (lteRsrp == -1) || (lteRsrq == -1))) {
                    if (debugLogging) Log.w("processCellInfo Lte", "BAD LTE " + cellCount +
                            " (reg) " +
                            " SS " + cdmaDbm + " RSRP " + lteRsrp + " RSRQ " + lteRsrq +
                            " RSSNR " + lteRssnr + " TA " + lteTimingAdvance);
                }
                else if (debugLogging) Log.i("processCellInfo Lte", "LTE  " + cellCount +
                        (bReg ? " (reg) " : " (not reg) ") +
                        "SS " + cdmaDbm + " RSRP " + lteRsrp + " RSRQ " + lteRsrq +
                        " RSSNR " + lteRssnr + " TA " + lteTimingAdvance);

                // The network and signal lines, and the log row, are redrawn only when the signal
                // value and the stored TAC and CI are all strictly positive. A TAC or CI of 0
                // suppresses them.
                if (bReg && (checkMode == 0) && (cdmaDbm > 0) && (lteTac > 0) && (lteCi > 0)) {
                    showNetworkLine( );
                    showLteSignalLine( true, true, bCellTowerChanged);
                    if (cellEnabled && (cellFileStream != null)) writeCellRow(WriteReason.CELLINFO);
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void processWcdmaCellInfo(CellInfoWcdma cellInfo, int cellCount, int checkMode, boolean ignored) {

        // CellInfoWcdma and its identity and strength classes exist only from API 18. On older
        // releases this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            boolean bReg = cellInfo.isRegistered();
            CellIdentityWcdma wcdmaCell = cellInfo.getCellIdentity();

            if (debugLogging) Log.i("processCellInfo Wcdma", "WCDMA " +
                    cellCount + (bReg ? " (reg) " : " (not reg) ") + wcdmaCell);

            if ( debugMenu) writeCellString("// " + "processCellInfo Wcdma" +
                    " WCDMA " + cellCount + (bReg ? " (reg) " : " (not reg) ") + wcdmaCell + "\n");

            int mcc2 = wcdmaCell.getMcc();
            int mnc2 = wcdmaCell.getMnc();
            int cid2 = wcdmaCell.getCid();
            int lac2 = wcdmaCell.getLac();
            int psc2 = wcdmaCell.getPsc();       // Primary Scrambling Code

            // The registered WCDMA cell clears every other technology's channel, including
            // lteEarfcn, which the GSM path keeps.
            if (bReg && (checkMode == 0)) {
                lteEarfcn = -1;
                wcdmaUarfcn = -1;
                gsmArfcn = -1;
                gsmBsic = -1;
                // getUarfcn exists from API 24. Older releases call the reflected method held in
                // getEcioMethod, and stay at -1 if it is absent or fails.
                if (Build.VERSION.SDK_INT >= 24) {
                    wcdmaUarfcn = wcdmaCell.getUarfcn();
                }
                else if (getEcioMethod != null) {
                    try {
                        wcdmaUarfcn = (int) getEcioMethod.invoke( wcdmaCell);
                    } catch (Exception gax) {
                        Log.e("processCellInfo Wcdma", "getUarfcn failed " +
                                wcdmaCell, gax);
                    }
                }
            }

            if (mcc2 == Integer.MAX_VALUE) mcc2 = -1;
            if (mcc2 == 0) mcc2 = -1;

            if (mnc2 == Integer.MAX_VALUE) mnc2 = -1;

            if (lac2 == Integer.MAX_VALUE) lac2 = -1;

            if (cid2 == Integer.MAX_VALUE) cid2 = -1;

            if (psc2 == Integer.MAX_VALUE) psc2 = -1;

            // WCDMA primary scrambling codes are 0..511. As with LTE, a bad ID blocks only a
            // registered cell.
            if (bReg && ((cid2 == -1) || (lac2 == -1) ||
                    (psc2 < 0) || (psc2 > 511))) {
                if (debugLogging) Log.w("processCellInfo Wcdma", "BAD WCDMA " +
                        " LAC " + lac2 + " CID " + cid2 + " PSC " + psc2);
            }
            else if ((cid2 != -1) && (lac2 != -1) && (psc2 != -1)) {

                if (debugLogging) Log.i("processCellInfo Wcdma", "WCDMA " +
                        cellCount + (bReg ? " (reg) " : " (not reg) ") +
                        " LAC " + lac2 + " CID " + cid2 + " PSC " + psc2);

                // WCDMA shares the GSM fields for LAC, CID and the signal values. gsmPsc is set
                // only here, and the GSM path resets it to -1. The CDMA IDs are cleared so the
                // display does not mix technologies.
                if (bReg && (checkMode == 0)) {      // Just the registered cell
                    gsmCid = cid2;
                    mcc = mcc2;
                    mnc = mnc2;
                    gsmLac = lac2;
                    gsmCid = cid2;
                    gsmPsc = psc2;
                    cellCountB = 1;
                    cdmaBaseStationId = 0;
                    cdmaNetworkId = 0;
                    cdmaSystemId = 0;

                    updateLine1( true);
                    updateLine6( 1);

                    if ( cellEnabled && (cellFileStream != null)) writeCellRow( WriteReason.CELLINFO);
                }

                if (checkMode == 0) {
                    requestMmapLocation(mcc, mnc, gsmLac, gsmCid, 5);
                }

            }

            CellSignalStrengthWcdma wcdmaSS = cellInfo.getCellSignalStrength();

            if (debugLogging) Log.i("processCellInfo Wcdma", "WCDMA " +
                    cellCount + (bReg ? " (reg) " : " (not reg) ") + wcdmaSS);

            if ( debugMenu) writeCellString("// " + "processCellInfo Wcdma" +
                    " WCDMA " + cellCount + (bReg ? " (reg) " : " (not reg) ") + wcdmaSS + "\n");

            extractWcdmaSignalStrength( wcdmaSS);

            // The 99 folding acts on the shared gsm signal fields, whatever
            // extractWcdmaSignalStrength left in them.
            if ( gsmSignalStrength == Integer.MAX_VALUE ) gsmSignalStrength = 99;
            if ( gsmSignalStrength < 0 ) gsmSignalStrength = 99;

            if ( gsmBitErrorRate == Integer.MAX_VALUE ) gsmBitErrorRate = 99;
            if ( gsmBitErrorRate < 0 ) gsmBitErrorRate = 99;

            if (bReg && (checkMode == 0) && !((gsmSignalStrength == 99) &&
                    ((gsmBitErrorRate == 99) || (gsmBitErrorRate == 0)))) {

                updateLine2( );

                if (cellEnabled && (cellFileStream != null)) writeCellRow(WriteReason.CELLINFO);
            }
        }
    }
}
