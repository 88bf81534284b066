/*
 * Drives the options menu of the launched app the way a user does: tap opens the menu, performs
 * the titled item's action and idles, and the tests then read the effects. These include map type,
 * checked and visible items, private fields read by name, the cell file's rows, toasts, dialogs,
 * tones, started activities and saved preferences. tap rethrows a Phone.Exit found anywhere in an
 * exception's cause chain, so Phone.trapExit can return the exit status. tearDown closes the phone
 * after each test.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import com.android.internal.view.menu.MenuBuilder;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private Phone phone;

    @After
    public void tearDown() {
        // Skipped when the test failed before Phone.launch set the field.
        if (phone != null) phone.close();
    }

    @Test
    public void satelliteCellAndSaveFromTheMenu() throws Exception {
        phone = Phone.launch();
        tap("Satellite");
        assertEquals(4, phone.map().mapType);
        assertTrue(item("Satellite").isChecked());
        // Taken before Cell is switched off, to show afterwards that the closed file stays on
        // disk.
        File first = cellFile();
        tap("Cell");
        assertFalse(item("Cell").isChecked());
        assertNull(Phone.get(phone.app, "cellFileStream"));
        assertTrue(first.isFile());
        // Waits into the next second, so the reopened cell file gets a different name.
        nextSecond();
        tap("Cell");
        assertTrue(item("Cell").isChecked());
        File saved = cellFile();
        assertNotEquals(first, saved);
        nextSecond();
        tap("Save");
        List<String> rows = Files.readAllLines(saved.toPath());
        // With one header and three data rows, size is 4, dataRows is 3, and rows.get(3) is the
        // last row, which must start "3,Save,".
        int dataRows = rows.size() - 1; // after the header
        assertTrue(rows.get(dataRows).startsWith(dataRows + ",Save,"));
        assertTrue(ShadowToast.showedToast("Saved: " + saved + " with " + dataRows + " lines"));
        assertNotNull(Phone.get(phone.app, "cellFileStream"));
        // Save writes its row, closes the file and opens a new one, so cellFile now differs.
        assertNotEquals(saved, cellFile());
    }

    @Test
    public void satelliteAndTerrainPickTheMapTypeAndTheChecksFollowTheState() throws Exception {
        // Committed before launch, so the app reads Terrain, Fused and Network at start; airplane
        // mode is set globally for the Airplane check.
        RuntimeEnvironment.getApplication().getSharedPreferences("CellTracker", Context.MODE_PRIVATE).edit()
                .putBoolean("Terrain", true).putBoolean("Fused", true).putBoolean("Network", true).commit();
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        phone = Phone.launch();
        phone.app.invalidateOptionsMenu();
        // Idling lets the rebuilt menu pick up the loaded state before items are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(item("Terrain").isChecked());
        assertFalse(item("Satellite").isChecked());
        assertFalse("ForceGPS is off in fused mode", item("ForceGPS").isChecked());
        assertTrue(item("AllowWiFiCell").isChecked());
        assertTrue(item("Airplane").isChecked());
        assertFalse(item("Debug").isVisible());

        int[] types = new int[4];
        String[] taps = {"Satellite", "Terrain", "Satellite", "Terrain"};
        // Each tap toggles one setting, and the resulting map type is recorded after every step.
        for (int i = 0; i < 4; i++) {
            tap(taps[i]);
            types[i] = phone.map().mapType;
        }
        assertEquals("satellite+terrain 2, satellite 4, none 1, terrain 3", "[2, 4, 1, 3]", Arrays.toString(types));

        // ForceGPS on: GPS mode from the first tap, listeners started again with network as well
        tap("ForceGPS");
        assertTrue(item("ForceGPS").isChecked());
        // In this fused start, the first ForceGPS tap clears fineLocationOnly.
        assertFalse((boolean) Phone.get(CellTracker.class, "fineLocationOnly"));
        assertEquals("Changing location services may require restart (GPS)", ShadowToast.getTextOfLatestToast());
        LocationManager lm = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
        // Exactly one network request shows the listeners were started once more, now including
        // the network provider.
        assertEquals(1, shadowOf(lm).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
    }

    @Test
    public void versionFlipsDebugLoggingFromTheFourthTap() throws Exception {
        phone = Phone.launch();
        // Cleared, so the await below can only succeed on a lookup made after launch.
        Phone.set(phone.app, "currentIp", null);
        // Three taps leave debug logging off and only show the version toast.
        for (int i = 0; i < 3; i++) tap("Version");
        assertFalse((boolean) Phone.get(CellTracker.class, "debugLogging"));
        assertFalse(item("Debug").isVisible());
        assertEquals("Version 2.4.558 (558)  (release)", ShadowToast.getTextOfLatestToast());
        // await keeps polling until the condition holds or gives up with the message.
        phone.await("public IP", () -> "127.0.0.1".equals(Phone.get(phone.app, "currentIp")));
        tap("Version");
        assertTrue((boolean) Phone.get(CellTracker.class, "debugLogging"));
        assertTrue(item("Debug").isVisible());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("(DBG)"));
        tap("Debug");
        assertTrue(item("Debug").isChecked());
        // Each tag must have logged exactly once, for a total of 2.
        phone.await("lambda and runnable checks", () -> ShadowLog.getLogsForTag("myMethodL").size()
                + ShadowLog.getLogsForTag("myMethodR").size() == 2);
        // Taps after the fourth each toggle debug logging, so it goes off again and the Debug item
        // hides.
        tap("Version");
        assertFalse((boolean) Phone.get(CellTracker.class, "debugLogging"));
        assertFalse(item("Debug").isVisible());
    }

    @Test
    public void exitWritesItsRowClosesTheFilesSavesStateAndEnds() throws Exception {
        phone = Phone.launch();
        tap("Satellite");
        File cells = cellFile();
        // trapExit returns the status the app exits with; the Exit tap must end with 0.
        Integer status = Phone.trapExit(() -> tap("Exit"));
        assertEquals(Integer.valueOf(0), status);
        List<String> rows = Files.readAllLines(cells.toPath());
        assertTrue(rows.get(rows.size() - 1).contains(",Exit,"));
        assertNull(Phone.get(phone.app, "cellFileStream"));
        assertNull(Phone.get(phone.app, "logStream"));
        // The Satellite setting chosen earlier must be in the activity's preferences after exit.
        assertTrue(phone.app.getPreferences(Context.MODE_PRIVATE).getBoolean("Satellite", false));
    }

    @Test
    public void soundTimingAdvanceLegalAirplaneAndFlushActAsTapped() throws Exception {
        phone = Phone.launch();
        tap("Sound");
        tap("Save");
        // With Sound on, the Save tap is what plays the tone checked here.
        assertEquals(7, ShadowToneGenerator.getPlayedTones().get(0).type());

        // Called by name to put one overlay circle on the map, which switching TimingAdvance off
        // must remove.
        Phone.call(phone.app, "showTimingAdvanceOverlay", 40.1, -75.2, 3, "cell", 1, 1);
        assertEquals(1, phone.map().circles.size());
        tap("TimingAdvance");
        assertFalse(item("TimingAdvance").isChecked());
        assertTrue(phone.map().circles.isEmpty());
        // Needed so the background check logs under doPingBackground for the await to count.
        Phone.set(CellTracker.class, "debugLogging", true);
        tap("TimingAdvance");
        phone.await("the connectivity test through the stand-in", () -> ShadowLog.getLogsForTag("doPingBackground")
                .stream().filter(l -> l.msg.endsWith(" 200 OK")).count() == 2);

        tap("Legal");
        assertEquals("This may take a while...", ShadowToast.getTextOfLatestToast());
        // Gives the background load a second to post the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Legal Notice", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        tap("Airplane");
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, shadowOf(phone.app).getNextStartedActivity().getAction());
        tap("Flush");
        assertFalse(phone.app.getActionBar().isShowing());
    }

    private Menu menu() {
        // The menu kept by the app after creating it; null until it has been opened.
        return (Menu) Phone.get(phone.app, "optionsMenu");
    }

    private MenuItem item(String title) {
        return Phone.menuItem(menu(), title);
    }

    /** Opens the options menu and taps the item, as the user does (its android:onClick runs). */
    private void tap(String title) {
        // Makes the app create and prepare the menu before the item is looked up.
        phone.app.openOptionsMenu();
        try {
            ((MenuBuilder) menu()).performItemAction(item(title), 0);
        } catch (RuntimeException e) {
            // The exit may arrive wrapped, so the whole cause chain is searched; any other
            // exception is rethrown unchanged.
            for (Throwable c = e; c != null; c = c.getCause()) {
                if (c instanceof Phone.Exit) throw (Phone.Exit) c;
            }
            throw e;
        }
        // Runs work the item's handler posted before the caller asserts.
        phone.idle();
    }

    private File cellFile() {
        return (File) Phone.get(phone.app, "cellFile");
    }

    /** File names carry the time to the second. */
    private static void nextSecond() throws InterruptedException {
        // Sleeps just past the next second boundary: at ms 300 it sleeps 710 ms, ending 10 ms into
        // the next second.
        Thread.sleep(1010 - System.currentTimeMillis() % 1000);
    }
}
