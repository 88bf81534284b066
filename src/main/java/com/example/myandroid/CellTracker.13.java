package com.example.myandroid;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.a.a.k;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.common.api.e;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.EnumSet;
import java.util.Enumeration;

public class CellTracker extends k
        implements e.b, e.c, com.google.android.gms.maps.e
{

    private static boolean debugLogging = false;
    private static boolean coarseLocationAllowed = true;
    private static boolean active = true;
    private static boolean debugMenu = false;
    private int countDP;
    private int accuracy;
    private static int baseStationCount = -1; // -1 until a base station table is loaded
    private static com.example.myandroid.BaseStationLocator baseStationTable = null;
    private double cdmaMapLatitude;
    private double cdmaMapLongitude;
    private double lastLatitude2;
    private double lastLongitude2;
    private String cellInfoA = "";
    private String localIp = null;
    private String currentIp = null;
    DecimalFormat latLonFormat = new DecimalFormat("##0.00000");
    DecimalFormat longLatFormat = new DecimalFormat("##0.000000");
    DecimalFormat preciseLatLonFormat = new DecimalFormat("##0.000000");
    DecimalFormat distanceFormat = new DecimalFormat("#0.00");

    private Handler handler = null;

    int indexT = -1;

    /**
     * Written as the request header and compared with the reply header. A mismatch is only logged.
     */
    int labelOffset1 = 21;
    int defaultDelay = 27;
    /**
     * Overwritten by writeMmapData for MTI 1, 2 and 4.
     */
    int gpsPeriod = 4;
    String ipLookupUrl = "http://www.icanhazip.com"; // lookup our public IP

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
        if (n1r != labelOffset1 || n2r != defaultDelay)
            Log.e("readMmapData", "MMAP n1r n2r " + n1r + " " + n2r + " versus " + labelOffset1 + " " + defaultDelay);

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
            // MTI 4 fills lastLatitude2/lastLongitude2/countDP and any other MTI fills the cdmaMap
            // fields and accuracy. Coordinates arrive in millionths of a degree, so 51500000
            // becomes 51.5.
            if (MTI == 4) {
                lastLatitude2 = (double) lat / (double) 1000000;
                lastLongitude2 = (double) lon / (double) 1000000;
                countDP = err2;
            } else {
                cdmaMapLatitude = (double) lat / (double) 1000000;
                cdmaMapLongitude = (double) lon / (double) 1000000;
                accuracy = err2;
            }

        } else {
            Log.e("readMmapData", "Bad MMAP return error code: " + err);
            // On a nonzero error the fields for this MTI are zeroed, so stale coordinates never
            // outlive a failed reply.
            if (MTI == 4) {
                lastLatitude2 = lastLongitude2 = 0;
                countDP = 0;
            } else {
                cdmaMapLatitude = cdmaMapLongitude = 0;
                accuracy = 0;
            }
        }

        if (debugMenu && debugLogging) Log.d("readMmapData", "end of readMmapData");
        return err;
    }

    // Write an MMAP request
    private void writeMmapData(OutputStream theOutputStream, int rssi, int strat, int cellId, int locAreaId, int MTI)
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

        idString = makeIdentity(MTI, rssi, strat, cellId, locAreaId);
        if (idString == null)
            Log.e("writeMmapData", "ID is null");
        else if (debugLogging)
            Log.d("writeMmapData", "ID is " + idString);

        int mmap_seq = 0;

        DataOutputStream dataStream = new DataOutputStream(theOutputStream);

        dataStream.writeShort(labelOffset1);
        dataStream.writeLong(0);
        dataStream.writeUTF("us");
        dataStream.writeUTF("Google Pixel XL");
        dataStream.writeUTF("1.0");
        dataStream.writeUTF("Web");
        dataStream.writeByte(defaultDelay);
        dataStream.writeInt(mmap_seq);
        dataStream.writeInt(0);
        dataStream.writeInt(gpsPeriod);
        dataStream.writeUTF("");
        dataStream.writeInt(locAreaId);
        dataStream.writeInt(cellId);
        if (strat < 0) // negative values are sent as 0
            dataStream.writeInt(0);
        else
            dataStream.writeInt(strat);
        dataStream.writeInt(rssi);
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
    public enum Reason {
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

        private static final SparseArray<CellTracker.Reason> lookup = new SparseArray<>(23);
        private int code;

        static {
            // An enum's static block runs after all constants are built, so getCode is valid here.
            for (CellTracker.Reason reason : EnumSet.allOf(CellTracker.Reason.class)) {
                lookup.put(reason.getCode(), reason);
            }
        }

        Reason(int code) {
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
                CellTracker.baseStationTable = new com.example.myandroid.BaseStationLocator(baseFileName);
                CellTracker.baseStationTable.loadFile(baseFileName);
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
