package com.example.myandroid;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.a.a.k;
import android.telephony.CellLocation;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.example.myandroid.BaseStationLocator;
import com.google.android.gms.common.api.e;
import com.google.android.gms.maps.model.d;
import com.google.android.gms.maps.model.f;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class CellTracker extends k implements e.b, e.c, com.google.android.gms.maps.e {

    public static File appDir = null;
    public static File appDir2 = null;
    public static File cellDir = null;
    public static File gpsDir = null;
    public static File crashDir = null;

    // Config settings
    private static boolean debugLogging = false; // extra Log.x() calls

    private static final String[] spinnerChars = { " |", " /", " -", " \\" };

    private static boolean fileLoggingEnabled = false; // flag that enables the cell, GPS and crash FileOutputStreams

    private static boolean dumpHiddenInfo = false; // log forbidden PLMNs and carrier aggregation
    private static boolean cellEnabled = true; // enables writing cell rows to the cell file
    private static boolean cellInfoPollEnabled = true; // enables timed getAllCellInfo calls
    private static boolean requestCellLocationUpdates = true; // request CellLocation updates as well as CellInfos
    private static boolean keepGsmRangeCircle = true; // when set, the GSM circle stays on the map while the cell is unknown
    private static boolean connectivityTestOnTouch = true; // flag that enables checking network connectivity on touch
    private static boolean resetOnTouch = true; // flag that forgets the last cell position on touch
    private static double latitude = 0d;
    private static double longitude = 0d;

    // Private variables
    private double baseLatitude;
    private double baseLongitude2;
    private double latitudeB;
    private double longitudeB;
    private String cellFileName;
    private String crashFileName;
    private String gpsFileName;
    private File crashFile;
    private File cellFile;
    private File gpsFile;
    private double cdmaMapLatitude;
    private double cdmaMapLongitude;
    private int accuracy;
    private double lastLatitude2;
    private double lastLongitude2;
    private int lteAccuracy;

    /**
     * Set while cellInfoRunnable is queued or running, and blocks further scheduling.
     */
    private boolean cellInfoCallPending = false;
    private TelephonyManager telephonyManager = null;  // Telephony service
    private int phoneType = TelephonyManager.PHONE_TYPE_NONE; // GSM, CDMA, SIP, or none (no CELLULAR)
    private int networkPhoneType = 0;
    private String networkCountryIso = ""; // Country ISO code of the registered network
    private String networkOperator = ""; // MCC and MNC as string, from the registered network
    private String networkOperatorName = ""; // Name of operator get from telephony service
    /**
     * makeId treats zero as unknown as well as -1.
     */
    private int networkMcc = -1; // Mobile Country Code for network (-1 means unknown)
    private int networkMnc = -1; // Mobile Network Code for network (-1 means unknown)
    private String simOperator = ""; // MCC and MNC as string, from SimOperator
    private int simMcc = -1;
    private int simMnc = -1;
    private boolean isGsmPhone = false;
    private boolean lteNetworkSeen = false;
    private int cdmaSystemId = 0;
    private int cdmaNetworkId = 0;
    private int cdmaBaseStationId = 0;
    /**
     * makeId treats a LAC and CID of zero together as no cell.
     */
    private int gsmLac = 0;
    private int gsmCid = 0;
    private long lastDimTime = 0;
    /**
     * Holds the event time of the latest touch, handled or suppressed.
     */
    private long lastTouchTime = 0L;  // time of last recent touch event, to suppress doubly-handled events
    private ConnectivityManager connectivityManager = null;
    private int mcc = -1;           // Mobile Country Code
    private int mnc = -1;           // Mobile Network Code
    private int lteTac = 0;
    private int lteCi = 0;
    private int cdmaDbm = -1;
    private int lteRsrp = -1;
    private int lteRsrq = -1;
    /**
     * Integer.MAX_VALUE marks RSSNR as unset. The other signal fields use -1.
     */
    private int lteRssnr = Integer.MAX_VALUE;
    private int lteCqi = -1;
    private int lteSignalValue = -1;
    /**
     * Holds the value of getNetworkType(), compared against NETWORK_TYPE_LTE.
     */
    private int cellIdentity = 0;  // data network type from getNetworkType()

    private LocationManager locationManager = null;
    private float speed = -1f;

    private FileOutputStream cellFileStream = null;
    private FileOutputStream logStream = null;
    private FileOutputStream crashFileStream = null;

    private int cellLineCount = 0;
    private int gpsLineCount = 0;

    DecimalFormat fiveDecimalFormat = new DecimalFormat("##0.00000");
    DecimalFormat sixDecimalFormat = new DecimalFormat("##0.000000");

    private Handler handler = null;  // to manage timed callbacks

    private Method currentPhoneTypeMethod = null;
    private Method carrierAggregationMethod = null;
    private Field reflectedField = null;

    // cell markers, circles and options used on map
    com.google.android.gms.maps.model.e cellMarker2 = null;
    com.google.android.gms.maps.model.e cellMarker = null;
    f cellMarkerOptions = new f();
    com.google.android.gms.maps.model.e cdmaBaseMarker = null;
    d cdmaCircleOptions = new d();
    com.google.android.gms.maps.model.c accuracyCircle = null;
    d gsmCircleOptions = new d();
    com.google.android.gms.maps.model.c gsmCircle = null;
    com.google.android.gms.maps.model.c[] gsmCircles = null;
    f lteMarkerOptions = new f();
    com.google.android.gms.maps.model.e blueMarker = null;
    d blueCircleOptions = new d();
    com.google.android.gms.maps.model.c blueCircle = null;
    int overlayCount = 0;

    private SignalStrength signalStrength = null;
    private CellLocation cellLocation = null;

    double lastLongitude = 0;
    double lastLatitude = 0;
    int lastCellIndex = -1;
    int lastRangeIndex = -1;
    /**
     * The pending flag is cleared only after processCellInfos2 returns. scheduleCellInfoUpdate
     * cannot queue a second call while this one is waiting or running.
     */
    private Runnable cellInfoRunnable = () -> {
            processCellInfos2(telephonyManager.getAllCellInfo(), true);
            cellInfoCallPending = false;
    };

    int cellIndex = -1;
    int rangeIndex = -1;

    String ipLookupUrl = "http://www.icanhazip.com";

    // helper classes

    public static class BaseStationLoader extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... baseFileNames) {
            return loadBaseStations(baseFileNames);
        }

        // Load base station data to BaseStationLocator in the background
        protected Void loadBaseStations(String... baseFileNames) {
            // Each name builds a new table that replaces the previous one, so after the loop only
            // the last file's stations remain and baseStationCount reflects that file alone.
            for (String str : baseFileNames) {
                if (debugLogging) Log.v("doMapLoadBackground", "baseFileName " + str + " (" + baseStationCount + ")");
                baseStationTable = new BaseStationLocator(str);
                baseStationTable.setupStations(str);
                baseStationCount = baseStationTable.getStationCount();
                if (baseStationCount > 0) {
                    if (debugLogging) Log.v("doMapLoadBackground", "Made table of " + baseStationCount + " base stations");
                } else {
                    if (debugLogging) Log.v("doMapLoadBackground", "No base station table");
                }
            }
            return null;
        }
    }

    private void keepScreenBright() {
        // Keep screen bright for 60 seconds after any GUI activity
        if (lastDimTime <= 0 || System.currentTimeMillis() >= lastDimTime + 1000) {
            WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
            localLayoutParams.flags |= 0x00000080; //  WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            // -1 means no brightness override, so the system setting applies.
            localLayoutParams.screenBrightness = -1.0f;
            getWindow().setAttributes(localLayoutParams);
            handler.removeCallbacks(screenDimTask);
            handler.postDelayed(screenDimTask, 60 * 1000);
            if (debugLogging) Log.i("setupScreenBright", "Screen dimmer timer set for 60 sec");
        }
    }

    public boolean showMyLocation() {
        // "My Location" button and callback
        Location lastKnownLocation = findLastLocation();
        if (lastKnownLocation != null) {
            double latitude = lastKnownLocation.getLatitude();
            double longitude = lastKnownLocation.getLongitude();
            long timestampMillis = lastKnownLocation.getTime();
            String text = "(" + formatLatLng(latitude, longitude) + ")";
            String text2 = text + "\n";
            text2 = text2 + formatTimestampMillis(timestampMillis);

            showToast(text2, 1, 0);
            if (debugLogging) Log.w("myLocationButton", text2);
            recenterMap("myLocationButton", latitude, longitude);
        } else {
            Log.e("myLocationButton", "Location is null");
        }
        // Returns true even when no last location is available.
        return true;
    }

    private void scheduleCellInfoUpdate(String caller, int delay) {
        // cellInfoCallPending makes this a single-shot schedule. Nothing new is posted until
        // cellInfoRunnable has run and cleared the flag.
        if (cellInfoPollEnabled && !cellInfoCallPending) {
            // Removing the runnable first keeps at most one copy queued on the handler.
            handler.removeCallbacks(cellInfoRunnable);
            // A delay of 0 selects the default. For example, a speed of 3.0 gives 10 s (10000 ms),
            // while a speed of -1 (unknown) or 1.5 gives 30 s.
            if (delay == 0) // default value
                if (speed > 2.0f) delay = 10; else delay = 30; // seconds
            handler.postDelayed(cellInfoRunnable, delay * 1000);
            if (debugLogging)
                Log.i(caller, "Posting call to GetAllCellInfos from " + caller + " " + delay + " sec");
            cellInfoCallPending = true;
            if (requestCellLocationUpdates) {
                // Request callback from radio layer for CellLocation
                CellLocation.requestLocationUpdate();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Handle a touch at most once per second
        float xPos = ev.getX();
        float yPos = ev.getY();
        long eventTime = ev.getEventTime();
        if (lastTouchTime == 0L || eventTime > lastTouchTime + 1000) {
            if (debugLogging) Log.v("dispatchTouchEvent", "touch at x " + xPos + " y " + yPos + " t " + eventTime);
            if (cellEnabled && cellFileStream != null) writeCellRow(WriteReason.TOUCH);
            if (connectivityTestOnTouch) runConnectivityTest();
            if (resetOnTouch) resetLocationState();
            keepScreenBright();
            // A delay of 4 s is used instead of the speed-based default. The call is ignored while
            // an earlier poll is still pending, so a touch cannot shorten a wait that is already
            // queued.
            scheduleCellInfoUpdate("dispatchTouchEvent", 4);
        }
        lastTouchTime = eventTime;
        // The event always reaches super, so views still get it during suppression.
        return super.dispatchTouchEvent(ev);
    }

    private void runConnectivityTest() {
        // The check runs asynchronously on each handled touch, so the touch is not delayed by
        // network access.
        new ConnectivityCheckTask().execute(new String[]{"http://www.google.com/", "http://csail.mit.edu/"});
    }

    // Forget the last cell position and signal
    private void resetLocationState() {
        // Zero coordinates and -1 indexes are the "nothing remembered" values, so the next cell
        // reading is treated as new. clearGsmMarkers resets the same fields.
        lastLatitude = 0d;
        lastLongitude = 0d;
        lastCellIndex = -1;
        lastRangeIndex = -1;
        cellLocation = null;
        signalStrength = null;
    }

    private String makeFileTimestamp() {
        long millis = System.currentTimeMillis();
        // kk gives hours 01 to 24, so the midnight hour appears as 24, not 00. Digits follow the
        // default locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_kkmmss", Locale.getDefault());
        return simpleDateFormat.format(millis);
    }

    private String formatTimestampMillis(long millis) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss.SSS", Locale.getDefault());
        return simpleDateFormat.format(millis);
    }

    /**  Create the CellTracker directory on external storage */
    public static File makeAppDir() {
        File localFile = null;
        // appDir is static and set only once. Returns null if the CellTracker folder cannot be
        // made or the path exists as a non-directory.
        if (appDir == null) appDir = Environment.getExternalStorageDirectory();
        if (debugLogging) Log.v("makeAppDir", "ExternalStorage " + appDir);
        String pathName = appDir.getAbsolutePath();
        if (debugLogging) Log.v("makeAppDir", "dirPath " + pathName);
        String dirName = pathName + File.separator + "CellTracker";
        if (debugLogging) Log.v("makeAppDir", "dirName " + dirName);
        File baseDir = new File(dirName);
        if (baseDir.exists()) {
            if (debugLogging) Log.v("makeAppDir", "OK, folder exists " + baseDir);
        } else {
            if (baseDir.mkdirs()) Log.i("makeAppDir", "Made new directory " + dirName);
            else Log.e("makeAppDir", "Failed to make directory " + dirName);
        }
        if (baseDir.isDirectory()) {
            localFile = baseDir;
        } else {
            Log.e("makeAppDir", dirName + " is not a directory");
        }
        return localFile;
    }

    private static File makeSubDir(String dirName) {
        File rtnval = null;
        // appDir2 caches the result of makeAppDir. A null result is not cached, so the next call
        // tries again.
        if (appDir2 == null) {
            appDir2 = makeAppDir();
        }
        if (appDir2 != null) {
            String dirPath = appDir.getAbsolutePath() + File.separator + "CellTracker" + File.separator + dirName;
            File newDir = new File(dirPath);
            if (newDir.exists()) {
                if (debugLogging) Log.v("makeSubDir", "OK, folder exists " + newDir);
            } else {
                if (newDir.mkdirs()) Log.i("makeSubDir", "Made new directory " + dirPath);
                else Log.e("makeSubDir", "Failed to make directory " + dirPath);
            }
            if (newDir.isDirectory()) {
                rtnval = newDir;
            } else {
                Log.e("makeSubDir", dirPath + " is not a directory");
            }
        }
        // The caller must check for null before creating files in the returned folder.
        return rtnval; // null if failed
    }

    /** Create crash text file in its own subdirectory */
    private boolean setupCrashFile(String logTag) {
        boolean rtnVal = false;
        // Returns false when logging is disabled, when a crash file is already open, or when the
        // folder or stream cannot be made.
        if (fileLoggingEnabled && crashFileStream == null) { // set false to supress creation of file
            crashFileName = logTag + "_" + makeFileTimestamp() + ".txt";
            if (debugLogging) Log.w("setupCrashFile", "Will write to " + crashFileName);
            // crashDir is also static and reused, so only the first logTag names the folder.
            if (crashDir == null)
                crashDir = makeSubDir(logTag);
            if (crashDir != null) {
                crashFile = new File(crashDir, crashFileName);
                try {
                    crashFileStream = new FileOutputStream(crashFile);
                    rtnVal = true;
                } catch (IOException localIOException) {
                    crashFileStream = null;
                    Log.e("setupCrashFile", "Unable to open " + crashFileName, localIOException);
                }
            }
        }
        return rtnVal;
    }

    /**
     * Create comma-separated value file that logs cell IDs
     */
    private boolean setupCellFile2(String dirName) {
        boolean rtnVal = false;
        if (fileLoggingEnabled && cellFileStream == null) {
            if (debugLogging) Log.d("setupCellFile", "in [setupCellFile()]...");
            cellFileName = dirName + "_" + makeFileTimestamp() + ".csv";
            // cellDir is static and created only once. Later calls reuse it even if dirName
            // differs, and a failed creation leaves it null so the next call tries again.
            if (cellDir == null) {
                cellDir = makeSubDir(dirName); // If cellDir is already set, don't try again to make subdirectory
            }
            if (cellDir != null) {
                cellFile = new File(cellDir, cellFileName);
                try {
                    cellFileStream = new FileOutputStream(cellFile);
                    if (debugLogging)
                        Log.d("setupCellFile", "Opened: " + cellDir + File.separator + cellFileName);
                } catch (IOException localIOException) {
                    cellFileStream = null;
                    Log.e("setupCellFile", "Unable to open " + dirName, localIOException);
                    return rtnVal;
                }
                // The row count is reset before the header is written, so the header goes through
                // the same counting writer.
                cellLineCount = 0; // Line counter, reset for each file
                // With cellEnabled false, the file is opened without a header and the method still
                // returns true.
                if (cellEnabled) {
                    // If the header write fails, the just-opened file is closed and false is
                    // returned, so no file is left open without a header.
                    if (cellFileStream != null && !writeCellString(getHeaderRow())) {
                        // Header could not be written, so give up on the file
                        closeCellFile();
                        return rtnVal;
                    }
                }
                rtnVal = true;
            }
        }
        return rtnVal;
    }

    /**
     * Create overall GPS file, for all data
     */
    private boolean setupGpsFile2(String dirName) {
        boolean rtnVal = false;
        if (fileLoggingEnabled && logStream == null) {
            if (debugLogging) Log.d("setupGpsFile", "in [setupGpsFile()]...");

            this.gpsFileName = dirName + "_" + makeFileTimestamp() + ".txt";
            // gpsDir is cached like cellDir. Once set, a different dirName only changes the file
            // name, not the folder.
            if (gpsDir == null) {
                gpsDir = makeSubDir(dirName); // If gpsDir is already set, don't try again to make subdirectory
            }
            if (gpsDir != null) {
                this.gpsFile = new File(gpsDir, this.gpsFileName);
                try {
                    this.logStream = new FileOutputStream(this.gpsFile);
                    if (debugLogging)
                        Log.d("setupGpsFile", "Opened: " + gpsDir + File.separator + this.gpsFileName);
                } catch (IOException localIOException) {
                    this.logStream = null;
                    Log.e("setupGpsFile", "Unable to open " + dirName, localIOException);
                    return rtnVal;
                }
                this.gpsLineCount = 0; // Line counter for the GPS file
                rtnVal = true;
            }
        }
        return rtnVal;
    }

    /**
     * Close cell file
     *
     * @return true if closed successfully
     */
    private boolean closeCellFile() {
        boolean rtnValue = false;
        if (cellFileStream != null) {
            try {
                cellFileStream.close();
                if (debugLogging)
                    Log.d("closeCellFile", "Closed: " + cellDir + File.separator + cellFileName + " with " + cellLineCount + " rows");
            } catch (IOException localIOException) {
                Log.e("closeCellFile", "Cell data file close failed", localIOException);
                cellFileStream = null;
                return rtnValue;
            }
            cellFileStream = null;
            // The scan is requested only after a successful close, so the scanner sees the
            // finished file.
            makeFileDiscoverable(cellFile);
            rtnValue = true;
        }
        return rtnValue;
    }

    /**
     * Close GPS file
     */
    private boolean closeGpsFile() {
        boolean rtnValue = false;
        if (logStream != null) {
            try {
                logStream.close();
                if (debugLogging)
                    Log.d("closeGpsFile", "Closed: " + gpsDir + File.separator + this.gpsFileName + " with " + this.gpsLineCount + " rows");
            } catch (IOException localIOException) {
                Log.e("closeGpsFile", "GPS file close failed", localIOException);
                logStream = null;
                return rtnValue;
            }
            logStream = null;
            makeFileDiscoverable(this.gpsFile);
            rtnValue = true;
        }
        return rtnValue;
    }

    /** Close crash file
     * @return true if succeeded
     */
    private boolean closeCrashFile() {
        boolean rtnValue = false;
        if (crashFileStream != null) {
            try {
                crashFileStream.close();
                if (debugLogging)
                    Log.d("closeCrashFile", "Closed: " + crashDir + File.separator + crashFileName);
            } catch (IOException localIOException) {
                Log.e("closeCrashFile", "Crash data file close failed", localIOException);
                crashFileStream = null;
                return rtnValue;
            }
            crashFileStream = null;
            makeFileDiscoverable(crashFile);
            rtnValue = true;
        }
        return rtnValue;
    }

    /**
     * Rescan media to discover new file.
     *
     * @param fileName Name of data file to make visible via Media Scanner broadcast
     */
    public void makeFileDiscoverable(File fileName) {
        Uri contentUri = Uri.fromFile(fileName);
        if (debugLogging) Log.i("makeFileDiscoverable", "contentUri " + contentUri);
        // The media scanner broadcast makes the file show up to other apps and over USB without a
        // reboot.
        Intent localIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        localIntent.setData(contentUri);
        sendBroadcast(localIntent);
    }

    private void initSystemServices() {
        // Each service is fetched only once, so repeat calls leave existing references in place.
        if (telephonyManager == null) telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (connectivityManager == null) connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (locationManager == null) locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * @return distance in Meters between 2 locations
     */
    public float distanceMeters(double latitude1, double longitude1, double latitude2, double longitude2) {
        float[] results = new float[1];
        // results[0] receives the distance in meters.
        Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, results);
        return results[0];
    }

    /**
     * @return bearing from 1st to 2nd location as 2 letter abbreviation
     */
    public String bearingName(double latitude1, double longitude1, double latitude2, double longitude2) {
        // There are nine names because index 8 covers 337.5 to 360 degrees and must map back to
        // "N".
        String[] bearingNames = { "N", "NE", "E", "SE", "S", "SW", "W", "NW", "N" };
        float[] results = new float[2];
        float bearing;
        Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, results);
        // confusingly, the output array does not have the bearing in the [0] position
        bearing = results[1];
        if (bearing < 0.0f) bearing += 360.0f;
        // Adding 22.5 centres each 45-degree sector on its name. For example, 350 gives (372.5 /
        // 45) = 8.27, index 8, "N". 100 gives 2.72, index 2, "E".
        return bearingNames[(int)((bearing + 22.5) / 45.0)];
    }

    private void showCdmaBaseOnMap(boolean visible, int rangeInKm, String text) {
        if (visible) {
            if (text == null) Log.e("showCdmaBaseOnMap", "null ID ");
            showLocationMarker(baseLatitude, baseLongitude2, text, rangeInKm);
        } else {
            clearGsmBaseMarker();
        }
    }

    private void showGsmBaseOnMap(boolean visible, int rangeKm, String text) {
        if (visible) {
            if (text == null) Log.e("showGsmBaseOnMap", "null ID ");
            showLocationMarker(baseLatitude, baseLongitude2, text, rangeKm);
        } else {
            clearGsmBaseMarker();
        }
    }

    private void showLteBaseOnMap(boolean visible, int rangeKm, String text) {
        if (visible) {
            if (text == null) Log.e("showLteBaseOnMap", "null ID ");
            showCyanMarker(latitudeB, longitudeB, text, rangeKm);
        } else {
            clearLteBaseMarker();
        }
    }

    private void showCdmaOnMap(boolean visible, int rangeKm, String text, int dbmBars) {
        if (debugLogging) Log.w("showCdmaMmap", "known: " + visible + " direction: " + rangeKm + " ID: " + text + " CID: " + dbmBars);
        if (visible) {
            // add Circle for position
            showAccuracyCircle(this.cdmaMapLatitude, this.cdmaMapLongitude, text, rangeKm, this.accuracy, dbmBars);
            // A zero coordinate is only logged. The circle has already been drawn at that
            // position.
            if (cdmaMapLatitude == 0 || cdmaMapLongitude == 0) {
                Log.e("showCdmaMmap", this.cdmaMapLatitude + " " + this.cdmaMapLongitude);
            }
        } else {
            clearCdmaMarkers();
        }
    }

    private void showLteOnMap(boolean visible, int rangeKm, String text, int dbmBars) {
        if (debugLogging) Log.w("showLteMmap", "known: " + visible + " direction: " + rangeKm + " ID: " + text + " CID: " + dbmBars);
        if (visible) {
            // A zero coordinate is logged, but the blue circle is still drawn.
            if (lastLatitude2 == 0 || lastLongitude2 == 0) {
                Log.e("showLteMmap", this.lastLatitude2 + " " + this.lastLongitude2);
            }
            showBlueAccuracyCircle(this.lastLatitude2, this.lastLongitude2, text, rangeKm, this.lteAccuracy, dbmBars);
        } else {
            clearLteMarkers();
        }
    }

    private void showGsmOnMap(boolean visible, int rangeKm, String personalId, int dbmBars, int timingAdvance) {
        if (visible) {
            showTimingAdvanceOverlay(latitude, longitude, rangeKm, personalId, dbmBars, timingAdvance);
        } else {
            // With keepGsmRangeCircle set, the circle and the remembered last cell stay while the
            // cell is unknown.
            if (!keepGsmRangeCircle) clearGsmMarkers();
        }
    }

    /**
     * @param networkType Integer 1 = GSM, 2 = CDMA, 4 = LTE
     * @return String like "CDMA: sid:nid:bid", or null when the IDs are all zero
     */
    private String makeId(int networkType) {
        String theReturnValue = null;
        if (networkType == 1) {
            // A LAC and CID of zero together mean no cell is known, and null is returned.
            if (gsmLac == 0 && gsmCid == 0) {
                if (debugLogging)
                    Log.e("makeID", "GSM: " + gsmLac + ":" + gsmCid);
            } else {
                // Only positive codes count. If both MCC and MNC are -1 (unknown) or 0, the
                // network pair is tried next, and failing that the ID carries LAC and CID alone,
                // e.g. "GSM: 1000:2001".
                if (mcc > 0 && mnc > 0) {
                    theReturnValue = "GSM: " + mcc + ":" + mnc + "  " + gsmLac + ":" + gsmCid;
                } else if (this.networkMcc > 0 && this.networkMnc > 0) {
                    theReturnValue = "GSM: " + this.networkMcc + ":" + this.networkMnc + "  " + gsmLac + ":" + gsmCid;
                } else {
                    theReturnValue = "GSM: " + gsmLac + ":" + gsmCid;
                }
            }
        } else if (networkType == 2) {
            // All three CDMA IDs must be zero for null. A single nonzero ID still yields a string
            // such as "CDMA: 0:0:17".
            if (cdmaSystemId == 0 && cdmaNetworkId == 0 && cdmaBaseStationId == 0) {
                if (debugLogging)
                    Log.e("makeID", "CDMA: " + cdmaSystemId + ":" + cdmaNetworkId + ":" + cdmaBaseStationId);
            } else {
                theReturnValue = "CDMA: " + cdmaSystemId + ":" + cdmaNetworkId + ":" + cdmaBaseStationId;
            }
        } else if (networkType == 4) {
            if (lteTac == 0 && lteCi == 0) {
                if (debugLogging)
                    Log.e("makeID", "LTE: " + lteTac + ":" + lteCi);
            } else {
                if (mcc > 0 && mnc > 0) {
                    theReturnValue = "LTE: " + mcc + ":" + mnc + "  " + lteTac + ":" + lteCi;
                } else if (this.networkMcc > 0 && this.networkMnc > 0) {
                    theReturnValue = "LTE: " + this.networkMcc + ":" + this.networkMnc + "  " + lteTac + ":" + lteCi;
                } else {
                    theReturnValue = "LTE: " + lteTac + ":" + lteCi;
                }
            }
        }
        return theReturnValue;
    }

    /**
     * Remove a single marker from the map display
     */
    private void clearGsmBaseMarker() {
        if (cellMarker2 != null) cellMarker2.a();
        cellMarker2 = null;
    }

    /**
     * Remove a single marker from the map display
     */
    private void clearLteBaseMarker() {
        if (cellMarker != null) cellMarker.a();
        cellMarker = null;
    }

    /**
     * Remove the CDMA marker and accuracy circle from the map display
     */
    private void clearCdmaMarkers() {
        if (cdmaBaseMarker != null) cdmaBaseMarker.a();
        cdmaBaseMarker = null;
        if (accuracyCircle != null) accuracyCircle.a();
        accuracyCircle = null;
    }

    /**
     * Remove the GSM circle from the map display
     */
    private void clearGsmMarkers() {
        if (gsmCircle != null) {
            gsmCircle.a(null);
            gsmCircle.a();
        }
        gsmCircle = null;
        // Reset common cell detection for sequential entries
        lastLatitude = 0d;
        lastLongitude = 0d;
        lastCellIndex = -1;
        lastRangeIndex = -1;
    }

    /**
     * Remove the LTE marker and circle from the map display
     */
    private void clearLteMarkers() {
        if (blueMarker != null) blueMarker.a();
        blueMarker = null;
        if (blueCircle != null) blueCircle.a();
        blueCircle = null;
    }

    /**
     * Log build details and screen dimensions
     */
    private void logDeviceInfo() {
        if (debugLogging) {
            Log.i("getDeviceInfo", "API: " + Build.VERSION.SDK_INT + " Android: " + Build.VERSION.RELEASE);
            Log.i("getDeviceInfo", "Model: " + Build.MODEL + " Build: " + Build.DISPLAY);
            Log.i("getDeviceInfo", "Device: " + Build.DEVICE + " Product:" + Build.PRODUCT + " Board: "
                    + Build.BOARD + " Brand: " + Build.BRAND);
            Log.i("getDeviceInfo", "Fingerprint: " + Build.FINGERPRINT);
            Log.i("getDeviceInfo", "Host: " + Build.HOST);
        }

        // Log display dimensions in pixels and inches
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        float xPixelsInch = displayMetrics.xdpi;
        float yPixelsInch = displayMetrics.ydpi;
        // These are full width and height in inches. For example, 1080 px at 432 dpi is 2.5 in and
        // 1920 px is 4.44 in, which gives a diagonal of about 5.1 in.
        float screenSemiWidth = screenWidth / xPixelsInch;
        float screenSemiHeight = screenHeight / yPixelsInch;
        float screenDiagonal = (float) Math.sqrt(screenSemiWidth * screenSemiWidth + screenSemiHeight * screenSemiHeight);
        if (debugLogging)
            Log.i("getDeviceInfo", "Screen  " + screenWidth + " x " + screenHeight
                    + " (" + xPixelsInch + " x " + yPixelsInch + " dpi)"
                    + " (" + screenSemiWidth + "\" x " + screenSemiHeight + "\" diag " + screenDiagonal + "\")");
    }

    /**
     * Log data from Telephony Manager
     */
    private void logPhoneType() {
        if (telephonyManager != null) {
            phoneType = telephonyManager.getPhoneType();
            if (debugLogging) Log.i("getPhoneType", "PhoneType (voice) " + this.networkTypeName(phoneType));
            if (currentPhoneTypeMethod != null) {
                // The reflected value replaces getPhoneType only if the call succeeds. On any
                // exception the getPhoneType result is kept.
                try {
                    phoneType = (Integer) currentPhoneTypeMethod.invoke(telephonyManager);
                    if (debugLogging) Log.i("getPhoneType", "CurrentPhoneType (voice) " + this.networkTypeName(phoneType));

                } catch (Exception ex) {
                    if (debugLogging) Log.e("getPhoneType", "CurrentPhoneType", ex);
                }
            }
            // isGsmPhone and networkPhoneType follow whichever phone type was kept above.
            this.isGsmPhone = phoneType == TelephonyManager.PHONE_TYPE_GSM;
            networkPhoneType = phoneType;
            // isConcurrentVoiceAndDataSupported, getForbiddenPlmns and getServiceState are only
            // called on API 26 (O) and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean cvd = telephonyManager.isConcurrentVoiceAndDataSupported();
                // This line logs regardless of debugLogging.
                Log.i("getPhoneType", "Concurrent Voice and Data " + (cvd ? "" : "not ") + "supported");
                if (CellTracker.dumpHiddenInfo) {  // look at hidden data
                    String[] array = telephonyManager.getForbiddenPlmns();
                    if (array != null) {
                        for (String s : array) {
                            Log.i("getPhoneType", "Forbidden PLMNS: " + s);
                        }
                    } else {
                        Log.i("getPhoneType", "No forbidden PLMNS");
                    }
                    if (carrierAggregationMethod != null) {
                        try {
                            ServiceState localServiceState = telephonyManager.getServiceState();
                            boolean aggregation = (Boolean) carrierAggregationMethod.invoke(localServiceState);
                            Log.i("getPhoneType", (aggregation ? "Is " : "Not ") + "using carrier aggregation");

                        } catch (Exception ex) {
                            Log.e("getPhoneType", "Exception ", ex);
                        }
                    }
                }
            }
        }
    }

    private void logSimInfo() {
        if (telephonyManager != null) {
            String simCountry = telephonyManager.getSimCountryIso();
            simOperator = telephonyManager.getSimOperator();
            String sSimOperatorName = telephonyManager.getSimOperatorName();
            if (CellTracker.debugLogging) Log.d("getPhoneInfo", "SimOperator: \"" + simOperator + "\" SimOperatorName: \"" + sSimOperatorName + "\" SimCountryCode: \"" + simCountry + "\"");
            // true selects the SIM side. logNetworkInfo passes false for the registered network.
            parseOperator(simOperator, true);
            if (CellTracker.debugLogging) Log.d("getPhoneInfo", "SIM PhoneType: " + networkTypeName(phoneType) + " MCC:MNC " + simMcc + ":" + simMnc);
        }
    }

    private void logNetworkInfo() {
        // There is no null check here, unlike logPhoneType and logSimInfo, so initSystemServices
        // must have run first.
        this.networkCountryIso = telephonyManager.getNetworkCountryIso();
        networkOperator = telephonyManager.getNetworkOperator(); // Compound of MCC and MNC digits.
        networkOperatorName = telephonyManager.getNetworkOperatorName();
        if (this.networkOperatorName.equals("Searching for Service")) {
            showToast(this.networkOperatorName, 1, 2);
        }
        if (CellTracker.debugLogging) Log.d("getRegisteredInfo", "NetworkOperator: \"" + this.networkOperator + "\" NetworkOperatorName: \"" + this.networkOperatorName + "\" NetworkCountryCode: \"" + this.networkCountryIso + "\"");
        parseOperator(this.networkOperator, false);
        if (CellTracker.debugLogging) Log.d("getRegisteredInfo", "Network PhoneType: " + networkTypeName(phoneType) + " MCC:MNC " + this.networkMcc + ":" + this.networkMnc);

        // Get data network type, e.g. LTE
        this.cellIdentity = telephonyManager.getNetworkType();
        if (CellTracker.debugLogging) Log.d("getRegisteredInfo", "Network Data: " + decodeNetworkType(this.cellIdentity));
        // Reset the signal values when the network is not LTE
        if (this.cellIdentity != TelephonyManager.NETWORK_TYPE_LTE) {
            lteSignalValue = -1;
            lteCqi = -1;
            lteRsrq = -1;
            lteRsrp = -1;
            cdmaDbm = -1;
            lteRssnr = Integer.MAX_VALUE;
            this.showNetworkLine();
            this.showLteSignalLine(true, false, false);
        } else {
            // lteNetworkSeen is set here and never cleared in this method, so it stays true after
            // leaving LTE.
            lteNetworkSeen = true;
        }
    } // end logNetworkInfo

}
