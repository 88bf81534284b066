package com.example.myandroid;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.support.a.a.k;
import android.util.Log;
import android.widget.TextView;

import com.example.myandroid.BaseStationLocator;
import com.google.android.gms.common.api.e;
import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.Locale;

/**
 * Shows cell and GNSS status on six text lines. Each line ends in a spinner character that
 * advances on every redraw, so a refresh is visible even when the text is unchanged.
 */
public class CellTracker extends k
        implements e.b, e.c, com.google.android.gms.maps.e {

    //  Spinner shown at the end of each display line
    private static final String[] spinnerChars = { " |", " /", " -", " \\"};

    /**
     * While true, every line updater returns without touching its TextView.
     */
    private static boolean displayFrozen = false;
    private static boolean debugLogging = false;

    private static boolean logGnssEvents = true;        // Write GNSS events to the log file
    private static boolean logSatelliteDetails = false; // Log each satellite to logcat
    private static boolean logSatelliteCounts = false;  // Log satellite counts to the log file
    private static boolean logSatelliteRecords = false; // Log each satellite to the log file

    private static double latitude = 0.0;
    private static double longitude = 0.0;
    public static File appDir = null;

    //   Debugging values displayed for info
    private static int debugValue1 = 0;
    private static int debugValue2 = 0;
    private static int debugValue3 = 0;
    private static int debugValue4 = 0;
    private static int debugPrefix1 = 0;
    private static int debugPrefix2 = 0;
    private static int debugPrefix3 = 0;
    private static int debugPrefix4 = 0;

    /**
     * Indexed by cdmaGsmLineId in 0..3. Values outside that range print two spaces instead.
     */
    private static final String[] sectorName = { "  ", "SW", "NW", "E " };
    /**
     * Indexed by bplusState + 1, covering states -1..1.
     */
    private static final String[] bplusName = { "R", " ", "L" };

    private int cdmaGsmLineId;
    private double baseLatitude;
    private double baseLongitude;
    private boolean baseOnMap;
    private boolean baseFixed;
    private boolean baseTable;

    private TextView line1View = null;
    private TextView cellIdView = null;
    private TextView lacView = null;
    private TextView locationView = null;
    private TextView line45View = null;
    private TextView batteryView = null;

    private int phoneType = 0;
    private int radioType = 0;
    private String networkOperator = "";
    private String operatorName = "";
    private int networkMcc = -1;
    private int networkMnc = -1;

    // For CDMA: The following identifiers, or one or more subsets, that uniquely
    // identify a CDMA system.
    private int cdmaSystemId = 0;       // SID, System Identification code
    private int cdmaNetworkId = 0;      // NID, Network Identification code
    private int cdmaBaseStationId = 0;  // BID, Basestation Identification code
    private int bplusState = 0;
    /**
     * Integer.MAX_VALUE means not reported. updateLine6 treats both it and 0 as no coordinate.
     */
    private int rawBaseLatitude = Integer.MAX_VALUE;
    private int rawBaseLongitude = Integer.MAX_VALUE;
    private int cdmaDbm2 = -120;
    /**
     * EcIo is held in tenths and divided by 10 for display, so -160 shows as -16.0 and -75 as
     * -7.5.
     */
    private int cdmaEcio = -160;
    private int gsmLac = 0;
    private int gsmCid = 0;
    private int gsmPsc = -1;
    private int gsmSignalStrength = 99;     //  99 unknown
    private int gsmBitErrorRate = 99;       //  99 unknown
    private int gsmTimingAdvance = -1;
    private int evdoDbm = -120;
    private int evdoEcio = -160;
    private int evdoSnr = -1;
    private int gsmArfcn = -1;
    private int gsmBsic = -1;
    private int wcdmaUarfcn = -1;
    private int lteEarfcn = -1;
    private boolean fusedFix = false;
    private boolean gpsFix = false;
    private int lteTac = 0;
    private int lteCi = 0;
    private int ltePci = 0;
    private int lteTimingAdvance = -1;
    private int networkTypeCode = 0;

    private String lastNetworkInfo = null;

    private LocationManager
            locationManager = null;
    private double altitude = -1.0;
    private float accuracy = -1.0f;
    private float speed = -1.0f;
    private float bearing = -1.0f;
    private String gpsStatusText = "none";

    //  Debugging
    private double distanceMoved = 0.0;

    //  For logging results
    private FileOutputStream logStream = null;
    private int cellLineCount = 0;
    private int line1SpinCount = 0;
    private int line2SpinCount = 0;
    private int line3SpinCount = 0;
    private int line4SpinCount = 0;
    private int line6SpinCount = 0;
    private int line45SpinCount = 0;

    private int satellitesUsed = 0;
    private int satellitesVisible = 0;
    private int lastSatellitesUsed = 0;
    private int lastSatellitesVisible = 0;

    private String line1Text = "";
    private String line23Text = "";
    private String line45Text = "";
    private String accuracyText = "";

    /**
     * Five decimal places of a degree is about 1.1 m of latitude. The precise format's six places
     * is about 0.11 m.
     */
    DecimalFormat latFormat = new DecimalFormat("##0.00000");
    DecimalFormat latLonFormat = new DecimalFormat("##0.00000");
    DecimalFormat decimalFormatOne = new DecimalFormat("#0.0");
    DecimalFormat preciseLatLonFormat = new DecimalFormat("##0.000000");
    DecimalFormat distanceFormat = new DecimalFormat("#0.00");

    private GnssStatus.Callback gnssStatusCallback = null;

    /**
     * Seven entries, matching the 0..6 clamp applied to constellation types.
     */
    private final String[] constellationNames = {
        "UNKNOWN", "GPS    ", "SBAS   ", "GLONASS", "QZSS   ", "BEIDOU ", "GALILEO" };

    Location lastLocation = null;

    //  Shows the Google Play services legal notice
    Runnable legalNoticeRunnable = () -> {
        com.google.android.gms.common.c availability = com.google.android.gms.common.c.a();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Legal Notice");
        builder.setMessage(availability.b(this));
        builder.setPositiveButton("OK", null);
        builder.show();
    };

    int labelOffset1 = 21;
    int defaultDelay = 27;

    //  Loads the base station table in the background
    public static class BaseStationLoader extends AsyncTask<String,Void,Void>{

        @Override
        protected Void doInBackground(String... baseFileNameList) {

            for( String baseName : baseFileNameList ) {
                if (debugLogging)
                    Log.v("doMapLoadBackground",
                            "baseFileName " + baseName + " (" + baseStationCount + ")");
                // Each name builds a new table and replaces baseStationTable and baseStationCount.
                // With several names, only the last file's table remains after the loop.
                baseStationTable = new BaseStationLocator(
                        baseName);
                baseStationTable.setupStations(baseName);
                baseStationCount = baseStationTable.getStationCount();

                if (baseStationCount > 0) {
                    if (debugLogging)
                        Log.v("doMapLoadBackground", "Made table of "
                                + baseStationCount + " base stations");
                } else if (debugLogging)
                    Log.v("doMapLoadBackground", "No base station table");
            }
            return null;
        }
    }

    /**
     * GnssStatus and its callback exist only from API level 24.
     */
    @TargetApi(24)
    private void createGnssCallback() {
        gnssStatusCallback =
                new GnssStatus.Callback() {
                    // messageText is shared by all callback methods and rebuilt by each one before
                    // use.
                    String messageText;
                    String methodName = "onGnssStatusChanged";
                    String flavor = "(Callback)";
                    String suffixText = "";

                    @Override
                    public void onStarted() {
                        long now = System.currentTimeMillis();
                        // Counts are cleared on start and stop. The on-screen counts change only
                        // after a later status change differs from the last drawn values.
                        satellitesUsed = 0;
                        satellitesVisible = 0;
                        messageText = "GNSS SL " + formatClockTime(now)
                                + " (system time) STARTED";
                        if (debugLogging) Log.w(methodName, messageText + " " + flavor);
                        if (logGnssEvents && logStream != null)
                            writeGpsRow(messageText + "\n");
                        // Clearing the remembered fix makes isSameFix fail on the next status
                        // change, so that change's counts are logged.
                        lastLocation = null;
                    }

                    @Override
                    public void onStopped() {
                        long now = System.currentTimeMillis();
                        satellitesUsed = 0;
                        satellitesVisible = 0;
                        messageText = "GNSS SL " + formatClockTime(now)
                                + " (system time) STOPPED";
                        if (debugLogging) Log.w(methodName, messageText + " " + flavor);
                        if (logGnssEvents && logStream != null)
                            writeGpsRow(messageText + "\n");
                        lastLocation = null;
                        if (displayFrozen) showToast("GNSS STOPPED", 1, -1);
                    }

                    @Override
                    public void onFirstFix(int ttffMillis) {
                        long now = System.currentTimeMillis();
                        Location last = getLastKnownGpsLocation();
                        messageText = "GNSS FX ";
                        if (last != null) {
                            messageText += formatClockTime(last.getTime()) + " ";
                            messageText += formatPreciseLatLng(last.getLatitude(),
                                    last.getLongitude()) + " ";
                        }
                        // Dividing by 1000.0 keeps the fraction, so 3250 ms prints as 3.25 sec.
                        messageText += "TimetoFirstFix " + ttffMillis / 1000.0 + " sec ";
                        messageText += formatClockTime(now)
                                + " (system time)";
                        if (debugLogging) Log.v(methodName, messageText + " " + flavor);
                        if (logGnssEvents && logStream != null)
                            writeGpsRow(messageText + "\n");
                        // Remembering this fix lets the next satellite status change skip logging
                        // counts for the same position.
                        lastLocation = last;
                    }

                    // Two fixes count as the same when they are within 10 seconds and within
                    // 0.000001 degree in both latitude and longitude, about 0.1 m of latitude. A
                    // null on either side never matches, so counts are then logged.
                    private boolean isSameFix(Location last,
                                              Location recent) {
                        //  Check for probable same time and location
                        return ( last != null && recent != null &&
                                !(recent.getTime() > last.getTime() + 10000) &&
                                !(recent.getTime() < last.getTime() - 10000) &&
                                !(recent.getLatitude() > last.getLatitude() + 0.000001) &&
                                !(recent.getLatitude() < last.getLatitude() - 0.000001) &&
                                !(recent.getLongitude() > last.getLongitude() + 0.000001) &&
                                !(recent.getLongitude() < last.getLongitude() - 0.000001) );
                    }

                    @Override
                    public void onSatelliteStatusChanged(GnssStatus status) {
                        int countA = 0;    //  Almanac count
                        int countE = 0;    //  Ephemeris count
                        int countU = 0;    //  Used in Fix count
                        long now = System.currentTimeMillis();
                        // The fix is read once per callback, before the loop, and that same
                        // snapshot is logged and stored at the end.
                        Location lastFixLocation = getLastKnownGpsLocation();
                        int sats = status.getSatelliteCount();
                        if (debugLogging && logSatelliteDetails)
                            Log.w(methodName,sats + " Satellites:");
                        for (int idx = 0; idx < sats; idx++) {
                            float az   = status.getAzimuthDegrees(idx);
                            float elev = status.getElevationDegrees(idx);
                            float cn0  = status.getCn0DbHz(idx);
                            int satused = status.getConstellationType(idx);
                            // Constellation types outside 0..6 are folded to 0 so they index the
                            // seven-entry constellationNames array as UNKNOWN. The check is
                            // repeated in the record loop below.
                            if (satused < 0 || satused > 6) satused = 0;
                            int satid = status.getSvid(idx);
                            boolean alman = status.hasAlmanacData(idx);
                            boolean ephem = status.hasEphemerisData(idx);
                            boolean used = status.usedInFix(idx);
                            if (alman) countA++;
                            if (ephem) countE++;
                            if (used) countU++;
                            if (debugLogging && logSatelliteDetails)
                                Log.w(methodName,
                                    idx + " " + constellationNames[satused] +
                                        "  " + satid +
                                        (alman ? " A=Y " : " A=N ") +
                                        (ephem ? " E=Y " : " E=N ") +
                                        (used ? " U=Y " : " U=N ") +
                                        " azi " + (int) az + " ele " + (int) elev + " cn0 " + cn0
                            );
                        }

                        // Visible counts every satellite the status reports. Used counts only
                        // those flagged as used in the fix.
                        satellitesVisible = sats;
                        satellitesUsed = countU;

                        //  Log the counts unless this is the same fix as last time
                        if (logSatelliteCounts && logStream != null && !isSameFix( lastFixLocation,
                                lastLocation)) {
                            messageText = "GNSS SC ";
                            if (lastFixLocation != null) {
                                messageText += formatClockTime(lastFixLocation.getTime()) + " ";
                                messageText += formatPreciseLatLng(lastFixLocation.getLatitude(),
                                        lastFixLocation.getLongitude()) + " ";
                            }
                            messageText += "Of " + sats + " satellites, ";
                            messageText += countA + " almanac, ";
                            messageText += countE + " ephemeris, ";
                            messageText += countU + " used ";

                            // Counts reach the file only when logGnssEvents is also on, even
                            // though logSatelliteCounts already passed.
                            if (logGnssEvents && logStream != null) writeGpsRow(messageText + "\n");
                        }

                        //  Also write special log for individual satellites
                        if (logSatelliteRecords && logStream != null) {
                            for (int idx = 0; idx < sats; idx++) {
                                StringBuilder messageBuffer = new StringBuilder(128);

                                float az = status.getAzimuthDegrees(idx);
                                float elev = status.getElevationDegrees(idx);
                                float cn0 = status.getCn0DbHz(idx);
                                int satused = status.getConstellationType(idx);
                                if (satused < 0 || satused > 6) satused = 0;
                                int satNumber = status.getSvid(idx);
                                boolean hasAla = status.hasAlmanacData(idx);
                                boolean hasEph = status.hasEphemerisData(idx);
                                boolean hasUsed = status.usedInFix(idx);
                                messageBuffer.append("GNSS PR ").append(constellationNames[satused]);
                                messageBuffer.append(" ");
                                // Numbers below 10 get a leading space so the columns in the
                                // record log line up.
                                if (satNumber < 10) messageBuffer.append(" ");
                                messageBuffer.append(satNumber);
                                messageBuffer.append((hasAla ? " A=Y " : " A=N "));
                                messageBuffer.append((hasEph ? " E=Y " : " E=N "));
                                messageBuffer.append((hasUsed ? " U=Y " : " U=N "));
                                messageBuffer.append(" Cn0DbHz ");
                                if (cn0 < 10) messageBuffer.append(" ");
                                messageBuffer.append(cn0);
                                messageBuffer.append(" azi ");
                                // Azimuth is padded to three integer digits, so 5.0 becomes "
                                // 5.0" and 45.0 becomes " 45.0".
                                if (az < 100f) messageBuffer.append(" ");
                                if (az < 10f) messageBuffer.append(" ");
                                messageBuffer.append(az);
                                messageBuffer.append(" ele ");
                                if (elev < 10f) messageBuffer.append(" ");
                                messageBuffer.append(elev);
                                // This logcat line is written whenever satellite records are on,
                                // whether or not debugLogging is set.
                                Log.v(methodName, messageBuffer.toString() + " " + suffixText);

                                if (logGnssEvents && logStream != null)
                                    writeGpsRow(messageBuffer.toString() + "\n");
                            }
                        }

                        // Line 4/5 is redrawn only when either count changes. Passing false reuses
                        // the stored accuracy text instead of recomputing it.
                        if (satellitesVisible != lastSatellitesVisible ||
                                satellitesUsed != lastSatellitesUsed) {
                            updateLine45( false );

                            lastSatellitesVisible = satellitesVisible;
                            lastSatellitesUsed = satellitesUsed;
                        }

                        // This is stored only after the comparison above, so the next callback
                        // compares its fix against this one.
                        lastLocation = lastFixLocation;
                    }
                };
    }

    private Location getLastKnownGpsLocation() {
        Location myLocation = null;

        // hasPermission returns 0 when granted. Without permission, or with no known GPS fix, this
        // returns null, and callers must handle that.
        if (!(hasPermission("android.permission.ACCESS_FINE_LOCATION") == 0)) {
            Log.e("CellTracker", "ACCESS_FINE_LOCATION permission not granted");
        } else {
            myLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        return myLocation;
    }

    //  Convert ASU to dBm
    private int asuToDbm(int asu) {
        // An ASU of 99 means unknown and maps to -120 dBm. Otherwise dBm = 2*asu - 113, for
        // example asu 31 gives -51 and asu 0 gives -113.
        return asu == 99 ? -120 : 2*asu - 113;
    }

    private void updateLine1(boolean isUpdate) {
        if (!displayFrozen) {
            StringBuilder lineBuffer = new StringBuilder(64);

            int showCid = -1;
            if (isUpdate) {
                switch (radioType) {
                    case 0://TelephonyManager.PHONE_TYPE_NONE:
                        lineBuffer.append("No voice connection - no radio?");
                        break;

                    case 1://TelephonyManager.PHONE_TYPE_GSM:
                        if (gsmLac > 0 && gsmCid > 0) {
                            lineBuffer.append("GSM  ");
                            if (networkMcc > 0 && networkMnc > 0) {
                                lineBuffer.append(networkMcc);
                                lineBuffer.append(":");
                                lineBuffer.append(networkMnc);
                                lineBuffer.append(" ");
                            }
                            lineBuffer.append(gsmLac);
                            lineBuffer.append(":");
                            lineBuffer.append(gsmCid);
                            showCid = gsmCid;
                            // Integer.MAX_VALUE marks an unavailable PSC, so only values from 0 up
                            // to one less than that are shown.
                            if (gsmPsc >= 0 && gsmPsc != Integer.MAX_VALUE) {
                                lineBuffer.append(":");
                                lineBuffer.append(gsmPsc);
                            }
                        } else if (lteTac > 0 && lteCi > 0) {
                            lineBuffer.append("VoLTE");
                            if (networkMcc > 0 && networkMnc > 0) {
                                lineBuffer.append(networkMcc);
                                lineBuffer.append(":");
                                lineBuffer.append(networkMnc);
                                lineBuffer.append(" ");
                            }
                            lineBuffer.append(lteTac);
                            lineBuffer.append(":");
                            lineBuffer.append(lteCi);
                            showCid = lteCi;
                            if (ltePci >= 0 && ltePci != Integer.MAX_VALUE) {
                                lineBuffer.append(":");
                                lineBuffer.append(ltePci);
                            }
                        } else {
                            lineBuffer.append("No voice connection");
                        }
                        break;

                    case 2://TelephonyManager.PHONE_TYPE_CDMA:
                        lineBuffer.append("CDMA ");
                        if (cdmaSystemId > 0 && cdmaNetworkId > 0 && cdmaBaseStationId > 0) {
                            lineBuffer.append(cdmaSystemId);
                            lineBuffer.append(":");
                            lineBuffer.append(cdmaNetworkId);
                            lineBuffer.append(":");
                            lineBuffer.append(cdmaBaseStationId);
                            // Base station IDs below 1000 get a trailing space to keep the line
                            // width steadier.
                            if (cdmaBaseStationId < 1000) lineBuffer.append(" ");
                            showCid = cdmaBaseStationId;
                        }else if (lteTac > 0 && lteCi > 0) {
                            lineBuffer.append("VoLTE");
                            if (networkMcc > 0 && networkMnc > 0) {
                                lineBuffer.append(networkMcc);
                                lineBuffer.append(":");
                                lineBuffer.append(networkMnc);
                                lineBuffer.append(" ");
                            }
                            lineBuffer.append(lteTac);
                            lineBuffer.append(":");
                            lineBuffer.append(lteCi);
                            showCid = lteCi;
                            if (ltePci >= 0 && ltePci != Integer.MAX_VALUE) {
                                lineBuffer.append(":");
                                lineBuffer.append(ltePci);
                            }
                        }else {
                            lineBuffer.append("No voice connection");
                        }
                        break;

                    case 3://TelephonyManager.PHONE_TYPE_SIP:
                        lineBuffer.append("SIP  ");
                        break;

                    default:
                        lineBuffer.append("PhoneType ").append(phoneType);
                        break;
                }
                //  Show CID in hex as well
                if (showCid != -1) {
                    String s = Integer.toHexString(showCid).toUpperCase(Locale.US);
                    // Only one zero is added when the hex text is shorter than four characters.
                    // For example 255 gives "FF" and shows as "0x0FF", while 0xABC shows as
                    // "0x0ABC".
                    s = s.length() < 4 ? ("0x0" + s) : ("0x" + s);
                    lineBuffer.append(" (").append(s).append(") ");
                    if (cdmaGsmLineId >= 0 && cdmaGsmLineId <= 3) lineBuffer.append(sectorName[cdmaGsmLineId]);
                    else lineBuffer.append("  ");
                    lineBuffer.append(" ");
                    if (bplusState >= -1 && bplusState <= 1) {
                        // Shifting by one maps bplusState -1, 0 and 1 to indexes 0..2, giving "R",
                        // blank and "L". The range check above keeps other values from indexing
                        // past the array.
                        lineBuffer.append(bplusName[bplusState + 1]);
                    }else {
                        lineBuffer.append(" ");
                    }
                }

                line1Text = lineBuffer.toString();
            } else {
                //  Not updating - get previous value
                lineBuffer.append(line1Text);
            }

            //  Number of lines, too
            lineBuffer.append(" (").append(cellLineCount).append(")");

            //  Spin the marker each time
            lineBuffer.append(spinnerChars[(line1SpinCount++) & 3]);

            String pileText = lineBuffer.toString();
            line1View.setText(pileText);
            if (isUpdate && debugLogging) Log.d("Line 1", pileText);
        }
    }

    private void updateLine2() {
        if (!displayFrozen) {
            StringBuilder lineBuffer = new StringBuilder(64);

            switch (radioType) {
                case 0://TelephonyManager.PHONE_TYPE_NONE:
                    lineBuffer.append("No voice connection - no radio?");
                    break;

                case 1://TelephonyManager.PHONE_TYPE_GSM:
                    if (gsmLac > 0 && gsmCid > 0) {
                        lineBuffer.append("GSM  ");
                        //  A bit error rate of 0 is also treated as unknown here
                        if (gsmSignalStrength != 99 || (gsmBitErrorRate != 99 && gsmBitErrorRate != 0)) {
                            int dbm = asuToDbm(gsmSignalStrength);
                            lineBuffer.append("dBm ").append(dbm);
                            lineBuffer.append(" BER ").append(gsmBitErrorRate);
                        }else {
                            lineBuffer.append("N/A");
                        }
                    } else if (lteTac > 0 && lteCi > 0) {
                        lineBuffer.append("VoLTE voice connection");
                    }
                    break;

                case 2://TelephonyManager.PHONE_TYPE_CDMA:
                    if (cdmaSystemId > 0 && cdmaNetworkId > 0 && cdmaBaseStationId > 0) {
                        lineBuffer.append("CDMA ");
                        // Integer.MAX_VALUE in either field means the value was not reported, and
                        // the line shows N/A.
                        if (cdmaDbm2 == Integer.MAX_VALUE ||
                                cdmaEcio == Integer.MAX_VALUE) {
                            lineBuffer.append("N/A");
                        }else {
                            lineBuffer.append("dBm ");
                            // Values above -100 have one digit fewer, so a space keeps columns
                            // aligned, for example " -85" against "-105".
                            if  (cdmaDbm2 > -100) lineBuffer.append(" ");
                            lineBuffer.append(cdmaDbm2);
                            if  (cdmaEcio > -100) lineBuffer.append(" ");
                            lineBuffer.append(" EcIo ").append(cdmaEcio/10.0);
                        }
                    } else if (lteTac > 0 && lteCi > 0) {
                        lineBuffer.append("VoLTE voice connection");
                    }
                    break;

                case 3://TelephonyManager.PHONE_TYPE_SIP:
                    lineBuffer.append("SIP  ");
                    break;

                default:
                    lineBuffer.append("PhoneType ").append(phoneType);
                    break;
            }

            // Masking with 3 keeps the spinner index in 0..3 for every int, so the counter can run
            // past Integer.MAX_VALUE and wrap negative without going out of bounds. The same rule
            // holds for every spinner in this class.
            lineBuffer.append(spinnerChars[(line2SpinCount++) & 3]);

            String lineText = lineBuffer.toString();
            cellIdView.setText(lineText);
            // Line 2 text is kept only for the paired debug log written in updateLine3.
            if (debugLogging) {
                //  Record text for next line
                line23Text = lineText;
            }
        }
    }

    private void updateLine3(boolean anupdate) {
        if (!displayFrozen) {
            StringBuilder lineBuffer = new StringBuilder(64);

            //  Append frequencies if available or EvDo strength if not
            if (lteEarfcn >= 0) {
                lineBuffer.append("LTE EARFCN ").append(lteEarfcn);
                lineBuffer.append(" TA ");
                if (lteTimingAdvance >= 0 && lteTimingAdvance != Integer.MAX_VALUE) {
                    if (lteTimingAdvance < 10) lineBuffer.append(" ");
                    lineBuffer.append(lteTimingAdvance);
                }else {
                    lineBuffer.append(" *");
                }
                lineBuffer.append(" ");
            } else if (gsmArfcn >= 0 || gsmBsic >= 0) {
                lineBuffer.append("GSM ARFCN ").append(gsmArfcn);
                lineBuffer.append(" BSIC ").append(gsmBsic);
                lineBuffer.append(" TA ");
                if (gsmTimingAdvance >= 0 && gsmTimingAdvance != Integer.MAX_VALUE) {
                    if (gsmTimingAdvance < 10) lineBuffer.append(" ");
                    lineBuffer.append(gsmTimingAdvance);
                }else {
                    lineBuffer.append(" *");
                }
                lineBuffer.append(" ");
            } else if (wcdmaUarfcn >= 0) {
                lineBuffer.append("WCDMA UARFCN ").append(wcdmaUarfcn).append(" ");
            } else if (evdoDbm > -120 && evdoDbm != Integer.MAX_VALUE) {
                lineBuffer.append("EvDo dBm ");
                if (evdoDbm > -100) lineBuffer.append(" ");
                lineBuffer.append(evdoDbm);
                if (evdoEcio != -1){
                    lineBuffer.append(" EcIo ");
                    lineBuffer.append(evdoEcio);
                }
                lineBuffer.append(" SNR ");
                // Non-negative SNR gets a space in place of a minus sign to keep alignment.
                if (evdoSnr >= 0) lineBuffer.append(" ");
                lineBuffer.append(evdoSnr);
                lineBuffer.append(" ");
            } else {
                lineBuffer.append("EVDo N/A --- ");
            }

            lineBuffer.append(decodeNetworkType(networkTypeCode));

            if (debugLogging) {
                lineBuffer.append(" ").append(debugPrefix1).append(debugValue1);
                lineBuffer.append(" ").append(debugPrefix2).append(debugValue2);
                lineBuffer.append(" ").append(debugPrefix3).append(debugValue3);
                lineBuffer.append(" ").append(debugPrefix4).append(debugValue4);
            }

            lineBuffer.append(spinnerChars[(line3SpinCount++) & 3]);

            String lineText = lineBuffer.toString();
            lacView.setText(lineText);
            if (anupdate && debugLogging) {
                //  Show both lines 2 and 3
                Log.d("Line 2 & 3",line23Text + " " + lineText);
            }
            // The line 2 text is cleared after each line 3 draw, so it is logged at most once,
            // paired with the next line 3.
            line23Text = "";
        }
    }

    private void updateLocationLine( boolean isupdate  ) {
        if (!displayFrozen) {
            StringBuilder lineBuffer = new StringBuilder(64);

            String dataSource = "";

            if (lastNetworkInfo != null) {
                lineBuffer.append(lastNetworkInfo.toUpperCase(Locale.US));
            } else {
                dataSource = gpsStatusText;
                lineBuffer.append(dataSource.toUpperCase(Locale.US));
            }
            if (fusedFix) lineBuffer.append(" ");
            lineBuffer.append(" ");
            lineBuffer.append(latFormat.format(latitude));
            lineBuffer.append(" ");
            lineBuffer.append(latLonFormat.format(longitude));

            //  Optionally show altitude
            if (fusedFix || gpsFix) {
                // Altitudes below zero, including the -1.0 default, are not shown.
                if (altitude >= 0) {
                    lineBuffer.append(" h ");
                    lineBuffer.append( Math.round(altitude) );
                }
            }

            lineBuffer.append(spinnerChars[(line4SpinCount++) & 3]);

            String pile = lineBuffer.toString();
            locationView.setText(pile);
            if (isupdate && debugLogging) {
                //  Kept for the next line's log
                line45Text = pile;
            }
        }
    }

    private void updateLine45(boolean anupdate) {
        StringBuilder lineBuffer = new StringBuilder(64);
        if (!displayFrozen) {
            if (anupdate) {
                // The cast truncates, so 9.7 m shows as 9. Values are right-aligned to three
                // characters, so 5 becomes "  5" and 42 becomes " 42".
                int acc = (int)accuracy;
                lineBuffer.append("acc ");
                if (acc < 10) lineBuffer.append("  ");
                else if (acc < 100) lineBuffer.append(" ");
                lineBuffer.append(acc);
                if (fusedFix || gpsFix) {
                    lineBuffer.append(" vel ")
                            .append(decimalFormatOne.format(speed));
                    // Bearing reuses the same variable and padding. The -1.0 default prints as "
                    // -1".
                    acc = (int)bearing;
                    lineBuffer.append(" azi ");
                    if (acc < 10) lineBuffer.append("  ");
                    else if (acc < 100) lineBuffer.append(" ");
                    lineBuffer.append(acc);
                }
                lineBuffer.append(" ");
                accuracyText = lineBuffer.toString();
            } else lineBuffer.append(accuracyText);

            //  Used/Visible
            if (satellitesVisible > 0 || satellitesUsed > 0) {
                lineBuffer.append("Sat ");
                lineBuffer.append(satellitesUsed).append("/").
                        append(satellitesVisible);
            }

            lineBuffer.append(spinnerChars[line45SpinCount++ & 3]);

            String fullLine = lineBuffer.toString();

            line45View.setText(fullLine);
            if (anupdate && debugLogging) {
                //  Show both lines 4 and 5
                fullLine += " (dR " + (int) distanceMoved + ")";
                Log.d("Line 4 & 5",line45Text + " " + fullLine);
            }
            // Cleared so the location text from updateLocationLine is logged at most once, with
            // the next line 4/5 update.
            line45Text = "";
        }
    }

    private void updateLine6(int lineNumber) {
        if (!displayFrozen) {
            StringBuilder lineBuffer = new StringBuilder(64);

            switch (lineNumber) {
                case 1:
                    // A negative MCC or MNC means they were not parsed, so the raw operator string
                    // is shown instead.
                    if (networkMcc < 0 || networkMnc < 0) {
                        lineBuffer.append("NetworkOperator ").append(networkOperator);
                    }else {
                        // Operator strings of three characters or fewer also fall back to the raw
                        // text.
                        if (networkOperator.length() > 3) {
                            lineBuffer.append("MCC:MNC ");
                            lineBuffer.append(networkMcc)
                                    .append(":")
                                    .append(networkMnc);
                        }else {
                            lineBuffer.append("NetworkOperator ").append(networkOperator);
                        }
                    }
                    lineBuffer.append(" ").append(operatorName);
                    break;
                // Line numbers 2 and 3 share the base station display. Any other number shows only
                // the spinner.
                case 3:
                case 2:
                    if (baseOnMap) {
                        lineBuffer.append("BASE ").append(latFormat.format(baseLatitude));
                        lineBuffer.append(" ").append(latLonFormat.format(baseLongitude));
                        // A zero latitude or longitude is treated as no position, so distance and
                        // bearing need a real fix and nonzero coordinates.
                        if (latitude != 0 && longitude != 0 && (fusedFix || gpsFix) ) {
                            double dd = distanceMeters(latitude, longitude, baseLatitude, baseLongitude);
                            String bearing = bearingName(latitude, longitude, baseLatitude, baseLongitude);
                            lineBuffer.append(" d ").append((int)dd).append(" ").append(bearing);
                        }
                        if (baseFixed) lineBuffer.append(" (FXD)");
                        if (baseTable) lineBuffer.append(" (TBL)");
                    } else {
                        // Raw coordinates that are neither 0 nor Integer.MAX_VALUE, yet did not
                        // put a base on the map, are shown as BAD with their raw values.
                        if ( (rawBaseLatitude != 0 && rawBaseLatitude != Integer.MAX_VALUE) ||
                             (rawBaseLongitude != 0 && rawBaseLongitude != Integer.MAX_VALUE) ) {
                            lineBuffer.append("BAD ");
                            lineBuffer.append("(LAT " + rawBaseLatitude);
                            lineBuffer.append(" LONG " + rawBaseLongitude);
                            lineBuffer.append(")");
                        }else{
                            lineBuffer.append("BASE ").append("N/A");
                        }
                    }
                    break;
            }
            lineBuffer.append(spinnerChars[(line6SpinCount++) & 3]);

            String fullLine = lineBuffer.toString();

            batteryView.setText(fullLine);
            if (debugLogging) {
                // Raw coordinates are added to the log only for line 2, not line 3.
                if (lineNumber == 2) fullLine +=
                        " (Lat/Lon Raw " + rawBaseLatitude + " " + rawBaseLongitude + ")";
                Log.d("Line 6", fullLine);
            }
        }
    }
}
