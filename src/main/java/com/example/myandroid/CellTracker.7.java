package com.example.myandroid;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Build;
import android.support.a.a.k;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfoCdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;

import com.example.myandroid.BaseStationLocator;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.Locale;

public class CellTracker extends k
        implements GoogleApiClient.ConnectionCallbacks,
                   GoogleApiClient.OnConnectionFailedListener,
                   com.google.android.gms.maps.e {

    private static boolean debugLogging = false;
    private static boolean fineLocationOnly = false;
    private static boolean listenersActive = false;
    private static boolean cellEnabled = true;
    private static boolean gnssEnabled = true;
    private static boolean soundEnabled = false;
    private static boolean debugMenu = false;

    /**
     * These three tables are searched by indexOfSid and must stay in ascending order. An entry
     * added out of order may never be found.
     */
    private static final int[] cellTypeCodes = {
            271, 427, 445, 1200, 1313, 1315, 1317, 1320,
            1484, 1485, 4352, 5010, 6482
    };
    private static final int[] cellTypeCodesB = {
            2, 20, 28, 60, 80, 119, 222, 300, 428, 490, 532,
            1086, 1094, 1258, 1746, 1748, 2020, 4119, 4808
    };
    private static final int[] cellTypeCodesC = {
            4106, 4120, 4121, 4132, 4135, 4164, 4170, 4174, 4183, 4195,
            4274, 4384, 4396, 22405, 22407, 22408, 22411, 22412, 22413,
            22423, 22426, 22428, 22436, 22437, 22439, 22440, 22441, 22442
    };

    private static double latitude = 0.0;
    private static double longitude = 0.0;

    Menu menu;

    private boolean centerMap = true;

    private TelephonyManager telephonyManager = null;
    private boolean phoneListenerActive = false;

    private int cellTypeA;
    private int cdmaGsmLineId;
    private int cellCountB = 0;

    private String cellInfoC = "";
    private int networkMcc = -1;
    private String simOperator = "";

    private boolean isVerizon = false;
    private boolean isSprint = false;
    private boolean isUsCellular = false;

    private boolean baseOnMap;
    private double baseLatitude;
    private double baseLongitude2;

    private boolean cdmaRegistered;
    private boolean cdmaRegisteredPending;

    private int cdmaSystemId = 0;
    private int cdmaNetworkId = 0;
    private int cdmaBaseStationId = 0;
    /**
     * MAX_VALUE means no coordinate, matching the range checks in processCdmaCellInfo.
     */
    private int gsmSignalDbm = Integer.MAX_VALUE;
    private int baseLongitude = Integer.MAX_VALUE;
    private int cdmaDbm2 = -120;
    private int cdmaEcio = -160;
    private int gsmLac = 0;
    private int gsmCid = 0;
    private int gsmPsc = -1;
    private int evdoDbm = -120;
    private int evdoEcio = -160;
    private int evdoSnr = -1;
    private int gsmArfcn = -1;
    private int gsmBsic = -1;
    private int wcdmaUarfcn = -1;
    private int lteEarfcn = -1;

    private boolean providerGps = false;
    private boolean providerNetwork = false;
    private boolean cellFixActive = false;
    private boolean providerFused = false;
    private boolean providerOther = false;
    private boolean prevProviderGps = false;
    private boolean prevProviderFused = false;

    private String lastNetworkInfo = null;
    private LocationManager locationManager = null;

    private boolean locationUpdatesActive = false;
    private boolean fusedUpdatesRequested = false;
    private double altitude = -1.0;
    private float accuracy2 = -1f;
    private float speed = -1f;
    private float bearing = -1f;
    private String gpsStatusText = "none";

    private double cellLatitude = 0.0;
    private double cellLongitude = 0.0;
    private double distanceMoved = 0.0;
    private int skippedUpdates = 0;
    private long lastUpdateTime = 0L;
    private long fixTime = 0L;

    private boolean gnssStatusActive = false;

    private FileOutputStream cellFileStream = null;
    private FileOutputStream logStream = null;

    DecimalFormat latLonFormat = new DecimalFormat("##0.00000");
    DecimalFormat preciseLatLonFormat = new DecimalFormat("##0.000000");
    DecimalFormat distanceFormat = new DecimalFormat("#0.00");

    private ToneGenerator toneGenerator = null;

    int selectedIndex = -1;
    boolean toggleState = false;

    private GnssStatus.Callback gnssStatusCallback = null;

    Location lastLocation = null;
    int apiLevel = 27;

    public static class BaseStationLoader extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objArr) {
            return loadBaseStations((String[]) objArr);
        }

        protected Void loadBaseStations(String... strArr) {
            // Each file replaces baseStationTable, so after the loop only the last file's table
            // and count remain. The log line shows the previous count.
            for (String str : strArr) {
                if (debugLogging) {
                    Log.v("doMapLoadBackground", "baseFileName " + str + " (" + baseStationCount + ")");
                }
                baseStationTable = new BaseStationLocator(str);
                baseStationTable.setupStations(str);
                baseStationCount = baseStationTable.getStationCount();
                if (baseStationCount > 0) {
                    if (debugLogging) {
                        Log.v("doMapLoadBackground", "Made table of " + baseStationCount + " base stations");
                    }
                } else if (debugLogging) {
                    Log.v("doMapLoadBackground", "No base station table");
                }
            }
            return null;
        }
    }

    private void handleLocation(String tag, Location location) {
        if (location != null) {
            gpsStatusText = location.getProvider();
            lastNetworkInfo = null;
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
            accuracy2 = -1f;
            if(location.hasAccuracy()) accuracy2 = location.getAccuracy();
            speed = -1f;
            if(location.hasSpeed()) speed = location.getSpeed();
            bearing = -1.0f;
            if(location.hasBearing()) bearing = location.getBearing();

            if(debugLogging) {
                Log.v(tag, gpsStatusText + " " + latitude + " " + longitude
                    + " acc " + accuracy2 + " alt " + altitude + " vel " + speed + " bea " + bearing);
            }

            if(providerGps || providerFused) {
                // An unknown accuracy (-1) or one worse than 100 m drops the fix. Everything below
                // is skipped, including the previous-provider flags, so a rejected fix leaves them
                // unchanged.
                if(accuracy2 < 0.0f || accuracy2 > 100.0f) {
                    Log.w(tag, "Ignoring location update (low or unknown accuracy) " + accuracy2 + " m");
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
                if(distanceMoved < (double) (accuracy2 / 10.0f) && skippedUpdates++ < 8 && (prevProviderGps || prevProviderFused)) {
                    if (debugLogging) {
                        Log.w(tag, "Ignoring location update " + Math.round(distanceMoved * 100.0)/100.0 + " < "
                                + accuracy2 + "/10 " + skippedUpdates
                                + " (" + Math.round(1e7*(latitude-cellLatitude)) + ", "
                                + Math.round(1e7*(longitude-cellLongitude)) + ") * 1E-7 degrees");
                    }
                    return;
                }

                cellLatitude = latitude;
                cellLongitude = longitude;
                skippedUpdates = 0;

                updateLocationLine(true);
                if(altitude >= 0.0 || accuracy2 >= 0.0f || speed >= 0.0f) {
                    updateLine45(true);
                }

                if(gnssEnabled && logStream != null) {
                    StringBuilder sb = new StringBuilder(128);
                    sb.append("GNSS LL ").append(formatFixTime(fixTime));
                    sb.append(" ").append(formatPreciseLatLng(latitude, longitude));
                    sb.append(" altitude ");
                    if(isWholeNumber(altitude)) sb.append((int)altitude);
                    else sb.append(altitude);
                    sb.append(" accuracy ");
                    if(isWholeNumber(accuracy2)) sb.append((int)accuracy2);
                    else sb.append(accuracy2);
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
                sb2.append(" acc ").append(accuracy2);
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
        stopListeners2();
        startListeners();
        showToast((CharSequence) ("GoogleApiClient connection failed " + result), 1, -1);
    }

    @Override
    public void onConnectionSuspended(int i) {
        if (debugLogging) {
            Log.e("CellTracker", "GoogleApiClient connection suspended " + i);
        }
        this.fusedUpdatesRequested = false;
        stopListeners2();
        startListeners();
        showToast((CharSequence) ("GoogleApiClient connection suspended " + i), 1, -1);
    }

    private void stopListeners2() {
        // Does nothing unless listenersActive is set. Each listener is removed only if its own
        // flag says it was registered.
        if(listenersActive) {
            if(telephonyManager != null && phoneListenerActive) {
                // An event mask of 0 (LISTEN_NONE) unregisters the phone state listener.
                telephonyManager.listen(phoneStateListener, 0);
                phoneListenerActive = false;
            }
            if(!fineLocationOnly && locationManager != null && locationUpdatesActive) {
                // Without the permission, locationUpdatesActive stays true, so a later stop tries
                // again.
                if (hasPermission("android.permission.ACCESS_FINE_LOCATION") == 0) {
                    locationManager.removeUpdates(locationListener);
                    locationUpdatesActive = false;
                } else {
                    Log.e("stopListeners", "ACCESS_FINE_LOCATION permission not granted");
                }
            }
            if(locationManager != null && gnssEnabled && gnssStatusActive) {
                int sdk = Build.VERSION.SDK_INT;
                // Must mirror registration: API 24 and later use the GnssStatus callback, older
                // releases the GpsStatus listener.
                if(sdk >= 24) {
                    locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
                } else {
                    locationManager.removeGpsStatusListener(gpsStatusListener);
                }
                gnssStatusActive = false;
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
     * Binary search, so iArr must be sorted ascending over its first totalCount entries. Returns
     * -1 for a null array, a zero count or no match.
     */
    private int indexOfSid(int position, int[] iArr, int totalCount) {
        if(iArr == null || totalCount == 0) {
            return -1;
        }
        int n1 = 0;
        int n2 = totalCount - 1;
        while(n1 <= n2) {
            int mid = (n1 + n2) / 2;
            if(position > iArr[mid]) {
                n1 = mid + 1;
            } else if(position >= iArr[mid]) {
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

    private void classifyCarrier(int position) {
        isVerizon = false;
        isUsCellular = false;
        isSprint = false;

        if(cellInfoC.contains("Verizon")) {
            isVerizon = true;
        }

        if(cellInfoC.contains("U.S. Cellular")) {
            isUsCellular = true;
        }

        if(cellInfoC.contains("Sprint")) {
            isSprint = true;
        }

        // The lists can only add a flag, never clear one set from cellInfoC, so more than one flag
        // can end up true. Only the first list that matches counts, checked in this order.
        if(indexOfSid(position, cellTypeCodes, cellTypeCodes.length) >= 0) {
            isUsCellular = true;
        } else if(indexOfSid(position, cellTypeCodesC, cellTypeCodesC.length) >= 0) {
            isSprint = true;
        } else if(indexOfSid(position, cellTypeCodesB, cellTypeCodesB.length) >= 0) {
            isVerizon = true;
        }
    }

    private int guessSectorCdma(int baseStationPos, int baseStationId) {
        int ret = 0;
        // Classification runs before the zero check, so the carrier flags are reset and recomputed
        // even when 0 is returned.
        classifyCarrier(baseStationPos);
        if(baseStationPos == 0 || baseStationId == 0) {
            return 0;
        } else {
            if (isVerizon || isSprint) {
                // Verizon and Sprint take the sector from bits 8 to 11, e.g. 0x1234 gives 2. US
                // Cellular takes the low nibble, e.g. 0x1234 gives 4, which the final clamp turns
                // into 0. cellTypeA records which bits were used.
                ret = baseStationId >>> 8 & 0xF;
                cellTypeA = 0xF00;
            } else if (isUsCellular) {
                ret = baseStationId & 0xF;
                cellTypeA = 255 >>> 4;
            } else {
                ret = 0;
                cellTypeA = 0;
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
                cellTypeA = 0;
            } else if (cellId < 0xFFFF) {
                ret = (cellId % 10) % 15;
                cellTypeA = 0;
            } else if (cellId < 0xFFFFFF) {
                ret = cellId & 15;
                cellTypeA = 255 >>> 4;
            } else {
                ret = cellId & 255;
                cellTypeA = 255;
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

    private void processCdmaCellInfo(CellInfoCdma cellInfoCdma, int settingNext, int registeredIndex, boolean flagEnabled) {
        boolean registered = cellInfoCdma.isRegistered();
        CellIdentityCdma cellIdentity = cellInfoCdma.getCellIdentity();
        if (debugLogging) {
            StringBuilder sb = new StringBuilder();
            sb.append("CDMA ");
            sb.append(settingNext);
            sb.append(registered ? " (reg) " : " (not reg) ");
            sb.append(cellIdentity);
            Log.i("processCellInfo Cdma", sb.toString());
        }
        if (debugMenu) {
            StringBuilder aux32 = new StringBuilder();
            aux32.append("// ");
            aux32.append("processCellInfo Cdma");
            aux32.append(" CDMA ");
            aux32.append(settingNext);
            aux32.append(registered ? " (reg " : " (not reg) ");
            aux32.append(cellIdentity);
            aux32.append("\n");
            writeCellString(aux32.toString());
        }

        int systemId = cellIdentity.getSystemId();
        int networkId = cellIdentity.getNetworkId();
        int basestationId = cellIdentity.getBasestationId();
        gsmSignalDbm = cellIdentity.getLatitude();
        baseLongitude = cellIdentity.getLongitude();

        // Integer.MAX_VALUE is how CellIdentityCdma reports an unavailable field. Ids become 0,
        // and coordinates keep MAX_VALUE.
        if(systemId == Integer.MAX_VALUE) systemId = 0;
        if(networkId == Integer.MAX_VALUE) networkId = 0;
        if(basestationId == Integer.MAX_VALUE) basestationId = 0;
        // gsmSignalDbm and baseLongitude receive the base latitude and longitude here, in quarter
        // seconds of arc. 1296000 / 14400 = 90 degrees and 2592000 / 14400 = 180 degrees, so
        // values outside these bounds are treated as unavailable.
        if(gsmSignalDbm > 1296000 || gsmSignalDbm < -1296000) {
            gsmSignalDbm = Integer.MAX_VALUE;
        }
        if(baseLongitude > 2592000 || baseLongitude < -2592000) {
            baseLongitude = Integer.MAX_VALUE;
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
                cellCountB = 2;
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
                baseOnMap = isValidCellCoords(gsmSignalDbm, baseLongitude);
                if(lookupCdmaLatLng(systemId, networkId, basestationId)) {
                    baseOnMap = true;
                }
                // Passes the system id as the carrier-classification key.
                cdmaGsmLineId = guessSectorCdma(cdmaSystemId, cdmaBaseStationId);
                String baseInfo = null;
                if(baseOnMap) {
                    baseInfo = makeId(2);
                    Log.w("processCellInfo Cdma", "Putting CDMA base on map from processCellInfos() " + baseInfo + " " + cdmaGsmLineId);
                } else {
                    Log.w("processCellInfo Cdma", "Removing CDMA base from map from processCellInfos() " + baseInfo + " " + cdmaGsmLineId);
                }
                showCdmaBaseOnMap(baseOnMap, cdmaGsmLineId, baseInfo);
                updateLine6(3);
                if (cellEnabled && cellFileStream != null) {
                    writeCellRow(WriteReason.CELLINFO);
                }
            }
            if (debugLogging) {
                StringBuilder sb2 = new StringBuilder();
                sb2.append("CDMA ");
                sb2.append(settingNext);
                sb2.append(registered ? " (reg) " : " (not reg) ");
                sb2.append(systemId);
                sb2.append(":");
                sb2.append(networkId);
                sb2.append(":");
                sb2.append(basestationId);
                sb2.append(" ");
                sb2.append(baseLatitude);
                sb2.append(" ");
                sb2.append(baseLongitude2);
                Log.i("processCellInfo Cdma", sb2.toString());
            }
        }
        CellSignalStrengthCdma cellSignalStrength = cellInfoCdma.getCellSignalStrength();
        if (debugLogging) {
            StringBuilder sb3 = new StringBuilder();
            sb3.append("CDMA ");
            sb3.append(settingNext);
            sb3.append(registered ? " (reg) " : " (not reg) ");
            sb3.append(cellSignalStrength);
            Log.i("processCellInfo Cdma", sb3.toString());
        }
        if (debugMenu) {
            StringBuilder sb4 = new StringBuilder();
            sb4.append("// ");
            sb4.append("processCellInfo Cdma");
            sb4.append(" CDMA ");
            sb4.append(settingNext);
            sb4.append(registered ? " (reg) " : " (not reg) ");
            sb4.append(cellSignalStrength);
            sb4.append("\n");
            writeCellString(sb4.toString());
        }
        // Stored for every entry, registered or not, so these fields hold the last processed cell,
        // not necessarily the serving one.
        this.cdmaDbm2 = cellSignalStrength.getCdmaDbm();
        this.cdmaEcio = cellSignalStrength.getCdmaEcio();
        this.evdoDbm = cellSignalStrength.getEvdoDbm();
        this.evdoEcio = cellSignalStrength.getEvdoEcio();
        this.evdoSnr = cellSignalStrength.getEvdoSnr();

        if (registered && registeredIndex == 0) {
            // cdma signal strength
            if (cdmaDbm2 > -120 && cdmaDbm2 != Integer.MAX_VALUE) {
                updateLine2();
                if (cellEnabled && cellFileStream != null) {
                    writeCellRow(WriteReason.CELLINFO);
                }
            } else {
                if (debugLogging) {
                    Log.w("processCellInfo Cdma", "No useful CDMA SIGNAL info cdmaDBm=" + this.cdmaDbm2 + " cdmaEcio=" + this.cdmaEcio);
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

}
