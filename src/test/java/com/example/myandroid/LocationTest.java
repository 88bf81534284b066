/*
 * Drives the activity launched through Phone with simulated position fixes and GNSS status events
 * from Robolectric's shadow LocationManager, then checks the display lines, the files under
 * CellTracker on external storage, and the map camera. Each test first calls launch, which sets
 * phone and lm. fix builds locations whose elapsed-realtime clock moves 10 s per call through the
 * shared nanos field. deliver hands each location to the shadow and idles, so the app's listeners
 * have run before any assertion. tearDown closes the phone after every test.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.MenuItem;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * Null until launch runs, which is why tearDown checks it.
     */
    private Phone phone;
    private LocationManager lm;
    /**
     * Running elapsed-realtime clock for fix. JUnit 4 builds a new instance for each test, so it
     * starts at 0 every time: the first fix is stamped 10 s and the second 20 s.
     */
    private long nanos;

    @After
    public void tearDown() {
        // A test that fails before launch leaves phone null, and skipping close keeps tearDown
        // from hiding the first failure.
        if (phone != null) phone.close();
    }

    private void launch() throws Exception {
        phone = Phone.launch();
        // Looked up through the app, so shadowOf(lm) reaches the manager the app listens to.
        lm = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** A fix as a provider reports it, 10 s after the last (the app asks for one per 5 s at most). */
    private Location fix(String provider, double lat, double lon, float acc) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // A negative acc leaves accuracy unset, so the fix has no accuracy at all; this is how the
        // tests model an unknown accuracy.
        if (acc >= 0) l.setAccuracy(acc);
        // Wall-clock time, which a test can back-date after the call (see the old GPS fix below).
        l.setTime(System.currentTimeMillis());
        // The field is advanced before its value is used: the first call stores 10_000_000_000,
        // the second 20_000_000_000.
        l.setElapsedRealtimeNanos(nanos += 10_000_000_000L);
        return l;
    }

    private void deliver(Location l) {
        shadowOf(lm).simulateLocation(l);
        // Runs the main-looper work the listener posted, so the screen and files reflect the fix.
        phone.idle();
    }

    private static String folder(String name) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Concatenates every file in the folder. listFiles gives null when the folder does not
        // exist, and then the result is the empty string.
        File[] files = new File(Environment.getExternalStorageDirectory(), "CellTracker/" + name).listFiles();
        if (files != null) for (File f : files) sb.append(new String(Files.readAllBytes(f.toPath())));
        return sb.toString();
    }

    private static int count(String text, String part) {
        // part is a regex. The -1 limit keeps trailing empty pieces, so a match at the very end
        // still counts: "aXbX" splits into three pieces, giving 2.
        return text.split(part, -1).length - 1;
    }

    /** The item of the options menu as the user sees it when the menu opens. */
    private static MenuItem menuItem(CellTracker app, int id) {
        RoboMenu menu = new RoboMenu(app);
        // Create and then prepare, so the checked state comes from the app's current settings, as
        // when the menu opens.
        app.onCreateOptionsMenu(menu);
        app.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }


    @Test
    public void gpsFixesAndGnssStartShowOnLinesGpsFileAndMap() throws Exception {
        launch();
        Phone.set(phone.app, "baseOnMap", true);   // a known base about 1.1 km north
        Phone.set(phone.app, "baseLatitude", 40.01);
        Phone.set(phone.app, "baseLongitude", -75.0);

        deliver(fix("gps", 39.999, -75.0, 8f));
        Location second = fix("gps", 40.0, -75.0, 5f);
        second.setAltitude(120.4);
        second.setSpeed(3.5f);
        second.setBearing(90f);
        deliver(second);
        shadowOf(lm).simulateGnssStatusStarted();
        phone.idle();

        assertTrue(phone.line(4), phone.line(4).startsWith("GPS 40.00000 -75.00000 h 120"));
        assertTrue(phone.line(5), phone.line(5).startsWith("acc   5 vel 3.5 azi  90 "));
        // 0.01° of latitude is about 0.01 × 111.2 km ≈ 1112 m. The regex accepts 1100 to 1119, and
        // the N shows the bearing to the base.
        assertTrue(phone.line(6), phone.line(6).matches("BASE 40.01000 -75.00000 d 11[01]\\d N.*"));
        String gps = folder("gps");
        // Each accepted fix writes one LL row, so both fixes count.
        assertEquals(2, count(gps, "GNSS LL "));
        assertTrue(gps, gps.contains(" 40.000000 -75.000000 altitude 120.4 accuracy 5 velocity 3.5 bearing 90\n"));
        // With (?s) and the pattern ending at the newline, the STARTED row must be the last thing
        // written.
        assertTrue(gps, gps.matches("(?s).*GNSS SL \\S+ \\S+ \\(system time\\) STARTED\n"));
        assertTrue(folder("cell"), folder("cell").matches("(?s).*\n\\d+,GPS,.*,gps,40.000000,-75.000000,120,5,3.5,90,.*"));
        assertEquals(new LatLng(40.0, -75.0), phone.map().cameraTarget);
    }

    @Test
    public void gpsFixWithUnknownOrPoorAccuracyIsIgnoredAndDisabledProviderForgetsPosition() throws Exception {
        launch();
        deliver(fix("gps", 40.0, -75.0, 5f));
        // The 150 m fix and the fix with no accuracy must both be dropped without touching the
        // line, the map or the file.
        deliver(fix("gps", 40.5, -75.0, 150f));
        deliver(fix("gps", 40.6, -75.0, -1f));
        assertTrue(phone.line(4), phone.line(4).startsWith("GPS 40.00000 -75.00000"));
        assertEquals(new LatLng(40.0, -75.0), phone.map().cameraTarget);
        assertEquals(1, count(folder("gps"), "GNSS LL "));

        // A 100 m fix is taken, so the accuracy cut lies between 100 and 150 m.
        deliver(fix("gps", 40.7, -75.0, 100f));
        assertTrue(phone.line(4), phone.line(4).startsWith("GPS 40.70000 -75.00000"));
        assertEquals(2, count(folder("gps"), "GNSS LL "));

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        phone.idle();
        // Position is read from the class rather than the instance and must fall back to zero once
        // the provider is off.
        assertEquals(0.0, (double) Phone.get(CellTracker.class, "latitude"), 0);
        assertEquals(0.0, (double) Phone.get(CellTracker.class, "longitude"), 0);
        assertEquals("none", Phone.get(phone.app, "gpsStatusText"));
        assertEquals(-1f, (float) Phone.get(phone.app, "locationAccuracy"), 0);
    }

    @Test
    public void networkFixSoonAfterGpsFixIsHeldBackFor200Seconds() throws Exception {
        launch();
        phone.app.onMenuAllowWiFiCell(menuItem(phone.app, R.id.menuAllowWiFiCell));
        deliver(fix("gps", 40.0, -75.0, 5f));
        // Arrives 10 s after the GPS fix, inside the 200 s hold-back, so the camera stays put and
        // no Network row is written.
        deliver(fix("network", 40.05, -75.05, 30f));
        assertEquals(new LatLng(40.0, -75.0), phone.map().cameraTarget);
        assertFalse(folder("cell"), folder("cell").contains(",Network,"));

        Location old = fix("gps", 40.001, -75.0, 5f);   // a GPS fix taken 201 s ago
        // Only wall time is moved back: the elapsed clock still advances 10 s. The 201 s gap
        // therefore comes from getTime alone, which puts the next network fix past the 200 s
        // window.
        old.setTime(old.getTime() - 201_000L);
        deliver(old);
        deliver(fix("network", 40.06, -75.05, 30f));
        assertEquals(new LatLng(40.06, -75.05), phone.map().cameraTarget);
        assertTrue(folder("cell"), folder("cell").contains(",Network,"));

        Location cell = fix("cell", 40.07, -75.05, 900f);   // after a network fix, others pass at once
        // Sent through the network provider explicitly, while the location itself names "cell",
        // which is why the expected row reads Cell.
        shadowOf(lm).simulateLocation(LocationManager.NETWORK_PROVIDER, cell);
        phone.idle();
        assertEquals(new LatLng(40.07, -75.05), phone.map().cameraTarget);
        assertTrue(folder("cell"), folder("cell").contains(",Cell,"));
    }

    @Test
    public void forceGpsMenuSwitchesToFusedFixesWithJitterFilter() throws Exception {
        launch();
        // Set before the switch, so the recreated activity has a last fused position to take on
        // connecting.
        shadowOf(lm).setLastKnownLocation(LocationManager.FUSED_PROVIDER, fix("fused", 45.0, -70.0, 10f));
        MenuItem forceGps = menuItem(phone.app, R.id.menuForceGPS);
        assertTrue("GPS is forced at first", forceGps.isChecked());
        phone.app.onMenuForceGPS(forceGps);
        assertTrue((boolean) Phone.get(CellTracker.class, "fineLocationOnly"));
        assertFalse(menuItem(phone.app, R.id.menuForceGPS).isChecked());

        phone.controller.recreate();   // "may require restart"
        phone.idle();
        // recreate gives a new activity, so the rest of the test reads lines and the map from app,
        // not phone.app.
        CellTracker app = phone.controller.get();
        assertEquals("onConnected takes the last position", 45.0, (double) Phone.get(CellTracker.class, "latitude"), 0);

        Location first = fix("fused", 45.001, -70.0, 50f);
        first.setAltitude(50);
        deliver(first);
        assertTrue(Phone.line(app, 4), Phone.line(app, 4).startsWith("FUSED  45.00100 -70.00000 h 50"));
        assertTrue(Phone.line(app, 5), Phone.line(app, 5).startsWith("acc  50 vel"));
        assertTrue(folder("cell"), folder("cell").contains(",Fused,"));
        assertEquals(new LatLng(45.001, -70.0),
                ((SupportMapFragment) app.getSupportFragmentManager().findFragmentById(R.id.map)).map.cameraTarget);

        // Moves of 3 m, under a tenth of the 50 m accuracy: eight are ignored, the ninth is taken.
        for (int i = 1; i <= 9; i++) {
            // 2.7e-5° of latitude is about 3 m. Odd i move north and even i move back. The ninth
            // move (odd) lands at 45.001027, which displays as 45.00103.
            deliver(fix("fused", 45.001 + (i % 2 == 1 ? 2.7e-5 : -2.7e-5), -70.0, 50f));
            if (i < 9) assertTrue(i + " " + Phone.line(app, 4), Phone.line(app, 4).startsWith("FUSED  45.00100 "));
        }
        assertTrue(Phone.line(app, 4), Phone.line(app, 4).startsWith("FUSED  45.00103 "));
    }

    @Test
    public void gnssStatusEventsAndMyLocationButton() throws Exception {
        launch();
        Location last = fix("gps", 40.0, -75.0, 5f);
        deliver(last);
        // Set after delivery, so the My Location button has a last-known GPS fix to return to.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);

        // The time to first fix is given in ms, so 3250 shows as "3.25 sec" in the FX row.
        shadowOf(lm).simulateGnssStatusFirstFix(3250);
        GnssStatus twoSeen = satellites(true, false);
        shadowOf(lm).simulateGnssStatus(twoSeen);
        phone.idle();
        String line5 = phone.line(5);
        assertTrue(line5, line5.contains("Sat 1/2"));
        // Identical counts are sent again to show that the line is redrawn only when the counts
        // change.
        shadowOf(lm).simulateGnssStatus(twoSeen);
        phone.idle();
        assertEquals("same counts: line 5 not redrawn", line5, phone.line(5));
        shadowOf(lm).simulateGnssStatus(satellites(true, true, false));
        shadowOf(lm).simulateGnssStatusStopped();
        phone.idle();
        assertTrue(phone.line(5), phone.line(5).contains("Sat 2/3"));
        String gps = folder("gps");
        assertTrue(gps, gps.matches("(?s).*\nGNSS FX \\S+ \\S+ 40.000000 -75.000000 TimetoFirstFix 3.25 sec .*"));
        assertTrue(gps, gps.matches("(?s).*\nGNSS SL \\S+ \\S+ \\(system time\\) STOPPED\n"));

        phone.map().cameraTarget = new LatLng(1.0, 1.0);   // the user has panned away
        // Returning true means the app consumed the click itself.
        assertTrue(phone.map().myLocationButtonListener.onMyLocationButtonClick());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("(40.00000 -75.00000)\n"));
        assertEquals(new LatLng(40.0, -75.0), phone.map().cameraTarget);
    }

    /**
     * One GPS satellite per flag, with ids 1..n and equal signal values; only the used-in-fix bit
     * differs between them.
     */
    private static GnssStatus satellites(boolean... used) {
        GnssStatus.Builder b = new GnssStatus.Builder();
        for (int i = 0; i < used.length; i++) {
            b.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 40f, 30f, 50f, true, true, used[i], false, 0f, false, 0f);
        }
        return b.build();
    }
}
