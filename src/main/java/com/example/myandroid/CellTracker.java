package com.example.myandroid;
import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.GnssMeasurementsEvent;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.Keep;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Options, the base station table and the output directories are static, so they are shared by
 * every instance in the process. Cell, location and UI state belong to each instance.
 */
public class CellTracker extends FragmentActivity
        implements GoogleApiClient.ConnectionCallbacks,
                   GoogleApiClient.OnConnectionFailedListener,
                   OnMapReadyCallback {


	String cellLookupUrl = "https://www.google.com/glm/mmap";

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
	private static int versionTapCount = 0;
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
	private static boolean circlesEnabled = true;
	private static boolean screenLock = true;
	private static boolean connectivityTestOnTouch = true;
	private static boolean useGpsLocation = true;
	private static boolean cEnableCdmaScan = false;
	/**
	 * Stays -1 until a base station file has been loaded.
	 */
	private static int baseStationCount = -1;
	private static BaseStation.BaseStationLocator baseStationTable = null;
	private static double latitude = 0;
	private static double longitude = 0;
	public static File externalStorageDir = null;
	public static File appDir = null;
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
	private ActionBar actionBar;

	// Battery status
	private int batteryPlugged;
	private int batteryPercent;
	private float batteryVoltage;
	private float batteryTemperature;
	private String batteryTechnology;

	private boolean firstStart = true;
	private Random random = new Random();

	// UI elements
	private TextView line1View = null;
	private TextView line2View = null;
	private TextView line3View = null;
	private TextView locationView = null;
	private TextView line45View = null;
	private TextView line6View = null;
	private TextView cdmaGsmText = null;
	private TextView lteText = null;
	private TextView line9View = null;
	private TextView line10View = null;
	private TextView line11View = null;
	private TextView line12View = null;

	// State variables
	private boolean cellInfoCallPending = false;
	private SharedPreferences prefs = null;
	private TelephonyManager telephonyManager = null;

	private int phoneType = 0;
	private String carrierName = "";
	private String networkOperator = "";
	private int networkMcc = -1; // MCC for carrier
	private int networkMnc = -1; // MNC for carrier
	private int currentCellId = -1;
	private String simOperator = "";
	private int simMcc = -1; // MCC for SIM card
	private int simMnc = -1; // MNC for SIM card
	private boolean networkRoaming = false;
	private boolean gsmPhone = false;
	private boolean cdmaPhone = false;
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
	private WriteReason lastWriteReason = WriteReason.NOREASON;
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
	private int dataNetworkType = 0;
	private int cellRecordCount = 0;

	private String networkLocationType = null;
	private LocationManager locationManager = null;
	private boolean fusedUpdatesRequested = false;
	private boolean locationSettingsOk = false;
	private double gpsAccuracy = -1.0;
	private float gpsBearing = -1.0f;
	private float gpsSpeed = -1.0f;
	private float gpsAltitude = -1.0f;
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
	private long lastUpdateTime = 0;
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
	private Field earfcnField = null;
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
			setupCrashFile("crash");
			writeCrashString("CellTracker " + versionString() + "\n\n");
			// Walks the cause chain from the thrown exception down to the root. The first entry is
			// labelled "Exception:" and every deeper cause is labelled "Caused by:", each with its
			// own stack trace.
			for (Throwable e2 = e1; e2 != null; e2 = e2.getCause()) {
				if (e2 == e1) {
					writeCrashString("Exception: ");
				} else {
					writeCrashString("Caused by: ");
				}
				writeCrashString(e2 + "\n\n");
				for (StackTraceElement element : e2.getStackTrace()) {
					writeCrashString(element.getFileName() + ":" + element.getLineNumber() + ">> " + element.getMethodName() + "()\n");
				}
				writeCrashString("\n");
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
			writeGpsRow("// Uncaught Exception " + e1 + " wrote to " + crashFileName + "\n");
		}
		// Records the stop as EXIT before the process ends, so the stop reason is written even
		// after a crash.
		shutdown(null, WriteReason.EXIT);
		System.exit(0);
	};
	/**
	 * Forces window brightness to 0.0 while ORing 0x80 into the existing flags, so flags already
	 * set are kept. Resetting screenDimTime to 0 marks the scheduled dim as done.
	 */
	private Runnable screenDimTask = () -> {
		WindowManager.LayoutParams attributes = getWindow().getAttributes();
		attributes.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		attributes.screenBrightness = 0.0F;
		getWindow().setAttributes(attributes);
		screenDimTime = 0L;
		if (CellTracker.debugLogging) {
			Log.i("screenDimTaskRun", "Screen dimmed");
		}
		logTiming("screenDimTaskRun", 0);
	};
	// Dims the screen at once
	private View.OnLongClickListener longClickListener = view -> {
		WindowManager.LayoutParams attributes = getWindow().getAttributes();
		attributes.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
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
			String s = CellTracker.this.shortName(action);
			switch (action) {
				case "android.intent.action.BATTERY_CHANGED":
					{
						int health = intent.getIntExtra("health", 0);
						CellTracker.this.batteryPlugged = intent.getIntExtra("plugged", 0);
						int level = intent.getIntExtra("level", 0);
						int scale = intent.getIntExtra("scale", 0);
						// Multiplies before dividing so integer division does not truncate to
						// zero. For example, level 37 with scale 50 gives 74, and level 1 with
						// scale 3 gives 33. With no usable scale, a level already in 0..100 is
						// taken as a percent, and anything else falls back to 50.
						if (scale > 0) {
							CellTracker.this.batteryPercent = level * 100 / scale;
						} else if (level >= 0 && level <= 100) {
							CellTracker.this.batteryPercent = level;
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
							String message = "Battery low (" + CellTracker.this.batteryPercent + "% " + CellTracker.this.batteryVoltage + " V)";
							CellTracker.this.showToast(message, Toast.LENGTH_LONG, 0);
							CellTracker.this.shutdown(message, WriteReason.BLOW);
						}
						if (health == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
							CellTracker.this.handleBatteryWarning();
							String message = "Battery overheat (" + CellTracker.this.batteryTemperature + " C)";
							CellTracker.this.showToast(message, Toast.LENGTH_LONG, 0);
							CellTracker.this.shutdown(message, WriteReason.THIGH);
						}
						// This 55 C limit is checked on the reading itself, whatever health code
						// the battery reports.
						if (CellTracker.this.batteryTemperature >= 55.0F) {
							CellTracker.this.handleBatteryWarning();
							String message = "Battery too hot (" + CellTracker.this.batteryTemperature + " C)";
							CellTracker.this.showToast(message, Toast.LENGTH_LONG, 0);
							CellTracker.this.shutdown(message, WriteReason.THIGH);
						}
						break;
					}
				case "android.intent.action.BATTERY_LOW":
					CellTracker.this.handleBatteryWarning();
					CellTracker.this.showToast("Battery low", Toast.LENGTH_LONG, 0);
					CellTracker.this.shutdown("Battery low", WriteReason.VLOW);
					break;
				case "android.intent.action.BATTERY_OKAY":
					CellTracker.this.showToast("Battery OKAY", Toast.LENGTH_LONG, 0);
					CellTracker.this.handleBatteryOkay();
					break;
				case "android.net.conn.CONNECTIVITY_CHANGE":
					{
						boolean isFailover = intent.getBooleanExtra("isFailover", false);
						boolean noConnectivity = intent.getBooleanExtra("noConnectivity", false);
						String reason = intent.getStringExtra("reason");
						String extraInfo = intent.getStringExtra("extraInfo");
						// The diagnostic text is only built when debug logging is on.
						if (CellTracker.debugLogging) {
							s = s + " ";
							if (isFailover) {
								s = s + "(failover) ";
							}
							if (noConnectivity) {
								s = s + "(no connectivity) ";
							}
							if (reason != null) {
								s = s + "ExtraReason: " + reason + " ";
							}
							if (extraInfo != null) {
								s = s + "ExtraExtra: " + extraInfo + " ";
							}
						}
						NetworkInfo otherNetwork = intent.getParcelableExtra("otherNetwork");
						if (otherNetwork != null && CellTracker.debugLogging) {
							s = s + " Other network " + CellTracker.this.describeNetwork(otherNetwork, false);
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
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							Network[] allNetworks = CellTracker.this.connectivityManager.getAllNetworks();
							String s1 = CellTracker.this.shortName(action);
							for (Network network : allNetworks) {
								NetworkInfo networkInfo = CellTracker.this.connectivityManager.getNetworkInfo(network);
								// Only networks in the CONNECTED state are logged; one that went away
								// since the listing has no info.
								if (networkInfo != null && networkInfo.getState().equals(NetworkInfo.State.CONNECTED) && CellTracker.debugLogging) {
									Log.i("onReceive", s1 + " " + CellTracker.this.describeNetwork(networkInfo, false));
								}
							}
							if (CellTracker.debugLogging) {
								Log.i("onReceive", s1);
							}
						} else {
							// A missing networkType extra defaults to 0, which is
							// ConnectivityManager.TYPE_MOBILE.
							int networkType = intent.getIntExtra("networkType", ConnectivityManager.TYPE_MOBILE);
							NetworkInfo networkInfo = CellTracker.this.connectivityManager.getNetworkInfo(networkType);
							if (CellTracker.debugLogging) {
								String s1 = CellTracker.this.shortName(action) + " Action caused by "
										+ CellTracker.this.describeNetwork(networkInfo, false);
								if (CellTracker.debugLogging) {
									Log.i("onReceive", s1);
								}
							}
						}
						// Connectivity state is refreshed on every change, whether or not debug
						// logging is on. The status line is redrawn only while the display is
						// active.
						CellTracker.this.refreshIpInfo();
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
						boolean airplaneModeOn = intent.getBooleanExtra("state", false);
						// The state extra is true when airplane mode has just been turned on.
						String s1 = new StringBuilder().append(s).append(" ").append(airplaneModeOn ? "ON" : "OFF")
								.toString();
						CellTracker.this.showToast(s1, Toast.LENGTH_LONG, 1);
						if (CellTracker.debugLogging) {
							Log.i("onReceive", s1);
						}
						// The cell listener is stopped and started again around the airplane-mode
						// change. The status line is redrawn in between.
						CellTracker.this.unregisterListeners();
						if (CellTracker.this.isDisplayActive()) {
							CellTracker.this.updateStatusLine();
						}
						CellTracker.this.startListeners();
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
			Log.w("setupLocationCallback", "Status " + status + " (" + status.getStatusMessage() + ")");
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
    // Set this to true to record listener events as comments
    static private boolean debugMenu = false;
    public static File primaryFile = null;
    public static File secondaryFile = null;
    /**
     * Bits set in sectorMask are ignored when deciding whether two cell IDs belong to the same
     * site.
     */
    private int sectorMask;
    private int sectorDigit;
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
    private double lteMapLatitude;
    private double lteMapLongitude;
    private int lteAccuracy;
    private boolean lteRegistered;
    private boolean lteRegisteredPending;
    private int networkPhoneType = 0;
    private int lastMnc = -1;
    private boolean signalIsGsm = false;
    private boolean isLte = false;
    private boolean wasLte = false;
    private int lastSystemId = 0;
    private int lastNetworkId = 0;
    private int lastBaseStationId = 0;
    private int sectorChange = 0;
    /**
     * Integer.MAX_VALUE marks unknown. rawBaseLatitude holds the CDMA base station latitude, and
     * rawBaseLongitude its longitude.
     */
    private int rawBaseLatitude = Integer.MAX_VALUE;
    private int rawBaseLongitude = Integer.MAX_VALUE;
    private int cdmaDbm = -120;
    private int lastLac = 0;
    private int lastCid = 0;
    private int lteSignalStrength = -1;
    private int dataState = 0;
    private int repeatLocationCount = 0;
    private int repeatSignalCount = 0;
    private FileOutputStream cellFileStream = null;
    DecimalFormat latLonFormat = new DecimalFormat("##0.00000");
    DecimalFormat preciseLatLonFormat = new DecimalFormat("##0.000000");
    DecimalFormat distanceFormat = new DecimalFormat("#0.00");
    private Method cellIdMethod = null;
    private Method lteTacMethod = null;
    int selectedIndex = -1;
    int defaultCount = 27;
    String ipLookupUrl = "http://www.icanhazip.com";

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
                    Log.w("onCellLocationChanged", "Ignoring repeated GSM cell location " + c);
                return;
            } else if (c instanceof CdmaCellLocation) {
                if (debugLogging)
                    Log.w("onCellLocationChanged", "Ignoring repeated CDMA cell location " + c);
                return;
            }
            if (debugLogging)
                Log.v("onCellLocationChanged", "CellLocation:     " + c);
            cellLocation =  c;
            // One timestamp is used for both fields, so they stay equal.
            connectionStartTime = lastUpdateTime = System.currentTimeMillis();
            // Both base coordinates are reset to the MAX_VALUE unknown marker for each new
            // location, so a GSM cell never keeps a CDMA base position.
            rawBaseLongitude = rawBaseLatitude = Integer.MAX_VALUE;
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
                        sectorDigit = guessSectorGsm(cellId);
                        if (debugLogging)
                            Log.w("onCellLocationChanged", "PhoneType " + networkTypeName(1) + " sectorDigit " + sectorDigit + " (CID " + cellId + ")");
                        type = 1;
                        gsmBaseFound = lookupGsmLatLng(networkMcc, networkMnc, lac, cellId);
                        cdmaSystemId = cdmaNetworkId = cdmaBaseStationId = 0;
                        if (psc == Integer.MAX_VALUE)
                            psc = -1;
                        // A sector step is only computed within the same LAC and with a positive
                        // sector digit; otherwise it is reset to 0. An unchanged CID leaves
                        // sectorChange as it was.
                        if (lac == lastLac && sectorDigit > 0) {
                            if (cellId != lastCid) {
                                // CIDs that differ in bits outside sectorMask are treated as
                                // different sites, so no sector step is reported.
                                if (((lastCid ^ cellId) & ~sectorMask) != 0) {
                                    sectorChange = 0;
                                } else {
                                    // The digit difference is wrapped to -1..1 for three sectors.
                                    // Last 3 and new 1 gives -2 + 3 = 1; last 1 and new 3 gives 2
                                    // - 3 = -1.
                                    sectorChange = sectorDigit - lastSectorDigit;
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
                            lteMapLatitude = lteMapLongitude = 0;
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
                    lastSectorDigit = sectorDigit;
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
                // IDs, and rawBaseLatitude holds the base station latitude.
                cellId = cdmaCellLocation.getBaseStationId();
                lac = cdmaCellLocation.getNetworkId();
                psc = cdmaCellLocation.getSystemId();
                rawBaseLatitude = cdmaCellLocation.getBaseStationLatitude();
                rawBaseLongitude = cdmaCellLocation.getBaseStationLongitude();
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
                        rawBaseLatitude != Integer.MAX_VALUE &&
                        rawBaseLongitude != Integer.MAX_VALUE &&
                        (rawBaseLatitude > 1296000 ||
                                rawBaseLatitude < -1296000 ||
                                (rawBaseLatitude < 0 && rawBaseLongitude > 0))) {
                    if (debugLogging)
                        Log.e("onCellLocationChanged", "Interchanged latitude " + rawBaseLatitude + " and longitude " + rawBaseLongitude);
                    // Latitude and longitude look interchanged, swap them back
                    int temp = rawBaseLongitude;
                    rawBaseLongitude = rawBaseLatitude;
                    rawBaseLatitude = temp;
                }
                // Latitude must lie within ±1296000 and longitude within ±2592000 (180 degrees in
                // quarter seconds). Anything outside, including the MAX_VALUE unknown marker,
                // keeps the base off the map at this point.
                if (rawBaseLatitude < -1296000 || rawBaseLatitude > 1296000 || rawBaseLongitude < -2592000 || rawBaseLongitude > 2592000) {
                    if (rawBaseLatitude == 0 && rawBaseLongitude == 0) {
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
                baseOnMap = setLatLngFromCell(rawBaseLatitude,rawBaseLongitude);
                if (lookupCdmaLatLng(psc, lac, cellId))
                    baseOnMap = true;
                // A CDMA location clears the GSM identifiers, as the GSM branch clears the CDMA
                // ones.
                gsmLac = gsmCid = 0;
                gsmPsc = -1;
                type = 2;
                sectorDigit = guessSectorCdma(psc,cellId);
                // The CDMA sector step needs the same system and network IDs. The CIDs are
                // compared outside sectorMask, and the difference is wrapped as in the GSM branch.
                boolean b = psc == lastSystemId && lac == lastNetworkId;
                if (b && sectorDigit > 0) {
                    if (cellId != lastBaseStationId) {
                        if (((lastBaseStationId ^ cellId) & ~sectorMask) == 0) {
                            sectorChange = sectorDigit - lastSectorDigit;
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
                lastSectorDigit = sectorDigit;
                networkPhoneType = TelephonyManager.PHONE_TYPE_CDMA;
                if (psc > 0 && lac > 0 && cellId > 0) {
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
                networkPhoneType = TelephonyManager.PHONE_TYPE_NONE;
                if (debugLogging)
                    writeCellString("// ERROR: onCellLocationChanged " + c + "\n");
                return;
            }
            if (networkPhoneType == TelephonyManager.PHONE_TYPE_CDMA || networkPhoneType == TelephonyManager.PHONE_TYPE_GSM) {
                updateLine1(true);
                updateLine6(2);
            }
            // Only CDMA locations update the base station marker. keyID stays null when the base
            // is off the map.
            if (type == 2) {
                String keyID = null;
                if (baseOnMap)
                    keyID = makeId(2);
                showCdmaBaseOnMap(baseOnMap, sectorDigit, keyID);
            }
            if (cellEnabled && cellFileStream != null) {
                writeCellRow(WriteReason.BASE);
            }
            scheduleCellInfoUpdate("onCellLocationChanged",5);
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength s) {
            super.onSignalStrengthsChanged(s);
            String signalLabel;
            if (s == null) {
                if (debugLogging) Log.w("onSigStrChanged", "signalStrenghts null");
                return;
            }
            signalIsGsm = s.isGsm();
            // The label combines signal type and phone type. A GSM signal on a non-GSM phone is
            // shown as LTE, and a non-GSM signal on a GSM phone as unknown.
            if (signalIsGsm)
                signalLabel = gsmPhone ? "(GSM)" : "(LTE)";
            else
                signalLabel = gsmPhone ? "???" : "(CDMA)";
            // The repeat rule is the same as for locations: up to eight identical reports are
            // dropped and the ninth is processed.
            if (!s.equals(signalStrength) || repeatSignalCount++ >= 8) {
                repeatSignalCount = 0;
                if (debugLogging)
                    Log.v("onSigStrChanged", s.toString() + " " + signalLabel);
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
            cdmaDbm = s.getCdmaDbm();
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
            boolean b = dataNetworkType == TelephonyManager.NETWORK_TYPE_LTE;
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
                processCellInfos(currentCellInfoList,false);
                scheduleCellInfoUpdate("onCellInfoChanged",60);
            }
        }

        // Returns -1 when sound is off. Returns 0 for states other than connected or disconnected,
        // and for network types not listed. The value is passed to showToast as the tone.
        private int toneForDataState(int state, int networkType) {
            int tone = 0;
            if (!soundEnabled) tone = -1;
            else if (state == TelephonyManager.DATA_CONNECTED) {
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
            } else if (state == TelephonyManager.DATA_DISCONNECTED) {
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
                    if (dataState == TelephonyManager.DATA_CONNECTED) {
                        if (debugLogging) Log.i("onDataActivity", activity);
                    } else if (debugLogging) Log.i("onDataActivity", activity);
                    break;
                case TelephonyManager.DATA_ACTIVITY_OUT:
                    activity = "DATA_ACTIVITY_OUT " + dataState;
                    if (dataState == TelephonyManager.DATA_CONNECTED) {
                        if (debugLogging) Log.i("onDataActivity", activity);
                    } else if (debugLogging) Log.i("onDataActivity", activity);
                    break;
                case TelephonyManager.DATA_ACTIVITY_INOUT:
                    activity = "DATA_ACTIVITY_INOUT " + dataState;
                    if (dataState == TelephonyManager.DATA_CONNECTED) {
                        if (debugLogging) Log.i("onDataActivity", activity);
                    } else if (debugLogging) Log.i("onDataActivity", activity);
                    break;
                case TelephonyManager.DATA_ACTIVITY_NONE:
                    activity = "DATA_ACTIVITY_NONE " + dataState;
                    if (dataState == TelephonyManager.DATA_CONNECTED) {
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
            dataNetworkType = networkType;
            dataState = state;
            String dataStateText = "DATA " + dataStateName(state) + " " + decodeNetworkType(networkType);
            int tone = -1; // none
            if (!soundEnabled) tone = -1;
            else tone = toneForDataState(state,networkType);
            showToast(dataStateText, Toast.LENGTH_LONG, tone);
            if (debugLogging) Log.i("onDataConnectionState",dataStateText);
            // Any network type other than LTE resets the LTE metrics to their initial unknown
            // values.
            if (dataNetworkType != TelephonyManager.NETWORK_TYPE_LTE) {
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
    private static boolean debugPhoneState = true;
    private static boolean modifyPhoneStateAllowed = false;
    private static boolean coarseLocationGranted = false;
    private static boolean phoneStateGranted = false;
    private static boolean modifyPhoneStateGranted = false;
    private static boolean logGnssEvents = true;
    private static boolean logSatelliteDetails = false;
    private static boolean keepTimingAdvanceTrail = true;
    private static boolean bagADebugging = false;

    private GoogleMap googleMap = null;

    private boolean playServicesAvailable = false;
    private boolean lastFixGps = false;
    private boolean networkFixActive = false;
    private boolean lastFixFused = false;
    private boolean wifiFixActive = false;

    // A value of -1 means "unknown"; onProviderDisabled sets them back to -1.
    private double altitude = -1.0;
    private float locationAccuracy = -1.0f;
    private float speed = -1.0f;
    private float bearing = -1.0f;

    private String gpsStatusText = "none";

    private boolean satelliteEnabled = false;
    private boolean terrainEnabled = false;
    private int satellitesUsed = 0;                   // Number of satellites used in solution
    private int satellitesVisible = 0;                //  number of satellites in view
    private int lastSatellitesUsed = 0;               // Previous number of satellites used in solution
    private int lastSatellitesVisible = 0;            //  previous number of satellites in view

    MarkerOptions lteBaseMarkerOptions = new MarkerOptions();
    Marker lteBaseMarker = null;

    MarkerOptions cdmaBaseMarkerOptions = new MarkerOptions();
    Marker cdmaBaseMarker = null;

    Circle[] circles = null;

    CircleOptions blueCircleOptions = new CircleOptions();

    int historyIndex = 0;
    int highlightIndex = -1;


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

    // --------------- LISTENERS ---------------

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Called when a new location is found via the location manager.
            String provider = location.getProvider();
            // Cleared first so that a location without a networkLocationType leaves this null. The
            // three source flags are cleared only for an empty bundle; a null bundle keeps their
            // previous values.
            networkLocationType = null;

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
                    networkLocationType = extras.getString("networkLocationType");
                    // The match is exact and case-sensitive. At most one of the three flags can be
                    // true.
                    wifiFixActive = networkLocationType != null && networkLocationType.compareTo("wifi") == 0;    // using Wi-Fi hotspot
                    networkFixActive = networkLocationType != null && networkLocationType.compareTo("network") == 0;     // using any network
                    cellFixActive = networkLocationType != null && networkLocationType.compareTo("cell") == 0;      // using cell triangulation
                    if (debugLogging) Log.i("onLocationChanged", "bWiFiFlag " + wifiFixActive +
                            " bNetworkFlag " + networkFixActive + " bCellFlag " + cellFixActive +
                            " (networkLocationType " + networkLocationType +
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
            altitude = locationAccuracy = speed = bearing = -1.0f;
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
                if (hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    GpsStatus status = null;
                    try {
                        status = locationManager.getGpsStatus(null);
                    } catch (SecurityException sex) {
                        Log.e(eventID, "ACCESS_FINE_LOCATION permission needed", sex);
                        // This break leaves the switch, so no row is written for this event.
                        break;
                    }
                    int timeToFirstFix = status.getTimeToFirstFix();
                    s = "GPS SL " + formatTimestampMillis(elapsedTime) + " ";
                    if (staleLocation != null) {
                        double lat = staleLocation.getLatitude();
                        double lon = staleLocation.getLongitude();
                        s += formatPreciseLatLng(lat, lon) + " ";
                        long fixTimeMillis = staleLocation.getTime();
                        s += formatTimestampMillis(fixTimeMillis) + " ";
                    }
                    // getTimeToFirstFix is in milliseconds. For example, 4500 ms prints as 4.5
                    // sec.
                    s += "TimetoFirstFix " + (timeToFirstFix / 1000.0) + " sec";
                    if (debugLogging) Log.v(eventID, s + " (Status Listener)");
                    if (logGnssEvents && logStream != null) {
                        writeGpsRow(s + "\n");
                    }
                }
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                if (hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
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

                    s = "GPS SL " + formatTimestampMillis(elapsedTime) + " ";
                    if (staleLocation != null) {
                        double lat = staleLocation.getLatitude();
                        s += lat + ", ";
                        double lon = staleLocation.getLongitude();
                        s += lon + " ";
                        long fixTimeMillis = staleLocation.getTime();
                        s += formatTimestampMillis(fixTimeMillis);
                    }
                    s += "List of " + satellitesVisible + " satellites (" +
                            satellitesUsedInFix + " used in fix):";
                    Log.v(eventID, s + " (Status Listener)");
                    if (logGnssEvents && logStream != null) writeGpsRow(s + "\n");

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
                            if (logGnssEvents && logStream != null) {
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
                s = "GPS SL " + formatTimestampMillis(elapsedTime) + " STARTED";
                if (debugLogging) Log.v(eventID, s + " (Status Listener)");
                if (logGnssEvents && logStream != null) writeGpsRow(s + "\n");
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                satellitesUsed = satellitesVisible = 0;
                s = "GPS SL " + formatTimestampMillis(elapsedTime) + " STOPPED";
                if (debugLogging) Log.v(eventID, s + " (Status Listener)");
                if (logGnssEvents && logStream != null) writeGpsRow(s + "\n");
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

    int cellRequestType = 21;
    int cellRequestCode = 27;
    int cellRequestVersion = 4;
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

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        prefs = getPreferences(MODE_PRIVATE);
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
        Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);

        initReflection(false);

        // When Play Services is not usable, checkPlayServices may already have shown a dialog. The
        // toast is shown as well.
        playServicesAvailable = checkPlayServices();
        if (!playServicesAvailable) {
            Log.e("onCreate", "Google Play Services missing?");
            showToast("Please Install Google Play Services (needed to show maps)", Toast.LENGTH_LONG, -1);
        }

        if (keepTimingAdvanceTrail) {
            if (circles == null) {
                // The history holds at most 256 circles, and historyIndex is the next slot to use.
                circles = new Circle[256];  // limit to this many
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
        GoogleApiAvailability apiAvailability =
                GoogleApiAvailability.getInstance();
        int status = apiAvailability.isGooglePlayServicesAvailable(getBaseContext());

        // Only status 0 counts as installed. Any other status returns false, even when a
        // resolution dialog is shown.
        if (status != 0) {
            if (debugLogging) {
                Log.w("checkGooglePlayServices",
                        "status " + status + " (expecting 0)");
            }
            Log.e("checkGooglePlayServices", apiAvailability.getErrorString(status));
            if (apiAvailability.isUserResolvableError(status)) {
                int DIALOG_REQUEST = 9000;
                Dialog errorDialog = apiAvailability.getErrorDialog(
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
            return ( flag2 ?GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_HYBRID);
        } else {
            return (flag2 ?GoogleMap.MAP_TYPE_TERRAIN : GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private int hasPermission(String permName) {
        // Returns 0 when the permission is granted; callers compare against 0.
        return ContextCompat.checkSelfPermission(this, permName);
    }

    // --------------- MAP ACTIVITIES ---------------

    // This is called when the map fragment has been created, ready to add markers, polylines, etc.

    @Override
    public void onMapReady(GoogleMap map) {
        // Stored first, because the rest of this method and later updates go through googleMap.
        googleMap = map;
        // Enable the my-location layer when fine location is allowed.
        if (hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        } else {
            Log.e("onMapReady", "ACCESS_FINE_LOCATION permission not granted yet");
        }

        UiSettings settings = googleMap.getUiSettings();

        settings.d(false);
        settings.g(false);
        settings.f(false);
        settings.b(false);
        settings.h(true);
        settings.c(true);
        settings.a(true);
        settings.e(true);

        // showImagery and alternateMapStyle pick one of four values; see combineFlags.
        int mapType = combineFlags(satelliteEnabled, terrainEnabled);
        googleMap.setMapType(mapType);

        googleMap.setOnMyLocationButtonClickListener(this::showMyLocation);

        // Zoom, then center on the last known location
        googleMap.moveCamera(CameraUpdateFactory.zoomTo(mapZoom));

        // Null when fine location is not granted or the chosen provider has no last fix.
        Location location = findLastLocation();
        if (location != null) {
            long timeCell = location.getTime();
            double latCell = location.getLatitude();
            double lngCell = location.getLongitude();
            String provider = location.getProvider();
            Log.v("onMapReady", "location from " + provider + ": " +
                    latCell + " " + lngCell + " " +formatTimestampMillis(timeCell));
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

        googleMap.setOnInfoWindowClickListener(marker -> {
            showToast(marker.getTitle(), Toast.LENGTH_LONG, -1);
        });
    }   // end onMapReady()


    private Location findLastLocation() {
        Location lastLocation = null;

        if (hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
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
                        lngCell + " " + formatTimestampMillis(timeCell));
            }
        } else {
            Log.e("getMyLocation", "ACCESS_FINE_LOCATION permission not granted yet");
        }

        return lastLocation;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestAppPermissions() {
        if (debugLogging) Log.v("getPermissions", "in getPermissions()");
        final int REQUEST_CODE = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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

            if (modifyPhoneStateAllowed) {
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
    private Method arfcnMethod = null;
    private Method bsicMethod = null;
    private Method earfcnMethod = null;
    private Method uarfcnMethod = null;
    private Method carrierAggregationMethod = null;
    private Field gsmSignalStrengthField = null;
    private Field gsmBitErrorRateField = null;
    private Field wcdmaSignalStrengthField = null;
    private Field wcdmaBitErrorRateField = null;
    MarkerOptions cellMarkerOptions = new MarkerOptions();
    Marker baseStationMarker = null;
    CircleOptions cdmaCircleOptions = new CircleOptions();
    Circle accuracyCircle = null;
    CircleOptions timingAdvanceCircleOptions = new CircleOptions();
    Circle timingAdvanceCircle = null;
    MarkerOptions blueMarkerOptions = new MarkerOptions();
    Marker blueMarker = null;
    Circle blueCircle = null;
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
                            showToast("You must grant ACCESS_COARSE_LOCATION permission to get coarse location ", Toast.LENGTH_LONG, -1);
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
                                onConnected(null);
                            }
                            // The permission is checked again before googleMap is used. googleMap
                            // is dereferenced without a null check, so it must already exist here.
                            boolean fineLocationAvailable = (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
                            if(fineLocationAvailable){
                                googleMap.setMyLocationEnabled(true);
                            }
                        } else {
                            coarseLocationAllowed = false;
                            Log.e("onRequestPermitResult", "You must grant ACCESS_FINE_LOCATION permission to get fine location ");
                            showToast("You must grant ACCESS_FINE_LOCATION permission to get fine location ", Toast.LENGTH_LONG, -1);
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
                            showToast("You should grant WRITE_EXTERNAL_STORAGE permission to write log files ", Toast.LENGTH_LONG, -1);
                        }
                        break;

                    case Manifest.permission.READ_PHONE_STATE:

                        if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
                            if(debugLogging)Log.w("onRequestPermitResult", "READ_PHONE_STATE permission granted ("+i+")");
                            phoneStateGranted = true;
                        } else{
                            debugPhoneState = false;
                            Log.e("onRequestPermitResult","You should grant READ_PHONE_STATE permission to read phone state ");
                            showToast("You should grant READ_PHONE_STATE permission to read phone state ", Toast.LENGTH_LONG, -1);
                        }
                        break;

                    case Manifest.permission.MODIFY_PHONE_STATE:

                        if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
                            if(debugLogging) Log.w("onRequestPermitResult", "MODIFY_PHONE_STATE permission granted ("+i+")");
                            modifyPhoneStateGranted = true;
                        } else{
                            modifyPhoneStateAllowed = false;
                            Log.e("onRequestPermitResult","You should grant MODIFY_PHONE_STATE permission to modify phone state ");
                            showToast("You should grant MODIFY_PHONE_STATE permission to modify phone state ", Toast.LENGTH_LONG, -1);
                        }
                        break;
                }
            }
        }
    }

    @SuppressLint("NewApi")
    private void initReflection(boolean logMethods) {
        try {
            lteAsuMethod = SignalStrength.class.getDeclaredMethod("getLteSignalStrength");
            if(logMethods)Log.v("getByReflection", lteAsuMethod.toString() );
            lteRsrpMethod = SignalStrength.class.getDeclaredMethod("getLteRsrp");
            if(logMethods)Log.v("getByReflection", lteRsrpMethod.toString() );
            lteRsrqMethod = SignalStrength.class.getDeclaredMethod("getLteRsrq");
            if(logMethods)Log.v("getByReflection", lteRsrqMethod.toString() );
            lteRssnrMethod = SignalStrength.class.getDeclaredMethod("getLteRssnr");
            if(logMethods)Log.v("getByReflection", lteRssnrMethod.toString() );
            lteCqiMethod = SignalStrength.class.getDeclaredMethod("getLteCqi");
            if(logMethods)Log.v("getByReflection", lteCqiMethod.toString() );
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
                tdScdmaDbmMethod = SignalStrength.class.getDeclaredMethod("getTdScdmaDbm");
                if(logMethods)Log.v("getByReflection", tdScdmaDbmMethod.toString() );
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                lteRsrpBoostMethod = SignalStrength.class.getDeclaredMethod("getLteRsrpBoost");
                if (logMethods) Log.v("getByReflection", lteRsrpBoostMethod.toString());
            }
        } catch(Exception e) {
            Log.e("getByReflection", "Exception SignalStrength class", e);
        }

        try {
            lteSignalStrengthField = CellSignalStrengthLte.class.getDeclaredField("mSignalStrength");
            // Fields are made accessible so their values can be read directly through reflection.
            lteSignalStrengthField.setAccessible(true);
            if(logMethods)Log.v("getByReflection", lteSignalStrengthField.toString() );
        } catch(Exception e) {
            Log.e("getByReflection", "Exception CellSignalStrengthLte class", e);
        }
        try {
            // These four fields are looked up only below SDK 26; from 26 on they stay null.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) {
                lteRsrpField = CellSignalStrengthLte.class.getDeclaredField("mRsrp");
                lteRsrpField.setAccessible(true);
                if (logMethods) Log.v("getByReflection", lteRsrpField.toString());
                lteRsrqField = CellSignalStrengthLte.class.getDeclaredField("mRsrq");
                lteRsrqField.setAccessible(true);
                if (logMethods) Log.v("getByReflection", lteRsrqField.toString());
                lteRssnrField = CellSignalStrengthLte.class.getDeclaredField("mRssnr");
                lteRssnrField.setAccessible(true);
                if (logMethods) Log.v("getByReflection", lteRssnrField.toString());
                lteCqiField = CellSignalStrengthLte.class.getDeclaredField("mCqi");
                lteCqiField.setAccessible(true);
                if (logMethods) Log.v("getByReflection", lteCqiField.toString());
            }
        } catch(Exception e) {
            Log.e("getByReflection", "Exception CellSignalStrengthLte class", e);
        }
        try {
            gsmSignalStrengthField = CellSignalStrengthGsm.class.getDeclaredField("mSignalStrength");
            gsmSignalStrengthField.setAccessible(true);
            if(logMethods)Log.v("getByReflection", gsmSignalStrengthField.toString() );
            gsmBitErrorRateField = CellSignalStrengthGsm.class.getDeclaredField("mBitErrorRate");
            gsmBitErrorRateField.setAccessible(true);
            if(logMethods)Log.v("getByReflection", gsmBitErrorRateField.toString() );
            // The timing-advance field is looked up only on SDK 24 and 25.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                gsmTimingAdvanceField = CellSignalStrengthGsm.class.getDeclaredField("mTimingAdvance");
                gsmTimingAdvanceField.setAccessible(true);
                if (logMethods) Log.v("getByReflection", gsmTimingAdvanceField.toString());
            }
        } catch(Exception e) {
            Log.e("getByReflection", "Exception CellSignalStrengthGsm class", e);
        }
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
                wcdmaSignalStrengthField = CellSignalStrengthWcdma.class.getDeclaredField("mSignalStrength");
                wcdmaSignalStrengthField.setAccessible(true);
                if (logMethods) Log.v("getByReflection", wcdmaSignalStrengthField.toString());
                wcdmaBitErrorRateField = CellSignalStrengthWcdma.class.getDeclaredField("mBitErrorRate");
                wcdmaBitErrorRateField.setAccessible(true);
                if (logMethods) Log.v("getByReflection", wcdmaBitErrorRateField.toString());
            }
        } catch(Exception e) {
            Log.e("getByReflection", "Exception CellSignalStrengthWcdma class", e);
        }
        try {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                cellIdMethod = CdmaCellLocation.class.getDeclaredMethod("getLteCellId");
                if (logMethods) Log.v("getByReflection", cellIdMethod.toString());
                lteTacMethod = CdmaCellLocation.class.getDeclaredMethod("getLteTac");
                if (logMethods) Log.v("getByReflection", lteTacMethod.toString());
            }
        } catch(Exception e) {
            Log.e("getByReflection", "Exception CdmaCellLocation class", e);
        }
        try {
            networkClassMethod = TelephonyManager.class.getDeclaredMethod("getNetworkClass", int.class);
            if (logMethods) Log.v("getByReflection", networkClassMethod.toString());
            setCellInfoListRateMethod = TelephonyManager.class.getDeclaredMethod("setCellInfoListRate", int.class);
            if (logMethods) Log.v("getByReflection", setCellInfoListRateMethod.toString());
            networkTypeNameMethod = TelephonyManager.class.getDeclaredMethod("getNetworkTypeName", int.class);
            if (logMethods) Log.v("getByReflection", networkTypeNameMethod.toString());
            currentPhoneTypeMethod = TelephonyManager.class.getDeclaredMethod("getCurrentPhoneType");
            if (logMethods) Log.v("getByReflection", currentPhoneTypeMethod.toString());
        } catch(Exception e){
            Log.e("getByReflection", "Exception TelephonyManager class", e);
        }
        try {
            timeStampTypeMethod = CellInfo.class.getDeclaredMethod("getTimeStampType");
            if (logMethods) Log.v("getByReflection", timeStampTypeMethod.toString());
            timeStampTypeToStringMethod = CellInfo.class.getDeclaredMethod("timeStampTypeToString", int.class);
            // Of the methods, only this one is made accessible.
            timeStampTypeToStringMethod.setAccessible(true);
            if (logMethods) Log.v("getByReflection", timeStampTypeToStringMethod.toString());
        } catch(Exception e) {
            Log.e("getByReflection", "Exception CellInfo class", e);
        }
        try {
            // ARFCN and BSIC lookups are limited to SDK 23 exactly; the same limit applies to
            // EARFCN and UARFCN below.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
                arfcnMethod = CellIdentityGsm.class.getDeclaredMethod("getArfcn");
                if (logMethods) Log.v("getByReflection", arfcnMethod.toString());
                bsicMethod = CellIdentityGsm.class.getDeclaredMethod("getBsic");
                if (logMethods) Log.v("getByReflection", bsicMethod.toString());
            }
        } catch(Exception e) {
            Log.e("getByReflection", "Exception CellIdentityGsm class", e);
        }
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
                earfcnMethod = CellIdentityLte.class.getDeclaredMethod("getEarfcn");
                if (logMethods) Log.v("getByReflection", earfcnMethod.toString());
            }
        } catch(Exception e) {
            Log.e("getByReflection", "Exception CellIdentityLte class", e);
        }
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
                uarfcnMethod = CellIdentityWcdma.class.getDeclaredMethod("getUarfcn");
                if (logMethods) Log.v("getByReflection", uarfcnMethod.toString());
            }
        } catch(Exception e) {
            Log.e("getByReflection", "Exception CellIdentityWcdma class", e);
        }
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
                carrierAggregationMethod = ServiceState.class.getDeclaredMethod("isUsingCarrierAggregation");
                if (logMethods) Log.v("getByReflection", carrierAggregationMethod.toString());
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

    private void showLocationMarker(double lat, double lon, String label, int sector) {
        if(playServicesAvailable) {
            String latLng = "(" + formatLatLng(lat, lon) + ")";
            LatLng coord = new LatLng(lat, lon);

            // The previous marker is cleared first, so at most one of this kind is referenced at a
            // time. The options object is reused across calls, so every property is set again on
            // each call.
            if(baseStationMarker != null) {
                clearGsmBaseMarker();
            }
            cellMarkerOptions.position(coord);
            cellMarkerOptions.anchor(0.5f, 0.5f);
            cellMarkerOptions.title(label);
            cellMarkerOptions.snippet(latLng);
            // Sectors 1 to 3 select the suffixed drawables. Any other value, including 0 and
            // negatives, falls back to the plain drawable.
            switch (sector){
                case 1:
                    cellMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.circle_red_030));
                    break;
                case 2:
                    cellMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.circle_red_150));
                    break;
                case 3:
                    cellMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.circle_red_270));
                    break;
                default:
                    cellMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.circle_red));
                    break;
            }
            baseStationMarker = googleMap.addMarker(cellMarkerOptions);
            if (debugLogging) {
                Log.i("showOverlayA", label + " " + lat + " " + lon + " direction " + sector);
            }
        }
    }

    private void showCyanMarker(double lat, double lon, String label, int sector) {
        if(playServicesAvailable) {
            String latLngLabel = "(" + formatLatLng(lat, lon) + ")";
            LatLng coord = new LatLng(lat, lon);

            if (lteBaseMarker != null) {
                clearLteBaseMarker();
            }
            lteBaseMarkerOptions.position(coord);
            lteBaseMarkerOptions.anchor(0.5f, 0.5f);
            lteBaseMarkerOptions.title(label);
            lteBaseMarkerOptions.snippet(latLngLabel);
            switch (sector) {
                case 1:
                    lteBaseMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.circle_cyan_030));
                    break;
                case 2:
                    lteBaseMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.circle_cyan_150));
                    break;
                case 3:
                    lteBaseMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.circle_cyan_270));
                    break;
                default:
                    lteBaseMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.circle_cyan));
                    break;
            }
            lteBaseMarker = googleMap.addMarker(lteBaseMarkerOptions);
            if (debugLogging) {
                Log.i("showOverlayL", label + " " + lat + " " + lon + " direction " + sector);
            }
        }
    }

    private void showAccuracyCircle(double lat, double lon, String label, int sector, int accuracy,int cid) {
        if(playServicesAvailable) {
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
            cdmaBaseMarkerOptions.position(coord);
            cdmaBaseMarkerOptions.anchor(0.5f, 0.5f);
            cdmaBaseMarkerOptions.title(label);
            cdmaBaseMarkerOptions.snippet(latLngLabel);
            switch (sector) {
                case 1:
                    cdmaBaseMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.cat_yellow_030));
                    break;
                case 2:
                    cdmaBaseMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.cat_yellow_150));
                    break;
                case 3:
                    cdmaBaseMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.cat_yellow_270));
                    break;
                default:
                    cdmaBaseMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.cat_yellow));
                    break;
            }
            cdmaBaseMarker = googleMap.addMarker(cdmaBaseMarkerOptions);
            if (debugLogging) {
                Log.i("showOverlayBC", label + " " + lat + " " + lon + " direction " + sector + " accuracy " + accuracy);
            }

            // An alpha of 40 out of 255 makes the fill mostly transparent, so the map stays
            // visible underneath.
            int color = Color.argb(40, 120, 120, 0);
            cdmaCircleOptions.center(coord);
            cdmaCircleOptions.radius(accuracy);
            cdmaCircleOptions.strokeColor(0);
            cdmaCircleOptions.fillColor(color);
            cdmaCircleOptions.visible(true);
            accuracyCircle = googleMap.addCircle(cdmaCircleOptions);
            if (accuracyCircle != null) {
                accuracyCircle.setTag(label + "\n" + latLngLabel);
            }

        }
    }

    private void showBlueAccuracyCircle(double lat, double lon, String label, int sector, int accuracy,int cid) {
        if(playServicesAvailable) {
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
            blueMarkerOptions.position(coord);
            blueMarkerOptions.anchor(0.5f, 0.5f);
            blueMarkerOptions.title(label);
            blueMarkerOptions.snippet(latLngLabel);
            switch (sector) {
                case 1:
                    blueMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.cat_blue_030));
                    break;
                case 2:
                    blueMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.cat_blue_150));
                    break;
                case 3:
                    blueMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.cat_blue_270));
                    break;
                default:
                    blueMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.cat_blue));
                    break;
            }
            blueMarker = googleMap.addMarker(blueMarkerOptions);
            if (debugLogging) {
                Log.i("showOverlayEF", label + " " + lat + " " + lon + " direction " + sector + " accuracy " + accuracy);
            }

            int color = Color.argb(40, 40, 40, 250);
            blueCircleOptions.center(coord);
            blueCircleOptions.radius(accuracy);
            blueCircleOptions.strokeColor(0);
            blueCircleOptions.fillColor(color);
            blueCircleOptions.visible(true);
            blueCircle = googleMap.addCircle(blueCircleOptions);
            if (blueCircle != null) {
                blueCircle.setTag(label + "\n" + latLngLabel);
            }

        }
    }

    // Random RGB colour derived from the seed, with the given alpha in the top byte
    int seededColor(long seed, int alpha) {
        // The shared Random is reseeded on every call, so the same seed always gives the same
        // colour. nextInt(16777216) gives 0..0xFFFFFF, which fills the low 24 bits. Alpha bits
        // above the lowest 8 are shifted out, and 0x80 produces a negative int (0x80xxxxxx).
        random.setSeed(seed);
        return alpha << 24 | random.nextInt(16777216);
    }

    private void showTimingAdvanceOverlay(double lat, double lon, int timingAdvance, String label, int cellKey, int rat) {
        LatLng coord = new LatLng(lat, lon);
        float radius=-1;

        // This overlay is skipped while locationAccuracy is above 100, which does not happen at its
        // initial -1.
        if(locationAccuracy > 100.) {
            return;
        }

        if (timingAdvance < 0) {
            Log.e("showOverlayD", "Negative TimingAdvance " + timingAdvance);
            timingAdvance = 1;
        }

        // A repeat of the same cell and timing advance within 50 m of the last drawn point is
        // skipped. The last position changes only when a circle is drawn, so small moves add up
        // until they reach 50 m from that point.
        if(timingAdvance==lastTimingAdvance && cellKey==lastCellKey){
            double distanceMoved = distanceMeters(lastLatitude,lastLongitude,lat,lon);
            if(distanceMoved < 50.){
                return;
            }
        }

        // Without a trail, the previous circle is cleared so that only the newest one is held.
        if(!keepTimingAdvanceTrail) {
            if (timingAdvanceCircle != null) {
                clearGsmMarkers();
            }
        }

        float step = 1;
        int color=0x80808080;
        // Radius is the per-RAT step times the timing advance. For example, RAT 1 with TA 3 gives
        // 554 * 3 = 1662 m, and RAT 4 with TA 2 gives 299.706 m. The colour is seeded from the
        // cell key with low bits dropped (divide by 3, >>8 or >>4), so keys that differ only in
        // those bits share a colour. Unknown RATs use fixed grey.
        switch (rat){
            case 1:
                step = 554.0f;
                color = seededColor(cellKey/3,0x80);
                radius=step*timingAdvance;
                break;
            case 4:
                step = 149.853f;
                color = seededColor(cellKey>>8,0x80);
                radius=step*timingAdvance;
                break;
            case 5:
                step = 117.0f;
                color = seededColor(cellKey>>4,0x80);
                radius=step*timingAdvance;
                break;
            default:
                step = 149.853f;
                color = 0x80808080;
                radius=step*timingAdvance;
                break;
        }
        // Timing advance 0 would give a zero radius, so half a step is used instead. For RAT 1
        // that is 277 m.
        if(timingAdvance == 0){
            radius = step/2.f;
        }
        timingAdvanceCircleOptions.center(coord);
        timingAdvanceCircleOptions.radius(radius);
        timingAdvanceCircleOptions.strokeColor(color);
        timingAdvanceCircleOptions.visible(true);
        // This value falls as the timing advance grows. TA 0 gives 1282 and TA 10 gives 1272.
        timingAdvanceCircleOptions.zIndex(1282-timingAdvance);
        timingAdvanceCircle = googleMap.addCircle(timingAdvanceCircleOptions);
        if (timingAdvanceCircle != null) {
            // The label truncates the radius, so 299.706 m shows as "299 m".
            timingAdvanceCircle.setTag(label+"\nTA " + timingAdvance + ": " + ((int) radius) + " m");
        }
        // circles is used as a ring buffer. It must hold at least 256 entries, because the index
        // runs up to 255; a null array turns storage off. The slot about to be overwritten holds
        // the oldest circle, which is handled before its reference is replaced.
        if(keepTimingAdvanceTrail && circles != null) {
            if(circles[historyIndex]!=null) {
                circles[historyIndex].setTag(null);
                circles[historyIndex].remove();
            }
            circles[historyIndex++] = timingAdvanceCircle;
            if (historyIndex >= 256) {
                historyIndex = 0;
            }
        }
        // Last-drawn state is updated only after a circle is added. The early returns above leave
        // it as it was.
        lastLatitude = lat;
        lastLongitude = lon;
        lastCellKey = cellKey;
        lastTimingAdvance = timingAdvance;
    }

    public void clearOverlays() {
        // The trail branch walks all 256 slots and nulls each one. Otherwise, only the single
        // current circle is handled.
        if(keepTimingAdvanceTrail && circles != null) {
            for (int i = 0; i < 256; i++) {
                if(circles[i]!=null) {
                    circles[i].setTag(null);
                    circles[i].remove();
                    circles[i] = null;
                }
            }
        } else if (timingAdvanceCircle != null) {
            timingAdvanceCircle.remove();
        }
        historyIndex=0;
        timingAdvanceCircle = null;
        lastLongitude = 0;
        lastLatitude = 0;
        // Resetting to -1 makes the next showTimingAdvanceOverlay call draw regardless of
        // position.
        lastCellKey = -1;
        lastTimingAdvance = -1;
    }

    private static boolean dumpHiddenInfo = false; // log forbidden PLMNs and carrier aggregation
    private static boolean cellInfoPollEnabled = true; // enables timed getAllCellInfo calls
    private static boolean requestCellLocationUpdates = true; // request CellLocation updates as well as CellInfos
    private static boolean keepGsmRangeCircle = true; // when set, the GSM circle stays on the map while the cell is unknown
    private static boolean resetOnTouch = true; // flag that forgets the last cell position on touch

    // Private variables
    private double baseLatitude;
    private double baseLongitude;
    private double lteBaseLatitude;
    private double lteBaseLongitude;
    private String gpsFileName;
    private File gpsFile;
    private String networkCountryIso = ""; // Country ISO code of the registered network
    private String networkOperatorName = ""; // Name of operator get from telephony service
    private FileOutputStream crashFileStream = null;

    DecimalFormat fiveDecimalFormat = new DecimalFormat("##0.00000");
    DecimalFormat sixDecimalFormat = new DecimalFormat("##0.000000");
    private Field reflectedField = null;
    CircleOptions gsmCircleOptions = new CircleOptions();
    Circle[] gsmCircles = null;
    MarkerOptions lteMarkerOptions = new MarkerOptions();
    int overlayCount = 0;
    /**
     * The pending flag is cleared only after processCellInfos returns. scheduleCellInfoUpdate
     * cannot queue a second call while this one is waiting or running.
     */
    private Runnable cellInfoRunnable = () -> {
            processCellInfos(telephonyManager.getAllCellInfo(), true);
            cellInfoCallPending = false;
    };

    int cellIndex = -1;
    int rangeIndex = -1;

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
                baseStationTable = new BaseStation.BaseStationLocator(str);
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
        if (screenDimTime <= 0 || System.currentTimeMillis() >= screenDimTime + 1000) {
            WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
            localLayoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            // -1 means no brightness override, so the system setting applies.
            localLayoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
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

            showToast(text2, Toast.LENGTH_LONG, 0);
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
        new PingTask().execute(new String[]{"http://www.google.com/", "http://csail.mit.edu/"});
    }

    // Forget the last cell position and signal
    private void resetLocationState() {
        // Zero coordinates and -1 indexes are the "nothing remembered" values, so the next cell
        // reading is treated as new. clearGsmMarkers resets the same fields.
        lastLatitude = 0d;
        lastLongitude = 0d;
        lastCellKey = -1;
        lastTimingAdvance = -1;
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
        // externalStorageDir is static and set only once. Returns null if the CellTracker folder cannot be
        // made or the path exists as a non-directory.
        if (externalStorageDir == null) externalStorageDir = Environment.getExternalStorageDirectory();
        if (debugLogging) Log.v("makeAppDir", "ExternalStorage " + externalStorageDir);
        String pathName = externalStorageDir.getAbsolutePath();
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
        // appDir caches the result of makeAppDir. A null result is not cached, so the next call
        // tries again.
        if (appDir == null) {
            appDir = makeAppDir();
        }
        if (appDir != null) {
            String dirPath = externalStorageDir.getAbsolutePath() + File.separator + "CellTracker" + File.separator + dirName;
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
    private boolean setupCellFile(String dirName) {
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
    private boolean setupGpsFile(String dirName) {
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

    private void showCdmaBaseOnMap(boolean visible, int sector, String text) {
        if (visible) {
            if (text == null) Log.e("showCdmaBaseOnMap", "null ID ");
            showLocationMarker(baseLatitude, baseLongitude, text, sector);
        } else {
            clearGsmBaseMarker();
        }
    }

    private void showGsmBaseOnMap(boolean visible, int sector, String text) {
        if (visible) {
            if (text == null) Log.e("showGsmBaseOnMap", "null ID ");
            showLocationMarker(baseLatitude, baseLongitude, text, sector);
        } else {
            clearGsmBaseMarker();
        }
    }

    private void showLteBaseOnMap(boolean visible, int sector, String text) {
        if (visible) {
            if (text == null) Log.e("showLteBaseOnMap", "null ID ");
            showCyanMarker(lteBaseLatitude, lteBaseLongitude, text, sector);
        } else {
            clearLteBaseMarker();
        }
    }

    private void showCdmaOnMap(boolean visible, int sector, String text, int cid) {
        if (debugLogging) Log.w("showCdmaMmap", "known: " + visible + " direction: " + sector + " ID: " + text + " CID: " + cid);
        if (visible) {
            // add Circle for position
            showAccuracyCircle(this.cdmaMapLatitude, this.cdmaMapLongitude, text, sector, this.accuracy, cid);
            // A zero coordinate is only logged. The circle has already been drawn at that
            // position.
            if (cdmaMapLatitude == 0 || cdmaMapLongitude == 0) {
                Log.e("showCdmaMmap", this.cdmaMapLatitude + " " + this.cdmaMapLongitude);
            }
        } else {
            clearCdmaMarkers();
        }
    }

    private void showLteOnMap(boolean visible, int sector, String text, int cid) {
        if (debugLogging) Log.w("showLteMmap", "known: " + visible + " direction: " + sector + " ID: " + text + " CID: " + cid);
        if (visible) {
            // A zero coordinate is logged, but the blue circle is still drawn.
            if (lteMapLatitude == 0 || lteMapLongitude == 0) {
                Log.e("showLteMmap", this.lteMapLatitude + " " + this.lteMapLongitude);
            }
            showBlueAccuracyCircle(this.lteMapLatitude, this.lteMapLongitude, text, sector, this.lteAccuracy, cid);
        } else {
            clearLteMarkers();
        }
    }

    private void showGsmOnMap(boolean visible, int timingAdvance, String label, int cellKey, int rat) {
        if (visible) {
            showTimingAdvanceOverlay(latitude, longitude, timingAdvance, label, cellKey, rat);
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
        if (baseStationMarker != null) baseStationMarker.remove();
        baseStationMarker = null;
    }

    /**
     * Remove a single marker from the map display
     */
    private void clearLteBaseMarker() {
        if (lteBaseMarker != null) lteBaseMarker.remove();
        lteBaseMarker = null;
    }

    /**
     * Remove the CDMA marker and accuracy circle from the map display
     */
    private void clearCdmaMarkers() {
        if (cdmaBaseMarker != null) cdmaBaseMarker.remove();
        cdmaBaseMarker = null;
        if (accuracyCircle != null) accuracyCircle.remove();
        accuracyCircle = null;
    }

    /**
     * Remove the GSM circle from the map display
     */
    private void clearGsmMarkers() {
        if (timingAdvanceCircle != null) {
            timingAdvanceCircle.setTag(null);
            timingAdvanceCircle.remove();
        }
        timingAdvanceCircle = null;
        // Reset common cell detection for sequential entries
        lastLatitude = 0d;
        lastLongitude = 0d;
        lastCellKey = -1;
        lastTimingAdvance = -1;
    }

    /**
     * Remove the LTE marker and circle from the map display
     */
    private void clearLteMarkers() {
        if (blueMarker != null) blueMarker.remove();
        blueMarker = null;
        if (blueCircle != null) blueCircle.remove();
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
        float screenWidthInches = screenWidth / xPixelsInch;
        float screenHeightInches = screenHeight / yPixelsInch;
        float screenDiagonal = (float) Math.sqrt(screenWidthInches * screenWidthInches + screenHeightInches * screenHeightInches);
        if (debugLogging)
            Log.i("getDeviceInfo", "Screen  " + screenWidth + " x " + screenHeight
                    + " (" + xPixelsInch + " x " + yPixelsInch + " dpi)"
                    + " (" + screenWidthInches + "\" x " + screenHeightInches + "\" diag " + screenDiagonal + "\")");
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
            this.gsmPhone = phoneType == TelephonyManager.PHONE_TYPE_GSM;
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
                            boolean aggregation = (Boolean) carrierAggregationMethod.invoke(telephonyManager.getServiceState());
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
            showToast(this.networkOperatorName, Toast.LENGTH_LONG, 2);
        }
        if (CellTracker.debugLogging) Log.d("getRegisteredInfo", "NetworkOperator: \"" + this.networkOperator + "\" NetworkOperatorName: \"" + this.networkOperatorName + "\" NetworkCountryCode: \"" + this.networkCountryIso + "\"");
        parseOperator(this.networkOperator, false);
        if (CellTracker.debugLogging) Log.d("getRegisteredInfo", "Network PhoneType: " + networkTypeName(phoneType) + " MCC:MNC " + this.networkMcc + ":" + this.networkMnc);

        // Get data network type, e.g. LTE
        this.dataNetworkType = telephonyManager.getNetworkType();
        if (CellTracker.debugLogging) Log.d("getRegisteredInfo", "Network Data: " + decodeNetworkType(this.dataNetworkType));
        // Reset the signal values when the network is not LTE
        if (this.dataNetworkType != TelephonyManager.NETWORK_TYPE_LTE) {
            lteSignalStrength = -1;
            lteCqi = -1;
            lteRsrq = -1;
            lteRsrp = -1;
            lteSignalStrength = -1;
            lteRssnr = Integer.MAX_VALUE;
            this.showNetworkLine();
            this.showLteSignalLine(true, false, false);
        } else {
            // lteNetworkSeen is set here and never cleared in this method, so it stays true after
            // leaving LTE.
            isLte = true;
        }
    } // end logNetworkInfo
    private static boolean listenersActive = false;
    private static boolean gpsWriteEnabled = true;

    Menu optionsMenu;

    private boolean centerMap = true;
    private boolean receiverRegistered = false;
    private boolean phoneListenerRegistered = false;
    private boolean locationUpdatesRequested = false;
    private boolean longDistanceUpdates = false;
    private boolean slowUpdates = false;
    private boolean gnssStatusRegistered = false;
    private GoogleApiClient googleApiClient = null;

    private com.google.android.gms.location.LocationListener fusedLocationListener = location -> {
           lastUpdateTime = System.currentTimeMillis();
           handleLocation("onNewLocationChanged", location);
        };

    int mmapHeaderByte = 27;
    int gpsPeriod = 4;
    String mmapUrl = "https://www.google.com/glm/mmap";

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

    private void logConnectivityInfo() {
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
        fetchPublicIp();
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
            displayFrozen = false;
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
        logPhoneType();
        if (simOperatorChanged()) {
            showBatteryLine();
        }
        logSimInfo();
        logConnectivityInfo();
        logNetworkInfo();
        refreshIpInfo();
        scheduleCellInfoUpdate("onResume", 3);
    }

    private void startupInteractions() {
        if (autoStartListeners && !listenersActive) {
            startListeners();
            listenersActive = true;
        } else {
            Log.i("startupInteractions", "Listeners already set up");
        }

        if (!receiverRegistered) {
            registerBatteryReceivers();
            receiverRegistered = true;
        } else {
            Log.i("startupInteractions", "BroadcastReceiver already set up");
        }
    }

    private void resumeLogging() {
        if (fileLoggingEnabled) {
            // Files are opened only when missing, so repeated resumes reuse the open streams. A
            // RESUME row is written only if the cell file exists.
            if (cellEnabled && cellFileStream == null) {
                setupCellFile("cell");
            }
            if (gpsWriteEnabled && logStream == null) {
                setupGpsFile("gps");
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
                        createGnssCallback();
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
        receiverRegistered = true;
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
                googleMap.moveCamera(CameraUpdateFactory.zoomTo(mapZoom));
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
                googleMap.moveCamera(CameraUpdateFactory.zoomTo(mapZoom));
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
            showToast("CellTracker will continue to run in the background",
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
            unregisterListeners();
            listenersActive = false;
        } else {
            Log.i("stopInteractions", "Listeners already inactive");
        }

        if (receiverRegistered) {
            // One unregisterReceiver call drops every filter this receiver was registered with, so
            // all the registerReceiver calls are undone here at once. The flag keeps a second call
            // from throwing IllegalArgumentException.
            unregisterReceiver(broadcastReceiver);
            receiverRegistered = false;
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

        // Also unregisters the broadcast receiver that background running kept after onPause.
        stopListeners();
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
        locationRequest.setInterval(slowUpdates ? 20000 : 5000);
        locationRequest.setFastestInterval(5000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setSmallestDisplacement(2.0F);

        if (debugLogging) {
            Log.v("CellTracker", "Create LocationRequest");
        }
        LocationSettingsRequest.Builder builder =
                new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build())
                .setResultCallback(locationSettingsCallback);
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
                                + formatTimestampMillis(cTime));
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

    /**
     * These three tables are searched by indexOfSid and must stay in ascending order. An entry
     * added out of order may never be found.
     */
    private static final int[] usCellularSids = {
            271, 427, 445, 1200, 1313, 1315, 1317, 1320,
            1484, 1485, 4352, 5010, 6482
    };
    private static final int[] verizonSids = {
            2, 20, 28, 60, 80, 119, 222, 300, 428, 490, 532,
            1086, 1094, 1258, 1746, 1748, 2020, 4119, 4808
    };
    private static final int[] sprintSids = {
            4106, 4120, 4121, 4132, 4135, 4164, 4170, 4174, 4183, 4195,
            4274, 4384, 4396, 22405, 22407, 22408, 22411, 22412, 22413,
            22423, 22426, 22428, 22436, 22437, 22439, 22440, 22441, 22442
    };

    private boolean isVerizon = false;
    private boolean isSprint = false;
    private boolean isUsCellular = false;

    private boolean providerGps = false;
    private boolean providerNetwork = false;
    private boolean providerFused = false;
    private boolean providerOther = false;
    private boolean prevProviderGps = false;
    private boolean prevProviderFused = false;
    private double distanceMoved = 0.0;
    private int skippedUpdates = 0;
    boolean toggleState = false;

    Location lastLocation = null;
    int apiLevel = 27;

    private void handleLocation(String tag, Location location) {
        if (location != null) {
            gpsStatusText = location.getProvider();
            networkLocationType = null;
            providerGps = gpsStatusText.compareTo("gps") == 0;
            providerFused = gpsStatusText.compareTo("fused") == 0;
            providerNetwork = gpsStatusText.compareTo("network") == 0;
            cellFixActive = gpsStatusText.compareTo("cell") == 0;
            // Exactly one of the five provider flags is true: providerOther is set only when none
            // of the four known names matched.
            providerOther = true ^ (providerGps || providerFused || providerNetwork || cellFixActive);

            latitude = location.getLatitude();
            longitude = location.getLongitude();
            fixTime = location.getTime();

            // -1 marks a missing altitude, accuracy, speed or bearing. The test before
            // updateLine45 relies on this.
            altitude = -1.0;
            if(location.hasAltitude()) altitude = location.getAltitude();
            locationAccuracy = -1f;
            if(location.hasAccuracy()) locationAccuracy = location.getAccuracy();
            speed = -1f;
            if(location.hasSpeed()) speed = location.getSpeed();
            bearing = -1.0f;
            if(location.hasBearing()) bearing = location.getBearing();

            if(debugLogging) {
                Log.v(tag, gpsStatusText + " " + latitude + " " + longitude
                    + " acc " + locationAccuracy + " alt " + altitude + " vel " + speed + " bea " + bearing);
            }

            if(providerGps || providerFused) {
                // An unknown accuracy (-1) or one worse than 100 m drops the fix. Everything below
                // is skipped, including the previous-provider flags, so a rejected fix leaves them
                // unchanged.
                if(locationAccuracy < 0.0f || locationAccuracy > 100.0f) {
                    Log.w(tag, "Ignoring location update (low or unknown accuracy) " + locationAccuracy + " m");
                    return;
                }
                // cellLatitude/cellLongitude hold the last accepted fix. Identical coordinates
                // skip the distance computation.
                if(latitude == cellLatitude && longitude == cellLongitude) {
                    distanceMoved = 0.0;
                } else {
                    distanceMoved = distanceMeters(cellLatitude, cellLongitude,
                            latitude, longitude);
                }

                // Jitter filter for GNSS/fused fixes. With 20 m accuracy, moves under 2 m are
                // dropped, but only while the previous fix was also GNSS/fused. At most 8 are
                // dropped in a row, and the ninth is accepted. The counter only advances when the
                // move is small, because && short-circuits.
                if(distanceMoved < locationAccuracy / 10.0f && skippedUpdates++ < 8 && (prevProviderGps || prevProviderFused)) {
                    if (debugLogging) {
                        Log.w(tag, "Ignoring location update " + Math.round(distanceMoved * 100.0)/100.0 + " < "
                                + locationAccuracy + "/10 " + skippedUpdates
                                + " (" + Math.round(1e7*(latitude-cellLatitude)) + ", "
                                + Math.round(1e7*(longitude-cellLongitude)) + ") * 1E-7 degrees");
                    }
                    return;
                }

                cellLatitude = latitude;
                cellLongitude = longitude;
                skippedUpdates = 0;

                updateLocationLine(true);
                if(altitude >= 0.0 || locationAccuracy >= 0.0f || speed >= 0.0f) {
                    updateLine45(true);
                }

                if(gpsWriteEnabled && logStream != null) {
                    StringBuilder sb = new StringBuilder(128);
                    sb.append("GNSS LL ").append(formatTimestampMillis(fixTime));
                    sb.append(" ").append(formatPreciseLatLng(latitude, longitude));
                    sb.append(" altitude ");
                    if(isWholeNumber(altitude)) sb.append((int)altitude);
                    else sb.append(altitude);
                    sb.append(" accuracy ");
                    if(isWholeNumber(locationAccuracy)) sb.append((int)locationAccuracy);
                    else sb.append(locationAccuracy);
                    sb.append(" velocity ");
                    if(isWholeNumber(speed)) sb.append((int)speed);
                    else sb.append(speed);
                    sb.append(" bearing ");
                    if(isWholeNumber(bearing)) sb.append((int)bearing);
                    else sb.append(bearing);
                    sb.append("\n");
                    writeGpsRow(sb.toString());
                    // lastLocation changes only when a GNSS row is written.
                    lastLocation = location;
                }
            } else if(debugLogging) {
                StringBuilder sb2 = new StringBuilder();
                sb2.append(providerNetwork?"network":providerOther?"wifi":cellFixActive?"cell":"UNKNOWN");
                sb2.append(" ").append(latitude).append(" ").append(longitude);
                sb2.append(" acc ").append(locationAccuracy);
                sb2.append(" deltaT ").append(fixTime - lastUpdateTime);
                Log.v(tag, sb2.toString() + " (Location Listener)");
            }

            // Updated only after the fix passed both filters, so the next jitter check compares
            // against the last accepted provider.
            prevProviderGps = providerGps;
            prevProviderFused = providerFused;
            updateLine1(false);
            if(baseOnMap) updateLine6(2);

            if(cellEnabled && cellFileStream != null) {
                writeCellRow(
                        providerGps ? CellTracker.WriteReason.GPS :
                        providerOther ? CellTracker.WriteReason.WIFI :
                        providerNetwork ? CellTracker.WriteReason.NETWORK :
                        cellFixActive ? CellTracker.WriteReason.CELL :
                        providerFused ? CellTracker.WriteReason.FUSED : WriteReason.NOREASON);
            }

            if(centerMap) {
                recenterMap(tag, latitude, longitude);
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

        if (debugLogging) {
            Log.e("CellTracker", "GoogleApiClient connection failed " + result);
        }
        // Listeners are stopped first, so the restart begins from the stopped state without fused
        // updates.
        this.fusedUpdatesRequested = false;
        unregisterListeners();
        startListeners();
        showToast("GoogleApiClient connection failed " + result, Toast.LENGTH_LONG, -1);
    }

    @Override
    public void onConnectionSuspended(int i) {
        if (debugLogging) {
            Log.e("CellTracker", "GoogleApiClient connection suspended " + i);
        }
        this.fusedUpdatesRequested = false;
        unregisterListeners();
        startListeners();
        showToast("GoogleApiClient connection suspended " + i, Toast.LENGTH_LONG, -1);
    }

    private void unregisterListeners() {
        // Does nothing unless listenersActive is set. Each listener is removed only if its own
        // flag says it was registered.
        if(listenersActive) {
            if(telephonyManager != null && phoneListenerRegistered) {
                // An event mask of 0 (LISTEN_NONE) unregisters the phone state listener.
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                phoneListenerRegistered = false;
            }
            if(!fineLocationOnly && locationManager != null && locationUpdatesRequested) {
                // Without the permission, locationUpdatesActive stays true, so a later stop tries
                // again.
                if (hasPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    locationManager.removeUpdates(locationListener);
                    locationUpdatesRequested = false;
                } else {
                    Log.e("stopListeners", "ACCESS_FINE_LOCATION permission not granted");
                }
            }
            if(locationManager != null && gpsWriteEnabled && gnssStatusRegistered) {
                // Must mirror registration: API 24 and later use the GnssStatus callback, older
                // releases the GpsStatus listener.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
                } else {
                    locationManager.removeGpsStatusListener(gpsStatusListener);
                }
                gnssStatusRegistered = false;
            }
            listenersActive = false;
        }
    }

    private void playTone(int toneType, int duration) {
        // Silent when sound is off or no generator exists.
        if(soundEnabled && toneGenerator != null) {
            toneGenerator.startTone(toneType, duration);
        }
    }

    // The callers show the toast and record the stop; this sounds the warning.
    private void handleBatteryWarning() {
        if (debugLogging) {
            Log.w("handleBatteryWarning", "Battery " + batteryPercent + "% " + batteryTemperature + " C");
        }
        playTone(ToneGenerator.TONE_PROP_NACK, 500);
    }

    private void handleBatteryOkay() {
        if (debugLogging) {
            Log.i("handleBatteryOkay", "Battery " + batteryPercent + "%");
        }
    }

    // Status lines are redrawn only while the display is active
    private boolean isDisplayActive() {
        return !displayFrozen;
    }

    private void updateStatusLine() {
        showBatteryLine();
        showIpLine();
        showNetworkLine();
    }

    private void logTiming(String tag, int n) {
        if (debugLogging) {
            Log.v(tag, "timing " + n + " at " + System.currentTimeMillis());
        }
    }

    private Pair<Integer,Integer> getCorrectedBaseStation(int bsPos, double latitude, double longitude) {
        Pair<Integer, Integer> res;
        // A zero bsPos or a position of exactly (0, 0) is treated as no data, and the result is
        // (0, 0).
        if(bsPos == 0 || (latitude == 0.0 && longitude == 0.0)) {
            res = Pair.create(0, 0);
        } else {
            int scaledLat = scaleCoordinate(latitude);
            int scaledLon = scaleCoordinate(longitude);
            // bsPos packs two 16-bit fields: the low half belongs with latitude, the high half
            // with longitude. The >>> keeps the high half free of sign extension when bsPos is
            // negative.
            int correctedLat = nearestWithLowBits(scaledLat, 0xFFFF & bsPos);
            int correctedLon = nearestWithLowBits(scaledLon, bsPos >>> 16);
            if(debugLogging) {
                Log.w("sgxLocationFix", "Corrected bsLat " + correctedLat + "  corrected bsLon " + correctedLon);
            }
            res = Pair.create(correctedLat, correctedLon);
        }
        return res;
    }

    // Replaces the low 16 bits of reference with lowBits and returns whichever of that value
    // or its neighbour one 16-bit step away lies closest to reference.
    private int nearestWithLowBits(int reference, int lowBits) {
        // & binds tighter than |, so this keeps the high 16 bits of reference and puts lowBits
        // below them. Example: reference 0x1234FFF0, lowBits 0x0005 gives candidate 0x12340005
        // (65515 away), but neighbour 0x12350005 is only 21 away, so the neighbour wins.
        int candidate = ~0xFFFF & reference | lowBits;
        int distance = Math.abs(candidate - reference);
        int neighbour;
        if(candidate < reference) {
            neighbour = candidate + 65536;
        } else {
            neighbour = candidate - 65536;
        }
        if(Math.abs(neighbour - reference) < distance) {
            return neighbour;
        }
        return candidate;
    }

    /**
     * Binary search, so sids must be sorted ascending over its first totalCount entries. Returns
     * -1 for a null array, a zero count or no match.
     */
    private int indexOfSid(int sid, int[] sids, int totalCount) {
        if(sids == null || totalCount == 0) {
            return -1;
        }
        int n1 = 0;
        int n2 = totalCount - 1;
        while(n1 <= n2) {
            int mid = (n1 + n2) / 2;
            if(sid > sids[mid]) {
                n1 = mid + 1;
            } else if(sid >= sids[mid]) {
                return mid;
            } else {
                n2 = mid - 1;
            }
        }
        return -1;
    }

    private String getOperatorName() {
        String ret = null;
        if(telephonyManager != null) {
            // Also refreshes simOperator, so simOperatorChanged compares against this read.
            simOperator = telephonyManager.getSimOperator();
            ret = simOperator;
            // Codes not listed come back as the raw SIM operator string. Without a
            // TelephonyManager the result is null.
            switch (simOperator) {
                case "310120":
                    ret = "Sprint"; break;
                case "310260":
                    ret = "T-Mobile"; break;
                case "310410":
                    ret = "AT&T"; break;
                case "311480":
                    ret = "Verizon"; break;
                case "311580":
                    ret = "US Cellular"; break;
                case "312770":
                    ret = "Verizon"; break;
            }
        }
        return ret;
    }

    private boolean simOperatorChanged() {
        boolean ret = false;
        if(telephonyManager != null) {
            String current = telephonyManager.getSimOperator();
            // Reports a change only once, because the new value is stored immediately.
            if(!current.equals(simOperator)) {
                ret = true;
                simOperator = current;
            }
        }
        return ret;
    }

    private void classifyCarrier(int systemId) {
        isVerizon = false;
        isUsCellular = false;
        isSprint = false;

        if(networkOperatorName.contains("Verizon")) {
            isVerizon = true;
        }

        if(networkOperatorName.contains("U.S. Cellular")) {
            isUsCellular = true;
        }

        if(networkOperatorName.contains("Sprint")) {
            isSprint = true;
        }

        // The lists can only add a flag, never clear one set from cellInfoC, so more than one flag
        // can end up true. Only the first list that matches counts, checked in this order.
        if(indexOfSid(systemId, usCellularSids, usCellularSids.length) >= 0) {
            isUsCellular = true;
        } else if(indexOfSid(systemId, sprintSids, sprintSids.length) >= 0) {
            isSprint = true;
        } else if(indexOfSid(systemId, verizonSids, verizonSids.length) >= 0) {
            isVerizon = true;
        }
    }

    private int guessSectorCdma(int systemId, int baseStationId) {
        int ret = 0;
        // Classification runs before the zero check, so the carrier flags are reset and recomputed
        // even when 0 is returned.
        classifyCarrier(systemId);
        if(systemId == 0 || baseStationId == 0) {
            return 0;
        } else {
            if (isVerizon || isSprint) {
                // Verizon and Sprint take the sector from bits 8 to 11, e.g. 0x1234 gives 2. US
                // Cellular takes the low nibble, e.g. 0x1234 gives 4, which the final clamp turns
                // into 0. sectorMask records which bits were used.
                ret = baseStationId >>> 8 & 0xF;
                sectorMask = 0xF00;
            } else if (isUsCellular) {
                ret = baseStationId & 0xF;
                sectorMask = 255 >>> 4;
            } else {
                ret = 0;
                sectorMask = 0;
            }
            String str = "sectorDigit (CDMA) " + ret + " for " + baseStationId
                    + " (" + "0x" + Integer.toHexString(baseStationId).toUpperCase(Locale.US) + ") ";
            if(isVerizon) str += " (verizon)";
            if(isSprint) str += " (SPRINT)";
            if(isUsCellular) str += " (US Cellular)";

            if(debugLogging) {
                if (ret < 1 || ret > 3) {
                    Log.w("guessSectorDigit_CDMA", str);
                } else {
                    Log.i("guessSectorDigit_CDMA", str);
                }
            }
        }
        // Only sectors 1 to 3 are reported; anything above 3 becomes 0.
        return ret > 3 ? 0 : ret;
    }

    private int guessSectorGsm(int cellId) {
        int ret;
        if(cellId == 0) {
            return 0;
        } else {
            if (cellId < 0) {
                ret = 0;
                sectorMask = 0;
            } else if (cellId < 0xFFFF) {
                ret = (cellId % 10) % 15;
                sectorMask = 0;
            } else if (cellId < 0xFFFFFF) {
                ret = cellId & 15;
                sectorMask = 255 >>> 4;
            } else {
                ret = cellId & 255;
                sectorMask = 255;
            }
            String str = "sectorDigit (GSM) " + ret + " for " + cellId
                    + " (" + "0x" + Integer.toHexString(cellId).toUpperCase(Locale.US) + ") ";

            if(debugLogging) {
                if (ret < 1 || ret > 3) {
                    Log.w("guessSectorDigit_GSM", str);
                } else {
                    Log.i("guessSectorDigit_GSM", str);
                }
            }
        }
        return ret > 3 ? 0 : ret;
    }

    private int guessSectorLte(int cellId, int pci) {
        int sector;
        if (pci < 0 || cellId < 0) {
            sector = 0;
        } else {
           int ciSector = cellId & 0xFF;
           // Always 1 to 3, e.g. PCI 301 gives 2.
           sector = ((pci % 3) + 1);
           int sectorFromCi;
           if(ciSector <= 9) {
             // Java's % keeps the sign, so a CI low byte of 0 gives ((-1) % 3) + 1 = 0. A low byte
             // of 5 gives 2. A low byte of 10 or more uses bits 0 to 2 and can give 0 to 7.
             sectorFromCi = ((ciSector - 1) % 3) + 1;
           } else {
             sectorFromCi = ciSector & 7;
           }
           if(sector != sectorFromCi) {
               Log.e("guessSectorDigit_LTE", "sector from CI: " + sectorFromCi
                       + " sector from PCI: " + sector);
           } else {
               Log.i("guessSectorDigit_LTE", "sector from CI: " + sectorFromCi
                       + " sector from PCI: " + sector);
           }
           // PCI 0 gives no information, so the CI-derived value replaces it.
           if(pci == 0) sector = sectorFromCi;
        }
        return sector;
    }

    private void processCdmaCellInfo(CellInfoCdma cellInfoCdma, int cellCount, int registeredIndex, boolean getAll) {
        boolean registered = cellInfoCdma.isRegistered();
        CellIdentityCdma cellIdentity = cellInfoCdma.getCellIdentity();
        if (debugLogging) {
            StringBuilder sb = new StringBuilder();
            sb.append("CDMA ");
            sb.append(cellCount);
            sb.append(registered ? " (reg) " : " (not reg) ");
            sb.append(cellIdentity);
            Log.i("processCellInfo Cdma", sb.toString());
        }
        if (debugMenu) {
            StringBuilder sb = new StringBuilder();
            sb.append("// ");
            sb.append("processCellInfo Cdma");
            sb.append(" CDMA ");
            sb.append(cellCount);
            sb.append(registered ? " (reg " : " (not reg) ");
            sb.append(cellIdentity);
            sb.append("\n");
            writeCellString(sb.toString());
        }

        int systemId = cellIdentity.getSystemId();
        int networkId = cellIdentity.getNetworkId();
        int basestationId = cellIdentity.getBasestationId();
        rawBaseLatitude = cellIdentity.getLatitude();
        rawBaseLongitude = cellIdentity.getLongitude();

        // Integer.MAX_VALUE is how CellIdentityCdma reports an unavailable field. Ids become 0,
        // and coordinates keep MAX_VALUE.
        if(systemId == Integer.MAX_VALUE) systemId = 0;
        if(networkId == Integer.MAX_VALUE) networkId = 0;
        if(basestationId == Integer.MAX_VALUE) basestationId = 0;
        // rawBaseLatitude and rawBaseLongitude receive the base latitude and longitude here, in quarter
        // seconds of arc. 1296000 / 14400 = 90 degrees and 2592000 / 14400 = 180 degrees, so
        // values outside these bounds are treated as unavailable.
        if(rawBaseLatitude > 1296000 || rawBaseLatitude < -1296000) {
            rawBaseLatitude = Integer.MAX_VALUE;
        }
        if(rawBaseLongitude > 2592000 || rawBaseLongitude < -2592000) {
            rawBaseLongitude = Integer.MAX_VALUE;
        }
        // A registered cell with any zero id is only logged. Its signal strength below is still
        // read.
        if(registered && (basestationId == 0 || networkId == 0 || systemId == 0)) {
            if (debugLogging) {
                Log.e("processCellInfo Cdma", "CDMA: " + " " + systemId + ":" + networkId + ":" + basestationId);
            }
        } else {
            // Only the first registered entry replaces the serving cell.
            if (registered && registeredIndex == 0) {
                cdmaBaseStationId = basestationId;
                this.cdmaNetworkId = networkId;
                cdmaSystemId = systemId;
                if (cdmaSystemId == 0 && this.cdmaNetworkId == 0 && cdmaBaseStationId == 0) {
                    Log.e("processCellInfo Cdma", "CDMA: " + cdmaSystemId + ":" + this.cdmaNetworkId + ":" + cdmaBaseStationId);
                }
                // Clears the GSM/WCDMA fields so values from another radio type don't carry over
                // to this CDMA cell.
                wcdmaUarfcn = -1;
                gsmBsic = -1;
                gsmArfcn = -1;
                gsmPsc = -1;
                networkPhoneType = TelephonyManager.PHONE_TYPE_CDMA;
                gsmCid = 0;
                gsmLac = 0;

                updateLine1(true);
                if (registeredIndex == 0) {
                    this.cdmaRegistered = registered;
                    this.cdmaRegisteredPending = false;
                    requestMmapLocation(networkMcc, cdmaSystemId, this.cdmaNetworkId, cdmaBaseStationId, 2);
                }
                // Starts from the coordinates the cell reported. A successful table lookup forces
                // the base onto the map even when those are invalid.
                baseOnMap = setLatLngFromCell(rawBaseLatitude, rawBaseLongitude);
                if(lookupCdmaLatLng(systemId, networkId, basestationId)) {
                    baseOnMap = true;
                }
                // Passes the system id as the carrier-classification key.
                sectorDigit = guessSectorCdma(cdmaSystemId, cdmaBaseStationId);
                String baseInfo = null;
                if(baseOnMap) {
                    baseInfo = makeId(2);
                    Log.w("processCellInfo Cdma", "Putting CDMA base on map from processCellInfos() " + baseInfo + " " + sectorDigit);
                } else {
                    Log.w("processCellInfo Cdma", "Removing CDMA base from map from processCellInfos() " + baseInfo + " " + sectorDigit);
                }
                showCdmaBaseOnMap(baseOnMap, sectorDigit, baseInfo);
                updateLine6(3);
                if (cellEnabled && cellFileStream != null) {
                    writeCellRow(WriteReason.CELLINFO);
                }
            }
            if (debugLogging) {
                StringBuilder sb2 = new StringBuilder();
                sb2.append("CDMA ");
                sb2.append(cellCount);
                sb2.append(registered ? " (reg) " : " (not reg) ");
                sb2.append(systemId);
                sb2.append(":");
                sb2.append(networkId);
                sb2.append(":");
                sb2.append(basestationId);
                sb2.append(" ");
                sb2.append(baseLatitude);
                sb2.append(" ");
                sb2.append(baseLongitude);
                Log.i("processCellInfo Cdma", sb2.toString());
            }
        }
        CellSignalStrengthCdma cellSignalStrength = cellInfoCdma.getCellSignalStrength();
        if (debugLogging) {
            StringBuilder sb3 = new StringBuilder();
            sb3.append("CDMA ");
            sb3.append(cellCount);
            sb3.append(registered ? " (reg) " : " (not reg) ");
            sb3.append(cellSignalStrength);
            Log.i("processCellInfo Cdma", sb3.toString());
        }
        if (debugMenu) {
            StringBuilder sb4 = new StringBuilder();
            sb4.append("// ");
            sb4.append("processCellInfo Cdma");
            sb4.append(" CDMA ");
            sb4.append(cellCount);
            sb4.append(registered ? " (reg) " : " (not reg) ");
            sb4.append(cellSignalStrength);
            sb4.append("\n");
            writeCellString(sb4.toString());
        }
        // Stored for every entry, registered or not, so these fields hold the last processed cell,
        // not necessarily the serving one.
        this.cdmaDbm = cellSignalStrength.getCdmaDbm();
        this.cdmaEcio = cellSignalStrength.getCdmaEcio();
        this.evdoDbm = cellSignalStrength.getEvdoDbm();
        this.evdoEcio = cellSignalStrength.getEvdoEcio();
        this.evdoSnr = cellSignalStrength.getEvdoSnr();

        if (registered && registeredIndex == 0) {
            // cdma signal strength
            if (cdmaDbm > -120 && cdmaDbm != Integer.MAX_VALUE) {
                updateLine2();
                if (cellEnabled && cellFileStream != null) {
                    writeCellRow(WriteReason.CELLINFO);
                }
            } else {
                if (debugLogging) {
                    Log.w("processCellInfo Cdma", "No useful CDMA SIGNAL info cdmaDBm=" + this.cdmaDbm + " cdmaEcio=" + this.cdmaEcio);
                }
            }
            // EVDO signal strength
            if (evdoDbm > -120 && evdoDbm != Integer.MAX_VALUE) {
                updateLine3(true);
                if (cellEnabled && cellFileStream != null) {
                    writeCellRow(WriteReason.CELLINFO);
                }
            } else if (gsmArfcn < 0 && wcdmaUarfcn < 0 && lteEarfcn < 0) {
                updateLine3(true);
            }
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
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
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
                    } catch (Exception e) {
                        Log.e("processCellInfo Gsm", "getArfcn or getBsic failed "
                                + gsmCell, e);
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
                networkPhoneType = TelephonyManager.PHONE_TYPE_GSM;

                if ( lookupGsmLatLng( mcc, mnc, gsmLac, gsmCid)) {
                    sectorDigit = guessSectorGsm( gsmCid);
                    String cellId = null;

                    // flagCD decides whether the base is drawn or removed. cellId stays null on
                    // the removal path, and it is passed to showGsmBaseOnMap that way.
                    if ( gsmBaseFound) {
                        cellId = makeId( 1);
                        Log.w("processCellInfo Gsm", "Putting GSM base on map from processCellInfos() " +
                                cellId + " " + sectorDigit);
                    }
                    else Log.w("processCellInfo Gsm", "Removing GSM base from map from processCellInfos() " +
                            cellId + " " + sectorDigit);
                    showGsmBaseOnMap( gsmBaseFound, sectorDigit, cellId);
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
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                gsmTimingAdvance = gsmSS.getTimingAdvance();
            else if ( gsmTimingAdvanceField != null) {
                try {
                    gsmTimingAdvance = (int) gsmTimingAdvanceField.get(gsmSS);
                }
                catch (Exception e) {
                    Log.e("processCellInfo Gsm", "mGsmTimingAdvance failed " +
                            gsmSS, e);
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
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                lteEarfcn = lteCell.getEarfcn();
            }
            else if (earfcnMethod != null) {
                try {
                    lteEarfcn = (int) earfcnMethod.invoke( lteCell);
                } catch (Exception e) {
                    Log.e("processCellInfo Lte", "getEarfcn failed " +
                            lteCell, e);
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

                    updateLine1( true);
                    // Line 6 is refreshed here only when no base marker is currently shown.
                    if ( !baseOnMap) updateLine6( 1);

                    if ( lookupLteLatLng( mcc, mnc, lteTac, lteCi)) {
                        lteSectorDigit = guessSectorLte( lteCi, ltePci);
                        String cellId = null;

                        // flagCE selects draw or remove, the same pattern as flagCD in the GSM
                        // path. cellId is null when removing.
                        if ( lteBaseFound) {
                            cellId = makeId( 4);
                            if ( debugLogging) Log.w("processCellInfo Lte", "Putting LTE base on map from processCellInfos() " +
                                    cellId + " " + lteSectorDigit);
                        }
                        else Log.w("processCellInfo Lte","Removing LTE base on map from processCellInfos() " +
                                cellId + " " + lteSectorDigit);

                        showLteBaseOnMap( lteBaseFound, lteSectorDigit, cellId);
                    }
                    else if ( debugLogging) Log.w("processCellInfo Lte","Not found in LTE base station table " +
                            mcc + ":" + mnc + " " + lteTac + ":" + lteCi + " (" + baseStationCount + ")");
                }

                if ( checkMode == 0) {
                    lteRegistered = bReg;
                    lteRegisteredPending = false;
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

                    // Line 3 needs both a known channel and a valid timing advance.
                    if ((lteEarfcn > 0) && (lteTimingAdvance >= 0)) {
                        updateLine3(true);
                        showLteSignalLine( false, false, false);
                    }
                }

                if (lteRsrp != lteSsVal) Log.w("processCellInfo Lte", "RSRP " + lteRsrp +
                        " Dbm " + lteSsVal);

                if ( bReg && ((lteSignalStrength == -1) || (lteRsrp == -1) || (lteRsrq == -1))) {
                    if (debugLogging) Log.w("processCellInfo Lte", "BAD LTE " + cellCount +
                            " (reg) " +
                            " SS " + lteSignalStrength + " RSRP " + lteRsrp + " RSRQ " + lteRsrq +
                            " RSSNR " + lteRssnr + " TA " + lteTimingAdvance);
                }
                else if (debugLogging) Log.i("processCellInfo Lte", "LTE  " + cellCount +
                        (bReg ? " (reg) " : " (not reg) ") +
                        "SS " + lteSignalStrength + " RSRP " + lteRsrp + " RSRQ " + lteRsrq +
                        " RSSNR " + lteRssnr + " TA " + lteTimingAdvance);

                // The network and signal lines, and the log row, are redrawn only when the signal
                // value and the stored TAC and CI are all strictly positive. A TAC or CI of 0
                // suppresses them.
                if (bReg && (checkMode == 0) && (lteSignalStrength > 0) && (lteTac > 0) && (lteCi > 0)) {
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
                // uarfcnMethod, and stay at -1 if it is absent or fails.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    wcdmaUarfcn = wcdmaCell.getUarfcn();
                }
                else if (uarfcnMethod != null) {
                    try {
                        wcdmaUarfcn = (int) uarfcnMethod.invoke( wcdmaCell);
                    } catch (Exception e) {
                        Log.e("processCellInfo Wcdma", "getUarfcn failed " +
                                wcdmaCell, e);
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
                    networkPhoneType = TelephonyManager.PHONE_TYPE_GSM;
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
    private int lteRsrpBoost = -1;
    DecimalFormat longLatFormat = new DecimalFormat( "##0.000000" );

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
     * Processes the CellInfo list, either from getAllCellInfo or from onCellInfoChanged.
     */
    private void processCellInfos( List<CellInfo> cellInfos, boolean getAll ) {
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
            if ( timeStampTypeMethod != null && timeStampTypeToStringMethod != null) {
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
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if ( cellInfo instanceof CellInfoWcdma ) {
                    processWcdmaCellInfo((CellInfoWcdma) cellInfo, index, wcdmaCount, getAll);
                    if (active) {
                        wcdmaCount++;
                    }
                }
            } else {
                networkPhoneType = TelephonyManager.PHONE_TYPE_NONE;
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
            timeStampString = (String) CellTracker.this.timeStampTypeToStringMethod.invoke( cellInfo, timeStampType );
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
        baseLongitude = baseLatitude = 0.0;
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
                Pair<Integer, Integer> corrected = getCorrectedBaseStation(bsLat, CellTracker.latitude, CellTracker.longitude);
                testBsLat = corrected.first;
                testBsLon = corrected.second;
                baseLatitude = convertUnit(testBsLat);
                baseLongitude = convertUnit(testBsLon);
                baseOnMap = true;
                baseFixed = true;
                if ( debugLogging )
                    Log.w( "convertCdmaLatLng", "bsLat/bsLon Adjusted " + testBsLat + " " + testBsLon + " => " + baseLatitude + " " + baseLongitude );
                return true;
            } else {
                return false;
            }
        } else {
            baseLatitude = convertUnit( bsLat );
            baseLongitude = convertUnit( bsLon );
            baseOnMap = true;
            return true;
        }
    }

    /**
     * Lookup the latitude and longitude of a CDMA base station in the table of base stations.
     * A repeated request returns the previous miss; a hit is looked up again, because
     * setLatLngFromCell clears the base position before each lookup.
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
        if ( systemId == lastCdmaSystemId && networkId == lastCdmaNetworkId && baseStationId == lastCdmaBaseStationId && !cdmaLookupFound ) {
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
            baseLongitude = lng;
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
            baseLongitude = lng;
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
    private static boolean logSatelliteCounts = false;  // Log satellite counts to the log file
    private static boolean logSatelliteRecords = false; // Log each satellite to the log file

    /**
     * Indexed by sectorDigit in 0..3. Values outside that range print two spaces instead.
     */
    private static final String[] sectorName = { "  ", "SW", "NW", "E " };
    /**
     * Indexed by bplusState + 1, covering states -1..1.
     */
    private static final String[] bplusName = { "R", " ", "L" };
    private int line1SpinCount = 0;
    private int line2SpinCount = 0;
    private int line3SpinCount = 0;
    private int line4SpinCount = 0;
    private int line6SpinCount = 0;
    private int line45SpinCount = 0;

    private String line1Text = "";
    private String line23Text = "";
    private String line45Text = "";
    private String accuracyText = "";
    DecimalFormat decimalFormatOne = new DecimalFormat("#0.0");

    int mmapHeaderShort = 21;

    /**
     * GnssStatus and its callback exist only from API level 24.
     */
    @TargetApi(Build.VERSION_CODES.N)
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
                        messageText = "GNSS SL " + formatTimestampMillis(now)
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
                        messageText = "GNSS SL " + formatTimestampMillis(now)
                                + " (system time) STOPPED";
                        if (debugLogging) Log.w(methodName, messageText + " " + flavor);
                        if (logGnssEvents && logStream != null)
                            writeGpsRow(messageText + "\n");
                        lastLocation = null;
                        if (displayFrozen) showToast("GNSS STOPPED", Toast.LENGTH_LONG, -1);
                    }

                    @Override
                    public void onFirstFix(int ttffMillis) {
                        long now = System.currentTimeMillis();
                        Location last = getLastKnownGpsLocation();
                        messageText = "GNSS FX ";
                        if (last != null) {
                            messageText += formatTimestampMillis(last.getTime()) + " ";
                            messageText += formatPreciseLatLng(last.getLatitude(),
                                    last.getLongitude()) + " ";
                        }
                        // Dividing by 1000.0 keeps the fraction, so 3250 ms prints as 3.25 sec.
                        messageText += "TimetoFirstFix " + ttffMillis / 1000.0 + " sec ";
                        messageText += formatTimestampMillis(now)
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
                            int constellationType = status.getConstellationType(idx);
                            // Constellation types outside 0..6 are folded to 0 so they index the
                            // seven-entry constellationNames array as UNKNOWN. The check is
                            // repeated in the record loop below.
                            if (constellationType < 0 || constellationType > 6) constellationType = 0;
                            int satid = status.getSvid(idx);
                            boolean alman = status.hasAlmanacData(idx);
                            boolean ephem = status.hasEphemerisData(idx);
                            boolean used = status.usedInFix(idx);
                            if (alman) countA++;
                            if (ephem) countE++;
                            if (used) countU++;
                            if (debugLogging && logSatelliteDetails)
                                Log.w(methodName,
                                    idx + " " + constellationNames[constellationType] +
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
                                messageText += formatTimestampMillis(lastFixLocation.getTime()) + " ";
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
                                int constellationType = status.getConstellationType(idx);
                                if (constellationType < 0 || constellationType > 6) constellationType = 0;
                                int satNumber = status.getSvid(idx);
                                boolean hasAla = status.hasAlmanacData(idx);
                                boolean hasEph = status.hasEphemerisData(idx);
                                boolean hasUsed = status.usedInFix(idx);
                                messageBuffer.append("GNSS PR ").append(constellationNames[constellationType]);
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
        if (!(hasPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED)) {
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
                switch (networkPhoneType) {
                    case TelephonyManager.PHONE_TYPE_NONE:
                        lineBuffer.append("No voice connection - no radio?");
                        break;

                    case TelephonyManager.PHONE_TYPE_GSM:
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

                    case TelephonyManager.PHONE_TYPE_CDMA:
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

                    case TelephonyManager.PHONE_TYPE_SIP:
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
                    if (sectorDigit >= 0 && sectorDigit <= 3) lineBuffer.append(sectorName[sectorDigit]);
                    else lineBuffer.append("  ");
                    lineBuffer.append(" ");
                    if (sectorChange >= -1 && sectorChange <= 1) {
                        // Shifting by one maps bplusState -1, 0 and 1 to indexes 0..2, giving "R",
                        // blank and "L". The range check above keeps other values from indexing
                        // past the array.
                        lineBuffer.append(bplusName[sectorChange + 1]);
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

            switch (networkPhoneType) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    lineBuffer.append("No voice connection - no radio?");
                    break;

                case TelephonyManager.PHONE_TYPE_GSM:
                    if (gsmLac > 0 && gsmCid > 0) {
                        lineBuffer.append("GSM  ");
                        //  A bit error rate of 0 is also treated as unknown here
                        if (gsmSignalStrength != 99 || (gsmBitErrorRate != 99 && gsmBitErrorRate != 0)) {
                            lineBuffer.append("dBm ").append(asuToDbm(gsmSignalStrength));
                            lineBuffer.append(" BER ").append(gsmBitErrorRate);
                        }else {
                            lineBuffer.append("N/A");
                        }
                    } else if (lteTac > 0 && lteCi > 0) {
                        lineBuffer.append("VoLTE voice connection");
                    }
                    break;

                case TelephonyManager.PHONE_TYPE_CDMA:
                    if (cdmaSystemId > 0 && cdmaNetworkId > 0 && cdmaBaseStationId > 0) {
                        lineBuffer.append("CDMA ");
                        // Integer.MAX_VALUE in either field means the value was not reported, and
                        // the line shows N/A.
                        if (cdmaDbm == Integer.MAX_VALUE ||
                                cdmaEcio == Integer.MAX_VALUE) {
                            lineBuffer.append("N/A");
                        }else {
                            lineBuffer.append("dBm ");
                            // Values above -100 have one digit fewer, so a space keeps columns
                            // aligned, for example " -85" against "-105".
                            if  (cdmaDbm > -100) lineBuffer.append(" ");
                            lineBuffer.append(cdmaDbm);
                            if  (cdmaEcio > -100) lineBuffer.append(" ");
                            lineBuffer.append(" EcIo ").append(cdmaEcio/10.0);
                        }
                    } else if (lteTac > 0 && lteCi > 0) {
                        lineBuffer.append("VoLTE voice connection");
                    }
                    break;

                case TelephonyManager.PHONE_TYPE_SIP:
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
            line2View.setText(lineText);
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

            lineBuffer.append(decodeNetworkType(dataNetworkType));

            if (debugLogging) {
                lineBuffer.append(" ").append(debugPrefix1).append(debugValue1);
                lineBuffer.append(" ").append(debugPrefix2).append(debugValue2);
                lineBuffer.append(" ").append(debugPrefix3).append(debugValue3);
                lineBuffer.append(" ").append(debugPrefix4).append(debugValue4);
            }

            lineBuffer.append(spinnerChars[(line3SpinCount++) & 3]);

            String lineText = lineBuffer.toString();
            line3View.setText(lineText);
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

            if (networkLocationType != null) {
                lineBuffer.append(networkLocationType.toUpperCase(Locale.US));
            } else {
                lineBuffer.append(gpsStatusText.toUpperCase(Locale.US));
            }
            if (providerFused) lineBuffer.append(" ");
            lineBuffer.append(" ");
            lineBuffer.append(latFormat.format(latitude));
            lineBuffer.append(" ");
            lineBuffer.append(latLonFormat.format(longitude));

            //  Optionally show altitude
            if (providerFused || providerGps) {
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
                int acc = (int)locationAccuracy;
                lineBuffer.append("acc ");
                if (acc < 10) lineBuffer.append("  ");
                else if (acc < 100) lineBuffer.append(" ");
                lineBuffer.append(acc);
                if (providerFused || providerGps) {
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
                    lineBuffer.append(" ").append(networkOperatorName);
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
                        if (latitude != 0 && longitude != 0 && (providerFused || providerGps) ) {
                            double dd = distanceMeters(latitude, longitude, baseLatitude, baseLongitude);
                            String bearing = bearingName(latitude, longitude, baseLatitude, baseLongitude);
                            lineBuffer.append(" d ").append((int)dd).append(" ").append(bearing);
                        }
                        if (baseFixed) lineBuffer.append(" (FXD)");
                        if (baseFromTable) lineBuffer.append(" (TBL)");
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

            line6View.setText(fullLine);
            if (debugLogging) {
                // Raw coordinates are added to the log only for line 2, not line 3.
                if (lineNumber == 2) fullLine +=
                        " (Lat/Lon Raw " + rawBaseLatitude + " " + rawBaseLongitude + ")";
                Log.d("Line 6", fullLine);
            }
        }
    }

    public static File outputDirectory = null;

    private int gpsRowCount = 0;
    private String lastStatusLine = "";
    private int batterySpinIndex = 0;
    private int cellRowCount = 0;

    CircleOptions mapOverlayOptions = new CircleOptions();
    Circle[] mapOverlays = null;
    MarkerOptions mapMarkerOptions = new MarkerOptions();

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

                if ((lteMapLatitude != 0) || (lteMapLongitude != 0)) {

                    cellLine.append(latFormat.format(lteMapLatitude)).append(" ");
                    cellLine.append(latLonFormat.format(lteMapLongitude));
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

            if ((simMcc != networkMcc) || (simMnc != networkMnc)) {

                ipLine.append(" ").append(simMcc);
                ipLine.append(":").append(simMnc);
                ipLine.append(" (SIM)");
            }
        }

        line9View.setText(ipLine.append(spinnerChars[(ipSpinIndex++) & 3]).toString());
    }   // end showIpLine()

    private int ipSpinIndex = 0;
    private int networkSpinIndex = 0;

    private void showBatteryLine() {

        if (displayFrozen) {

            return;
        }

        StringBuilder batteryLine = new StringBuilder(64);

        // Codes 0, 1, 2 and 4 have labels. Code 3 and any other value show "???".
        switch (batteryPlugged) {

            case 0:
                batteryLine.append("BAT ");
                break;

            case BatteryManager.BATTERY_PLUGGED_AC:
                batteryLine.append("PWR ");
                break;

            case BatteryManager.BATTERY_PLUGGED_USB:
                batteryLine.append("USB ");
                break;

            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                batteryLine.append("WiF ");
                break;

            default:
                batteryLine.append("??? ");
                break;
        }   // end batteryStatus switch

        batteryLine.append(batteryPercent).append("% ");
        batteryLine.append(batteryVoltage).append(" V ");

        // A whole-degree temperature prints without ".0". The float is widened to double for the
        // test.
        if (isWholeNumber(batteryTemperature)) {

            batteryLine.append((int) batteryTemperature);

        } else {

            batteryLine.append(batteryTemperature);
        }

        batteryLine.append(" C ");

        if (telephonyManager != null) {

            String simOperator = getOperatorName();
            batteryLine.append(" (SIM: ");
            batteryLine.append(simOperator);
            batteryLine.append(")");
        }   // end SIM operator test

        String bLine = batteryLine.append(spinnerChars[(batterySpinIndex++) & 3]).toString();
        line10View.setText(bLine);

        if (debugLogging) {

            Log.d("Line 10",bLine);
        }
    }   // end showBatteryLine()

    private void showNetworkLine() {

        if (displayFrozen) {

            return;
        }

        StringBuilder networkLine = new StringBuilder(64);

        // LTE is assumed only when TAC, CI and the LTE signal value are all positive. Otherwise
        // the generation and SIM or network codes are shown.
        if ((lteTac > 0) && (lteCi > 0) && (lteSignalStrength > 0)) {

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

            networkLine.append(decodeNetworkClass(dataNetworkType)).append("G ");

            // If either network code is not positive, the SIM codes are shown instead, tagged
            // "(SIM)".
            if ((mcc > 0) && (mnc > 0)) {

                networkLine.append(mcc).append(":").append(mnc);

            } else {

                networkLine.append(simMcc).append(":").append(simMnc).append(" (SIM)");
            }
        }

        String nLine = networkLine.append(spinnerChars[(networkSpinIndex++) & 3]).toString();
        line11View.setText(nLine);

        // lastStatusLine is kept only while debug logging is on, and is logged together with line
        // 12.
        if (debugLogging) {

            lastStatusLine = nLine;
        }
    }   // end showNetworkLine()

    private void showLteSignalLine(boolean logLines, boolean primaryCell, boolean activeCell) {

        // LTE signal strength information
        if (displayFrozen) {

            return;
        }

        StringBuilder signalLine = new StringBuilder(64);

        if ((lteTac > 0) && (lteCi > 0) && (lteSignalStrength > 0)) {

            // can assume we are on the LTE system
            signalLine.append("LTE SS ");

            // The padding keeps the columns aligned. A one-digit signal gets a leading space, and
            // so do RSRP above -100 and RSRQ above -10, which have one digit fewer.
            if ((lteSignalStrength >= 0) && (lteSignalStrength < 10)) {

                signalLine.append(" ");
            }

            signalLine.append(lteSignalStrength);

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

                Log.d("Line 12","NO LTE: TAC " + lteTac + " CI " + lteCi + " SS " + lteSignalStrength + " RP " +
                        lteRsrp + " RQ " + lteRsrq + " RSSNR " + lteRssnr);
            }

            signalLine.append(decodeNetworkClass(dataNetworkType)).append("G ");
            signalLine.append(decodeNetworkType(dataNetworkType));
        }

        String statusLine = signalLine.append(spinnerChars[(signalSpinIndex++) & 3]).toString();
        line12View.setText(statusLine);

        if (debugLogging && logLines) {

            Log.d("Line 11 & 12", lastStatusLine + " " + statusLine);
        }
    }   // end showLteSignalLine()

    private int signalSpinIndex = 0;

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
        cellLine.append(networkTypeName(networkPhoneType)).append(",");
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

            if (rawBaseLatitude != Integer.MAX_VALUE) {

                cellLine.append(longLatFormat.format(baseLatitude));
            }

            cellLine.append(",");

            if (rawBaseLongitude != Integer.MAX_VALUE) {

                cellLine.append(longLatFormat.format(baseLongitude));
            }

        } else {

            if (rawBaseLatitude != Integer.MAX_VALUE) {

                cellLine.append(rawBaseLatitude);
            }

            cellLine.append(",");

            if (rawBaseLongitude != Integer.MAX_VALUE) {

                cellLine.append(rawBaseLongitude);
            }
        }   // end base position fields

        cellLine.append(",");

        // add CDMA and EvDo signal strength values
        if ((cdmaDbm > -120) && (cdmaDbm != Integer.MAX_VALUE)) {

            cellLine.append(cdmaDbm);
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

        if ((evdoEcio > -160) && (evdoEcio != Integer.MAX_VALUE)) {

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
        if (isLte) {

            cellLine.append(lteSignalStrength).append(",");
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
        cellLine.append(decodeNetworkType(dataNetworkType)).append(",");

        // amount of time from last valid GPS location update
        cellLine.append(gpsTime).append(",");

        // The Provider column prefers the network description and falls back to the GPS status
        // text, which starts as "none".
        if (networkLocationType != null) {

            cellLine.append(networkLocationType);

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

        if (locationAccuracy >= 0) {

            if (isWholeNumber(locationAccuracy)) {

                cellLine.append((int) locationAccuracy);

            } else {

                cellLine.append((int) locationAccuracy);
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
        if ((arfcnMethod == null) && (uarfcnMethod == null) && (earfcnMethod == null)) {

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
            if ((writeReason != WriteReason.TOUCH) || (lastWriteReason != WriteReason.TOUCH)) {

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
                        cellWriting = false;

                    } else {

                        cellRowCount++;
                        cellLineCount++;

                        // only close the file after reaching a huge maximum size
                        if (cellLineCount > 3333) {

                            closeCellFile();
                            setupCellFile("cell");
                        }

                        // only reset in the SUCCESS case
                        lastWriteReason = writeReason;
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

            } catch (IOException e) {

                Log.e("writeCellString", "File write failed", e);
                // Closes and drops the stream, so every later call returns false at once until a
                // new stream is set.
                closeCellFile();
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

            } catch (IOException e) {

                Log.e("writeCrashString", "File write failed", e);
                // After a failed write, later crash strings still reach the log but skip the file.
                closeCrashFile();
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
                    gpsWriting = false;

                } else {

                    gpsRowCount++;
                    gpsLineCount++;

                    // only close the file after reaching a huge maximum size
                    if (gpsLineCount > 6666) {

                        closeGpsFile();
                        setupGpsFile("gps");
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

            } catch (IOException e) {

                Log.e("writeGpsString", "File write failed", e);
                // Same as the cell file: after a failure every later GPS write returns false.
                closeGpsFile();
            }
        }

        return status;
    }

    /**
     * Must run before any show method, because they call setText on these fields, which start as
     * null. The view numbers match the "Line N" log tags.
     */
    private void initTextViews() {

        if (debugLogging) {

            Log.d("initializetxt", "in [initializetxt()]...");
        }

        line1View = (TextView) findViewById(R.id.txt_message_1);
        line2View = (TextView) findViewById(R.id.txt_message_2);
        line3View = (TextView) findViewById(R.id.txt_message_3);
        locationView = (TextView) findViewById(R.id.txt_message_4);
        line45View = (TextView) findViewById(R.id.txt_message_5);
        line6View = (TextView) findViewById(R.id.txt_message_6);
        cdmaGsmText = (TextView) findViewById(R.id.txt_message_7);
        lteText = (TextView) findViewById(R.id.txt_message_8);
        line9View = (TextView) findViewById(R.id.txt_message_9);
        line10View = (TextView) findViewById(R.id.txt_message_10);
        line11View = (TextView) findViewById(R.id.txt_message_11);
        line12View = (TextView) findViewById(R.id.txt_message_12);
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

    private static boolean mmapEnabled = true;

    private boolean showEnodebId = false;

    @Override
    public boolean onPrepareOptionsMenu(Menu myMenu) {

        if (debugLogging) {

            Log.i("onPrepareOptionsMenu", "in [onPrepareOptionsMenu()]...");
        }

        myMenu.findItem(R.id.menuSatellite).setChecked(satelliteEnabled);
        myMenu.findItem(R.id.menuTerrain).setChecked(terrainEnabled);
        myMenu.findItem(R.id.menuCenter).setChecked(centerMap);

        myMenu.findItem(R.id.menuCell).setChecked(cellEnabled);
        myMenu.findItem(R.id.menuGps).setChecked(gpsWriteEnabled);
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

	private int cdmaGsmResult;
	
	private int lteResult;
	private int repeatCount = 0;
	private int lastMmapMnc = 0;
	private int lastMmapLac = 0;
	private int lastMmapCid = 0;
	private int lastMmapLteMnc = 0;
	private int lastMmapLteLac = 0;
	private int lastMmapLteCid = 0;
	int exitRequestId = -1;
	boolean started = false;
	
	private void saveAll() {
		// A SAVE row is written only when cell logging is enabled and a file is open.
		if(!cellEnabled || cellFileStream == null) {
			;
		} else {
			writeCellRow(WriteReason.SAVE);
		}
		// After each file is closed, a new file is opened at once so logging continues after a
		// save.
		if(cellFileStream != null) {
			closeCellFile();
			showToast("Saved: " + cellDir + File.separator + cellFileName + " with " + cellLineCount + " lines", Toast.LENGTH_LONG, 7);
			setupCellFile("cell");
		}
		if(logStream != null) {
			closeGpsFile();
			showToast("Saved: " + gpsDir + File.separator + gpsFileName + " with " + gpsLineCount + " lines", Toast.LENGTH_LONG, 7);
			setupGpsFile("gps");
		}
	}
	
	/**
	 * A final EXIT row is written here, and shutdown writes another EXIT row if the file is still
	 * open.
	 */
	private void saveAndExit() {
		if(!cellEnabled || cellFileStream == null) {
			;
		} else {
			writeCellRow(WriteReason.EXIT);
		}
		if(debugLogging) { Log.d("doExit", "leaving activity..."); }
		unregisterListeners();
		shutdown(null, WriteReason.EXIT);
	}
	
	@Keep
	public void onMenuSave(MenuItem menuItem) {
		if(debugLogging) { Log.w("onMenuSave", "" + menuItem); }
		saveAll();
	}
	
	@Keep
	public void onMenuExit(MenuItem menuItem) {
		if(debugLogging) { Log.w("onMenuExit", "" + menuItem); }
		saveAndExit();
	}
	
	@Keep
	public void onMenuFlush(MenuItem menuItem) {
		if(debugLogging) { Log.w("onMenuFlush", "" + menuItem); }
		actionBar.hide();
	}
	
	@Keep
	public void onMenuVersion(MenuItem menuItem) {
		if(debugLogging) { Log.w("onMenuVersion", "" + menuItem); }
		// The first three taps only increment the counter. The fourth and every later tap flips
		// debug logging, because versionTapCount is never reset here.
		if(versionTapCount++ >= 3) {
			debugLogging = !debugLogging;
			invalidateOptionsMenu();
			optionsMenu.findItem(R.id.menuDebug).setVisible(debugLogging);
		}
		fetchPublicIp();
		showToast(versionString(), Toast.LENGTH_LONG, -1);
	}
	
	@Keep
	public void onMenuSatellite(MenuItem menuItem) {
		satelliteEnabled = !menuItem.isChecked();
		menuItem.setChecked(satelliteEnabled);
		googleMap.setMapType(combineFlags(satelliteEnabled, terrainEnabled));
	}
	
	@Keep
	public void onMenuTerrain(MenuItem menuItem) {
		terrainEnabled = !menuItem.isChecked();
		menuItem.setChecked(terrainEnabled);
		googleMap.setMapType(combineFlags(satelliteEnabled, terrainEnabled));
	}
	
	/**
	 * A position of exactly 0,0 is taken as no fix and leaves the map where it is. 0,0 is also the
	 * starting value of latitude and longitude.
	 */
	private void recenterMap(String source, double lat, double lon) {
		if( lat != 0.0d || lon != 0.0d ) {
			LatLng pt = new LatLng(lat, lon);
			if(debugLogging) { Log.v(source, "recenterPoint LatLng " + pt); }
			googleMap.moveCamera(CameraUpdateFactory.newLatLng(pt));
		}
	}
	
	@Keep
	public void onMenuCenter(MenuItem menuItem) {
		centerMap = !menuItem.isChecked();
		menuItem.setChecked(centerMap);
		if(centerMap) {
			recenterMap("onMenuCenter", latitude, longitude);
		}
		menuItem.setChecked(centerMap);
	}

	@Keep
	public void onMenuCell(MenuItem menuItem) {
		// Enabling opens a cell file only if none is open. Disabling closes the open one.
		cellEnabled = !menuItem.isChecked();
		menuItem.setChecked(cellEnabled);
		if(cellEnabled) {
			if(cellFileStream == null) {
				setupCellFile("cell");
			}
		} else {
			if(cellFileStream != null) {
				closeCellFile();
			}
		}
	}
	
	@Keep
	public void onMenuGps(MenuItem menuItem) {
		gpsWriteEnabled = !menuItem.isChecked();
		menuItem.setChecked(gpsWriteEnabled);
		if(gpsWriteEnabled) {
			if(logStream == null) {
				setupGpsFile("gps");
			}
		} else {
			if(logStream != null) {
				closeGpsFile();
			}
		}
	}
	
	@Keep
	public void onMenuSound(MenuItem menuItem) {
		soundEnabled = !menuItem.isChecked();
		menuItem.setChecked(soundEnabled);
		// The tone generator is created once, on the system stream at volume 100. Turning sound
		// off does not release it.
		if(soundEnabled && toneGenerator == null) {
			toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
		}
	}
	
	@Keep
	public void onMenuDebug(MenuItem menuItem) {
		debugMenu = !menuItem.isChecked();
		menuItem.setChecked(debugMenu);
		updateDisplays();
	}

	@Keep
	public void onMenuTimingAdvance(MenuItem menuItem) {
		// Overlays are always cleared first, so turning circles off removes the ones already
		// drawn.
		circlesEnabled = !menuItem.isChecked();
		menuItem.setChecked(circlesEnabled);
		clearOverlays();
		if(circlesEnabled) {
			runConnectivityTest();
		}
	}
	
	@Keep
	public void onMenuForceGPS(MenuItem menuItem) {
		// Listeners are stopped and started again so the new location setting takes effect.
		fineLocationOnly = menuItem.isChecked();
		menuItem.setChecked(!fineLocationOnly);
		showToast("Changing location services may require restart " + (fineLocationOnly ? "(Fused)" : "(GPS)" ), Toast.LENGTH_LONG, -1);
		unregisterListeners();
		startListeners();
	}

	@Keep
	public void onMenuAllowWiFiCell(MenuItem menuItem) {
		allowWiFiCell = !menuItem.isChecked();
		menuItem.setChecked(allowWiFiCell);
		showToast("Changing location services may require restart " + (allowWiFiCell ? "(WiFi and Cell Location enabled)" : "(GPS only)" ), Toast.LENGTH_LONG, -1);
		unregisterListeners();
		startListeners();
	}
	
	@Keep
	public void onMenuAllowBackground(MenuItem menuItem) {
		allowBackground = !menuItem.isChecked();
		menuItem.setChecked(allowBackground);
		unregisterListeners();
		startListeners();
	}
	
	private void updateDisplays() {
		runLambdaCheck(1,2,3,4);
		runRunnableCheck(1,2,3,4);
	}
	
	@Keep
	public void onMenuAbout(MenuItem menuItem) {
		showToast("CellTracker " + versionString(), Toast.LENGTH_LONG, -1);
	}
	
	@Keep
	public void onMenuLegal(MenuItem menuItem) {
		if( checkPlayServices() ) {
			showToast("This may take a while...", Toast.LENGTH_LONG, -1);
			// The dialog is posted 1 s later on the main looper so the toast appears first.
			new Handler(Looper.getMainLooper()).postDelayed(legalNoticeAction, 1000L);
		} else {
			onMenuAbout(menuItem);
		}
	}
	
	Runnable legalNoticeAction = () -> {GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Legal Notice");
		builder.setMessage( availability.getOpenSourceSoftwareLicenseInfo(this) );
		builder.setPositiveButton("OK", null);
		builder.show();
	};
	
	@Keep
	public void onMenuAirplane(MenuItem menuItem) {
		startActivity(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
	}
	
	/**
	 * A missing setting reads as 0, meaning airplane mode is off.
	 */
	private static boolean isAirplaneModeOn(Context context) {
		return Settings.Global.getInt(context.getContentResolver(),
		        Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}
	
	private String versionString() {
		return "Version 2.4.558 (558)  (release)" + (debugLogging ? " (DBG)" : "");
	}
	
	/**
	 * This ends the whole process, not just the activity.
	 */
	private Runnable exitAction = () -> {System.runFinalization();
		Runtime.getRuntime().exit(0);
	};
	
	/**
	 * Order matters. The last row is written, both files are closed, and the state is saved before
	 * the process ends. With a message, the exit waits 10 s so the toast can be read. Without one,
	 * the exit is immediate.
	 */
	private void shutdown(String message, WriteReason reason) {
		if(cellEnabled && cellFileStream != null) {
			writeCellRow(reason);
		}
		if(cellFileStream != null) {
			closeCellFile();
		}
		if(logStream != null) {
			closeGpsFile();
		}
		saveState();
		if(debugLogging) { Log.i("exitApp", " ******************************************** exitApp"); }
		if(message != null) {
			showToast("Exiting: " + message, Toast.LENGTH_LONG, 11);
			handler.postDelayed(exitAction, 10000L);
		} else {
			System.runFinalization();
			Runtime.getRuntime().exit(0);
		}
	}
	
	/**
	 * Only codes 0 to 5 have names. Any other code is shown with its number.
	 */
	private String networkTypeName(int networkType) {
		String name;
		switch (networkType) {
			case 0:  name = "NONE";  	break;
			case 1:  name = "GSM";   	break;
			case 2:  name = "CDMA";  	break;
			case 3:  name = "SIP";   	break;
			case 4:  name = "LTE";   	break;
			case 5:  name = "WCDMA"; 	break;
			default: name = "Unknown " + networkType; break;
		}
		return name;
	}
	
	/**
	 * This returns the text after the last dot, so "a.b.Cell" gives "Cell". The name is returned
	 * unchanged when there is no dot or the dot is the last character.
	 */
	private String shortName(final String name) {
		int max = name.length();
		int nameIndex = name.lastIndexOf('.');
		if(nameIndex >= 0 && nameIndex + 1 < max) {
			try {
				return name.substring(nameIndex + 1);
			} catch(StringIndexOutOfBoundsException sioobe) {
				Log.e("actionString", "StringIndexOutOfBounds", sioobe);
				return name;
			}
		} else {
			return name;
		}
	}
	
	private String serviceStateName(int state) {
		String name;
		switch(state) {
			case 0:  name = "Out of service";          	break;
			case 1:  name = "Temporarily unavailable"; 	break;
			case 2:  name = "Available";               	break;
			default: name = "unknown " + state;			break;
		}
		return name;
	}
	
	/**
	 * The name comes from the reflected method. A "CDMA - " prefix (7 characters) is dropped, and
	 * "EvDo rev. A" becomes "EvDo A". A missing method, a null result or any exception gives
	 * "unknown".
	 */
	private String decodeNetworkType(int networkType) {
		if (networkTypeNameMethod != null) {
			try {
				String name = (String) networkTypeNameMethod.invoke(telephonyManager, networkType);
				if(name.startsWith("CDMA - ")) {
					name = name.substring(7);
				}
				if(name.startsWith("EvDo rev. ")) {
					name = "EvDo " + name.substring(10);
				}
				return name;
			} catch (SecurityException se) {
				Log.e("decodeNetworkType", "SecurityException", se);
			} catch (InvocationTargetException ite) {
				Log.e("decodeNetworkType", "InvocationTargetException", ite);
			} catch (IllegalAccessException iae) {
				Log.e("decodeNetworkType", "IllegalAccessException", iae);
			} catch (IllegalArgumentException iae) {
				Log.e("decodeNetworkType", "IllegalArgumentException", iae);
			} catch (Exception e) {
				Log.e("decodeNetworkType", "Exception", e);
			}
		}
		return "unknown";
	}
	
	private String dataStateName(int dataState) {
		String name;
		switch(dataState) {
			case TelephonyManager.DATA_CONNECTED:    name = "connected";     break;
			case TelephonyManager.DATA_CONNECTING:   name = "connecting";    break;
			case TelephonyManager.DATA_DISCONNECTED: name = "disconnected";  break;
			case TelephonyManager.DATA_SUSPENDED:    name = "suspended";     break;
			default:                                 name = "unknown  (" + dataState + ")";
		}
		return name;
	}
	
	/**
	 * NETWORK_TYPE_UNKNOWN is replaced by the phone's current network type before the check.
	 */
	private boolean isGsmType(int networkType) {
		if(networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
			networkType = telephonyManager.getNetworkType();
		}
		return 
			(networkType == TelephonyManager.NETWORK_TYPE_GPRS
			|| networkType == TelephonyManager.NETWORK_TYPE_EDGE
			|| networkType == TelephonyManager.NETWORK_TYPE_CDMA
			|| networkType == TelephonyManager.NETWORK_TYPE_1xRTT
			|| networkType == TelephonyManager.NETWORK_TYPE_IDEN
			|| networkType == TelephonyManager.NETWORK_TYPE_GSM);
	}

	private boolean isUmtsType(int networkType) {
		if(networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
			networkType = telephonyManager.getNetworkType();
		}
		return 
				(networkType == TelephonyManager.NETWORK_TYPE_UMTS
				|| networkType == TelephonyManager.NETWORK_TYPE_EVDO_0
				|| networkType == TelephonyManager.NETWORK_TYPE_EVDO_A
				|| networkType == TelephonyManager.NETWORK_TYPE_HSDPA
				|| networkType == TelephonyManager.NETWORK_TYPE_HSUPA
				|| networkType == TelephonyManager.NETWORK_TYPE_HSPA
				|| networkType == TelephonyManager.NETWORK_TYPE_EVDO_B
				|| networkType == TelephonyManager.NETWORK_TYPE_EHRPD
				|| networkType == TelephonyManager.NETWORK_TYPE_HSPAP
				|| networkType == TelephonyManager.NETWORK_TYPE_TD_SCDMA);
	}
	
	private boolean isLteType(int networkType) {
		if(networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
			networkType = telephonyManager.getNetworkType();
		}
		// types newer than IWLAN are counted as LTE too
		return 
				(networkType == TelephonyManager.NETWORK_TYPE_LTE
					|| networkType == TelephonyManager.NETWORK_TYPE_IWLAN
					|| networkType > TelephonyManager.NETWORK_TYPE_IWLAN);
	}
	
	/**
	 * A successful reflective result is returned plus one. Otherwise the fallback is 4 for LTE, 3
	 * for UMTS, 2 for GSM and 0 for anything else, with LTE tested first.
	 */
	private int decodeNetworkClass(int networkType) {
		if (networkClassMethod != null) {
			try {
				return 1 + (Integer) networkClassMethod.invoke(telephonyManager, networkType);
			} catch (SecurityException se) {
				Log.e("decodeNetworkClass", "SecurityException", se);
			} catch (InvocationTargetException ite) {
				Log.e("decodeNetworkClass", "InvocationTargetException", ite);
			} catch (IllegalAccessException iae) {
				Log.e("decodeNetworkClass", "IllegalAccessException", iae);
			} catch (IllegalArgumentException iae) {
				Log.e("decodeNetworkClass", "IllegalArgumentException", iae);
			} catch (Exception e) {
				Log.e("decodeNetworkClass", "Exception", e);
			}
		}
		if( isLteType(networkType) ) {
			return 4;
		} else {
			if(isUmtsType(networkType)) {
				return 3;
			} else {
				return isGsmType(networkType) ? 2 : 0;
			}
		}
	}
	
	/**
	 * This returns null when MNC, LAC and CID are all zero, and "error" for types other than 1, 2
	 * and 4. For example, type 1 with 310, 260, 1234, 5678 gives "GSM: 310:260 1234:5678". The
	 * CDMA form leaves out the MCC.
	 */
	String makeIdentity(int networkType, int mcc, int mnc, int lac, int cid) {
		String identity;
		if(mnc == 0 && lac == 0 && cid == 0) {
			if(debugLogging) { Log.e("makeIdentity", mnc + ":" + lac + ":" + cid); }
		    identity = null;
		} else {
			switch (networkType) {
				case 1:
					identity = "GSM: " + mcc + ":" + mnc + " " + lac + ":" + cid;
					break;
			 case 2:
					identity = "CDMA: " + mnc + ":" + lac + ":" + cid;
					break;
			 case 4:
					identity = "LTE: " + mcc + ":" + mnc + " " + lac + ":" + cid;
					break;
				default:
					identity = "error";
					break;
			}
		}
		return identity;
	}
	
	private void requestMmapLocation(int mcc, int mnc, int lac, int cid, int networkType) {
		final String identity = makeIdentity(networkType, mcc, mnc, lac, cid);
		if(debugLogging) { Log.d("requestMmapLocation", identity); }
		if (networkType == 4) {
			// Any non-positive MNC, LAC or CID, or any of the listed values, rejects the LTE
			// request before a thread is started. lteResult becomes 9, the LTE position and
			// accuracy are cleared, and the failed cell is shown.
			if( mnc <= 0 || lac <= 0 || cid <= 0 || lac == 65535 || cid == 65535 || cid == 268435455 || lac == Integer.MAX_VALUE || cid == Integer.MAX_VALUE ) {
				if(debugLogging) { Log.w("requestMmapLocation", "Bad LTE cell ID " + identity); }
				lteResult = 9;
				lteText.setText("Bad LTE cell ID " + identity);
				showLteOnMap(false, lteSectorDigit, identity, cid);
				lteAccuracy = 0;
				lteMapLatitude = lteMapLongitude = 0;
				return;
			} else if (cid == lastMmapLteCid && lac == lastMmapLteLac && mnc == lastMmapLteMnc && repeatCount++ < 8) {
				if(debugLogging) { Log.w("requestMmapLocation", "Ignoring repeated LTE MMAP request " + identity + " " + lteMapLatitude + " " + lteMapLongitude); }
				return;
			} else {
				// A new LTE cell clears the old position and accuracy so coordinates from the
				// previous cell are not shown while the request runs.
				repeatCount = 0;
				lastMmapLteMnc = mnc;
				lastMmapLteLac = lac;
				lastMmapLteCid = cid;
				lteAccuracy = 0;
				lteMapLatitude = lteMapLongitude = 0;
			}
		} else {
			// This uses the same validity rules as LTE, but failures go to cdmaGsmResult and the
			// CDMA/GSM display.
			if( mnc <= 0 || lac <= 0 || cid <= 0 || lac == 65535 || cid == 65535 || cid == 268435455 || lac == Integer.MAX_VALUE || cid == Integer.MAX_VALUE ) {
				if(debugLogging) { Log.w("requestMmapLocation", "Bad CDMA/GSM cell ID " + identity); }
				cdmaGsmResult = 9;
				cdmaGsmText.setText("Bad CDMA/GSM cell ID " + identity);
				showCdmaOnMap(false, sectorDigit, identity, cid);
				accuracy = 0;
				cdmaMapLatitude = cdmaMapLongitude = 0;
				return;
			} else if (cid == lastMmapCid && lac == lastMmapLac && mnc == lastMmapMnc && repeatCount++ < 8) {
				if(debugLogging) { Log.w("requestMmapLocation", "Ignoring repeated CDMA MMAP request " + identity + " " +  cdmaMapLatitude + " " + cdmaMapLongitude); }
				return;
			} else {
				repeatCount = 0;
				lastMmapMnc = mnc;
				lastMmapLac = lac;
				lastMmapCid = cid;
				accuracy = 0;
				cdmaMapLatitude = cdmaMapLongitude = 0;
			}
		}
		// The HTTP exchange runs on its own thread. Results reach the UI only through the handler
		// post at the end.
		Runnable r = () -> {
			int resultCode = 0;
			HttpURLConnection urlConnection = null;
			try {
				URL url = new URL(mmapUrl);
				urlConnection = (HttpURLConnection) url.openConnection();
				try {
					// Connect and read each give up after 10 s. A timeout ends in exceptionCode
					// like any other failure.
					urlConnection.setConnectTimeout(10000);
					urlConnection.setReadTimeout(10000);
					urlConnection.setDoOutput(true);
					// A chunk length of 0 selects the default chunk size, so the body is streamed
					// without a known length.
					urlConnection.setChunkedStreamingMode(0);
					try (OutputStream out = urlConnection.getOutputStream()) {
						if(debugMenu) { logRequest(urlConnection); }
						writeMmapData(out, mcc, mnc, lac, cid, networkType);
						if(debugMenu) { logHeaders(urlConnection); }
						if(debugMenu) { logResponse(urlConnection); }
						// the response is read while the request stream is still open
						try (InputStream in = urlConnection.getInputStream()) {
							if(debugMenu) { logResponse(urlConnection); }
							resultCode = readMmapData(in, networkType);
						} catch (Exception e) {
							resultCode = exceptionCode(e);
							Log.e("requestMmapLocation", "HTTP in " + e);
						}
					} catch (Exception e) {
						resultCode = exceptionCode(e);
						Log.e("requestMmapLocation", "HTTP out " + e);
					}
				} catch (Exception e) {
					resultCode = exceptionCode(e);
					Log.e("requestMmapLocation", "HTTP connection " + e);
				} finally {
					// The connection is disconnected on every path once it has been opened,
					// including failures.
					urlConnection.disconnect();
				}
			} catch (Exception e) {
				resultCode = exceptionCode(e);
				Log.e("requestMmapLocation", "HTTP URL", e);
			}
			// A result code of 0 counts as success for the map display. LTE results go to
			// lteResult and all other types to cdmaGsmResult.
			if(networkType == 4) {
				lteResult = resultCode;
			} else {
				cdmaGsmResult = resultCode;
			}
			// Display and file writes happen on the handler's thread, after the result field above
			// has been set.
			handler.post( () -> {
				if(networkType == 4) {
					showCellLine(lteResult, networkType);
					showLteOnMap((lteResult == 0), lteSectorDigit, identity, cid);
				} else {
					showCellLine(cdmaGsmResult, networkType);
					showCdmaOnMap((cdmaGsmResult == 0), sectorDigit, identity, cid);
				}
				if(cellEnabled && cellFileStream != null) {
					writeCellRow(WriteReason.MMAP);
				}
			});
		};
		new Thread(r).start();
	}
    private String cellInfoA = "";

    int indexT = -1;

    // Log headers
    private void logHeaders(HttpURLConnection connection) {
        if (debugLogging) {
            Log.d("showHeader", "Content length: " + connection.getContentLength() + " type: " + connection.getContentType() + " date: " + connection.getDate());
            // Stops at the first null key and logs at most 32 headers.
            for (int i = 0; i < 32; i++) { // arbitrary number, might be fewer
                String potentialHeaderKey = connection.getHeaderFieldKey(i);
                if (potentialHeaderKey == null)
                    break;
                String potentialHeaderValue = connection.getHeaderField(i);
                // -1 is the default returned when the header is missing or does not parse as a
                // date.
                long dateComponent = connection.getHeaderFieldDate(potentialHeaderKey, -1);
                if (dateComponent == -1) // not a date field
                    Log.d("showHeader", "Header " + i + ":  " + "key: " + potentialHeaderKey + " value: " + potentialHeaderValue);
                else
                    Log.d("showHeader", "Header " + i + ":  " + "key: " + potentialHeaderKey + " value: " + potentialHeaderValue + "  date: " + dateComponent);
            }
        }
    }

    // log the connection response
    private void logResponse(HttpURLConnection connection) {
        // getResponseCode may throw; that error is logged even when debugLogging is off.
        try {
            int responseCode = connection.getResponseCode();
            String responseMessage = connection.getResponseMessage();
            if (debugLogging)
                Log.d("ShowResponse", "Response code: " + responseCode + " message: " + responseMessage);
        } catch (Exception e) {
            Log.e("ShowResponse", "Exception", e);
        }
    }

    // log the connection request
    private void logRequest(HttpURLConnection connection) {
        String requestMethod = connection.getRequestMethod();
        URL requestUrl = connection.getURL();
        if (debugLogging)
            Log.d("showRequest", "Got output stream - request: " + requestMethod + " URL: " + requestUrl);
    }

    // Interpret returned exception
    int exceptionCode(Exception e) {
        int code = 2; // default
        if (e instanceof SocketTimeoutException)
            code = 4;
        else if (e instanceof ProtocolException)
            code = 6;
        else if (e instanceof EOFException)
            code = 7;
        else if (e instanceof IOException)
            code = 8;

        return code;
    }

    // Read an MMAP reply into the position fields; returns the reply's error code
    private int readMmapData(InputStream theInputStream, int MTI)
            throws IOException
    {
        short n1r;
        byte n2r;
        int err;

        int lat, lon, err2, bytes;
        String html_text = null;

        DataInputStream dataStream = new DataInputStream(theInputStream);
        n1r = dataStream.readShort();
        n2r = dataStream.readByte();
        if (n1r != mmapHeaderShort || n2r != mmapHeaderByte)
            Log.e("readMmapData", "MMAP n1r n2r " + n1r + " " + n2r + " versus " + mmapHeaderShort + " " + mmapHeaderByte);

        err = dataStream.readInt();

        if (err == 0) {
            lat = dataStream.readInt();
            lon = dataStream.readInt();
            err2 = dataStream.readInt();
            bytes = dataStream.readInt();
            html_text = dataStream.readUTF();

            if (html_text.length() > 0)
                Log.e("readMmapData", "MMAP " + n1r + " " + n2r + " " + lat + " " + lon + " " + err2 + " " + html_text);
            if (bytes != 75 && debugLogging)
                Log.e("readMmapData", "MMAP " + (double) lat / 1000000 + ", " + (double) lon / 1000000 + " " + err2 + " m " + bytes);
            // MTI 4 fills lteMapLatitude/lteMapLongitude/countDP and any other MTI fills the cdmaMap
            // fields and accuracy. Coordinates arrive in millionths of a degree, so 51500000
            // becomes 51.5.
            if (MTI == 4) {
                lteMapLatitude = (double) lat / 1000000;
                lteMapLongitude = (double) lon / 1000000;
                lteAccuracy = err2;
            } else {
                cdmaMapLatitude = (double) lat / 1000000;
                cdmaMapLongitude = (double) lon / 1000000;
                accuracy = err2;
            }

        } else {
            Log.e("readMmapData", "Bad MMAP return error code: " + err);
            // On a nonzero error the fields for this MTI are zeroed, so stale coordinates never
            // outlive a failed reply.
            if (MTI == 4) {
                lteMapLatitude = lteMapLongitude = 0;
                lteAccuracy = 0;
            } else {
                cdmaMapLatitude = cdmaMapLongitude = 0;
                accuracy = 0;
            }
        }

        if (debugMenu && debugLogging) Log.d("readMmapData", "end of readMmapData");
        return err;
    }

    // Write an MMAP request
    private void writeMmapData(OutputStream theOutputStream, int mcc, int mnc, int lac, int cid, int MTI)
            throws IOException {
        String idString;

        // set the gpsPeriod based on the message type
        switch (MTI) {
            case 1:
                gpsPeriod = 0;
                break;
            case 2:
                gpsPeriod = 4;
                break;
            case 4:
                gpsPeriod = 0;
                break;
            default:
                break;

        }

        idString = makeIdentity(MTI, mcc, mnc, lac, cid);
        if (idString == null)
            Log.e("writeMmapData", "ID is null");
        else if (debugLogging)
            Log.d("writeMmapData", "ID is " + idString);

        int mmap_seq = 0;

        DataOutputStream dataStream = new DataOutputStream(theOutputStream);

        dataStream.writeShort(mmapHeaderShort);
        dataStream.writeLong(0);
        dataStream.writeUTF("us");
        dataStream.writeUTF("Google Pixel XL");
        dataStream.writeUTF("1.0");
        dataStream.writeUTF("Web");
        dataStream.writeByte(mmapHeaderByte);
        dataStream.writeInt(mmap_seq);
        dataStream.writeInt(0);
        dataStream.writeInt(gpsPeriod);
        dataStream.writeUTF("");
        dataStream.writeInt(cid);
        dataStream.writeInt(lac);
        if (mnc < 0) // negative values are sent as 0
            dataStream.writeInt(0);
        else
            dataStream.writeInt(mnc);
        dataStream.writeInt(mcc);
        dataStream.writeInt(-1);
        dataStream.writeInt(0);
        // Flush so the whole request reaches the stream before a reply is read.
        dataStream.flush();

        if (debugMenu && debugLogging) Log.d("writeMmapData", "end of writeMmapData");
    }

    // Using a Lambda expression
    private void runLambdaCheck(int a, int b, int c, int d) {
        // Only neighbouring pairs are compared, so a == c or a == d still counts as correct. The
        // check runs on a new thread and this method returns at once.
        Runnable r = () -> {
            if (a != b && b != c && c != d)
                Log.w("myMethodL", "myMethodL (lambda) works correctly: a " + a + " b " + b + " c " + c + " d " + d);
            else
                Log.e("myMethodL", "myMethodL (lambda) failed: a " + a + " b " + b + " c " + c + " d " + d);
        };

        new Thread(r).start();
    }

    // Using a Runnable
    private void runRunnableCheck(int a, int b, int c, int d) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (a != b && b != c && c != d)
                    Log.w("myMethodR", "myMethodR (runnable) works correctly: a " + a + " b " + b + " c " + c + " d " + d);
                else
                    Log.e("myMethodR", "myMethodR (runnable) failed: a " + a + " b " + b + " c " + c + " d " + d);
            }
        };
        new Thread(r).start();
    }

    // Get Android's own IP address
    private String getLocalIpAddress() {
        InetAddress inetAddress;
        NetworkInterface networkInterface;

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                networkInterface = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddress = networkInterface.getInetAddresses(); enumIpAddress.hasMoreElements(); ) {
                    inetAddress = enumIpAddress.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        localIp = inetAddress.getHostAddress();
                        if (localIp.indexOf('.') >= 0) // IPv4 address
                            return localIp;
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("getAndroidIP", "SockedException in getting local IP", ex);
        }

        return null;
    }

    // Get the public IP address from ipLookupUrl
    // Value goes into currentIp when done
    private void fetchPublicIp() {
        Runnable r = () -> {
            currentIp = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) (new URL(ipLookupUrl)).openConnection();
                try {
                    connection.setConnectTimeout(10000); // milliseconds
                    try (InputStream inputStream = new BufferedInputStream(connection.getInputStream())) {
                        byte[] buffer = new byte[32]; // arbitrary
                        int bytesRead = inputStream.read(buffer);
                        if (buffer[bytesRead - 1] == '\n') // ignore trailing newline
                            bytesRead--;
                        currentIp = new String(buffer, 0, bytesRead);
                        if (debugLogging)
                            Log.v("getCurrentIP", "returned " + currentIp + " (" + bytesRead + " bytes)");
                    } catch (Exception e) {
                        Log.e("getCurrentIP", "HTTP read " + e);
                        return;
                    }
                } catch (Exception e) {
                    Log.e("getCurrentIP", "HTTP connection " + e);
                    return;
                } finally {
                    // Runs on both the success and failure paths, so the connection is always
                    // released.
                    connection.disconnect();
                }
            } catch (Exception e) {
                Log.e("getCurrentIP", "HTTP URL " + e);
                return;
            }
            handler.post(() -> showIpLine());
        };
        new Thread(r).start();
    }

    // pack cell ID into a single short number, or -1 if its digits don't fit the expected pattern
    private int packCellId(int cellId) {
        int A[] = new int[6];
        int B = (cellId >>> 8) / 1000;
        // This parses as (B * 1000) << 8, so multiples of 256000 are removed from cellId.
        int C = cellId - (B * 1000 << 8);
        for (int i = 0; i < 6; i++) {
            int d = C & 0xf;
            A[i] = d;
            C = C >>> 4;
        }
        if (A[5] != 0 || A[1] != 0)
            return -1;

        int packedCell = ((A[4] << 12) | (A[0] << 8) | (A[3] << 4) | A[2]);
        return packedCell;
    }

    // Reasons for an update, with their numeric codes
    public enum WriteReason {
        NOREASON(0),
        BASE(1),
        SSI(2),
        DATA(3),
        GPS(4),
        WIFI(5),
        VLOW(6),
        BLOW(7),
        FUSED(8),
        THIGH(9),
        NETWORK(10),
        MMAP(11),
        CELL(12),
        SAVE(15),
        EXIT(16),
        CELLINFO(18),
        RESUME(19),
        PAUSE(20),
        DESTROY(21),
        TOUCH(22);

        private static final SparseArray<CellTracker.WriteReason> lookup = new SparseArray<>(23);
        private int code;

        static {
            // An enum's static block runs after all constants are built, so getCode is valid here.
            for (CellTracker.WriteReason reason : EnumSet.allOf(CellTracker.WriteReason.class)) {
                lookup.put(reason.getCode(), reason);
            }
        }

        WriteReason(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @Override
        public String toString() {
            String name;
            switch (code) {
                case 0:
                    name = "NoReason?";
                    break;
                case 1:
                    name = "Base";
                    break;
                case 2:
                    name = "SSI";
                    break;
                case 3:
                    name = "Data";
                    break;
                case 4:
                    name = "GPS";
                    break;
                case 5:
                    name = "WiFi";
                    break;
                case 6:
                    name = "Vlow";
                    break;
                case 7:
                    name = "Blow";
                    break;
                case 8:
                    name = "Fused";
                    break;
                case 9:
                    name = "Thigh";
                    break;
                case 10:
                    name = "Network";
                    break;
                case 11:
                    name = "Mmap";
                    break;
                case 12:
                    name = "Cell";
                    break;
                case 15:
                    name = "Save";
                    break;
                case 16:
                    name = "Exit";
                    break;
                case 18:
                    name = "CellInfo";
                    break;
                case 19:
                    name = "Resume";
                    break;
                case 20:
                    name = "Pause";
                    break;
                case 21:
                    name = "Destroy";
                    break;
                case 22:
                    name = "Touch";
                    break;
                default:
                    name = "Error";
                    break;
            }
            return name;
        }
    }

    // Load the base station table in the background
    public static class MapLoadTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... baseFileNames) {
            for (String baseFileName : baseFileNames) {
                if (CellTracker.debugLogging)
                    Log.v("doMapLoadBackground", "baseFileName " + baseFileName + " (" + CellTracker.baseStationCount + ")");
                CellTracker.baseStationTable = new BaseStation.BaseStationLocator(baseFileName);
                CellTracker.baseStationTable.setupStations(baseFileName);
                CellTracker.baseStationCount = CellTracker.baseStationTable.getStationCount();
                if (CellTracker.baseStationCount > 0) {
                    if (CellTracker.debugLogging)
                        Log.v("doMapLoadBackground", "Made table of " + CellTracker.baseStationCount + " base stations");
                } else if (CellTracker.debugLogging) {
                    Log.v("doMapLoadBackground", "No base station table");
                }
            }
            return null;
        }
    }

    // Send a HEAD request to each URL in the background and log the response
    public static class PingTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... urls) {
            for (String url : urls) {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("HEAD");
                    int responseCode = connection.getResponseCode();
                    String responseMessage = connection.getResponseMessage();
                    if (CellTracker.debugLogging)
                        Log.w("doPingBackground", url + " " + responseCode + " " + responseMessage);
                } catch (MalformedURLException e) {
                    Log.e("doPingBackground", "MalformedURLException " + e);
                } catch (ProtocolException e) {
                    Log.e("doPingBackground", "ProtocolException " + e);
                } catch (IOException e) {
                    Log.e("doPingBackground", "IOException " + e);
                } finally {
                    if (connection != null)
                        connection.disconnect();
                }
            }
            return null;
        }
    }
}
