/*
 * Checks the files the app writes under its CellTracker folder on external storage: the cell CSV
 * with its header and numbered rows, the GPS log, and crash reports. Each test launches the app
 * through Phone, feeds cell reports, GPS fixes and touches, then reads back the newest file of a
 * sub-folder. Because file names carry the time to the second, newest relies on name order, and
 * nextSecond must run before any step expected to start a new file. The app's private stream
 * fields and line counters are read and set by reflection to check when files close or roll over.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;

@RunWith(RobolectricTestRunner.class)
public class OutputFilesTest {
    /**
     * Set by each test; tearDown closes its stub server, and stays null if a launch failed.
     */
    private Phone phone;

    @After
    public void tearDown() {
        if (phone != null) phone.close();
    }

    @Test
    public void cellEventIsLoggedUnderTheHeaderInTheAppFolder() throws Exception {
        phone = Phone.launch();
        gsmCell(100, 200);

        List<String> csv = read("cell");
        // The app's own header row ends in a newline, which readAllLines strips from the file's
        // first line, so it is added back for the comparison.
        assertEquals(Phone.call(phone.app, "getHeaderRow"), csv.get(0) + "\n");
        // The limit of -1 keeps trailing empty fields, so a row whose last columns are blank still
        // has as many fields as the header.
        String[] header = csv.get(0).split(",", -1);
        String[] row = csv.get(csv.size() - 1).split(",", -1);
        assertEquals(header.length, row.length);
        assertEquals("Base", column(header, row, "source"));
        assertEquals("100", column(header, row, "LAC"));
        assertEquals("200", column(header, row, "CID"));
        // The GPS folder holds exactly one file after a single launch.
        assertTrue(dir("gps").list().length == 1);
    }

    @Test
    public void everyRowMatchesTheHeaderFromResumeToDestroy() throws Exception {
        phone = Phone.launch();
        // The listener the app registered with the shadow telephony manager is called directly, so
        // each report reaches the app at once.
        PhoneStateListener listener = shadowOf(phone.telephony()).getListener();
        CdmaCellLocation cdma = new CdmaCellLocation();
        // The arguments are base ID 7, latitude 576000, longitude -1080000, then 4 and 5; 576000 /
        // 14400 = 40 and -1080000 / 14400 = -75, which the Base row shows below as 40.000000 and
        // -75.000000.
        cdma.setCellLocationData(7, 576000, -1080000, 4, 5);
        listener.onCellLocationChanged(cdma);
        listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        CellInfo lte = CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc("260")
                        .setTac(300).setCi(4000).setPci(55).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRssi(-70)
                        .setRsrp(-95).setRsrq(-10).setRssnr(20).setCqi(7).setTimingAdvance(12).build())
                .build();
        listener.onCellInfoChanged(Arrays.asList(lte));
        // Phone.await idles the main looper and polls for up to ten seconds until the newest cell
        // file holds two rows whose source is Mmap.
        phone.await("both lookups answered", () -> sources(read("cell")).stream().filter("Mmap"::equals).count() == 2);
        gpsFix(40.1234567, -75.7654321);
        // Driving the lifecycle through pause, stop and destroy should add Pause and Destroy as
        // the last two rows and close the cell stream.
        phone.controller.pause().stop().destroy();

        List<String> csv = read("cell");
        String[] header = csv.get(0).split(",", -1);
        for (int i = 1; i < csv.size(); i++) {
            String[] row = csv.get(i).split(",", -1);
            assertEquals(csv.get(i), header.length, row.length);
            // The first column is a row counter that starts at 0 on the first row under the
            // header.
            assertEquals(String.valueOf(i - 1), row[0]);
        }
        List<String> sources = sources(csv);
        assertEquals("Resume", sources.get(0));
        assertEquals(Arrays.asList("Pause", "Destroy"), sources.subList(sources.size() - 2, sources.size()));
        // sources drops the header, so index k in it is line k + 1 of the file.
        String[] base = csv.get(1 + sources.indexOf("Base")).split(",", -1);
        assertEquals("7", column(header, base, "BID"));
        assertEquals("40.000000", column(header, base, "Cdma_Lat"));
        assertEquals("-75.000000", column(header, base, "Cdma_Lon"));
        String[] gps = csv.get(1 + sources.indexOf("GPS")).split(",", -1);
        // The fix's 40.1234567 is written with six decimals, rounding to 40.123457; the altitude
        // of 120 comes from gpsFix.
        assertEquals("40.123457", column(header, gps, "Phone_Lat"));
        assertEquals("120", column(header, gps, "Phone_Alt"));
        // The GPS row also carries the values of the LTE cell reported earlier: CI 4000, RSRP -95
        // and timing advance 12.
        assertEquals("4000", column(header, gps, "CI"));
        assertEquals("-95", column(header, gps, "lteRsrp"));
        assertEquals("12", column(header, gps, "TA"));
        assertTrue(read("gps").get(0).startsWith("GNSS LL "));
        assertNull(Phone.get(phone.app, "cellFileStream"));
    }

    @Test
    public void fullFilesAreClosedAnnouncedAndReplaced() throws Exception {
        phone = Phone.launch();
        File firstCell = newest("cell");
        File firstGps = newest("gps");
        // Without the pause the replacement files could get the same names as the first ones.
        nextSecond();
        // With the line counters set to these values, the one GPS fix below is enough to start a
        // second file in each folder, as the next asserts check.
        Phone.set(phone.app, "cellLineCount", 3333);
        Phone.set(phone.app, "gpsLineCount", 6666);
        gpsFix(40.1, -75.2);

        assertEquals(2, dir("cell").listFiles().length);
        assertEquals(2, dir("gps").listFiles().length);
        // Each closed file must have been announced with a media-scanner broadcast for its Uri.
        assertTrue(scanned(firstCell) && scanned(firstGps));
        // Row 0 of the old cell file is Resume, so the GPS row that filled it was still written
        // there before the switch.
        assertEquals("GPS", sources(lines(firstCell)).get(1));
        assertTrue(lines(firstGps).get(0).startsWith("GNSS LL "));
        // The new GPS file is still empty.
        assertEquals(0, read("gps").size());
        gsmCell(100, 200);
        // The new cell file starts with its header, and the next event becomes its first row.
        assertEquals("header, then the next row", Arrays.asList("Base"), sources(read("cell")));
    }

    @Test
    public void uncaughtExceptionWritesCrashReportExitRowAndEnds() throws Exception {
        phone = Phone.launch();
        Throwable thrown = new RuntimeException("outer", new IllegalStateException("inner"));
        // trapExit turns the handler's call to exit into a caught Exit error and returns its
        // status.
        Integer status = Phone.trapExit(() -> Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), thrown));

        assertEquals(Integer.valueOf(0), status);
        File crash = newest("crash");
        String report = String.join("\n", lines(crash)) + "\n";
        assertTrue(report.startsWith("CellTracker Version 2.4.558"));
        assertTrue(report.contains("Exception: java.lang.RuntimeException: outer\n"));
        assertTrue(report.contains("Caused by: java.lang.IllegalStateException: inner\n"));
        // The stack trace goes into the report, and its frames include this test, where the
        // exception was created.
        assertTrue(report.contains("OutputFilesTest.java:"));
        // The GPS log gets a comment line naming the exception and the crash file it went to.
        assertTrue(read("gps").contains(
                "// Uncaught Exception " + thrown + " wrote to " + crash.getName()));
        List<String> sources = sources(read("cell"));
        assertEquals("Exit", sources.get(sources.size() - 1));
        assertNull(Phone.get(phone.app, "cellFileStream"));
        assertNull(Phone.get(phone.app, "logStream"));
        assertTrue(scanned(crash));
    }

    @Test
    public void storageDeniedOpensNoFileAndTheAppGoesOn() throws Exception {
        // Only the location permissions are granted, so storage and phone state stay denied.
        phone = Phone.launch(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        gsmCell(100, 200);
        gpsFix(40.1, -75.2);
        assertFalse(dir("cell").exists());
        assertFalse(dir("gps").exists());
        Integer status = Phone.trapExit(() -> Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new RuntimeException("boom")));
        assertEquals(Integer.valueOf(0), status);
        // The handler still ends with status 0 even though no crash report could be written.
        assertFalse(dir("crash").exists());
    }

    @Test
    public void repeatedTouchesAndFailedWritesAreHarmless() throws Exception {
        phone = Phone.launch();
        // Two touches with no other row between them add a single Touch row; the touch after the
        // Base row adds another.
        phone.touch(10_000);
        phone.touch(20_000);
        gsmCell(100, 200);
        phone.touch(30_000);
        assertEquals(Arrays.asList("Resume", "Touch", "Base", "Touch"), sources(read("cell")));

        ((FileOutputStream) Phone.get(phone.app, "cellFileStream")).close();
        ((FileOutputStream) Phone.get(phone.app, "logStream")).close();
        // The app's streams were closed behind its back, so these writes fail; the app is expected
        // to null both stream fields and go on without throwing.
        gsmCell(101, 201);
        gpsFix(40.1, -75.2);
        assertNull(Phone.get(phone.app, "cellFileStream"));
        assertNull(Phone.get(phone.app, "logStream"));

        // The wait lets pause and resume open files with new names, which then hold only Resume
        // and the next GPS row.
        nextSecond();
        phone.controller.pause().resume();
        gpsFix(40.2, -75.3);
        assertEquals(Arrays.asList("Resume", "GPS"), sources(read("cell")));
        assertTrue(read("gps").get(0).startsWith("GNSS LL "));
    }

    /** File names carry the wall-clock time to the second; a new file needs a new second. */
    private static void nextSecond() throws InterruptedException {
        // 1100 ms is just over one second, so the clock in the next file name has moved on.
        Thread.sleep(1100);
    }


    /**
     * Sends a GSM location straight to the app's listener and runs whatever the app posts to the
     * main looper.
     */
    private void gsmCell(int lac, int cid) {
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(lac, cid);
        shadowOf(phone.telephony()).getListener().onCellLocationChanged(location);
        phone.idle();
    }

    private void gpsFix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(10);
        fix.setAltitude(120);
        // The fix is stamped with the current wall-clock time.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        phone.idle();
    }


    private static File dir(String sub) {
        return new File(new File(Environment.getExternalStorageDirectory(), "CellTracker"), sub);
    }

    /** The newest file of the sub-folder (the names carry the time). */
    private static File newest(String sub) {
        File[] files = dir(sub).listFiles();
        assertTrue(sub + " file", files != null && files.length > 0);
        // File order compares path names, and the names carry the time, so the last file after
        // sorting is the newest.
        Arrays.sort(files);
        return files[files.length - 1];
    }

    private static List<String> lines(File file) {
        try {
            return Files.readAllLines(file.toPath());
        } catch (IOException e) {
            // An unreadable file fails the test as an assertion error instead of a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    private static List<String> read(String sub) {
        return lines(newest(sub));
    }

    /** The source column of every row under the header. */
    private static List<String> sources(List<String> csv) {
        // Splitting without a limit is enough here because only field 1, the source, is needed;
        // subList skips the header.
        return csv.subList(1, csv.size()).stream().map(r -> r.split(",")[1]).collect(Collectors.toList());
    }

    private static String column(String[] header, String[] row, String name) {
        // An unknown column name gives index -1 and throws ArrayIndexOutOfBoundsException.
        return row[Arrays.asList(header).indexOf(name)];
    }

    private static boolean scanned(File file) {
        // A file counts as scanned when any recorded broadcast has the media-scanner action and
        // that file's Uri as its data.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())
                    && Uri.fromFile(file).equals(intent.getData())) return true;
        }
        return false;
    }
}
