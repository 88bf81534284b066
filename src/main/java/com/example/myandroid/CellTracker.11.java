package com.example.myandroid;
import android.location.Location;
import android.os.AsyncTask;
import android.support.a.a.k;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.TextView;
import android.widget.Toast;

import com.example.myandroid.BaseStationLocator;
import com.google.android.gms.common.api.e;
import com.google.android.gms.maps.model.d;
import com.google.android.gms.maps.model.f;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.Locale;

public class CellTracker extends k
        implements e.b, e.c, com.google.android.gms.maps.e {

    /**
     * Besides gating log output, this also controls whether lastStatusLine is kept.
     */
    private static boolean debugLogging = false;

    private static boolean cellEnabled = true;

    // CDMA base station position is held in degrees
    private boolean baseOnMap;

    // cell lookup status names, indexed by status code
    private static final String[] statusNames = { "OK", "NOT FOUND", "ERROR", "SEARCHING", "TIMEOUT",
                                          "MALFORMED", "PROTOCOL", "EOF", "I/O EXP", "IDLE" };

    private int batteryPercent;
    private int powerSource;
    private float batteryVolts;
    private float batteryTemp;

    // GSM SIM and network info
    private int networkMcc = -1;
    private int networkMnc = -1;
    private int simMcc = -1;
    private int simMnc = -1;

    private double baseLongitude2;
    private boolean showLteFields = false;

    private double baseLatitude;

    // CDMA-specific fields
    private int cdmaSystemId = 0;
    private int cdmaNetworkId = 0;
    private int cdmaBaseStationId = 0;

    private int cdmaDbm2 = -120;
    private int cdmaEcio = -160;

    private int gsmSignalDbm = Integer.MAX_VALUE;

    private int baseLongitude = Integer.MAX_VALUE;

    // GSM cell fields
    private int gsmLac = 0;
    private int gsmCid = 0;

    private int gsmSignalStrength = 99;
    private int gsmBitErrorRate = 99;

    // WCDMA scrambling code
    private int gsmPsc = -1;

    // EvDo fields
    private int evdoDbm = -120;
    private int evdoEcio = -160;
    private int evdoSnr = -1;

    // suspends the status line updates
    private static boolean displayFrozen = false;

    // RF channel numbers: GSM, WCDMA (3G), LTE (4G)
    private int gsmArfcn = -1;
    private int gsmBsic = -1;

    private int wcdmaUarfcn = -1;
    private int lteEarfcn = -1;

    private static double latitude = 0.0;
    private static double longitude = 0.0;

    public static File outputDirectory = null;

    // IP addresses
    private String localIp = null;
    private String currentIp = null;

    private double altitude = -1.0;
    private float accuracy2 = -1.0F;

    private float speed = -1.0F;
    private float bearing = -1.0F;

    private String gpsStatusText = "none";

    private int gpsRowCount = 0;
    private int gpsLineCount = 0;

    int gpsPeriod = 4;

    String mmapUrl = "https://www.google.com/glm/mmap";

    // IP address lookup URL
    String ipLookupUrl = "http://www.icanhazip.com";

    private boolean cdmaRegistered;
    private String lastStatusLine = "";
    private double lastLatitude2;
    private double lastLongitude2;
    private int lteAccuracy;
    private boolean lteRegistered;
    private boolean lteRegisteredPending;
    private double cdmaMapLatitude;
    private double cdmaMapLongitude;
    private int accuracy;
    private boolean cdmaRegisteredPending;

    private static final String[] spinnerChars = { " |", " /", " -", " \\" };
    private int batterySpinIndex = 0;

    // LTE cell fields
    private int lteTac = 0;
    private int lteCi = 0;
    private int ltePci = 0;
    private int cdmaDbm = -1;
    private int lteRsrp = -1;
    private int lteRsrq = -1;
    /**
     * Integer.MAX_VALUE marks an unavailable value for RSSNR, here and in the CSV row.
     */
    private int lteRssnr = Integer.MAX_VALUE;
    private int lteCqi = -1;
    private int lteTimingAdvance = -1;
    private int cellIdentity = 0;

    /**
     * Records the reason of the last row written, so that repeated TOUCH rows can be skipped.
     */
    private WriteReason stopReason = WriteReason.NOREASON;
    private String lastNetworkInfo = null;

    // elapsed time bases for the cell table
    private long lastUpdateTime = 0L;
    private long connectionStartTime = 0L;
    private long lastSignalTime = 0L;
    private long lastDataTime = 0L;
    private long fixTime = 0L;

    private FileOutputStream cellFileStream = null;
    private FileOutputStream logStream = null;
    private FileOutputStream crashFileStream = null;
    private int cellRowCount = 0;
    private int cellLineCount = 0;

    private int satellitesUsed = 0;
    private int satellitesVisible = 0;

    private TelephonyManager telephonyManager = null;

    /**
     * The screen shows five decimals and the file six. For example, 40.1234567 becomes "40.12346"
     * on screen and "40.123457" in the file.
     */
    DecimalFormat latFormat = new DecimalFormat("##0.00000");
    DecimalFormat latLonFormat = new DecimalFormat("##0.00000");
    DecimalFormat longLatFormat = new DecimalFormat("##0.000000");
    DecimalFormat preciseLatLonFormat = new DecimalFormat("##0.000000");

    private Method arfcnMethod = null;
    private Method earfcnMethod = null;
    private Method getEcioMethod = null;

    d mapOverlayOptions = new d();
    com.google.android.gms.maps.model.c[] mapOverlays = null;
    f mapMarkerOptions = new f();
    Location lastLocation = null;

    public static class BaseStationLoader extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {

            // execute must be given a real String[] array, because an Object[] holding strings
            // fails this cast.
            return loadBaseStations((String[]) params);
        }

        protected Void loadBaseStations(String... baseFileNames) {

            for (String baseFileName : baseFileNames) {

                if (debugLogging) {

                    Log.v("doMapLoadBackground", "baseFileName " + baseFileName + " (" + baseStationCount + ")");
                }

                // Each name replaces the table, so after the loop only the last file's table and
                // count remain. The log line above prints the previous file's count.
                baseStationTable = new BaseStationLocator(baseFileName);
                baseStationTable.setupStations(baseFileName);
                baseStationCount = baseStationTable.getStationCount();

                if (baseStationCount > 0) {

                    if (debugLogging) {

                        Log.v("doMapLoadBackground", "Made table of " + baseStationCount + " base stations");
                    }
                }
                else if (debugLogging) {

                    Log.v("doMapLoadBackground", "No base station table");
                }
            }

            return null;
        }
    }

    private void showCellLine(int cellStatus, int networkType) {

        if (displayFrozen) {

            return;
        }

        StringBuilder cellLine = new StringBuilder("");

        if (networkType == 4) {

            cellLine.append("LTE  ");

        } else if (networkType == 1) {

            cellLine.append("GSM  ");

        } else if (networkType == 2) {

            cellLine.append("CDMA ");
        }

        if (cellStatus == 0) {

            if (networkType == 4) {

                if ((lastLatitude2 != 0) || (lastLongitude2 != 0)) {

                    cellLine.append(latFormat.format(lastLatitude2)).append(" ");
                    cellLine.append(latLonFormat.format(lastLongitude2));
                    cellLine.append(" s ").append(lteAccuracy);
                    cellLine.append((lteRegistered) ? " R" : " N");
                    cellLine.append((lteRegisteredPending) ? " L" : " I");

                } else {

                    // An OK status with no position at 0,0 returns early and leaves the previous
                    // text on screen.
                    return;
                }

            } else {

                if ((cdmaMapLatitude != 0) || (cdmaMapLongitude != 0)) {

                    cellLine.append(latFormat.format(cdmaMapLatitude)).append(" ");
                    cellLine.append(latLonFormat.format(cdmaMapLongitude));
                    cellLine.append(" s ").append(accuracy);
                    cellLine.append((cdmaRegistered) ? " R" : " N");
                    cellLine.append((cdmaRegisteredPending) ? " L" : " I");

                } else {

                    return;
                }
            }

        } else {

            // not OK status
            if (networkType == 4) {

                // Codes 0..9 index statusNames. Any other code is shown as a number in brackets,
                // for example " (12)".
                if ((cellStatus >= 0) && (cellStatus <= 9)) {

                    cellLine.append(statusNames[cellStatus]);

                } else {

                    cellLine.append(" (").append(cellStatus).append(")");
                }

            } else {

                if ((cellStatus >= 0) && (cellStatus <= 9)) {

                    cellLine.append(statusNames[cellStatus]);

                } else {

                    cellLine.append(" (").append(cellStatus).append(")");
                }
            }
        }   // end status error test

        // show details to allow cell tower identification
        cellLine.append(" ");

        switch (networkType) {

            case 1:

                cellLine.append(gsmLac).append(":").append(gsmCid);
                break;

            case 2:

                cellLine.append(cdmaSystemId).append(":").append(cdmaNetworkId).append(":").append(cdmaBaseStationId);
                break;

            case 4:

                cellLine.append(lteTac).append(":").append(lteCi);
                break;
        }   // end networkType switch

        // The & 3 keeps the index in 0..3 even after the counter wraps negative. For example, 5 &
        // 3 = 1 gives " /". This needs spinnerChars to hold exactly four entries.
        String c_line = cellLine.append(spinnerChars[(cellSpinIndex++) & 3]).toString();

        // Only type 4 goes to the LTE line. Types 1, 2 and any other type share the CDMA/GSM line,
        // and other types get no prefix.
        if (networkType == 4) {

            lteText.setText(c_line);

            if (debugLogging) {

                Log.d("Line 8",c_line);
            }

        } else {

            cdmaGsmText.setText(c_line);

            if (debugLogging) {

                Log.d("Line 7", c_line);
            }
        }
    }   // end showCellLine()

    private int cellSpinIndex = 0;
    private TextView cdmaGsmText = null;
    private TextView lteText = null;

    /**
     * Unlike the other status lines, this one is updated even while the display is frozen.
     */
    private void showIpLine() {

        StringBuilder ipLine = new StringBuilder("IP ");

        // could be NULL
        if (localIp != null) {

            ipLine.append(localIp);
        }

        // Only IP strings shorter than 16 characters are shown. Anything longer, or a null, falls
        // back to the MCC:MNC display.
        if ((currentIp != null) && (currentIp.length() < 16)) {

            ipLine.append(" ").append(currentIp);

            // throw away trailing linefeed
            int ipLength = ipLine.length();

            // ipLine always starts with "IP ", so the last character always exists.
            if (ipLine.charAt(ipLength - 1) == '\n') {

                ipLine.deleteCharAt(--ipLength);
            }

        } else {

            ipLine.append(" MCC:MNC ").append(networkMcc);
            ipLine.append(":").append(networkMnc);

            if ((simMcc != networkMcc) || (simMnc != mnc)) {

                ipLine.append(" ").append(simMcc);
                ipLine.append(":").append(simMnc);
                ipLine.append(" (SIM)");
            }
        }

        String ipString = ipLine.append(spinnerChars[(ipSpinIndex++) & 3]).toString();
        messageView9.setText(ipString);
    }   // end showIpLine()

    private int ipSpinIndex = 0;
    private int networkSpinIndex = 0;
    private TextView messageView9 = null;

    private void showBatteryLine() {

        if (displayFrozen) {

            return;
        }

        StringBuilder batteryLine = new StringBuilder(64);

        // Codes 0, 1, 2 and 4 have labels. Code 3 and any other value show "???".
        switch (powerSource) {

            case 0:
                batteryLine.append("BAT ");
                break;

            case 1:
                batteryLine.append("PWR ");
                break;

            case 2:
                batteryLine.append("USB ");
                break;

            case 4:
                batteryLine.append("WiF ");
                break;

            default:
                batteryLine.append("??? ");
                break;
        }   // end batteryStatus switch

        batteryLine.append(batteryPercent).append("% ");
        batteryLine.append(batteryVolts).append(" V ");

        // A whole-degree temperature prints without ".0". The float is widened to double for the
        // test.
        if (isWholeNumber(batteryTemp)) {

            batteryLine.append((int) batteryTemp);

        } else {

            batteryLine.append(batteryTemp);
        }

        batteryLine.append(" C ");

        if (telephonyManager != null) {

            String simOperator = getOperatorName();
            batteryLine.append(" (SIM: ");
            batteryLine.append(simOperator);
            batteryLine.append(")");
        }   // end SIM operator test

        String bLine = batteryLine.append(spinnerChars[(batterySpinIndex++) & 3]).toString();
        bearingView.setText(bLine);

        if (debugLogging) {

            Log.d("Line 10",bLine);
        }
    }   // end showBatteryLine()

    private TextView bearingView = null;

    private void showNetworkLine() {

        if (displayFrozen) {

            return;
        }

        StringBuilder networkLine = new StringBuilder(64);

        // LTE is assumed only when TAC, CI and the LTE signal value are all positive. Otherwise
        // the generation and SIM or network codes are shown.
        if ((lteTac > 0) && (lteCi > 0) && (cdmaDbm > 0)) {

            // can assume we are on the LTE system
            networkLine.append("LTE ");
            networkLine.append(mcc).append(":").append(mnc).append(" ");

            networkLine.append(lteTac).append(":").append(lteCi);
            // For example, CI 1234 is shown as "(0x4D2)". Locale.US keeps the hex letters in plain
            // upper case.
            networkLine.append(" (0x").append(Integer.toHexString(lteCi).toUpperCase(Locale.US)).append(") ");
            networkLine.append(ltePci);

            classifyCarrier(cdmaSystemId);

            if (showEnodebId) {

                int combinedId = packCellId(lteCi);

                // Only a positive combined id is shown.
                if (combinedId > 0) {

                    networkLine.append(" (").append(combinedId).append(")");
                }
            }

        } else {

            networkLine.append(decodeNetworkClass(cellIdentity)).append("G ");

            // If either network code is not positive, the SIM codes are shown instead, tagged
            // "(SIM)".
            if ((mcc > 0) && (mnc > 0)) {

                networkLine.append(mcc).append(":").append(mnc);

            } else {

                networkLine.append(simMcc).append(":").append(simMnc).append(" (SIM)");
            }
        }

        String nLine = networkLine.append(spinnerChars[(networkSpinIndex++) & 3]).toString();
        altitudeView.setText(nLine);

        // lastStatusLine is kept only while debug logging is on, and is logged together with line
        // 12.
        if (debugLogging) {

            lastStatusLine = nLine;
        }
    }   // end showNetworkLine()

    // fields for OpenCellID
    private int connectionType = 0;
    private int mcc = -1;
    private int mnc = -1;
    private TextView altitudeView = null;

    private void showLteSignalLine(boolean logLines, boolean primaryCell, boolean activeCell) {

        // LTE signal strength information
        if (displayFrozen) {

            return;
        }

        StringBuilder signalLine = new StringBuilder(64);

        if ((lteTac > 0) && (lteCi > 0) && (cdmaDbm > 0)) {

            // can assume we are on the LTE system
            signalLine.append("LTE SS ");

            // The padding keeps the columns aligned. A one-digit signal gets a leading space, and
            // so do RSRP above -100 and RSRQ above -10, which have one digit fewer.
            if ((cdmaDbm >= 0) && (cdmaDbm < 10)) {

                signalLine.append(" ");
            }

            signalLine.append(cdmaDbm);

            if (lteRsrp > -100) {

                signalLine.append(" ");
            }

            // Reference Signal Received Power
            signalLine.append(" RP ").append(lteRsrp);

            if (lteRsrq > -10) {

                signalLine.append(" ");
            }

            // Reference Signal Received Quality
            signalLine.append(" RQ ").append(lteRsrq);

            // RSSNR, shown in tenths
            signalLine.append(" SN ");

            // RSSNR is held in tenths, so 125 is shown as 12.5. The padding widens 0..99 by two
            // spaces and -99..-1 and 100 and up by one. Integer.MAX_VALUE means unavailable and
            // shows "    *".
            if (lteRssnr != Integer.MAX_VALUE) {

                if (lteRssnr >= 100) {

                    signalLine.append(" ");

                } else if (lteRssnr >= 0) {

                    signalLine.append("  ");

                } else if (lteRssnr > -100) {

                    signalLine.append(" ");
                }

                signalLine.append(lteRssnr / 10.0f);

            } else {

                signalLine.append("    *");
            }

            signalLine.append(" CQ ");

            if ((lteCqi >= 0) && (lteCqi != Integer.MAX_VALUE)) {

                signalLine.append(lteCqi);

            } else {

                signalLine.append("*");
            }

            // (A) marks the primary active cell, (C) the primary cell when not active, and (S) a
            // non-primary cell.
            if (primaryCell) {

                if (activeCell) {

                    signalLine.append(" (A) ");

                } else {

                    signalLine.append(" (C) ");
                }

            } else {

                signalLine.append(" (S) ");
            }

        } else {

            if (debugLogging) {

                Log.d("Line 12","NO LTE: TAC " + lteTac + " CI " + lteCi + " SS " + cdmaDbm + " RP " +
                        lteRsrp + " RQ " + lteRsrq + " RSSNR " + lteRssnr);
            }

            signalLine.append(decodeNetworkClass(cellIdentity)).append("G ");
            signalLine.append(decodeNetworkType(cellIdentity));
        }

        String statusLine = signalLine.append(spinnerChars[(signalSpinIndex++) & 3]).toString();
        accuracyView.setText(statusLine);

        if (debugLogging && logLines) {

            Log.d("Line 11 & 12", lastStatusLine + " " + statusLine);
        }
    }   // end showLteSignalLine()

    private int signalSpinIndex = 0;
    private TextView accuracyView = null;
    private TextView locationView = null;

    /**
     * The columns here must stay in step with buildCellRow, including the fixed-width empty
     * groups. Every row ends with a comma, so the last label has an empty column under it.
     */
    private String getHeaderRow() {

        // CSV header row for the cell file
        return "id,source,mUTC,connection,c_dt,MCC,MNC,LAC,CID,PSC,SID,NID,BID,s_dt,gsmSS,gsmBER,Cdma_Lat,Cdma_Lon," +
                "CDMA_dBm,CDMA_Ecio,EvDo_dBm,EvDo_Ecio,EvDo_Snr,TAC,CI,PCI,lteSS,lteRsrp,lteRsrq,lteRssnr,lteCqi,n_dt," +
                "NetworkType,g_dt,Provider,Phone_Lat,Phone_Lon,Phone_Alt,Accuracy,Speed,Bearing,UsedSats,TrackedSats," +
                "mmap_Lat,mmap_Lon,mmap_Accuracy,ARFCN,BSIC,UARFCN,EARFCN,TA,2.4.558\n";
    }

    /**
     * Builds one CSV row. Absent values become empty fields, never sentinels, so every row has the
     * same column count as the header.
     */
    private String buildCellRow(WriteReason writeReason) {

        // maintain elapsed times for cell and GPS updates in cell table
        int connectTime = 0;
        int gpsTime = 0;
        int signalTime = 0;
        int networkTime = 0;

        // A zero timestamp means the event has not happened yet, so its elapsed field is 0. The
        // long difference is narrowed to int and wraps if it exceeds Integer.MAX_VALUE.
        if (connectionStartTime != 0) {

            connectTime = (int) (lastUpdateTime - connectionStartTime);
        }

        if (lastSignalTime != 0) {

            signalTime = (int) (lastUpdateTime - lastSignalTime);
        }

        if (lastDataTime != 0) {

            networkTime = (int) (lastUpdateTime - lastDataTime);
        }

        if (fixTime != 0) {

            gpsTime = (int) (lastUpdateTime - fixTime);
        }

        StringBuilder cellLine = new StringBuilder(300);

        cellLine.append(cellRowCount).append(",");
        cellLine.append(writeReason.toString()).append(",");

        cellLine.append(lastUpdateTime).append(",");
        cellLine.append(networkTypeName(connectionType)).append(",");
        cellLine.append(connectTime).append(",");

        // format network information
        if (mcc > 0) {

            cellLine.append(mcc);
        }

        cellLine.append(",");

        if (mnc > 0) {

            cellLine.append(mnc);
        }

        cellLine.append(",");

        if (gsmLac > 0) {

            cellLine.append(gsmLac);
        }

        cellLine.append(",");

        if (gsmCid > 0) {

            cellLine.append(gsmCid);
        }

        cellLine.append(",");

        if (gsmPsc > 0) {

            cellLine.append(gsmPsc);
        }

        cellLine.append(",");

        if (cdmaSystemId > 0) {

            cellLine.append(cdmaSystemId);
        }

        cellLine.append(",");

        if (cdmaNetworkId > 0) {

            cellLine.append(cdmaNetworkId);
        }

        cellLine.append(",");

        if (cdmaBaseStationId > 0) {

            cellLine.append(cdmaBaseStationId);
        }   // end CDMA ID test

        // signal elapsed time
        cellLine.append(",").append(signalTime).append(",");

        // 99 is the initial value of both GSM fields and is written as an empty field.
        if (gsmSignalStrength != 99) {

            cellLine.append(gsmSignalStrength);
        }

        cellLine.append(",");

        if (gsmBitErrorRate != 99) {

            cellLine.append(gsmBitErrorRate);
        }   // end GSM checks

        cellLine.append(",");

        // With baseOnMap the two base columns hold degrees to six decimals. Without it they hold
        // the raw integer fields. Integer.MAX_VALUE marks absent in both cases.
        if (baseOnMap) {

            if (gsmSignalDbm != Integer.MAX_VALUE) {

                cellLine.append(longLatFormat.format(baseLatitude));
            }

            cellLine.append(",");

            if (baseLongitude != Integer.MAX_VALUE) {

                cellLine.append(longLatFormat.format(baseLongitude2));
            }

        } else {

            if (gsmSignalDbm != Integer.MAX_VALUE) {

                cellLine.append(gsmSignalDbm);
            }

            cellLine.append(",");

            if (baseLongitude != Integer.MAX_VALUE) {

                cellLine.append(baseLongitude);
            }
        }   // end base position fields

        cellLine.append(",");

        // add CDMA and EvDo signal strength values
        if ((cdmaDbm2 > -120) && (cdmaDbm2 != Integer.MAX_VALUE)) {

            cellLine.append(cdmaDbm2);
        }

        cellLine.append(",");

        if ((cdmaEcio > -160) && (cdmaEcio != Integer.MAX_VALUE)) {

            cellLine.append(cdmaEcio);
        }

        cellLine.append(",");

        if ((evdoDbm > -120) && (evdoDbm != Integer.MAX_VALUE)) {

            cellLine.append(evdoDbm);
        }

        cellLine.append(",");

        if ((evdoEcio > 0) && (evdoEcio != Integer.MAX_VALUE)) {

            cellLine.append(evdoEcio);
        }

        cellLine.append(",");

        if ((evdoSnr >= 0) && (evdoSnr != Integer.MAX_VALUE)) {

            cellLine.append(evdoSnr);
        }

        // add LTE parameters for OpenCellId
        cellLine.append(",");

        if ((lteTac > 0) && (lteTac != Integer.MAX_VALUE)) {

            cellLine.append(lteTac);
        }

        cellLine.append(",");

        if ((lteCi > 0) && (lteCi != Integer.MAX_VALUE)) {

            cellLine.append(lteCi);
        }

        cellLine.append(",");

        if ((ltePci > 0) && (ltePci != Integer.MAX_VALUE)) {

            cellLine.append(ltePci);
        }

        cellLine.append(",");

        // Either branch yields five fields: RSRP and RSRQ are written even at their initial -1,
        // and RSSNR and CQI are empty when negative or Integer.MAX_VALUE.
        if (showLteFields) {

            cellLine.append(cdmaDbm).append(",");
            cellLine.append(lteRsrp).append(",");
            cellLine.append(lteRsrq).append(",");

            if ((lteRssnr >= 0) && (lteRssnr != Integer.MAX_VALUE)) {

                cellLine.append(lteRssnr);
            }

            cellLine.append(",");

            if ((lteCqi >= 0) && (lteCqi != Integer.MAX_VALUE)) {

                cellLine.append(lteCqi);
            }

        } else {

            // 5 MISSING OPTIONAL LTE FIELDS
            cellLine.append(",,,,");
        }

        cellLine.append(",");

        // amount of time from last valid network data event
        cellLine.append(networkTime).append(",");
        cellLine.append(decodeNetworkType(cellIdentity)).append(",");

        // amount of time from last valid GPS location update
        cellLine.append(gpsTime).append(",");

        // The Provider column prefers the network description and falls back to the GPS status
        // text, which starts as "none".
        if (lastNetworkInfo != null) {

            cellLine.append(lastNetworkInfo);

        } else {

            cellLine.append(gpsStatusText);
        }

        cellLine.append(",");
        cellLine.append(longLatFormat.format(latitude)).append(",");
        cellLine.append(preciseLatLonFormat.format(longitude)).append(",");

        // phone sensor information
        if (altitude >= 0) {

            if (isWholeNumber(altitude)) {

                cellLine.append((int) altitude);

            } else {

                cellLine.append((int) altitude);
            }

        }

        cellLine.append(",");

        if (accuracy2 >= 0) {

            if (isWholeNumber(accuracy2)) {

                cellLine.append((int) accuracy2);

            } else {

                cellLine.append((int) accuracy2);
            }
        }

        cellLine.append(",");

        // handle ZERO SPEED case
        if (speed == 0.0f) {

            cellLine.append("0");

        } else if (speed > 0.0f) {

            cellLine.append(speed);
        }

        cellLine.append(",");

        if (bearing >= 0) {

            if (isWholeNumber(bearing)) {

                cellLine.append((int) bearing);

            } else {

                cellLine.append(bearing);
            }

        }

        cellLine.append(",");

        if (satellitesUsed > 0) {

            cellLine.append(satellitesUsed);
        }

        cellLine.append(",");

        if (satellitesVisible > 0) {

            cellLine.append(satellitesVisible);
        }

        cellLine.append(",");

        // Google MMAP results
        if (mmapEnabled && (cdmaMapLatitude != 0) && (cdmaMapLongitude != 0)) {

            cellLine.append(longLatFormat.format(cdmaMapLatitude)).append(",");
            cellLine.append(preciseLatLonFormat.format(cdmaMapLongitude)).append(",");
            cellLine.append(accuracy).append(",");

        } else {

            cellLine.append(",,,");
        }

        // Always four fields. When none of the three reflected methods was found, all four stay
        // empty even if stored channel values are non-negative.
        if ((arfcnMethod == null) && (getEcioMethod == null) && (earfcnMethod == null)) {

            // no ARFCN/BSIC methods available
            cellLine.append(",,,,");

        } else {

            if (gsmArfcn >= 0) {

                cellLine.append(gsmArfcn);
            }

            cellLine.append(",");

            if (gsmBsic >= 0) {

                cellLine.append(gsmBsic);
            }

            cellLine.append(",");

            if (wcdmaUarfcn >= 0) {

                cellLine.append(wcdmaUarfcn);
            }

            cellLine.append(",");

            if (lteEarfcn >= 0) {

                cellLine.append(lteEarfcn);
            }

            cellLine.append(",");
        }   // end ARFCN checks

        if ((lteTimingAdvance >= 0) && (lteTimingAdvance != Integer.MAX_VALUE)) {

            cellLine.append(lteTimingAdvance);
        }

        // The trailing comma fills the last header column.
        cellLine.append(",").append("\n");

        return cellLine.toString();
    }

    private boolean isWholeNumber(double value) {

        // True for values with no fractional part. For example, 31.0 is printed as "31" while 31.5
        // stays "31.5".
        return value % 1.0 == 0.0;
    }

    // some flags for GPS and cell logic
    private boolean cellWriting = false;
    private boolean gpsWriting = false;

    private synchronized boolean writeCellRow(WriteReason writeReason) {

        boolean success = false;   // nothing written yet

        // always skip writing if event is disabled
        if (cellEnabled && (cellFileStream != null)) {

            // Consecutive TOUCH rows are not written: a TOUCH row goes out only when the last row
            // written had another reason, and a skipped row still counts as success.
            if ((writeReason != WriteReason.TOUCH) || (stopReason != WriteReason.TOUCH)) {

                // avoid re-entering this method
                if (cellWriting) {

                    Log.e("writeCellRow", "ERROR:  RE-ENTERED!");

                } else {

                    cellWriting = true;

                    // it is OK to write another row to cell file
                    String contents = buildCellRow(writeReason);

                    // On a failed write the file is closed, success stays false, and the row
                    // counters are not advanced.
                    if (!writeCellString(contents)) {

                        closeCellFile();

                    } else {

                        cellRowCount++;
                        cellLineCount++;

                        // only close the file after reaching a huge maximum size
                        if (cellLineCount > 3333) {

                            closeCellFile();
                            setupCellFile2("cell");
                        }

                        // only reset in the SUCCESS case
                        stopReason = writeReason;
                        cellWriting = false;
                        success = true;
                    }
                }   // end re-entry test

            } else {

                // skip writing these rows
                success = true;
            }

        }   // end enable test

        // otherwise return FALSE
        return success;
    }   // end writeCellRow()

    private boolean writeCellString(String cellString) {

        boolean status = false;

        if (cellFileStream != null) {

            // Encodes with the platform default charset.
            byte[] buffer = cellString.getBytes();

            try {

                cellFileStream.write(buffer, 0, buffer.length);

                status = true;

            } catch (IOException exc5g) {

                Log.e("writeCellString", "File write failed", exc5g);
                // Drops the stream without closing it, so every later call returns false at once
                // until a new stream is set.
                cellFileStream = null;
            }
        }

        return status;
    }   // end writeCellString()

    private boolean writeCrashString(String contents) {

        boolean status = false;

        byte[] buffer = contents.getBytes();
        // The text always goes to the log, even when there is no crash file to receive it.
        Log.e("writeCrashString", contents);

        if (crashFileStream != null) {

            try {

                crashFileStream.write(buffer, 0, buffer.length);
                status = true;

            } catch (IOException exc5g) {

                Log.e("writeCrashString", "File write failed", exc5g);
                // After a failed write, later crash strings still reach the log but skip the file.
                crashFileStream = null;
            }
        }

        return status;
    }   // end writeCrashString()

    private synchronized boolean writeGpsRow(String fieldValue) {

        boolean status = false;

        if (logStream != null) {

            if (gpsWriting) {

                Log.e("writeGpsRow", "ERROR:  RE-ENTERED!");

            } else {

                gpsWriting = true;

                // it is OK to write another row to log file
                if (!writeGpsString(fieldValue)) {

                    closeGpsFile();

                } else {

                    gpsRowCount++;
                    gpsLineCount++;

                    // only close the file after reaching a huge maximum size
                    if (gpsLineCount > 6666) {

                        closeGpsFile();
                        setupGpsFile2("gps");
                    }

                    gpsWriting = false;
                    status = true;
                }   // end SUCCESS test
            }

        }   // end valid stream test

        // otherwise return FALSE
        return status;
    }   // end writeGpsRow()

    private boolean writeGpsString(String logString) {

        boolean status = false;

        if (logStream != null) {

            byte[] buffer = logString.getBytes();

            try {

                logStream.write(buffer, 0, buffer.length);
                status = true;

            } catch (IOException exc3g) {

                Log.e("writeGpsString", "File write failed", exc3g);
                // Same as the cell file: after a failure every later GPS write returns false.
                logStream = null;
            }
        }

        return status;
    }

    private TextView line1View = null;
    private TextView cellIdView = null;
    private TextView lacView = null;
    private TextView line45View = null;
    private TextView batteryView = null;

    /**
     * Must run before any show method, because they call setText on these fields, which start as
     * null. The view numbers match the "Line N" log tags.
     */
    private void initTextViews() {

        if (debugLogging) {

            Log.d("initializetxt", "in [initializetxt()]...");
        }

        line1View = (TextView) findViewById(R.id.txt_message_1);
        cellIdView = (TextView) findViewById(R.id.txt_message_2);
        lacView = (TextView) findViewById(R.id.txt_message_3);
        locationView = (TextView) findViewById(R.id.txt_message_4);
        line45View = (TextView) findViewById(R.id.txt_message_5);
        batteryView = (TextView) findViewById(R.id.txt_message_6);
        cdmaGsmText = (TextView) findViewById(R.id.txt_message_7);
        lteText = (TextView) findViewById(R.id.txt_message_8);
        messageView9 = (TextView) findViewById(R.id.txt_message_9);
        bearingView = (TextView) findViewById(R.id.txt_message_10);
        altitudeView = (TextView) findViewById(R.id.txt_message_11);
        accuracyView = (TextView) findViewById(R.id.txt_message_12);
    }

    private void showToast(CharSequence message, int duration, int tone) {

        // turn back on the screen
        keepScreenBright();

        // A tone plays only when sound is enabled and the tone code is positive. The screen is
        // woken either way.
        if (soundEnabled && (tone > 0)) {

            playTone(tone, 500);
        }

        Toast toast = Toast.makeText(this, message, duration);
        toast.show();
    }

    // checkbox settings
    private static boolean soundEnabled = false;
    private static boolean circlesEnabled = true;
    private static boolean allowWiFiCell = false;
    private static boolean fineLocationOnly = false;

    Menu optionsMenu;

    /**
     * Invoked during init to give the Activity a chance to set up its Menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu myMenu)
    {
        if (debugLogging) {

            Log.i("onCreateOptionsMenu", "in [onCreateOptionsMenu()]...");
        }

        optionsMenu = myMenu;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.mainmenu, myMenu);

        return true;
    }   // end onCreateOptionsMenu

    private boolean centerMap = true;
    private static boolean allowBackground = false;
    private static boolean debugMenu = false;
    private static boolean gpsEnabled = true;

    private static boolean mmapEnabled = true;

    private boolean showEnodebId = false;

    private boolean satelliteMode = false;
    private boolean terrainMode = false;

    @Override
    public boolean onPrepareOptionsMenu(Menu myMenu) {

        if (debugLogging) {

            Log.i("onPrepareOptionsMenu", "in [onPrepareOptionsMenu()]...");
        }

        myMenu.findItem(R.id.menuSatellite).setChecked(satelliteMode);
        myMenu.findItem(R.id.menuTerrain).setChecked(terrainMode);
        myMenu.findItem(R.id.menuCenter).setChecked(centerMap);

        myMenu.findItem(R.id.menuCell).setChecked(cellEnabled);
        myMenu.findItem(R.id.menuGps).setChecked(gpsEnabled);
        myMenu.findItem(R.id.menuTimingAdvance).setChecked(circlesEnabled);

        // This item is checked when fine-location-only is off.
        myMenu.findItem(R.id.menuForceGPS).setChecked(!fineLocationOnly);
        myMenu.findItem(R.id.menuAllowWiFiCell).setChecked(allowWiFiCell);
        myMenu.findItem(R.id.menuAllowBackground).setChecked(allowBackground);
        // Airplane mode is read fresh every time the menu is prepared.
        myMenu.findItem(R.id.menuAirplane).setChecked(isAirplaneModeOn(this));

        myMenu.findItem(R.id.menuDebug).setChecked(debugMenu);
        // The debug item is visible only while debug logging is on.
        myMenu.findItem(R.id.menuDebug).setVisible(debugLogging);

        super.onPrepareOptionsMenu(myMenu);

        return true;
    }

}
