package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.util.Pair;
import com.google.android.gms.maps.model.Marker;
import java.io.File;
import java.util.Collections;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;

/** The base-station table, its lookups for the serving cell, and what they show. */
@RunWith(RobolectricTestRunner.class)
public class BaseStationTableTest {
    private static final String TABLE = "base_station_coordinates.csv";
    private Phone phone;
    private TelephonyManager tm;

    @After
    public void tearDown() {
        if (phone != null) phone.close();
    }

    /**
     * Waits on the count because the table loads after launch; the operator code 310260 carries
     * the MCC 310 and MNC 260 used by the cells below.
     */
    private void start(int stations) throws Exception {
        phone = Phone.launch();
        phone.await("the base station table", () -> (int) Phone.get(CellTracker.class, "baseStationCount") == stations);
        tm = phone.telephony();
        shadowOf(tm).setNetworkOperator("310260");
    }

    /**
     * The shadow hands the one-cell list to the app's listener; idle then runs what that queued on
     * the main looper.
     */
    private void report(CellInfo cell) {
        shadowOf(tm).setAllCellInfo(Collections.singletonList(cell));
        phone.idle();
    }

    private static CellInfo gsmCell(int lac, int cid) {
        return CellInfoGsmBuilder.newBuilder().setRegistered(true).setCellIdentity(
                CellIdentityGsmBuilder.newBuilder().setMcc("310").setMnc("260").setLac(lac).setCid(cid).build()).build();
    }

    /** A CDMA location that carries no base position of its own. */
    private void cdmaLocation(int bid) {
        CdmaCellLocation c = new CdmaCellLocation();
        // The arguments are base id, latitude, longitude, system id and network id; the table row
        // 0,4139,12,1234 is found under MCC 0 followed by system, network and base id.
        c.setCellLocationData(bid, Integer.MAX_VALUE, Integer.MAX_VALUE, 4139, 12);
        shadowOf(tm).setCellLocation(c);
        phone.idle();
    }

    private static BaseStation.BaseStationLocator load(String name) {
        BaseStation.BaseStationLocator locator = new BaseStation.BaseStationLocator(name);
        locator.setupStations(name);
        return locator;
    }

    private static void assertAt(double lat, double lon, Pair<Double, Double> found) {
        assertEquals(lat, found.first, 1e-9);
        assertEquals(lon, found.second, 1e-9);
    }

    @Test
    public void tableHitsPutTheServingBaseOnTheMapAndLineSix() throws Exception {
        Phone.appFile(TABLE, "mcc,mnc,lac,cid,lat,lon\n310,260,1000,12341,40.5,-75.5\n0,4139,12,1234,41.5,-76.5\n");
        start(2);
        report(gsmCell(1000, 12341));
        // The GSM base gets the red marker, titled MCC:MNC then LAC:CID, at the position of table
        // row 310,260,1000,12341.
        Marker gsmBase = phone.marker("circle_red");
        assertEquals("GSM: 310:260  1000:12341", gsmBase.title);
        assertAt(40.5, -75.5, Pair.create(gsmBase.position.latitude, gsmBase.position.longitude));

        cdmaLocation(1234);
        assertTrue(phone.line(6), phone.line(6).startsWith("BASE 41.50000 -76.50000 (TBL)"));
        Marker cdmaBase = phone.marker("circle_red");
        assertEquals("CDMA: 4139:12:1234", cdmaBase.title);
        assertAt(41.5, -76.5, Pair.create(cdmaBase.position.latitude, cdmaBase.position.longitude));
    }

    @Test
    public void locatorSkipsHeaderAndCommentsExpandsSortsAndFindsByFullKey() throws Exception {
        phone = Phone.prepare();
        Phone.appFile("t.csv", "310,260,1,1,1.0,1.0\n; c\n# c\n% c\n\n/ c\n"
                + "310,260,2000,100,42.0,-72.0,10,3\n"
                + "302,720,5,5,45.0,-73.0\n"
                + "0,4139,12,1234,41.5,-76.5\n"
                + "310,260,2000,50,43.0,-71.0\n"
                + "310,260,0,7,44.0,-70.0\n");
        BaseStation.BaseStationLocator table = load("t.csv");
        // Seven entries: the first line is skipped as a header although it holds data, comment and
        // blank lines are skipped, the 2000/100 row expands into three, and the other four rows
        // count one each, the zero-LAC row included.
        assertEquals(7, table.getStationCount());
        assertAt(42.0, -72.0, table.findCoordinates(310, 260, 2000, 100));
        // The seventh and eighth fields, 10 and 3, expand CID 100 into 100, 110 and 120, so 120
        // hits while 105 (between) and 130 (past the end) miss.
        assertAt(42.0, -72.0, table.findCoordinates(310, 260, 2000, 120));
        assertAt(43.0, -71.0, table.findCoordinates(310, 260, 2000, 50));
        assertAt(45.0, -73.0, table.findCoordinates(302, 720, 5, 5));
        assertAt(41.5, -76.5, table.findCoordinates(0, 4139, 12, 1234));
        // misses: between and past the expanded CIDs, the skipped first line, a zero field
        assertAt(0, 0, table.findCoordinates(310, 260, 2000, 105));
        assertAt(0, 0, table.findCoordinates(310, 260, 2000, 130));
        assertAt(0, 0, table.findCoordinates(310, 260, 1, 1));
        // The 310,260,0,7 row was counted above, but a LAC of 0 does not match.
        assertAt(0, 0, table.findCoordinates(310, 260, 0, 7));
    }

    @Test
    public void badLinesAreDroppedAndAMissingTableIsNotReadAgain() throws Exception {
        phone = Phone.prepare();
        Phone.appFile("bad.csv", "mcc,mnc,lac,cid,lat,lon\n310,260,1,2,3.0\n310,260,1,2\n310,x,1,3,4.0,5.0\n"
                + "310,260,1,4,4.5,5.5,abc,3\n310,260,1,5,6.0,7.0\n");
        BaseStation.BaseStationLocator table = load("bad.csv");
        // Of the five data rows, those with five or four fields and the one with MNC x are
        // dropped; the row whose step field is abc is kept as a single entry for CID 4.
        assertEquals(2, table.getStationCount());
        assertAt(4.5, 5.5, table.findCoordinates(310, 260, 1, 4));
        assertAt(6.0, 7.0, table.findCoordinates(310, 260, 1, 5));
        assertAt(0, 0, table.findCoordinates(310, 260, 1, 2));

        BaseStation.BaseStationLocator missing = load("none.csv");
        assertEquals(0, missing.getStationCount());
        Phone.appFile("none.csv", "mcc,mnc,lac,cid,lat,lon\n310,260,1,5,6.0,7.0\n");
        // A locator that once found its table missing does not read it again, so the file written
        // afterwards leaves the count at 0.
        missing.setupStations("none.csv");
        assertEquals(0, missing.getStationCount());
        assertAt(0, 0, missing.findCoordinates(310, 260, 1, 5));

        // the app without a table goes on and shows the cell with no base
        new File(Environment.getExternalStorageDirectory(), "CellTracker/" + TABLE).delete();
        phone.close();
        // The app's table was deleted before closing, so this launch waits for a count of 0 and
        // the GSM cell shows with no base marker.
        start(0);
        report(gsmCell(1000, 12341));
        assertTrue(phone.line(1), phone.line(1).startsWith("GSM  1000:12341"));
        assertNull(phone.marker("circle_red"));
        assertFalse((boolean) Phone.call(phone.app, "lookupGsmLatLng", 310, 260, 1000, 12341));
    }

    @Test
    public void repeatedLookupsKeepTheirAnswerAndLteBaseGoesCyan() throws Exception {
        Phone.appFile(TABLE, "mcc,mnc,lac,cid,lat,lon\n310,260,2000,5000,42.5,-77.5\n310,260,1000,12341,40.5,-75.5\n"
                + "0,4139,12,1234,41.5,-76.5\n");
        start(3);
        report(CellInfoLteBuilder.newBuilder().setRegistered(true).setCellIdentity(CellIdentityLteBuilder.newBuilder()
                .setMcc("310").setMnc("260").setTac(2000).setCi(5000).setPci(7).build()).build());
        Marker lteBase = phone.marker("circle_cyan");
        assertEquals("LTE: 310:260  2000:5000", lteBase.title);
        assertAt(42.5, -77.5, Pair.create(lteBase.position.latitude, lteBase.position.longitude));

        // After a hit for 1000/12341, swapping in a locator loaded from the absent none.csv still
        // gives true for that key, so the earlier answer is kept; 12342 is in neither table and
        // misses both times.
        assertTrue((boolean) Phone.call(phone.app, "lookupGsmLatLng", 310, 260, 1000, 12341));
        Phone.set(CellTracker.class, "baseStationTable", load("none.csv"));
        assertTrue((boolean) Phone.call(phone.app, "lookupGsmLatLng", 310, 260, 1000, 12341));
        assertFalse((boolean) Phone.call(phone.app, "lookupGsmLatLng", 310, 260, 1000, 12342));
        Phone.set(CellTracker.class, "baseStationTable", load(TABLE));
        assertFalse((boolean) Phone.call(phone.app, "lookupGsmLatLng", 310, 260, 1000, 12342));

        // a CDMA hit stays at the table's position when the same location comes round again
        for (int i = 0; i < 9; i++) cdmaLocation(1234);
        assertTrue(phone.line(6), phone.line(6).startsWith("BASE 41.50000 -76.50000 (TBL)"));
        assertAt(41.5, -76.5, Pair.create(phone.marker("circle_red").position.latitude, phone.marker("circle_red").position.longitude));
    }
}
