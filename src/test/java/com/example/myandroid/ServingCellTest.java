package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import com.google.android.gms.maps.model.Marker;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;

/** The serving cell from the phone's cell-location reports (GSM, CDMA, LTE). */
@RunWith(RobolectricTestRunner.class)
public class ServingCellTest {
    private Phone phone;
    private TelephonyManager tm;

    @After
    public void tearDown() {
        if (phone != null) phone.close();
    }

    private void start() throws Exception {
        phone = Phone.launch();
        tm = phone.telephony();
        shadowOf(tm).setNetworkOperator("310260");
        shadowOf(tm).setNetworkOperatorName("T-Mobile");
    }

    private void feed(CellLocation location) {
        shadowOf(tm).setCellLocation(location);
        phone.idle();
    }

    private static GsmCellLocation gsm(int lac, int cid, int psc) {
        GsmCellLocation g = new GsmCellLocation();
        g.setLacAndCid(lac, cid);
        g.setPsc(psc);
        return g;
    }

    private static CdmaCellLocation cdma(int bid, int lat, int lon) {
        CdmaCellLocation c = new CdmaCellLocation();
        c.setCellLocationData(bid, lat, lon, 4139, 12);
        return c;
    }

    private void gpsFix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(10f);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        phone.idle();
    }

    @Test
    public void gsmAndCdmaLocationsShowOnLinesRowAndMap() throws Exception {
        start();
        phone.cells("310,260,1000,12341,40.6,-75.6,800");
        feed(gsm(1000, 12341, -1));
        // 0x3035 is the CID 12341 in hexadecimal.
        assertTrue(phone.line(1), phone.line(1).startsWith("GSM  310:260 1000:12341 (0x3035) SW"));
        String rows = new String(Files.readAllBytes(((File) Phone.get(phone.app, "cellFile")).toPath()));
        assertTrue(rows, rows.contains("\n1,Base,"));
        phone.await("the cell-location lookup", () -> phone.line(7).startsWith("GSM  40.60000 -75.60000 s 800"));
        // the phone then reports the same cell in its cell info, and line 6 names the network
        shadowOf(tm).setAllCellInfo(Collections.singletonList(CellInfoGsmBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("310").setMnc("260").setLac(1000).setCid(12341).build())
                .build()));
        phone.idle();
        assertTrue(phone.line(6), phone.line(6).startsWith("MCC:MNC 310:260 T-Mobile"));

        gpsFix(40.0, -75.0);
        feed(cdma(1234, (int) (40.5 * 14400), (int) (-75.25 * 14400)));
        assertTrue(phone.line(1), phone.line(1).startsWith("CDMA 4139:12:1234 (0x04D2)"));
        // The distance from the fix at 40.0, -75.0 is checked only for its leading digits 59,
        // followed by three more digits.
        assertTrue(phone.line(6), phone.line(6).matches("BASE 40\\.50000 -75\\.25000 d 59\\d{3} N.*"));
        Marker base = phone.marker("circle_red");
        assertEquals("CDMA: 4139:12:1234", base.title);
        assertEquals(40.5, base.position.latitude, 1e-9);
        assertEquals(-75.25, base.position.longitude, 1e-9);
    }

    @Test
    public void sectorStepWrapsToRightOrLeftWithinOneSiteOnly() throws Exception {
        start();
        String[][] steps = {
            {"1000", "74561", "(0x12341) SW   ("},   // first cell: no step
            {"1000", "74563", "(0x12343) E  R ("},   // 1 -> 3 wraps to -1
            {"1000", "74561", "(0x12341) SW L ("},   // 3 -> 1 wraps to +1
            {"1000", "74562", "(0x12342) NW L ("},   // 1 -> 2
            {"1000", "74578", "(0x12352) NW   ("},   // other site: bits outside the sector nibble differ
            {"1001", "74563", "(0x12343) E    ("},   // other LAC
        };
        for (String[] step : steps) {
            feed(gsm(Integer.parseInt(step[0]), Integer.parseInt(step[1]), -1));
            assertTrue(phone.line(1), phone.line(1).contains(step[2]));
        }
    }

    @Test
    public void cdmaBasePositionIsConvertedSwappedOrCorrectedFromTheFix() throws Exception {
        start();
        // base at 40.01, -75.01 given only by the low 16 bits of each coordinate, packed in one value
        int packed = (((int) Math.round(-75.01 * 14400) & 0xFFFF) << 16) | ((int) Math.round(40.01 * 14400) & 0xFFFF);
        feed(cdma(1, packed, Integer.MAX_VALUE));
        assertTrue(phone.line(6), phone.line(6).startsWith("BAD (LAT " + packed + " LONG " + Integer.MAX_VALUE + ")"));
        assertNull(phone.marker("circle_red"));

        gpsFix(40.0, -75.0);
        feed(cdma(2, packed, Integer.MAX_VALUE));
        assertTrue(phone.line(6), phone.line(6).startsWith("BASE 40.01000 -75.01000 d ") && phone.line(6).contains("(FXD)"));
        assertEquals(40.01, phone.marker("circle_red").position.latitude, 1e-9);

        // interchanged coordinates (negative latitude, positive longitude) are swapped back
        feed(cdma(3, -1083600, 583200));
        // -1083600 and 583200 are -75.25 and 40.5 times 14400, given the wrong way round.
        assertTrue(phone.line(6), phone.line(6).startsWith("BASE 40.50000 -75.25000 d "));
        assertEquals(-75.25, phone.marker("circle_red").position.longitude, 1e-9);
    }

    @Test
    public void worthlessAndRepeatedLocationsAreIgnoredAndAKnownPscIsLte() throws Exception {
        start();
        // A location with a PSC of 7 is shown as VoLTE with LAC:CID:PSC, and 0x1388 is CID 5000 in
        // hex.
        feed(gsm(2000, 5000, 7));
        assertTrue(phone.line(1), phone.line(1).startsWith("VoLTE310:260 2000:5000:7 (0x1388)"));

        GsmCellLocation cell = gsm(1000, 74561, -1);
        feed(cell);
        String shown = phone.line(1);
        assertTrue(shown, shown.startsWith("GSM  310:260 1000:74561"));
        for (int i = 0; i < 8; i++) {
            feed(cell);
            assertEquals(shown, phone.line(1));
        }
        feed(cell);
        assertNotEquals(shown, phone.line(1));
        shown = phone.line(1);
        feed(new GsmCellLocation());
        assertEquals(shown, phone.line(1));
    }
}
