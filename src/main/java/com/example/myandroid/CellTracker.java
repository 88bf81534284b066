package com.example.myandroid;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.a.a.k;
import android.telephony.CellLocation;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.example.myandroid.BaseStationLocator;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.e;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.maps.model.d;
import com.google.android.gms.maps.model.f;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.Random;

/**
 * Options, the base station table and the output directories are static, so they are shared by
 * every instance in the process. Cell, location and UI state belong to each instance.
 */
public class CellTracker extends k
    implements e.b, e.c, com.google.android.gms.maps.e {

	String cellLookupUrl = "https://www.google.com/glm/mmap";

	// Loads the base station table in the background
	public static class MapLoadTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object[] os) {
			return loadMaps((String[]) os);
		}

		protected Void loadMaps(String... ss) {
			for (String s : ss) {
				if (CellTracker.debugLogging) {
					Log.v("doMapLoadBackground", "baseFileName " + s + " (" + CellTracker.baseStationCount + ")");
				}
				// The steps run in this order: construct, load, then read the count. The count
				// logged before the load is the previous file's, or -1 if nothing has been loaded
				// yet.
				CellTracker.baseStationTable = new BaseStationLocator(s);
				CellTracker.baseStationTable.loadFile(s);
				CellTracker.baseStationCount = CellTracker.baseStationTable.getCount();
				// A count of zero and a negative count both take the "no table" branch.
				if (CellTracker.baseStationCount > 0) {
					if (CellTracker.debugLogging) {
						Log.v("doMapLoadBackground", "Made table of " + CellTracker.baseStationCount + " base stations");
					}
				} else if (CellTracker.debugLogging) {
					Log.v("doMapLoadBackground", "No base station table");
				}
			}
			return null;
		}
	}

	// Constants
	private static final String[] spinnerChars = {" |", " /", " -", " \\"};

	// Global preferences/options
	private static boolean allowBackground = false;
	private static boolean displayFrozen = false;
	/**
	 * Counts uncaught exceptions for the whole process; see the handler below.
	 */
	private static int crashCount = 0;
	private static boolean debugLogging = false;
	private static int stateCode = 0;
	private static boolean coarseLocationAllowed = true;
	private static boolean active = true;
	private static boolean fineLocationOnly = false;
	private static boolean allowWiFiCell = false;
	private static boolean showCellMarkers = true;
	private static boolean showAllBaseStations = false;
	private static boolean trackCenter = false;
	private static boolean autoStartListeners = false;
	private static boolean runInBackground = false;
	private static boolean highPrecision = false;
	private static boolean fileLoggingEnabled = false;
	private static boolean debugToasts = false;
	private static boolean cellEnabled = true;
	private static boolean debugCellTower = true;
	private static boolean cUseCellInfosAlt = true;
	private static boolean cUseCellInfos = true;
	private static boolean debugCellLog = false;
	private static boolean debugCellFeed = false;
	private static boolean hideTitleBar = false;
	private static boolean soundEnabled = false;
	private static boolean showAccuracyCircle = true;
	private static boolean circlesEnabled = true;
	private static boolean screenLock = true;
	private static boolean connectivityTestOnTouch = true;
	private static boolean useGpsLocation = true;
	private static boolean cEnableCdmaScan = false;
	/**
	 * Stays -1 until a base station file has been loaded.
	 */
	private static int baseStationCount = -1;
	private static BaseStationLocator baseStationTable = null;
	private static final int[] cellTypeCodes = {0x10f, 0x1ab, 0x1bd, 0x4b0, 0x521, 0x523, 0x525, 0x528, 0x5CC, 0x5CD, 0x1100, 0x13b2, 0x1952};
	private static final int[] cellTypeCodesB = {0x2, 0x14, 0x1c, 0x3c, 0x50, 0x77, 0xde, 0x12c, 0x1ac, 0x1ea, 0x214, 0x43e, 0x446, 0x4ea, 0x6d2, 0x6d4, 0x7e4, 0x1017, 0x12c8};
	private static final int[] cellTypeCodesC = {4106, 4120, 4121, 4132, 4135, 4164, 4170, 4174, 4183, 4195, 4274, 4384, 4396,
			22405, 22407, 22408, 22411, 22412, 22413, 22423, 22426, 22428, 22436, 22437, 22439, 22440, 22441, 22442};
	private static double latitude = 0;
	private static double longitude = 0;
	public static File appDir = null;
	public static File appDir2 = null;
	public static File cellDir = null;
	public static File gpsDir = null;
	public static File crashDir = null;
	private static int debugValue1 = 0;
	private static int debugValue2 = 0;
	private static int debugValue3 = 0;
	private static int debugValue4 = 0;
	private static int debugPrefix1 = 0;
	private static int debugPrefix2 = 0;
	private static int debugPrefix3 = 0;
	private static int debugPrefix4 = 0;
	private static final String[] sectorLabels = {"  ", "SW", "NW", "E "};
	private static final String[] turnLabels = {"R", " ", "L"};
	/**
	 * Ten status names. The HTTP counters below follow the same order but have no entries for
	 * SEARCHING or IDLE.
	 */
	private static final String[] statusNames = {"OK", "NOT FOUND", "ERROR", "SEARCHING", "TIMEOUT", "MALFORMED", "PROTOCOL", "EOF", "I/O EXP", "IDLE"};

	Menu menu;
	private int cellMcc;
	private int cellMnc;
	private int cellLac;
	private int cellCid;
	private double cellLatitude;
	private double cellLongitude;
	private double cellAccuracy;
	private double cellDistance;
	private boolean cellFound;
	private boolean cellChanged;
	private boolean cellLookupDone;
	private boolean cellLookupFailed;
	private boolean cellRequestPending;

	// Output files and associated variables
	private String logFileName;
	private String crashFileName;
	private String cellFileName;
	private File logFile;
	private File crashFile;
	private File cellFile;

	private double lastLatitude;
	private double lastLongitude;
	private int lastLatIndex;
	private int lastLonIndex;
	private boolean lastFixValid;
	private boolean lastFixMoved;
	private double prevLatitude;
	private double prevLongitude;
	private int prevLatIndex;
	private int prevLonIndex;
	private boolean prevFixValid;
	private boolean prevFixMoved;
	private ActionBar actionBar;

	// Battery status
	private int batteryPlugged;
	private int batteryPercent;
	private float batteryVoltage;
	private float batteryTemperature;
	private String batteryTechnology;

	private boolean firstStart = true;
	private com.google.android.gms.maps.c map = null;
	private Random random = new Random();

	// UI elements
	private TextView line1View = null;
	private TextView cellIdView = null;
	private TextView lacView = null;
	private TextView locationView = null;
	private TextView line45View = null;
	private TextView batteryView = null;
	private TextView cdmaGsmText = null;
	private TextView lteText = null;
	private TextView messageView9 = null;
	private TextView bearingView = null;
	private TextView altitudeView = null;
	private TextView accuracyView = null;

	// State variables
	private boolean cellInfoPending = false;
	private boolean receiverRegistered = false;
	private SharedPreferences prefs = null;
	private TelephonyManager telephonyManager = null;
	private boolean phoneStateListening = false;

	private int phoneType = 0;
	private int gsmCellCount = 0;
	private String carrierName = "";
	private String networkOperator = "";
	private String simCarrierName = "";
	private int networkMcc = -1; // MCC for carrier
	private int networkMnc = -1; // MNC for carrier
	private int currentCellId = -1;
	private String simOperator = "";
	private int simMcc = -1; // MCC for SIM card
	private int simMnc = -1; // MNC for SIM card
	private boolean networkRoaming = false;
	private boolean gsmPhone = false;
	private boolean cdmaPhone = false;
	private boolean ltePresent = false;
	private boolean wcdmaPresent = false;
	private boolean cellInfoAvailable = false;
	private boolean neighborsAvailable = false;
	private boolean cellUpdatePending = false;
	private int cdmaSystemId = 0;
	private int cdmaNetworkId = 0;
	private int cdmaBaseStationId = 0;
	private int cellChangeCount = 0;
	private int lookupCount = 0;
	private int lookupFailCount = 0;
	private int lookupSuccessCount = 0;
	private int cdmaBaseLatitude = Integer.MAX_VALUE;
	private int cdmaBaseLongitude = Integer.MAX_VALUE;
	private int cdmaDbm = -120;
	private int cdmaEcio = -160;
	private int gsmLac = 0;
	private int gsmCid = 0;
	private int gsmPsc = -1;
	private int cellUpdateCount = 0;
	private int signalUpdateCount = 0;
	/**
	 * 99 is the "not known" value the platform uses for GSM signal strength and bit error rate.
	 */
	private int gsmSignalStrength = 99;
	private int gsmBitErrorRate = 99;
	private int gsmTimingAdvance = -1;
	private int evdoDbm = -120;
	private int evdoEcio = -160;
	private int evdoSnr = -1;
	private int gsmArfcn = -1;
	private int gsmBsic = -1;
	private int wcdmaUarfcn = -1;
	private int lteEarfcn = -1;
	private boolean inService = false;
	private boolean dataConnected = false;
	private boolean cellFixActive = false;
	private boolean cellLookupActive = false;
	private boolean wifiConnected = false;
	private boolean mobileConnected = false;
	private boolean airplaneMode = false;
	private String localIp = null;
	private String currentIp = null;
	private WriteReason stopReason = WriteReason.NOREASON;
	private long screenDimTime = 0;
	private long lastTouchTime = 0;
	private ConnectivityManager connectivityManager = null;
	private int mcc = -1; // MCC for phone
	private int mnc = -1; // MNC for phone
	private int lteTac = 0;
	private int lteCi = 0;
	private int ltePci = 0;
	private int lteDbm = -1;
	private int lteRsrp = -1;
	private int lteRsrq = -1;
	private int lteRssnr = Integer.MAX_VALUE;
	private int lteCqi = -1;
	private int lteTimingAdvance = -1;
	private int lteCellIndex = -1;
	private int cellIdentity = 0;
	private int cellRecordCount = 0;

	private String lastNetworkInfo = null;
	private LocationManager locationManager = null;
	private boolean fusedUpdatesRequested = false;
	private boolean locationSettingsOk = false;
	private double gpsAccuracy = -1.0;
	private float gpsBearing = -1.0f;
	private float gpsSpeed = -1.0f;
	private float gpsAltitude = -1.0f;
	private String locationProvider = "none";
	private double gpsLatitude = 0;
	private double gpsLongitude = 0;
	private double distanceTravelled = 0;
	private int fixCount = 0;
	private int cellFixCount = 0;
	private int updateCount = 0;
	private int errorCount = 0;
	private float mapZoom = 11.0f;
	private boolean mapReady = false;
	private boolean mapCentered = false;
	private boolean locationEnabled = false;
	private boolean apiConnected = false;
	private long lastLocationTime = 0;
	private long connectionStartTime = 0;
	private long lastSignalTime = 0;
	private long lastDataTime = 0;
	private long fixTime = 0;
	private boolean startupMsgSent = false;

	private FileOutputStream logStream = null;
	private FileOutputStream crashStream = null;
	private FileOutputStream cellStream = null;

	// Counts
	private int httpRequestCount = 0;
	private int httpOkCount = 0;
	private int httpNotFoundCount = 0;
	private int httpErrorCount = 0;
	private int httpTimeoutCount = 0;
	private int httpMalformedCount = 0;
	private int httpProtocolCount = 0;
	private int httpEofCount = 0;
	private int httpIoErrorCount = 0;
	private int gpsLineCount = 0;
	private int cellLineCount = 0;
	private int crashLineCount = 0;
	private int gsmRecordCount = 0;
	private int cdmaRecordCount = 0;
	private int lteRecordCount = 0;
	private int wcdmaRecordCount = 0;
	private int neighborCount = 0;
	private int locationCount = 0;
	private int networkLocationCount = 0;
	private int gpsLocationCount = 0;
	private int spinIndex = 0;
	private int lastStatusCode = 0;
	private int lookupStatus = 0;
	private int cdmaLookupStatus = 0;
	private int lteLookupStatus = 0;
	private boolean soundPlaying = false;
	private boolean toneActive = false;
	private String statusMessage = "";
	private String gsmSummary = "";
	private String cdmaSummary = "";
	private String lteSummary = "";
	private String wcdmaSummary = "";
	/**
	 * Five decimal places, so 51.5 formats as "51.50000". A step of 0.00001 degrees of latitude is
	 * about 1.1 m.
	 */
	DecimalFormat latFormat = new DecimalFormat("##0.00000");
	DecimalFormat lonFormat = new DecimalFormat("##0.00000");
	DecimalFormat oneDecimal = new DecimalFormat("#0.0");
	/**
	 * Six decimal places, so 51.5 formats as "51.500000".
	 */
	DecimalFormat latFormatPrecise = new DecimalFormat("##0.000000");
	DecimalFormat lonFormatPrecise = new DecimalFormat("##0.000000");
	DecimalFormat twoDecimal = new DecimalFormat("#0.00");
	private Handler handler = null;
	private ToneGenerator toneGenerator = null;
	private e apiClient = null;
	private LocationRequest locationRequest = null;

	// Methods and fields looked up by reflection
	private Method getLteSignalStrengthMethod = null;
	private Method getLteRsrpMethod = null;
	private Method getLteRsrqMethod = null;
	private Method getLteRssnrMethod = null;
	private Method getLteCqiMethod = null;
	private Method getLteTimingAdvanceMethod = null;
	private Method getLteDbmMethod = null;
	private Method getGsmDbmMethod = null;
	private Method getGsmTimingAdvanceMethod = null;
	private Method getCdmaLevelMethod = null;
	private Method getEvdoLevelMethod = null;
	private Method getNeighboringCellInfoMethod = null;
	private Method getAllCellInfoMethod = null;
	private Method getCellLocationMethod = null;
	private Method getDataNetworkTypeMethod = null;
	private Method getVoiceNetworkTypeMethod = null;
	private Method getCsgIdMethod = null;
	private Method getLteTacMethod = null;
	private Method getLtePciMethod = null;
	private Method getLteCiMethod = null;
	private Field lteSignalStrengthField = null;
	private Field lteRsrpField = null;
	private Field lteRsrqField = null;
	private Field lteRssnrField = null;
	private Field lteCqiField = null;
	private Field lteTimingAdvanceField = null;
	private Field gsmTimingAdvanceField = null;
	private Field arfcnField = null;
	private Field bsicField = null;
	private Field uarfcnField = null;
	private Field earfcnField = null;

	// Map overlays
	f cellMarkerOptions = new f();
	com.google.android.gms.maps.model.e cellMarker = null;
	f gpsMarkerOptions = new f();
	com.google.android.gms.maps.model.e gpsMarker = null;
	f baseMarkerOptions = new f();
	com.google.android.gms.maps.model.e baseMarker = null;
	d cellCircleOptions = new d();
	com.google.android.gms.maps.model.c cellCircle = null;
	d gpsCircleOptions = new d();
	com.google.android.gms.maps.model.c gpsCircle = null;
	com.google.android.gms.maps.model.c[] baseStationCircles = null;
	f lteMarkerOptions = new f();
	com.google.android.gms.maps.model.e lteMarker = null;
	d lteCircleOptions = new d();
	com.google.android.gms.maps.model.c lteCircle = null;
	int baseStationCircleCount = 0;
	private SignalStrength signalStrength = null;
	private CellLocation cellLocation = null;

	// Writes the exception to the crash file, then exits
	private Thread.UncaughtExceptionHandler uncaughtExceptionHandler = (thread, e1) -> {
		// The post-increment means only the first uncaught exception in the process writes a crash
		// report. Any later one, including one thrown while that report is being written, just
		// prints its trace and exits, so crash handling cannot recurse.
		if (CellTracker.crashCount++ > 0) {
			e1.printStackTrace();
			Runtime.getRuntime().exit(0);
			System.exit(0);
		}
		try {
			openCrashFile("crash");
			writeCrash("CellTracker " + getVersionText() + "\n\n");
			// Walks the cause chain from the thrown exception down to the root. The first entry is
			// labelled "Exception:" and every deeper cause is labelled "Caused by:", each with its
			// own stack trace.
			for (Throwable e2 = e1; e2 != null; e2 = e2.getCause()) {
				if (e2 == e1) {
					writeCrash("Exception: ");
				} else {
					writeCrash("Caused by: ");
				}
				writeCrash(e2 + "\n\n");
				for (StackTraceElement element : e2.getStackTrace()) {
					writeCrash(element.getFileName() + ":" + element.getLineNumber() + ">> " + element.getMethodName() + "()\n");
				}
				writeCrash("\n");
			}
		} catch (Exception e2) {
			Log.e("Uncaught exception", "Exception", e2);
		} finally {
			// Runs even if opening or writing the crash file throws, so the file is closed before
			// the process exits.
			closeCrashFile();
		}
		// Adds a one-line pointer to the crash file in the regular log, but only when cell logging
		// is on and the log stream is open.
		if (CellTracker.cellEnabled && logStream != null) {
			writeLog("// Uncaught Exception " + String.valueOf(e1) + " wrote to " + crashFileName + "\n");
		}
		// Records the stop as EXIT before the process ends, so the stop reason is written even
		// after a crash.
		recordStop(null, WriteReason.EXIT);
		System.exit(0);
	};
	double mapCenterLatitude = 0.0;
	double mapCenterLongitude = 0.0;
	int mapCenterLatIndex = -1;
	int mapCenterLonIndex = -1;
	private Runnable cellInfoTask = () -> {
		// cellInfoPending is cleared only after updateCellInfo returns. If that call throws, the
		// flag stays set.
		updateCellInfo(telephonyManager.getAllCellInfo(), true);
		cellInfoPending = false;
	};
	/**
	 * Forces window brightness to 0.0 while ORing 0x80 into the existing flags, so flags already
	 * set are kept. Resetting screenDimTime to 0 marks the scheduled dim as done.
	 */
	private Runnable screenDimTask = () -> {
		WindowManager.LayoutParams attributes = getWindow().getAttributes();
		attributes.flags |= 0x80;
		attributes.screenBrightness = 0.0F;
		getWindow().setAttributes(attributes);
		screenDimTime = 0L;
		if (CellTracker.debugLogging) {
			Log.i("screenDimTaskRun", "Screen dimmed");
		}
		logTiming("screenDimTaskRun", 0);
	};
	// Toggles the action bar
	private View.OnLongClickListener firstLongClickListener = view -> {
		if (CellTracker.debugLogging) {
			Log.i("LongClickFirstListener", "actionBar.isShowing " + actionBar.isShowing());
		}
		if (actionBar.isShowing()) {
			actionBar.hide();
		} else {
			actionBar.show();
		}
		// Returning true consumes the long click, so no ordinary click is delivered for the same
		// press.
		return true;
	};
	// Dims the screen at once
	private View.OnLongClickListener lastLongClickListener = view -> {
		WindowManager.LayoutParams attributes = getWindow().getAttributes();
		attributes.flags |= 0x80;
		attributes.screenBrightness = 0.0F;
		getWindow().setAttributes(attributes);
		handler.removeCallbacks(screenDimTask);
		screenDimTime = System.currentTimeMillis();
		if (CellTracker.debugLogging) {
			Log.i("mLongClickLastListener", "Screen Dimmed");
		}
		return true;
	};
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Holds the readable form of the action, which is used as the prefix for the messages
			// built below.
			String s = CellTracker.this.describeAction(action);
			switch (action) {
				case "android.intent.action.BATTERY_CHANGED":
					{
						int intExtra = intent.getIntExtra("health", 0);
						CellTracker.this.batteryPlugged = intent.getIntExtra("plugged", 0);
						int intExtra1 = intent.getIntExtra("level", 0);
						int intExtra2 = intent.getIntExtra("scale", 0);
						// Multiplies before dividing so integer division does not truncate to
						// zero. For example, level 37 with scale 50 gives 74, and level 1 with
						// scale 3 gives 33. With no usable scale, a level already in 0..100 is
						// taken as a percent, and anything else falls back to 50.
						if (intExtra2 > 0) {
							CellTracker.this.batteryPercent = intExtra1 * 100 / intExtra2;
						} else if (intExtra1 >= 0 && intExtra1 <= 100) {
							CellTracker.this.batteryPercent = intExtra1;
						} else {
							CellTracker.this.batteryPercent = 50;
						}
						// Divides the voltage extra by 1000 and the temperature extra by 10. For
						// example, 4123 becomes 4.123 V and 312 becomes 31.2 C.
						CellTracker.this.batteryVoltage = intent.getIntExtra("voltage", 0) / 1000.0F;
						CellTracker.this.batteryTemperature = intent.getIntExtra("temperature", 0) / 10.0F;
						CellTracker.this.batteryTechnology = intent.getStringExtra("technology");
						CellTracker.this.updateStatusLine();
						// The three checks below are independent, so a single broadcast can raise
						// the warning and record a stop more than once. A hot battery that also
						// reports the overheat health code records THIGH twice.
						if (CellTracker.this.batteryPercent <= 9) {
							CellTracker.this.handleBatteryWarning();
							String s2 = "Battery low (" + CellTracker.this.batteryPercent + "% " + CellTracker.this.batteryVoltage + " V)";
							CellTracker.this.showMessage((CharSequence) s2, 1, 0);
							CellTracker.this.recordStop(s2, WriteReason.BLOW);
						}
						// 3 is the overheat health code
						if (intExtra == 3) {
							CellTracker.this.handleBatteryWarning();
							String s2 = "Battery overheat (" + CellTracker.this.batteryTemperature + " C)";
							CellTracker.this.showMessage((CharSequence) s2, 1, 0);
							CellTracker.this.recordStop(s2, WriteReason.THIGH);
						}
						// This 55 C limit is checked on the reading itself, whatever health code
						// the battery reports.
						if (CellTracker.this.batteryTemperature >= 55.0F) {
							CellTracker.this.handleBatteryWarning();
							String s2 = "Battery too hot (" + CellTracker.this.batteryTemperature + " C)";
							CellTracker.this.showMessage((CharSequence) s2, 1, 0);
							CellTracker.this.recordStop(s2, WriteReason.THIGH);
						}
						break;
					}
				case "android.intent.action.BATTERY_LOW":
					CellTracker.this.handleBatteryWarning();
					CellTracker.this.showMessage((CharSequence) "Battery low", 1, 0);
					CellTracker.this.recordStop("Battery low", WriteReason.VLOW);
					break;
				case "android.intent.action.BATTERY_OKAY":
					CellTracker.this.showMessage((CharSequence) "Battery OKAY", 1, 0);
					CellTracker.this.handleBatteryOkay();
					break;
				case "android.net.conn.CONNECTIVITY_CHANGE":
					{
						boolean booleanExtra = intent.getBooleanExtra("isFailover", false);
						boolean booleanExtra1 = intent.getBooleanExtra("noConnectivity", false);
						String stringExtra = intent.getStringExtra("reason");
						String stringExtra1 = intent.getStringExtra("extraInfo");
						// The diagnostic text is only built when debug logging is on.
						if (CellTracker.debugLogging) {
							s = s + " ";
							if (booleanExtra) {
								s = s + "(failover) ";
							}
							if (booleanExtra1) {
								s = s + "(no connectivity) ";
							}
							if (stringExtra != null) {
								s = s + "ExtraReason: " + stringExtra + " ";
							}
							if (stringExtra1 != null) {
								s = s + "ExtraExtra: " + stringExtra1 + " ";
							}
						}
						NetworkInfo parcelableExtra = (NetworkInfo) intent.getParcelableExtra("otherNetwork");
						if (parcelableExtra != null && CellTracker.debugLogging) {
							s = s + " Other network " + CellTracker.this.describeNetwork(parcelableExtra, false);
						}
						NetworkInfo activeNetworkInfo = CellTracker.this.connectivityManager.getActiveNetworkInfo();
						if (CellTracker.debugLogging) {
							s = s + " " + CellTracker.this.describeNetwork(activeNetworkInfo, false);
						}
						if (CellTracker.debugLogging) {
							Log.i("onReceive", s);
						}
						// getAllNetworks exists only from API 21. Older releases identify the
						// affected network from the networkType extra instead.
						if (Build.VERSION.SDK_INT >= 21) {
							Network[] allNetworks = CellTracker.this.connectivityManager.getAllNetworks();
							String s1 = CellTracker.this.describeAction(action);
							for (Network network : allNetworks) {
								NetworkInfo networkInfo = CellTracker.this.connectivityManager.getNetworkInfo(network);
								// Only networks in the CONNECTED state are logged.
								if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED) && CellTracker.debugLogging) {
									Log.i("onReceive", s1 + " " + CellTracker.this.describeNetwork(networkInfo, false));
								}
							}
							if (CellTracker.debugLogging) {
								Log.i("onReceive", s1);
							}
						} else {
							// A missing networkType extra defaults to 0, which is
							// ConnectivityManager.TYPE_MOBILE.
							int intExtra = intent.getIntExtra("networkType", 0);
							NetworkInfo networkInfo = CellTracker.this.connectivityManager.getNetworkInfo(intExtra);
							if (CellTracker.debugLogging) {
								String s1 = CellTracker.this.describeAction(action) + " Action caused by "
										+ CellTracker.this.describeNetwork(networkInfo, false);
								if (CellTracker.debugLogging) {
									Log.i("onReceive", s1);
								}
							}
						}
						// Connectivity state is refreshed on every change, whether or not debug
						// logging is on. The status line is redrawn only while the display is
						// active.
						CellTracker.this.updateConnectivityState();
						if (CellTracker.this.isDisplayActive()) {
							CellTracker.this.updateStatusLine();
						}
						break;
					}
				// Power connect and disconnect are matched here on purpose, so they are ignored
				// instead of reaching the default branch and being logged as unknown.
				case "android.intent.action.ACTION_POWER_CONNECTED":
				case "android.intent.action.ACTION_POWER_DISCONNECTED":
					break;
				case "android.intent.action.AIRPLANE_MODE":
					{
						boolean booleanExtra = intent.getBooleanExtra("state", false);
						// The state extra is true when airplane mode has just been turned on.
						String s1 = new StringBuilder().append(s).append(" ").append(booleanExtra ? "ON" : "OFF")
								.toString();
						CellTracker.this.showMessage((CharSequence) s1, 1, 1);
						if (CellTracker.debugLogging) {
							Log.i("onReceive", s1);
						}
						// The cell listener is stopped and started again around the airplane-mode
						// change. The status line is redrawn in between.
						CellTracker.this.stopCellListener();
						if (CellTracker.this.isDisplayActive()) {
							CellTracker.this.updateStatusLine();
						}
						CellTracker.this.startCellListener();
						break;
					}
				case "android.location.PROVIDERS_CHANGED":
					if (CellTracker.debugLogging) {
						Log.e("onReceive", "PROVIDERS_CHANGED_ACTION " + action);
					}
					break;
				case "android.location.MODE_CHANGED":
					if (CellTracker.debugLogging) {
						Log.e("onReceive", "MODE_CHANGED_ACTION " + action);
					}
					break;
				// Any action without a case here is logged as an error. A new action added to the
				// receiver's filter needs its own case.
				default:
					{
						Log.e("onReceive", "Unknown broadcast action " + action);
						break;
					}
			}
		}
	};
	private ResultCallback<LocationSettingsResult> locationSettingsCallback = settingsResult -> {
		com.google.android.gms.common.api.Status status = settingsResult.getStatus();
		if (CellTracker.debugLogging) {
			Log.w("setupLocationCallback", "Status " + status + " (" + status.b() + ")");
		}
		// Only status code 0, SUCCESS in Play services, counts as satisfied settings. Any other
		// code, including one that asks for user resolution, leaves this false.
		locationSettingsOk = status.getStatusCode() == 0;
		if (CellTracker.debugLogging) {
			LocationSettingsStates states = settingsResult.getLocationSettingsStates();
			Log.w("setupLocationCallback",
					new StringBuilder().append("Location ").append(states.isLocationPresent() ? "present " : "not present ")
					.append(states.isLocationUsable() ? "usable " : "not usable ").toString());
			Log.w("setupLocationCallback",
					new StringBuilder().append("Network ").append(states.isNetworkLocationPresent() ? "present " : "not present ")
					.append(states.isNetworkLocationUsable() ? "usable " : "not usable ").toString());
			Log.w("setupLocationCallback",
					new StringBuilder().append("BLE ").append(states.isBlePresent() ? "present " : "not present ")
					.append(states.isBleUsable() ? "usable " : "not usable ").toString());
			Log.w("setupLocationCallback",
					new StringBuilder().append("GPS ").append(states.isGpsPresent() ? "present " : "not present ")
					.append(states.isGpsUsable() ? "usable " : "not usable ").toString());
		}
	};
	private LocationListener locationListener = location -> {
		// The time is stamped before onNewLocation runs, so that code already sees this fix's
		// arrival time.
		lastLocationTime = System.currentTimeMillis();
		onNewLocation("onNewLocationChanged", location);
	};
	int gsmCellCid = -1;
	int gsmCellLac = -1;
	int gsmCellSignal = -1;
	boolean gsmCellValid = false;
	int cdmaCellSid = -1;
	int cdmaCellNid = -1;
	int cdmaCellBid = -1;
	int cdmaCellSignal = -1;
	boolean cdmaCellValid = false;
	int lteCellCi = -1;
	int lteCellTac = -1;
	int lteCellPci = -1;
	int lteCellSignal = -1;
	boolean lteCellValid = false;

}
