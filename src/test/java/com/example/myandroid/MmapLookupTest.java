package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;

@RunWith(RobolectricTestRunner.class)
public class MmapLookupTest {
    private static final int MAX = Integer.MAX_VALUE;
    private Phone phone;

    @After
    public void tearDown() {
        if (phone != null) phone.close();
    }

    @Test
    public void gsmCellFromThePhoneIsLookedUpAndShownOnLineSevenTheMapAndTheCellFile() throws Exception {
        phone = Phone.launch();
        phone.cells("310,260,1234,5678,40.712345,-74.006789,850");
        TelephonyManager tm = phone.telephony();
        shadowOf(tm).setNetworkOperator("310260");
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(1234, 5678);
        shadowOf(tm).setCellLocation(cell);

        phone.await("line 7", () -> phone.line(7).startsWith("GSM  40."));
        assertTrue(phone.line(7), phone.line(7).startsWith("GSM  40.71234 -74.00679 s 850 R L 1234:5678"));
        Marker marker = only(phone.map(), "cat_yellow");
        assertEquals(40.712345, marker.position.latitude, 1e-9);
        assertEquals(-74.006789, marker.position.longitude, 1e-9);
        assertEquals(1, phone.map().circles.size());
        assertEquals(850.0, phone.map().circles.get(0).radius, 0);
        assertEquals(40.712345, phone.map().circles.get(0).center.latitude, 1e-9);
        String rows = new String(Files.readAllBytes(((File) Phone.get(phone.app, "cellFile")).toPath()));
        assertTrue(rows, rows.matches("(?s).*\n\\d+,Mmap,[^\n]*,40\\.712345,-74\\.006789,850,.*"));
    }

    @Test
    public void lteCellIsShownOnLineEightWithBlueMarkerAndAnUnknownCellTakesThemAway() throws Exception {
        phone = Phone.launch();
        phone.cells("310,260,4321,123456789,51.5,-0.125,1200");
        TelephonyManager tm = phone.telephony();
        shadowOf(tm).setAllCellInfo(Collections.singletonList(lte(123456789)));
        phone.await("line 8", () -> phone.line(8).startsWith("LTE  51."));
        assertTrue(phone.line(8), phone.line(8).startsWith("LTE  51.50000 -0.12500 s 1200 R I 4321:123456789"));
        assertEquals(-0.125, only(phone.map(), "cat_blue").position.longitude, 1e-9);
        assertEquals(1200.0, phone.map().circles.get(0).radius, 0);

        shadowOf(tm).setAllCellInfo(Collections.singletonList(lte(123456780)));
        phone.await("unknown cell", () -> phone.line(8).startsWith("LTE  NOT FOUND 4321:123456780"));
        assertTrue(phone.map().markers.isEmpty());
        assertTrue(phone.map().circles.isEmpty());
    }

    @Test
    public void badCellIdsAndRepeatedCellsSendNothing() throws Exception {
        phone = Phone.launch();
        phone.cells("310,260,1234,5678,40.5,-74.5,500");
        lookUp(310, 260, 1234, 5678, 1);
        phone.await("known cell", () -> phone.line(7).startsWith("GSM  40.50000"));

        // The same cell again: eight times skipped, the ninth asked.
        phone.cells("310,260,1234,5678,41.5,-74.5,500");
        for (int i = 0; i < 8; i++) {
            lookUp(310, 260, 1234, 5678, 1);
            assertEquals("repeat " + i, 40.5, (double) Phone.get(phone.app, "cdmaMapLatitude"), 0);
        }
        lookUp(310, 260, 1234, 5678, 1);
        phone.await("ninth request", () -> phone.line(7).startsWith("GSM  41.50000"));
        assertEquals(1, phone.map().markers.size());

        try (ServerSocket listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            phone.app.mmapUrl = "http://127.0.0.1:" + listener.getLocalPort() + "/glm/mmap";
            int[][] bad = {{0, 1234, 5678}, {260, 0, 5678}, {260, 1234, -1}, {260, 65535, 5678},
                    {260, 1234, 65535}, {260, 1234, 268435455}, {260, MAX, 5678}, {260, 1234, MAX}};
            for (int[] id : bad) {
                lookUp(310, id[0], id[1], id[2], 1);
                assertEquals("Bad CDMA/GSM cell ID GSM: 310:" + id[0] + " " + id[1] + ":" + id[2], phone.line(7));
                lookUp(310, id[0], id[1], id[2], 4);
                assertEquals("Bad LTE cell ID LTE: 310:" + id[0] + " " + id[1] + ":" + id[2], phone.line(8));
            }
            assertTrue("marker and circle go", phone.map().markers.isEmpty() && phone.map().circles.isEmpty());
            listener.setSoTimeout(500);
            try (Socket s = listener.accept()) {
                fail("a bad cell ID was sent");
            } catch (SocketTimeoutException expected) {
                // nothing sent
            }
        }
    }

    @Test
    public void failedExchangesShowTheirExceptionCodes() throws Exception {
        phone = Phone.launch();
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // LTE: the service takes the request and never answers (the app gives up after 10 s).
            phone.app.mmapUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/glm/mmap";
            lookUp(310, 260, 4321, 1001, 4);
            silent.setSoTimeout(5000);
            try (Socket held = silent.accept()) {
                // GSM, meanwhile: refused connection, short answer, not HTTP.
                int closedPort;
                try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                    closedPort = s.getLocalPort();
                }
                phone.app.mmapUrl = "http://127.0.0.1:" + closedPort + "/glm/mmap";
                lookUp(310, 260, 1234, 2001, 1);
                phone.await("refused", () -> phone.line(7).startsWith("GSM  I/O EXP"));

                answerOnce("HTTP/1.1 200 OK\r\nContent-Length: 3\r\n\r\n\u0000\u0015\u001b");
                lookUp(310, 260, 1234, 2003, 1);
                phone.await("short answer", () -> phone.line(7).startsWith("GSM  EOF"));
                phone.app.mmapUrl = "file:///glm/mmap";
                lookUp(310, 260, 1234, 2004, 1);
                phone.await("not HTTP", () -> phone.line(7).startsWith("GSM  ERROR"));

                long end = System.currentTimeMillis() + 20000;
                while (!phone.line(8).startsWith("LTE  TIMEOUT")) {
                    if (System.currentTimeMillis() > end) fail("no TIMEOUT: " + phone.line(8));
                    Thread.sleep(50);
                    phone.idle();
                }
            }
        }
    }

    private void lookUp(int mcc, int mnc, int lac, int cid, int type) {
        Phone.call(phone.app, "requestMmapLocation", mcc, mnc, lac, cid, type);
    }

    /** Points mmapUrl at a one-shot server that reads the request and sends the reply. */
    private void answerOnce(String reply) throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        phone.app.mmapUrl = "http://127.0.0.1:" + server.getLocalPort() + "/glm/mmap";
        Thread t = new Thread(() -> {
            try (ServerSocket ss = server; Socket s = ss.accept()) {
                InputStream in = s.getInputStream();
                StringBuilder got = new StringBuilder();
                byte[] buf = new byte[4096];
                for (int n; got.indexOf("\r\n0\r\n\r\n") < 0 && (n = in.read(buf)) > 0; ) {
                    got.append(new String(buf, 0, n, StandardCharsets.ISO_8859_1));
                }
                OutputStream out = s.getOutputStream();
                out.write(reply.getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            } catch (Exception ignored) {
                // the test reads the outcome from the screen
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private CellInfo lte(int ci) {
        return CellInfoLteBuilder.newBuilder().setRegistered(true).setCellIdentity(CellIdentityLteBuilder.newBuilder()
                .setMcc("310").setMnc("260").setTac(4321).setCi(ci).setPci(100).build()).build();
    }

    /** The one marker on the map, whose icon is of the given drawable family. */
    private Marker only(GoogleMap map, String icon) {
        assertEquals(1, map.markers.size());
        Marker marker = map.markers.get(0);
        assertTrue(phone.app.getResources().getResourceEntryName(marker.iconResId).startsWith(icon));
        return marker;
    }
}
