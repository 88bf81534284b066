package com.example.myandroid;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.a.a.k;
import android.support.annotation.Keep;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.example.myandroid.stations.BaseStationTable;
import com.google.android.gms.common.api.e;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.f;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

public class CellTracker extends k
		implements 	e.b,
							e.c, com.google.android.gms.maps.e {
	
	Menu optionsMenu;
	private com.google.android.gms.maps.c googleMap = null;
	private boolean centerMap = true;

	/**
	 * These flags are static, so they keep their values across new instances of this activity
	 * within the same process.
	 */
	private static boolean allowBackground = false;
	private static boolean displayFrozen = false;
	private static boolean debugLogging = false;
	private static int stateCode = 0;

	private static boolean fineLocationOnly = false;
	private static boolean allowWiFiCell = false;

	public static File appDir = null;
	public static File appDir2 = null;

	public static File cellDir = null;
	private FileOutputStream cellFileStream = null;
	private String cellFileName;
	private int cellLineCount = 0;
	private static boolean cellEnabled = true;
	
	public static File gpsDir = null;
	private FileOutputStream logStream = null;
	private String gpsFileName;
	private static boolean gpsEnabled = true;

	private int cdmaGsmResult;
	private double cdmaMapLatitude;
	private double cdmaMapLongitude;
	private int cdmaGsmLineId;
	private int lteLineId;

	private static boolean soundEnabled = false;
	private ToneGenerator toneGenerator = null;

	private static boolean circlesEnabled = true;
	private static boolean debugMenu = false;

	private static double latitude  = 0.0d;
	private static double longitude = 0.0d;
	private int accuracy;
	private double lastLatitude2;
	private double lastLongitude2;
	
	private int dozeCount;
	
	private int lteAccuracy;
	private int repeatCount = 0;
	
	private int gpsLineCount = 0;
	private int lastMnc = 0;
	private int lastLac = 0;
	private int lastCid = 0;
	private int lastLteMnc = 0;
	private int lastLteLac = 0;
	private int lastLteCid = 0;

	private boolean satelliteView = false;
	private boolean terrainView = false;
	
	private static int crashCount = 0;
	public static File crashDir = null;
	
	DecimalFormat latFormat       = new DecimalFormat("##0.00000");
	DecimalFormat latLonFormat    = new DecimalFormat("##0.00000");
	DecimalFormat distanceFormat  = new DecimalFormat("#0.00");
	
	private static boolean active = true;
	
	private Handler handler = null;
	private ActionBar actionBar;
	private TextView cdmaGsmText = null;
	private TextView lteText = null;
	
	private Method networkTypeNameMethod = null;
	private Method networkClassMethod = null;
	
	private TelephonyManager telephonyManager = null;
	
	f routeOptions = new f();
	com.google.android.gms.maps.model.e cellMarker = null;
	com.google.android.gms.maps.model.c accuracyCircle = null;
	com.google.android.gms.maps.model.c[] circles = null;
	f polylineOptions = new f();
	
	int selectedIndex = -1;
	int exitRequestId = -1;
	boolean started = false;
	
	String mmapUrl = "https://www.google.com/glm/mmap";
	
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
			setupCellFile2("cell");
		}
		if(logStream != null) {
			closeGpsFile();
			showToast("Saved: " + gpsDir + File.separator + gpsFileName + " with " + gpsLineCount + " lines", Toast.LENGTH_LONG, 7);
			setupGpsFile2("gps");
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
		stopListeners2();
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
		// debug logging, because stateCode is never reset here.
		if(stateCode++ >= 3) {
			debugLogging = !debugLogging;
			invalidateOptionsMenu();
			optionsMenu.findItem(R.id.menuDebug).setVisible(debugLogging);
		}
		fetchPublicIp();
		showToast(versionString(), Toast.LENGTH_LONG, -1);
	}
	
	@Keep
	public void onMenuSatellite(MenuItem menuItem) {
		satelliteView = !menuItem.isChecked();
		menuItem.setChecked(satelliteView);
		googleMap.a(combineFlags(satelliteView, terrainView));
	}
	
	@Keep
	public void onMenuTerrain(MenuItem menuItem) {
		terrainView = !menuItem.isChecked();
		menuItem.setChecked(terrainView);
		googleMap.a(combineFlags(satelliteView, terrainView));
	}
	
	/**
	 * A position of exactly 0,0 is taken as no fix and leaves the map where it is. 0,0 is also the
	 * starting value of latitude and longitude.
	 */
	private void recenterMap(String source, double lat, double lon) {
		if( lat != 0.0d || lon != 0.0d ) {
			LatLng pt = new LatLng(lat, lon);
			if(debugLogging) { Log.v(source, "recenterPoint LatLng " + pt); }
			googleMap.a(com.google.android.gms.maps.b.a(pt));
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
				setupCellFile2("cell");
			}
		} else {
			if(cellFileStream != null) {
				closeCellFile();
			}
		}
	}
	
	@Keep
	public void onMenuGps(MenuItem menuItem) {
		gpsEnabled = !menuItem.isChecked();
		menuItem.setChecked(gpsEnabled);
		if(gpsEnabled) {
			if(logStream == null) {
				setupGpsFile2("gps");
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
			toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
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
		fineLocationOnly = !menuItem.isChecked();
		menuItem.setChecked(fineLocationOnly);
		showToast("Changing location services may require restart " + (fineLocationOnly ? "(Fused)" : "(GPS)" ), Toast.LENGTH_LONG, -1);
		stopListeners2();
		startListeners();
	}

	@Keep
	public void onMenuAllowWiFiCell(MenuItem menuItem) {
		allowWiFiCell = !menuItem.isChecked();
		menuItem.setChecked(allowWiFiCell);
		showToast("Changing location services may require restart " + (allowWiFiCell ? "(WiFi and Cell Location enabled)" : "(GPS only)" ), Toast.LENGTH_LONG, -1);
		stopListeners2();
		startListeners();
	}
	
	@Keep
	public void onMenuAllowBackground(MenuItem menuItem) {
		allowBackground = !menuItem.isChecked();
		menuItem.setChecked(allowBackground);
		stopListeners2();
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
	
	Runnable legalNoticeAction = () -> {com.google.android.gms.common.c availability = com.google.android.gms.common.c.a();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Legal Notice");
		builder.setMessage( availability.b(this) );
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
				String name = (String) networkTypeNameMethod.invoke(telephonyManager, (Object)networkType);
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
				return 1 + (Integer) networkClassMethod.invoke(telephonyManager, (Object)networkType);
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
		String type0;
		if(mnc == 0 && lac == 0 && cid == 0) {
			if(debugLogging) { Log.e("makeIdentity", mnc + ":" + lac + ":" + cid); }
		    type0 = null;
		} else {
			switch (networkType) {
				case 1:
					type0 = "GSM: " + mcc + ":" + mnc + " " + lac + ":" + cid;
					break;
			 case 2:
					type0 = "CDMA: " + mnc + ":" + lac + ":" + cid;
					break;
			 case 4:
					type0 = "LTE: " + mcc + ":" + mnc + " " + lac + ":" + cid;
					break;
				default:
					type0 = "error";
					break;
			}
		}
		return type0;
	}
	
	private void requestMmapLocation(int mcc, int mnc, int lac, int cid, int networkType) {
		final String identity = makeIdentity(networkType, mcc, mnc, lac, cid);
		if(debugLogging) { Log.d("requestMmapLocation", identity); }
		if (networkType == 4) {
			// Any non-positive MNC, LAC or CID, or any of the listed values, rejects the LTE
			// request before a thread is started. dozeCount becomes 9, the LTE position and
			// accuracy are cleared, and the failed cell is shown.
			if( mnc <= 0 || lac <= 0 || cid <= 0 || lac == 65535 || cid == 65535 || cid == 268435455 || lac == Integer.MAX_VALUE || cid == Integer.MAX_VALUE ) {
				if(debugLogging) { Log.w("requestMmapLocation", "Bad LTE cell ID " + identity); }
				dozeCount = 9;
				lteText.setText("Bad LTE cell ID " + identity);
				showLteOnMap(false, lteLineId, identity, cid);
				lteAccuracy = 0;
				lastLatitude2 = lastLongitude2 = 0;
				return;
			} else if (cid == lastLteCid && lac == lastLteLac && mnc == lastLteMnc && repeatCount++ < 8) {
				if(debugLogging) { Log.w("requestMmapLocation", "Ignoring repeated LTE MMAP request " + identity + " " + lastLatitude2 + " " + lastLongitude2); }
				return;
			} else {
				// A new LTE cell clears the old position and accuracy so coordinates from the
				// previous cell are not shown while the request runs.
				repeatCount = 0;
				lastLteMnc = mnc;
				lastLteLac = lac;
				lastLteCid = cid;
				lteAccuracy = 0;
				lastLatitude2 = lastLongitude2 = 0;
			}
		} else {
			// This uses the same validity rules as LTE, but failures go to cdmaGsmResult and the
			// CDMA/GSM display.
			if( mnc <= 0 || lac <= 0 || cid <= 0 || lac == 65535 || cid == 65535 || cid == 268435455 || lac == Integer.MAX_VALUE || cid == Integer.MAX_VALUE ) {
				if(debugLogging) { Log.w("requestMmapLocation", "Bad CDMA/GSM cell ID " + identity); }
				cdmaGsmResult = 9;
				cdmaGsmText.setText("Bad CDMA/GSM cell ID " + identity);
				showCdmaOnMap(false, cdmaGsmLineId, identity, cid);
				accuracy = 0;
				cdmaMapLatitude = cdmaMapLongitude = 0;
				return;
			} else if (cid == lastCid && lac == lastLac && mnc == lastMnc && repeatCount++ < 8) {
				if(debugLogging) { Log.w("requestMmapLocation", "Ignoring repeated CDMA MMAP request " + identity + " " +  cdmaMapLatitude + " " + cdmaMapLongitude); }
				return;
			} else {
				repeatCount = 0;
				lastMnc = mnc;
				lastLac = lac;
				lastCid = cid;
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
			// dozeCount and all other types to cdmaGsmResult.
			if(networkType == 4) {
				dozeCount = resultCode;
			} else {
				cdmaGsmResult = resultCode;
			}
			// Display and file writes happen on the handler's thread, after the result field above
			// has been set.
			handler.post( () -> {
				if(networkType == 4) {
					showCellLine(dozeCount, networkType);
					showLteOnMap((dozeCount == 0), lteLineId, identity, cid);
				} else {
					showCellLine(cdmaGsmResult, networkType);
					showCdmaOnMap((cdmaGsmResult == 0), cdmaGsmLineId, identity, cid);
				}
				if(cellEnabled && cellFileStream != null) {
					writeCellRow(WriteReason.MMAP);
				}
			});
		};
		new Thread(r).start();
	}
	
	/**
	 * Each file name builds a new table that replaces the previous one. When several names are
	 * given, only the last one's table and count remain.
	 */
	public static class BaseStationLoader extends AsyncTask<String,Object,Void> {

		@Override
		protected Void doInBackground(String... params) {
			for(String baseFileName : params) {
				if(debugLogging) { Log.v("doMapLoadBackground", "baseFileName " + baseFileName + " (" + baseStationCount + ")"); }
				baseStationTable = new BaseStationTable(baseFileName);
				baseStationTable.setupStations(baseFileName);
				baseStationCount = baseStationTable.getStationCount();
				if(baseStationCount > 0) {
					if(debugLogging) { Log.v("doMapLoadBackground", "Made table of " + baseStationCount + " base stations"); }
				} else {
					if(debugLogging) { Log.v("doMapLoadBackground", "No base station table"); }
				}
			}
	        return null;
		}
		
	}
	
}
